/*
 * Starts one key server for the whole class on a free local port, with full debug tracing and a
 * database in a fresh temporary directory, and keeps each log event with the class names on the
 * stack that logged it. The routing tests send a framed message as a drive and poll tracedBy for a
 * captured message that ends in the body's hex and was logged with the expected handler on the
 * stack. Server threads and the test thread share the traced list, so both lock it. cleanUp stops
 * the service and undoes the logger and configuration changes made at start.
 */
package com.ibm.tklm.keyserver.ekm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.api.KSConfigInterfaceImpl;
import com.ibm.tklm.keyserver.api.KSStatusInterfaceImpl;
import com.ibm.tklm.keyserver.ekm.km.DeviceRegistrar;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.keyserver.ekm.logic.spike.SpikeCertValidator;
import com.ibm.tklm.keyserver.ekm.logic.spike.SpikeLogic;
import com.ibm.tklm.keyserver.ekm.transport.MessageHeader;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key server started as its program starts it: a drive's connection is routed by its
 * message header to the handler that serves it, which reads the message the drive sent; the
 * admin interfaces change its configuration and report its listener.
 */
public class KeyServerTest {

	/** The messages traced, each with the classes on the stack that traced it. */
	private static final List<Object[]> traced = new ArrayList<Object[]>();

	/**
	 * Runs on the thread that logs, so the stack taken from a new Throwable here still holds the
	 * server classes that made the call; tracedBy matches on those class names.
	 */
	private static final AppenderSkeleton capture = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			List<String> classes = new ArrayList<String>();
			for (StackTraceElement frame : new Throwable().getStackTrace())
				classes.add(frame.getClassName());
			// Server threads add events while tracedBy iterates the list on the test thread;
			// without the lock the iteration could fail with a ConcurrentModificationException.
			synchronized (traced) {
				traced.add(new Object[] {event.getRenderedMessage(), classes});
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	private static Level rootLevel;

	private static int port;

	@BeforeClass
	public static void startKeyServer() throws Exception {
		File dir = Files.createTempDirectory("keyserver").toFile();
		// Binding to port 0 lets the system choose a free port; the socket is closed again so the
		// key server can bind that same port.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// the listener's port is read under its hidden (empty) configuration key
		Config config = TKLMUtil.getConfig();
		config.add("", Integer.valueOf(port));
		config.add(KMSDebug.DEBUG_COMPONENTS, "all");
		config.add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		// Saved before main runs, so the key server starts with these settings.
		config.write();
		rootLevel = Logger.getRootLogger().getLevel();
		// Debug events would be dropped below this level, and the routing tests depend on the
		// traces of received messages.
		Logger.getRootLogger().setLevel(Level.DEBUG);
		Logger.getRootLogger().addAppender(capture);
		EKMServer.main(new String[0]);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// the service's shutdown shuts down the client that started it
		Field client = EkmClient.class.getDeclaredField("instance");
		client.setAccessible(true);
		assertNotNull(client.get(null));
		EkmService.getInstance().shutdown();
		assertNull(client.get(null));
		Logger.getRootLogger().removeAppender(capture);
		Logger.getRootLogger().setLevel(rootLevel);
		Config config = TKLMUtil.getConfig();
		// Removes the entries added at start and writes the file, so the configuration on disk no
		// longer carries the test port or full tracing.
		config.delete("");
		config.delete(KMSDebug.DEBUG_COMPONENTS);
		config.write();
		KMSDebug.getInstance().init(config);
	}

	@Test
	public void tapeDriveMessageReachesRequestHandler() throws Exception {
		byte[] body = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60};
		// The socket is closed at once after the whole message has been sent; tracedBy allows up
		// to 50 tries, about 5 s, for the server to handle it.
		send(MessageHeader.TAPE_DRIVE_MAJOR_TYPE, (short) 0, body).close();
		assertTrue(tracedBy(RequestHandler.class, body, 50));
		// One try is enough here, since the message has already been handled by now.
		assertFalse(tracedBy(SpikeLogic.class, body, 1));
	}

	@Test
	public void minorTypeOneMessageReachesSpikeLogic() throws Exception {
		byte[] body = {0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77};
		send(MessageHeader.TAPE_DRIVE_MAJOR_TYPE, MessageHeader.TAPE_DRIVE_MINOR_TYPE_SPIKE, body).close();
		assertTrue(tracedBy(SpikeLogic.class, body, 50));
		assertFalse(tracedBy(RequestHandler.class, body, 1));
	}

	@Test
	public void adminMessageIsRoutedToNoHandlerAndClosed() throws Exception {
		byte[] body = {0x0a, 0x0b, 0x0c};
		Socket drive = send(MessageHeader.ADMIN_MAJOR_TYPE, MessageHeader.ADMIN_MINOR_TYPE_CONFIG_MERGE, body);
		// The read waits at most 10 s; -1 means the server closed the connection without
		// answering.
		drive.setSoTimeout(10000);
		assertEquals(-1, drive.getInputStream().read());
		drive.close();
		assertFalse(tracedBy(RequestHandler.class, body, 1) || tracedBy(SpikeLogic.class, body, 1));
	}

	@Test
	public void configurationUpdateIsWrittenAndReachesTheKeyServer() throws Exception {
		KSConfigInterfaceImpl admin = new KSConfigInterfaceImpl();
		Properties entry = new Properties();
		entry.setProperty("KeyServerTest.entry", "written");
		assertEquals(KSConfigInterfaceImpl.STATUS_SUCCESS, admin.updateConfig(entry));
		Config file = Config.getInstance("KeyServerTest.file");
		// A separate instance read from the configuration file shows the update was written to
		// disk, and the running service sees it too.
		file.init(TKLMUtil.getConfigFile());
		assertEquals("written", file.get("KeyServerTest.entry"));
		assertEquals("written", EkmService.getInstance().getConfig().get("KeyServerTest.entry"));

		admin.deleteConfig(entry);
		file.reload();
		assertNull(file.get("KeyServerTest.entry"));
	}

	@Test
	public void statusReportsTheListener() throws Exception {
		KSStatusInterfaceImpl status = new KSStatusInterfaceImpl();
		assertTrue(status.getTCPTransportsInitializedState());
		// started without a key store password, the key server loads no key store
		assertFalse(status.getKeyStoresInitializedState());
	}

	@Test
	public void allZeroAccessKeyIsRejected() throws Exception {
		assertEquals(DeviceRegistrar.RESULT_REJECTED,
				DeviceRegistrar.getInstance().registerDevice("LTO", new String(new byte[12]), "SN".getBytes(), null, null, null));
	}

	@Test
	public void chainOfAnotherLeafAndTrustedAuthorityIsNotTrusted() throws Exception {
		KeyPair caKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		KeyPair leafKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		final X509Certificate ca = certificate("CN=ca", caKeys, "CN=ca", caKeys);
		// the key store holds ca as its one trusted certificate
		SpikeCertValidator validator = new SpikeCertValidator(EkmService.getInstance()) {
			public boolean isTrusted(X509Certificate certificate) {
				return certificate.equals(ca);
			}
		};
		assertTrue(validator.isTrustedChain(new X509Certificate[] {certificate("CN=leaf", leafKeys, "CN=ca", caKeys), ca}));
		// A leaf that names and signs itself is refused even though the trusted ca follows it in
		// the array.
		assertFalse(validator.isTrustedChain(new X509Certificate[] {certificate("CN=leaf", leafKeys, "CN=leaf", leafKeys), ca}));
	}

	private static X509Certificate certificate(String subject, KeyPair keys, String issuer, KeyPair issuerKeys) throws Exception {
		// Serial number 1, valid from now for 86400000 ms (24 hours), carrying the subject's
		// public key and signed with SHA256withRSA by the issuer's private key.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	/* Connects as a drive and sends one framed message: header, body length, body. */
	private static Socket send(short major, short minor, byte[] body) throws Exception {
		Socket drive = new Socket("localhost", port);
		DataOutputStream out = new DataOutputStream(drive.getOutputStream());
		out.write(new MessageHeader(MessageHeader.FIRST_VERSION, major, minor).getHeader());
		// The body length goes out as a 4-byte big-endian int between header and body.
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		return drive;
	}

	/* Whether the class traced the body as the message it received, looking tries times 0.1 s apart. */
	@SuppressWarnings("unchecked")
	private static boolean tracedBy(Class<?> handler, byte[] body, int tries) throws InterruptedException {
		String hex = TKLMUtil.byteArrayToHexString(body);
		for (int i = 0; i < tries; i++) {
			synchronized (traced) {
				for (Object[] event : traced) {
					// The message must end in a colon, a space and the body's hex, and the
					// handler's class must have been on the stack that logged it.
					if (String.valueOf(event[0]).endsWith(": " + hex) && ((List<String>) event[1]).contains(handler.getName()))
						return true;
				}
			}
			// 100 ms pass between tries, also after the last one, so 50 tries wait about 5 s.
			Thread.sleep(100);
		}
		return false;
	}
}
