/*
 * Sends KMIP requests straight to the fixture's TKLMSSLServer listener over raw TLS sockets and
 * checks result statuses, reasons and payloads. Most tests go through send, which opens a fresh
 * trusted-client connection for each request. payload requires status 0 on the first item and
 * returns its payload, and assertFailed requires status 1 with a given reason. Tests that need
 * several messages on one connection, no client certificate, an HTTP POST or hand-made bytes open
 * their own socket through the fixture. Everything runs against the fixture's shared database, so
 * object names carry nanoTime suffixes to stay unique.
 */
package com.ibm.tklm.kmip.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.attributes.Primitive;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.decoder.XMLDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.encoder.XMLEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPLocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's KMIP listener (TKLMSSLServer) answering TTLV requests, and an HTTP POST of XML,
 * over TLS with the server's own objects: what a client with a trusted certificate can do, what
 * one without a certificate can, batches and malformed messages.
 */
public class TKLMSSLServerTest {
	/**
	 * Port of the listener that KMIPListenerFixture.start runs once for the whole JVM.
	 */
	private static int port;

	@BeforeClass
	public static void startListener() throws Exception {
		port = KMIPListenerFixture.start();
	}

	/**
	 * One connection per request, closed in finally even when encoding or parsing throws, so that
	 * tests do not leak sockets.
	 */
	private static KMIPMessage send(KMIPMessage request) throws Exception {
		SSLSocket socket = KMIPListenerFixture.connect(port, KMIPListenerFixture.trustedClient());
		try {
			return KMIPListenerFixture.send(socket, request);
		} finally {
			socket.close();
		}
	}

	/** The payload of the single item, which must have succeeded. */
	private static Object payload(KMIPMessage response) {
		// Only the first batch item is checked; its result message is the assertion text, so a
		// failure shows the server's explanation.
		KMIPBatchItem item = response.getBatchItems().get(0);
		assertEquals(item.getResultMessage(), Integer.valueOf(0), item.getResultStatus());
		return item.getPayload();
	}

	private static void assertFailed(int reason, KMIPBatchItem item) {
		// Status first, then the reason, which callers pass as plain KMIP numbers.
		assertEquals(Integer.valueOf(1), item.getResultStatus());
		assertEquals(Integer.valueOf(reason), item.getResultReason());
	}

	private static byte[] material(KMIPKey key) {
		// Assumes octet-string key material; other material types throw ClassCastException.
		return ((KMIPDataOctetString) key.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
	}

	private static KMIPAttribute name(String name) throws Exception {
		// Name type 1; create and locate both build the name through this helper, so the two
		// attributes match exactly.
		return new KMIPAttribute("Name", null, new Name(name, 1));
	}

	@Test
	public void symmetricKeyLifeCycle() throws Exception {
		String keyName = "life-cycle-key-" + System.nanoTime();
		// Raw tag-0 values: algorithm 3, 256 bits and usage mask 12; the material length below
		// follows from the 256.
		KMIPAttribute[] aes256 = {new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(0, 3)),
			new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(0, 256)),
			new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(0, 12)), name(keyName)};
		String uid = ((KMIPCreateResponse) payload(send(KMIPMessage.create(2, null, aes256)))).getUniqueIdentifier();

		KMIPKey key = (KMIPKey) ((KMIPGetResponse) payload(send(KMIPMessage.get(uid, null, null, null, null, null, null, null))))
				.getManagedObject();
		// 256 bits is 32 bytes of material.
		assertEquals(32, material(key).length);

		// A custom text attribute added after creation must come back with the same value.
		payload(send(KMIPMessage.addAttribute(uid, "x-purpose", new Primitive(new KMIPDataTextString(0, "tests")))));
		KMIPGetAttributesResponse attributes = (KMIPGetAttributesResponse) payload(send(KMIPMessage.getAttributes(uid,
				"x-purpose", "State", "Cryptographic Length")));
		// The attribute helper looks each value up by name, so the order of the server's reply
		// does not matter.
		assertEquals("tests", attribute(attributes, "x-purpose").getValueDataTextString().getValue());
		// State is 1 right after creation, before the key is activated.
		assertEquals(1, attribute(attributes, "State").getValueDataEnumeration().getValue());
		assertEquals(256, attribute(attributes, "Cryptographic Length").getValueDataInteger().getValue());

		// The unique name must locate only the key just created.
		String[] found = ((KMIPLocateResponse) payload(send(KMIPMessage.locate(null, null, name(keyName))))).getUniqueIdentifiers();
		assertArrayEquals(new String[] {uid}, found);

		// Steps run in order: activate, then a delete refused with reason 12, then revoke with
		// reason 5 and a message. After that the state reads 3 and delete succeeds, and a get then
		// fails with reason 1.
		payload(send(KMIPMessage.activate(uid)));
		// an active key cannot be destroyed before it is revoked
		assertFailed(12, send(KMIPMessage.delete(uid)).getBatchItems().get(0));
		payload(send(KMIPMessage.revoke(uid, 5, "superseded", null)));
		attributes = (KMIPGetAttributesResponse) payload(send(KMIPMessage.getAttributes(uid, "State")));
		assertEquals(3, attribute(attributes, "State").getValueDataEnumeration().getValue());
		payload(send(KMIPMessage.delete(uid)));
		assertFailed(1, send(KMIPMessage.get(uid, null, null, null, null, null, null, null)).getBatchItems().get(0));
	}

	private static KMIPAttribute attribute(KMIPGetAttributesResponse response, String name) throws Exception {
		// Linear search by name; a missing attribute raises AssertionError naming it, instead of
		// returning null.
		for (KMIPAttribute attribute : response.getAttributes()) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		throw new AssertionError("no attribute " + name);
	}

	@Test
	public void registeredSecretComesBack() throws Exception {
		// Fixed bytes, so the round trip can be compared exactly.
		byte[] secret = "a password".getBytes("UTF-8");
		// Object type 7 with secret data type 1; the get must return the same type and the same
		// bytes.
		String uid = ((KMIPRegisterResponse) payload(send(KMIPMessage.registerCO(7, null, new KMIPAttribute[] {
			name("secret-" + System.nanoTime())}, new KMIPSecretData(1, secret))))).getUniqueIdentifier();
		KMIPSecretData back = (KMIPSecretData) ((KMIPGetResponse) payload(send(KMIPMessage.get(uid, null, null, null, null,
				null, null, null)))).getManagedObject();
		assertEquals(1, back.getSecretDataType());
		// material takes a KMIPKey, so KMIPSecretData passes through it and its key block is read
		// the same way as a key's.
		assertArrayEquals(secret, material(back));
	}

	@Test
	public void keyPairIsLinkedAndItsPublicKeyReadable() throws Exception {
		// Algorithm 4, the value the wrap test labels RSA, at 1024 bits; the modulus check below
		// depends on that length.
		KMIPAttribute[] rsa = {new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(0, 4)),
			new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(0, 1024)),
			new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(0, 1))};
		KMIPCreateKeyPairResponse pair = (KMIPCreateKeyPairResponse) payload(send(KMIPMessage.createKeyPair(null, rsa, null,
				null, null, null)));
		// The pair must get two distinct identifiers.
		assertNotEquals(pair.getPrivateKeyUniqueIdentifier(), pair.getPublicKeyUniqueIdentifier());
		KMIPKey publicKey = (KMIPKey) ((KMIPGetResponse) payload(send(KMIPMessage.get(pair.getPublicKeyUniqueIdentifier(),
				null, null, null, null, null, null, null)))).getManagedObject();
		// Format 5 (X.509 in the wrap test's labels) is why the material decodes with
		// X509EncodedKeySpec; the modulus must be exactly the 1024 bits requested.
		assertEquals(5, publicKey.getKeyBlock().getKeyFormatType());
		assertEquals(1024, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(material(publicKey))))
				.getModulus().bitLength());
		// The private key's Link must name the public key; only the first returned attribute is
		// read.
		KMIPGetAttributesResponse link = (KMIPGetAttributesResponse) payload(send(KMIPMessage.getAttributes(
				pair.getPrivateKeyUniqueIdentifier(), "Link")));
		assertEquals(pair.getPublicKeyUniqueIdentifier(), ((com.ibm.tklm.kmip.attributes.Link) link.getAttributes().get(0)
				.getValue()).getLinkedObjectIdentifier());
	}

	@Test
	public void withoutCertificateOnlyQueryAndDiscoverVersions() throws Exception {
		// A null client makes the fixture use an empty key store, so no certificate is presented.
		SSLSocket socket = KMIPListenerFixture.connect(port, null);
		try {
			KMIPQueryResponse query = (KMIPQueryResponse) payload(KMIPListenerFixture.send(socket,
					KMIPMessage.queryCapabilities(true, true, false, false)));
			// With the first two flags set, the query must list more than 20 objects.
			assertTrue(query.getKMIPDataTypeObjects().size() > 20);
			// Built by hand from a header and one body item; it offers versions 1.1 and 1.7, and
			// the server must reply with one version whose minor number is 1.
			KMIPMessage discover = new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(
					new KMIPv11DiscoverVersionsRequest(new KMIPProtocolVersion(1, 1), new KMIPProtocolVersion(1, 7))));
			List<KMIPProtocolVersion> versions = ((KMIPv11DiscoverVersionsResponse) payload(KMIPListenerFixture.send(socket,
					discover))).getProtocolVersions();
			assertEquals(1, versions.size());
			assertEquals(Integer.valueOf(1), versions.get(0).getMinor());
			// On the same connection, a create is refused with reason 3, so the server keeps the
			// connection open after the earlier answers but does not let this client create.
			KMIPMessage refused = KMIPListenerFixture.send(socket, KMIPMessage.create(2, null, new KMIPAttribute[0]));
			assertFailed(3, refused.getBatchItems().get(0));
		} finally {
			socket.close();
		}
	}

	@Test
	public void httpPostOfXmlIsAnsweredInXml() throws Exception {
		// Only the second query flag is set; the XML response must carry 6 objects.
		byte[] body = new XMLEncoder().encode(KMIPMessage.queryCapabilities(false, true, false, false).getKMIPStruct());
		SSLSocket socket = KMIPListenerFixture.connect(port, null);
		try {
			OutputStream out = socket.getOutputStream();
			// A hand-written HTTP request whose Content-Length is the byte length of the XML body.
			out.write(("POST /kmip HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
			out.write(body);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The status line must report 200 OK.
			assertTrue(in.readLine().contains("200 OK"));
			int length = -1;
			// Reads headers up to the empty line. For "Content-Length: 512", substring(15) gives "
			// 512", which trims to 512. If no such header comes, length stays -1 and the array
			// allocation throws, failing the test.
			for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
				if (line.startsWith("Content-Length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			byte[] xml = new byte[length];
			// readFully reads exactly the announced body, no more and no less.
			in.readFully(xml);
			KMIPMessage response = KMIPConfig.getInstance().getParser().parseMessage(new XMLDecoder().decode(
					new ByteArrayInputStream(xml)));
			assertEquals(6, ((KMIPQueryResponse) payload(response)).getKMIPDataTypeObjects().size());
		} finally {
			socket.close();
		}
	}

	@Test
	public void batchErrorContinuationDecidesWhetherTheBatchGoesOn() throws Exception {
		// Both options get the same batch. With option 1 both items are answered, so there are 2;
		// with option 2 the failed first item ends the batch, so there is 1.
		for (int option : new int[] {1, 2}) {
			KMIPMessage batch = KMIPMessage.emptyRequestMessage();
			// The made-up identifier makes the first item fail with reason 1.
			batch.addRequest(KMIPMessage.get("KEY-no-such-key", null, null, null, null, null, null, null));
			batch.addRequest(KMIPMessage.queryCapabilities(true, false, false, false));
			batch.setBatchErrorContinuationOption(option);
			List<KMIPBatchItem> items = send(batch).getBatchItems();
			assertFailed(1, items.get(0));
			assertEquals(option == 1 ? 2 : 1, items.size());
		}
	}

	@Test
	public void malformedMessageGetsAnErrorResponse() throws Exception {
		// a Request Header where the Request Message belongs
		KMIPDataStruct wrongTag = new KMIPDataStruct(0x420077, KMIPMessage.queryCapabilities(true, false, false, false)
				.getKMIPStruct().getValue());
		// A trusted client, so the answer depends on the message's shape and not on access rights.
		SSLSocket socket = KMIPListenerFixture.connect(port, KMIPListenerFixture.trustedClient());
		try {
			socket.getOutputStream().write(new TTLVEncoder().encode(wrongTag));
			KMIPMessage response = KMIPConfig.getInstance().getParser().parseMessage(
					new TTLVDecoder().decode(socket.getInputStream()));
			// The malformed message still gets a parsable response, whose first item fails with
			// reason 4.
			assertFailed(4, response.getBatchItems().get(0));
		} finally {
			socket.close();
		}
	}

	@Test
	public void twoRequestsInOneWriteGetTwoResponses() throws Exception {
		// One encoded query, copied twice into a single buffer: if it is N bytes, the buffer is 2N
		// and the second copy starts at offset N.
		byte[] one = new TTLVEncoder().encode(KMIPMessage.queryCapabilities(true, false, false, false).getKMIPStruct());
		byte[] two = new byte[2 * one.length];
		System.arraycopy(one, 0, two, 0, one.length);
		System.arraycopy(one, 0, two, one.length, one.length);
		SSLSocket socket = KMIPListenerFixture.connect(port, KMIPListenerFixture.trustedClient());
		try {
			// A 10 s timeout means a server that answers only the first message fails the test
			// instead of hanging it.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(two);
			// Each decode consumes exactly one message from the stream, and both must succeed.
			for (int i = 0; i < 2; i++)
				payload(KMIPConfig.getInstance().getParser().parseMessage(new TTLVDecoder().decode(socket.getInputStream())));
		} finally {
			socket.close();
		}
	}

	/** Reloading the server's key store when its file is gone fails, and the loaded store stays. */
	@Test
	public void keyStoreWhoseFileIsGoneIsNotReloaded() throws Exception {
		// The key manager stores the location as a URI string, so it is converted before it is
		// used as a file.
		File file = new File(new URI(EkmKeyManager.getInstance().getKeyStoreByName("kmipks").getKeyStoreLocation()));
		File moved = new File(file.getPath() + ".moved");
		// Renaming makes the file disappear; the finally block moves it back so that later tests
		// still find the store.
		assertTrue(file.renameTo(moved));
		try {
			// The reload must throw KLMException; the empty catch accepts that outcome.
			EkmService.getInstance().reloadKeyStore("kmipks", KMIPListenerFixture.PASSWORD.toCharArray());
			fail("a key store without its file was reloaded");
		} catch (KLMException e) {
		} finally {
			assertTrue(moved.renameTo(file));
		}
		// The store already in memory must still hold the server's key alias after the failed
		// reload.
		assertTrue(EkmService.getInstance().getKeyStoreObj("kmipks").containsAlias("kmipks"));
	}
}
