/*
 * Runs the SSLServer program in two ways and checks how it behaves: inside a servlet container,
 * set up through KMIPServlet init parameters, and through its main with a properties file. The
 * servlet test records the threads that exist before the container starts. After the stop it
 * checks that the port can be bound again and that no new thread is still inside SSLServer.run.
 * The JVM-store test points the javax.net.ssl properties and the default SSLContext at stores
 * built from the fixture's keys. It then connects as the trusted and as the untrusted client and
 * checks that the unknown certificate is recorded as pending once, and it restores the properties
 * and the default context at the end. Both tests call KMIPListenerFixture.start first for its
 * database, configuration and key server.
 */
package com.ibm.tklm.kmip.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.server.api.ServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * The test listener as its program starts it: SSLServer on the JVM's key and trust stores, which
 * records a client certificate the server does not trust yet as pending. The outbound listener is
 * tested with the client that pushes to it (KMIPProxyTest).
 */
public class SSLServerTest {

	private static int freePort() throws Exception {
		// Binds an ephemeral port and closes it at once, leaving the number free for the server
		// under test.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	/**
	 * Runs the program on a daemon thread and returns once its port accepts connections, or throws
	 * after about 30 s of tries.
	 */
	private static void run(final String name, final Runnable program, int port) throws Exception {
		// The level is saved and restored after the port is up, so a level the program sets at
		// startup does not carry over to other tests.
		Level level = Logger.getRootLogger().getLevel();
		Thread thread = new Thread(program, name);
		thread.setDaemon(true);
		thread.start();
		KMIPListenerFixture.waitFor(port);
		Logger.getRootLogger().setLevel(level);
	}

	/** The servlet's SSL server, as its container starts and stops it: stopped, its port and thread are gone. */
	@Test
	public void servletStopsItsListenerWhenDestroyed() throws Exception {
		// Only the setup that start makes is needed here (database, configuration, key server);
		// its port is not used.
		KMIPListenerFixture.start();
		int port = freePort();
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(KMIPServlet.class, "/KMIPServlet");
		holder.setInitParameter("KMIPSSLServer", SSLServer.class.getName());
		holder.setInitParameter("KMIPSSLServerPort", String.valueOf(port));
		holder.setInitParameter("KMIPDispatcher", "com.ibm.tklm.kmip.kmipadapter.KMIPv11Dispatcher");
		holder.setInitParameter("KLMAdapter", "com.ibm.tklm.kmip.adapter.TKLMAdapter");
		// A positive init order makes the container load the servlet when it starts, so the
		// listener comes up without any HTTP request.
		holder.setInitOrder(1);
		// Snapshot of the live threads, taken before the container exists, so that only threads
		// created afterwards are inspected.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Port 0 lets the HTTP connector take any free port; the test never talks to it.
		Server server = new Server(0);
		server.setHandler(context);
		server.start();
		KMIPListenerFixture.waitFor(port);
		server.stop();

		// Binding the listener's port throws if its server socket were still open, which fails the
		// test.
		new ServerSocket(port).close();
		boolean running = true;
		// Polls up to 50 times, 100 ms apart (about 5 s), since threads can take time to leave run
		// after the stop. Each round resets the flag and sets it again only while some new thread
		// still has a frame in SSLServer.run.
		for (int i = 0; i < 50 && running; i++) {
			Thread.sleep(100);
			running = false;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				// Threads that existed before the snapshot get an empty array, so their frames are
				// never checked.
				for (StackTraceElement frame : before.contains(thread.getKey()) ? new StackTraceElement[0] : thread.getValue()) {
					running |= frame.getClassName().equals(SSLServer.class.getName()) && frame.getMethodName().equals("run");
				}
			}
		}
		assertFalse(running);
	}

	@Test
	public void jvmStoresListenerServesTrustedClientAndEnrolsUnknownOne() throws Exception {
		KMIPListenerFixture.start();
		File dir = Files.createTempDirectory("sslserver").toFile();
		// the JVM trusts both clients; the server's key store only the trusted one
		KeyStore trust = KeyStore.getInstance("JCEKS");
		trust.load(null, null);
		trust.setCertificateEntry("trusted", KMIPListenerFixture.trustedClient().getCertificate("client"));
		trust.setCertificateEntry("untrusted", KMIPListenerFixture.untrustedClient().getCertificate("client"));
		// The JVM properties take file paths, so both stores are written to disk first.
		File keyStoreFile = new File(dir, "key.jceks");
		File trustStoreFile = new File(dir, "trust.jceks");
		KMIPListenerFixture.store(KMIPListenerFixture.serverKeyStore(), keyStoreFile);
		KMIPListenerFixture.store(trust, trustStoreFile);
		// Six settings: path, password and type for the JVM's key store, and the same three for
		// its trust store.
		String[][] jvmStores = {{"javax.net.ssl.keyStore", keyStoreFile.getPath()},
			{"javax.net.ssl.keyStorePassword", KMIPListenerFixture.PASSWORD}, {"javax.net.ssl.keyStoreType", "JCEKS"},
			{"javax.net.ssl.trustStore", trustStoreFile.getPath()},
			{"javax.net.ssl.trustStorePassword", KMIPListenerFixture.PASSWORD}, {"javax.net.ssl.trustStoreType", "JCEKS"}};
		// Keeps only the properties that were set before, so that the finally block can put
		// exactly those back.
		Properties previousStores = new Properties();
		for (String[] setting : jvmStores) {
			if (System.getProperty(setting[0]) != null) {
				previousStores.setProperty(setting[0], System.getProperty(setting[0]));
			}
			System.setProperty(setting[0], setting[1]);
		}
		// the JVM's default context is made once; one made earlier in this JVM gives way to these stores
		SSLContext previous = SSLContext.getDefault();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KMIPListenerFixture.serverKeyStore(), KMIPListenerFixture.PASSWORD.toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trust);
		SSLContext jvm = SSLContext.getInstance("TLS");
		jvm.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		SSLContext.setDefault(jvm);
		try {
			int port = freePort();
			Properties props = new Properties();
			// The properties name no stores, so the server falls back on the JVM's key and trust
			// stores set above.
			props.setProperty("KMIPSSLServerPort", String.valueOf(port));
			props.setProperty("KMIPDispatcher", "com.ibm.tklm.kmip.kmipadapter.KMIPv11Dispatcher");
			props.setProperty("KLMAdapter", "com.ibm.tklm.kmip.adapter.TKLMAdapter");
			final File propsFile = new File(dir, "sslserver.properties");
			OutputStream out = new FileOutputStream(propsFile);
			props.store(out, null);
			out.close();
			run("SSLServer", new Runnable() {
				public void run() {
					try {
						SSLServer.main(new String[] {propsFile.getPath()});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, port);

			// The trusted client registers secret data and must get result status 0.
			SSLSocket socket = KMIPListenerFixture.connect(port, KMIPListenerFixture.trustedClient());
			KMIPBatchItem registered = KMIPListenerFixture.send(socket, KMIPMessage.registerCO(7, null, new KMIPAttribute[0],
					new KMIPSecretData(2, new byte[] {1, 2, 3}))).getBatchItems().get(0);
			socket.close();
			assertEquals(Integer.valueOf(0), registered.getResultStatus());

			// two requests of the unknown client: its certificate is pending once
			for (int i = 0; i < 2; i++) {
				socket = KMIPListenerFixture.connect(port, KMIPListenerFixture.untrustedClient());
				KMIPBatchItem refused = KMIPListenerFixture.send(socket, KMIPMessage.queryCapabilities(true, false, false, false))
						.getBatchItems().get(0);
				socket.close();
				// The JVM trust store holds the unknown client's certificate, so the handshake
				// succeeds, but the server refuses the request with status 1 on both attempts.
				assertEquals(Integer.valueOf(1), refused.getResultStatus());
			}
			KLMCertificate pending = new KLMCertificate();
			pending.setTrusted(Boolean.FALSE);
			int enrolled = 0;
			// Only certificates with trusted set to FALSE match; counting those with the unknown
			// client's subject shows that two refused requests left one record, not two.
			for (KLMCertificate certificate : ServiceFactory.getCertOperationService().searchCertificates(null, pending)) {
				if ("CN=untrusted client".equals(certificate.getSubjectName())) {
					enrolled++;
					// The pending record must carry no serial number.
					assertNull(certificate.getSerialNumber());
				}
			}
			assertEquals(1, enrolled);
		} finally {
			// Puts back the earlier default context, clears all six properties, then restores only
			// those that existed before, so a property that was unset stays unset.
			SSLContext.setDefault(previous);
			for (String[] setting : jvmStores) {
				System.clearProperty(setting[0]);
			}
			System.getProperties().putAll(previousStores);
		}
	}
}
