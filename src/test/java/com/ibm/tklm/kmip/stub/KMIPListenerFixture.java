package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.keyserver.ekm.EKMServer;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The server's KMIP listener for tests, started once a JVM as its program starts it (EKMServer.main,
 * which starts the key server and then TKLMSSLServer.main with the dispatcher and adapter
 * properties) on a free port of a fresh database. The server's key store, made here, holds the
 * server's key ("kmipks", also the key store's name, which the key server reads under its hidden
 * configuration key) and the certificate of the trusted client; the untrusted client's
 * certificate is in no store.
 */
public final class KMIPListenerFixture {
	public static final String PASSWORD = "password";

	private static int port = -1;
	private static String databaseUrl;
	private static KeyStore server, trustedClient, untrustedClient;

	private KMIPListenerFixture() {
	}

	/** The listener's port, starting it on the first call. */
	public static synchronized int start() throws Exception {
		if (port > 0) {
			// another test may have pointed the server at its own database meanwhile
			TKLMUtil.getConfig().add(ConnectionFactory.DATABASE_URL, databaseUrl);
			return port;
		}
		File dir = Files.createTempDirectory("kmiplistener").toFile();
		server = keyStore("kmipks", "CN=kmipserver");
		trustedClient = keyStore("client", "CN=trusted client");
		untrustedClient = keyStore("client", "CN=untrusted client");
		server.setCertificateEntry("trusted-client", trustedClient.getCertificate("client"));
		File serverFile = new File(dir, "server.jceks");
		store(server, serverFile);

		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		databaseUrl = "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2";
		Config config = TKLMUtil.getConfig();
		config.add(ConnectionFactory.DATABASE_URL, databaseUrl);
		config.add(TKLMSSLServer.CONFIG_KS_NAME, "kmipks");
		config.add("", "kmipks");
		config.add(TKLMSSLServer.KMIP_SSL_PORT, String.valueOf(port));
		config.write();
		Statements.update("KMIPListenerFixture", "start", "INSERT INTO KMT_KEYSTORE (UUID, NAME, TYPE, LOCATION, PASSWORD)"
				+ " VALUES (?, ?, ?, ?, ?)", "KEYSTORE-kmipks", "kmipks", "JCEKS", serverFile.toURI().toString(), PASSWORD);
		KLMCertificate serverCertificate = new KLMCertificate();
		serverCertificate.setAlias("kmipks");
		serverCertificate.setCertificateMaterial((X509Certificate) server.getCertificate("kmipks"));
		serverCertificate.setDeviceType(DefaultDeviceType.SSL.ordinal());
		ServiceFactory.getKMIPService().add(serverCertificate, null);
		try {
			EkmService.getInstance().getConfig().reload();
		} catch (KLMException notStarted) {
			// the key server is started below
		}

		Properties props = new Properties();
		props.setProperty("KMIPDispatcher", "com.ibm.tklm.kmip.kmipadapter.KMIPv11Dispatcher");
		props.setProperty("KLMAdapter", "com.ibm.tklm.kmip.adapter.TKLMAdapter");
		final File propsFile = new File(dir, "kmiplistener.properties");
		OutputStream out = new FileOutputStream(propsFile);
		props.store(out, null);
		out.close();
		Level level = Logger.getRootLogger().getLevel();
		Thread listener = new Thread("KMIP listener") {
			public void run() {
				try {
					EKMServer.main(new String[] {TKLMUtil.getConfigFile(), PASSWORD, "", TKLMSSLServer.class.getName(),
							propsFile.getPath()});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
		waitFor(port);
		Logger.getRootLogger().setLevel(level);
		return port;
	}

	/** A key store of one key, with its self-signed certificate, under the alias. */
	static KeyStore keyStore(String alias, String subject) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name(subject);
		Date now = new Date();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(System.nanoTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), name,
				keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("JCEKS");
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate});
		return keyStore;
	}

	/** Writes the key store to the file, with the password. */
	public static void store(KeyStore keyStore, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		keyStore.store(out, PASSWORD.toCharArray());
		out.close();
	}

	public static void waitFor(int port) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("no listener on port " + port);
	}

	/**
	 * Writes the outbound listener's key and trust store, "defaultKeyStore" in the working folder
	 * where that program reads it: the server's key and the trusted client's certificate.
	 */
	public static File outboundKeyStore() throws Exception {
		KeyStore store = KeyStore.getInstance(OutboundSSLServer.KEY_STORE_TYPE);
		store.load(null, null);
		char[] password = OutboundSSLServer.KEY_STORE_PW.toCharArray();
		store.setKeyEntry("server", server.getKey("kmipks", PASSWORD.toCharArray()), password,
				server.getCertificateChain("kmipks"));
		store.setCertificateEntry("client", trustedClient.getCertificate("client"));
		File file = new File(OutboundSSLServer.KEY_STORE_NAME);
		OutputStream out = new FileOutputStream(file);
		store.store(out, password);
		out.close();
		return file;
	}

	/** The server's key store: its key and the trusted client's certificate. */
	public static KeyStore serverKeyStore() {
		return server;
	}

	/** The key store of the client whose certificate the server trusts. */
	public static KeyStore trustedClient() {
		return trustedClient;
	}

	/** The key store of a client whose certificate the server does not know. */
	public static KeyStore untrustedClient() {
		return untrustedClient;
	}

	/** A TLS connection to the port that presents the client's certificate (none for null) and trusts the server's. */
	public static SSLSocket connect(int port, KeyStore client) throws Exception {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		KeyStore empty = KeyStore.getInstance("JCEKS");
		empty.load(null, null);
		keyManagers.init(client == null ? empty : client, PASSWORD.toCharArray());
		KeyStore trusted = KeyStore.getInstance("JCEKS");
		trusted.load(null, null);
		trusted.setCertificateEntry("server", server.getCertificate("kmipks"));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
		socket.setSoTimeout(30000);
		return socket;
	}

	/** Sends the request TTLV-encoded and reads the response. */
	public static KMIPMessage send(SSLSocket socket, KMIPMessage request) throws Exception {
		socket.getOutputStream().write(new TTLVEncoder().encode(request.getKMIPStruct()));
		socket.getOutputStream().flush();
		return KMIPConfig.getInstance().getParser().parseMessage(new TTLVDecoder().decode(socket.getInputStream()));
	}
}
