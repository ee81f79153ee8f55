/*
 * Exercises the client proxy classes against the KMIP listener that KMIPListenerFixture starts in
 * this JVM. Every request goes over an SSLTransport built from one socket factory, which
 * startListener makes before any test: it presents the trusted client's key and trusts just the
 * server's certificate. Keys are created through the proxies, then read back, wrapped, derived,
 * located, re-keyed and destroyed. One test also starts the outbound listener in its own thread,
 * after writing its host, port and session context class into the shared configuration, and takes
 * those keys out again when it ends.
 */
package com.ibm.tklm.kmip.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.stub.KMIPListenerFixture;
import com.ibm.tklm.kmip.stub.OutboundSSLServer;
import com.ibm.tklm.kmip.transport.SSLTransport;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client proxies over SSLTransport against the server's KMIP listener and the outbound
 * listener, each started in this JVM.
 */
public class KMIPProxyTest {
	/**
	 * The fixture's listener port, shared by every test here; the Put test connects to its own
	 * outbound port instead.
	 */
	private static int port;
	/**
	 * Null until startListener runs; overTls hands it to every transport, so each proxy depends on
	 * that class setup having run first.
	 */
	private static SSLSocketFactory sockets;

	/** Starts the listener; the client presents the trusted client's key and trusts the server's certificate. */
	@BeforeClass
	public static void startListener() throws Exception {
		// The fixture starts the listener only on its first call and returns the same port
		// afterwards, so other test classes in this JVM share one listener.
		port = KMIPListenerFixture.start();
		// the listener has registered the TLS provider a client on the vendor's JVM asks for by name
		KeyManagerFactory keys = KeyManagerFactory.getInstance("IbmX509", "IBMJSSE2");
		// The fixture unlocks all of its stores with the same password, so it opens the trusted
		// client's private key here.
		keys.init(KMIPListenerFixture.trustedClient(), KMIPListenerFixture.PASSWORD.toCharArray());
		KeyStore trusted = KeyStore.getInstance("JCEKS");
		// Loading with nulls creates an empty store, ready for the single certificate added next.
		trusted.load(null, null);
		// The one trusted entry is the server's certificate under alias "kmipks", so the handshake
		// accepts only a server that presents that certificate.
		trusted.setCertificateEntry("server", KMIPListenerFixture.serverKeyStore().getCertificate("kmipks"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "IBMJSSE2");
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("SSL_TLSv2", "IBMJSSE2");
		// No SecureRandom is given, so the provider uses its default source.
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		sockets = context.getSocketFactory();
	}

	/**
	 * Generic so that callers keep the concrete proxy type and its version-specific methods; each
	 * call gives the proxy a new transport to localhost on the given port and returns the same
	 * proxy for chaining.
	 */
	private static <P extends KMIPProxy> P overTls(P proxy, int port) {
		proxy.setTransport(new SSLTransport(sockets, "localhost", port));
		return proxy;
	}

	/**
	 * Asks for algorithm 3 (AES, as the wrap test labels it) at 256 bits and returns the server's
	 * unique identifier; 256 bits is why callers expect 32 bytes of material.
	 */
	private static String createAes256(KMIPProxy proxy, String name) throws Exception {
		KMIPAttributeContainerRequest request = new KMIPAttributeContainerRequest();
		request.addAlgorithm(3);
		request.addLength(256);
		request.addUsageMask(12);
		request.addName(name);
		// Object type 2 is a symmetric key, as the wrap test labels it.
		return proxy.create(2, null, request.getAttributes(), null);
	}

	private static byte[] material(KMIPManagedObject key) {
		// The casts assume a KMIPKey with octet-string material; any other object type makes this
		// throw ClassCastException.
		return ((KMIPDataOctetString) ((KMIPKey) key).getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
	}

	/** PBKDF2 runs over the base key's bytes: keys differing in bytes that are not UTF-8 derive different keys. */
	@Test
	public void pbkdf2DerivesFromTheKeysBytes() throws Exception {
		KMIPProxy proxy = overTls(new KMIPProxy(), port);
		KMIPAttributeContainerRequest attributes = new KMIPAttributeContainerRequest();
		attributes.addAlgorithm(3);
		attributes.addLength(128);
		attributes.addUsageMask(12);
		byte[][] derived = new byte[2][];
		// Two base keys that differ only in their first byte: 0x80 on the first pass and 0x81 on
		// the second, with 15 zero bytes after. Neither first byte is valid UTF-8 on its own, so
		// decoding either key as text would turn both into the same replacement character and the
		// derived keys would match.
		for (int i = 0; i < 2; i++) {
			byte[] bytes = new byte[16];
			bytes[0] = (byte) (0x80 + i);
			// Registered with no attributes, as a raw 128-bit key block under algorithm 3.
			String base = proxy.register(2, null, new KMIPAttribute[0], new KMIPKey(2, new KMIPKeyBlock(1, bytes, 3, 128)), null);
			proxy.activate(base);
			// Salt, attributes and derivation method are the same on both passes, so only the base
			// key can make the two results differ.
			derived[i] = material(proxy.get(proxy.deriveKey(2, 1, new KMIPDerivationParameters(null, null, null,
					"salt".getBytes(), 1000), null, attributes.getAttributes(), null, base)));
		}
		// Different outputs show that the raw bytes of the base key reached the derivation.
		assertFalse(Arrays.equals(derived[0], derived[1]));
	}

	@Test
	public void keyLifeCycleAndServersReasonForUnknownKey() throws Exception {
		KMIPProxy proxy = overTls(new KMIPProxy(), port);
		// The nanoTime suffix keeps the name unique in the shared database, so the locate below
		// can expect exactly one match.
		String name = "client-key-" + System.nanoTime();
		String uid = createAes256(proxy, name);
		// 256 bits of material is 256 / 8 = 32 bytes.
		assertEquals(32, material(proxy.get(uid)).length);

		// got wrapped under another key (NIST key wrap), registered so and got as stored, unwrapped by the client
		String kek = createAes256(proxy, "kek-" + System.nanoTime());
		KMIPKey wrapped = (KMIPKey) proxy.getWrapped(uid, null, null, 1, kek, new CryptographicParameters(13, null, null, null),
				null, null);
		// Registering the wrapped object and getting it back returns it still wrapped, with its
		// own key wrapping data, which is all that unwrap receives below.
		KMIPKey stored = (KMIPKey) proxy.get(proxy.register(2, null, new KMIPAttribute[0], wrapped, null));
		// The unwrapped bytes must equal the plain material fetched again for the same identifier.
		assertArrayEquals(material(proxy.get(uid)), material(proxy.unwrap(stored, null, null,
				stored.getKeyBlock().getKeyWrappingData())));

		KMIPAttributeContainerRequest byName = new KMIPAttributeContainerRequest();
		byName.addName(name);
		// Searching by the unique name must return this one identifier and nothing else.
		assertArrayEquals(new String[] {uid}, proxy.locate(null, null, byName.getSingleAttribute()));

		assertTrue(proxy.destroy(uid));
		// The made-up identifier, rather than the destroyed uid, checks that the server's reason
		// text reaches the exception message.
		try {
			proxy.get("KEY-no-such-key");
			fail("got an unknown key");
		} catch (KMIPProxyException e) {
			// The message is also the assertion text, so a failure shows what the server actually
			// said.
			assertTrue(e.getMessage(), e.getMessage().contains("Item Not Found"));
		}
	}

	@Test
	public void discoverVersionsAndQueryThroughVersionedProxies() throws Exception {
		// Offers only version 1.1, and the server must answer with exactly that one version.
		KMIPProtocolVersion[] versions = overTls(new KMIPv11Proxy(), port).discoverVersions(new KMIPProtocolVersion(1, 1));
		assertArrayEquals(new KMIPProtocolVersion[] {new KMIPProtocolVersion(1, 1)}, versions);

		int[] operations = overTls(new KMIPv12Proxy(), port).query(true, true, false, false, false, false, false).getOperations();
		// The operation list must not be empty and must begin with operation 1.
		assertTrue(operations.length > 0 && operations[0] == 1);
	}

	@Test
	public void batchGetOfTwoKeys() throws Exception {
		// createAes256 takes a KMIPProxy, so the library is used here as a proxy like any other.
		KMIPClientLibrary library = overTls(new KMIPClientLibrary(), port);
		String first = createAes256(library, "batch-key-a-" + System.nanoTime());
		String second = createAes256(library, "batch-key-b-" + System.nanoTime());
		// Both identifiers go in one batched request; the checks look at the count and the key
		// lengths, not at the order.
		KMIPManagedObject[] keys = library.get(new String[] {first, second}, null);
		assertEquals(2, keys.length);
		assertEquals(32, material(keys[0]).length);
		assertEquals(32, material(keys[1]).length);
	}

	/** A session context that counts the requests it is made for. */
	public static class CountingSession extends KMIPSessionContext {
		/**
		 * Static because the listener builds its own instances from the configured class name, so
		 * the test can read the count only through the class; it is never reset, so the Put test
		 * expects exactly 1.
		 */
		static int requests;

		public void init(KMIPMessage request, KMIPClientIdentification clientIdentification) {
			// Counts first, then lets the normal setup run unchanged.
			requests++;
			super.init(request, clientIdentification);
		}
	}

	/**
	 * The outbound listener as its program starts it, on the host and port of the server's
	 * configuration, whose session context class handles the Put.
	 */
	@Test
	public void putToOutboundListener() throws Exception {
		// The outbound program reads this store from the working folder; the finally block deletes
		// it.
		File store = KMIPListenerFixture.outboundKeyStore();
		Config config = TKLMUtil.getConfig();
		try {
			// Binding port 0 gets a free port from the system; closing the socket releases it for
			// the listener.
			ServerSocket free = new ServerSocket(0);
			int outboundPort = free.getLocalPort();
			free.close();
			config.add("host", "localhost");
			config.add("port", String.valueOf(outboundPort));
			// The outbound listener makes its session context from this class name, so each
			// request it serves passes through CountingSession.init.
			config.add("KMIPSessionContext", CountingSession.class.getName());
			// Written before the listener thread starts, so the program finds these keys when it
			// reads the configuration at startup.
			config.write();
			// The root log level is saved and put back once the listener is up, so a level the
			// program sets at startup does not carry over to later tests.
			Level level = Logger.getRootLogger().getLevel();
			Thread listener = new Thread("OutboundSSLServer") {
				public void run() {
					try {
						OutboundSSLServer.main(new String[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// A daemon thread does not keep the JVM from exiting when the tests end.
			listener.setDaemon(true);
			listener.start();
			// Tries to connect up to 300 times, 100 ms apart (about 30 s), before giving up with
			// IllegalStateException.
			KMIPListenerFixture.waitFor(outboundPort);
			Logger.getRootLogger().setLevel(level);
			KMIPKey key = new KMIPKey(2, new KMIPKeyBlock(1, new byte[16], 3, 128));
			// The put must return Boolean.TRUE for the pushed 128-bit key.
			assertEquals(Boolean.TRUE, overTls(new KMIPServerToClientProxy(), outboundPort).put("KEY-pushed", 1, null, key));
			// One Put request means exactly one session context init.
			assertEquals(1, CountingSession.requests);
		} finally {
			// Deletes the store file and the three configuration keys, and writes the
			// configuration again, so later tests and runs do not see them.
			store.delete();
			config.delete("host");
			config.delete("port");
			config.delete("KMIPSessionContext");
			config.write();
		}
	}

	/** The private key's attributes of a Re-key Key Pair go to the new private key only. */
	@Test
	public void rekeyKeyPairNamesOnlyThePrivateKey() throws Exception {
		// createKeyPair and rekeyKeyPair are called on the v1.1 proxy type.
		KMIPv11Proxy proxy = overTls(new KMIPv11Proxy(), port);
		KMIPAttributeContainerRequest rsa = new KMIPAttributeContainerRequest();
		// Algorithm 4 is RSA, as the wrap test labels it, here at 2048 bits.
		rsa.addAlgorithm(4);
		rsa.addLength(2048);
		String[] pair = proxy.createKeyPair(null, rsa.getAttributes(), null, null, null, null, null, null);
		KMIPAttributeContainerRequest named = new KMIPAttributeContainerRequest();
		named.addName("rekeyed-private-" + System.nanoTime());
		String[] rekeyed = proxy.rekeyKeyPair(pair[0], null, null, named.getAttributes(), null, null, null, null, null, null);
		// Locate must return only rekeyed[0]; if the new public key also got the name, there would
		// be two identifiers.
		assertArrayEquals(new String[] {rekeyed[0]}, proxy.locate(null, null, named.getSingleAttribute()));
	}
}
