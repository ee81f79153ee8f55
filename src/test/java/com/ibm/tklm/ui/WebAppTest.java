/*
 * Starts the web app from its source folder in an embedded Jetty server on a free port, over the
 * objects of KmipObjectsFixture, and sends it real HTTP requests. The requests cover the REST key
 * and KMIP-object resources, the configuration servlet, and a KMIP query in TTLV encoding. call
 * sends the user name as the password in Basic credentials, and returns status, Content-Range and
 * body. json turns a body into a list or a JSONObject for the assertions. The admin user from the
 * shipped realm and an added non-administrator are used to check the refusals.
 */
package com.ibm.tklm.ui;

import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.alpha;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.beta;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.delta;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.epsilon;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.gamma;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.server.db.daokmip.KmipObjectsFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app as Jetty runs it from its web.xml and realm file, on the objects of KmipObjectsFixture.
 */
public class WebAppTest {
	/**
	 * A relative path, resolved against the working directory, so the tests must run from the
	 * folder that holds it.
	 */
	private static final String WEBAPP = "004_servlets/src/main/webapp";
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// The fixture runs first, so the server root and the database are set before the web app
		// starts.
		File dir = Files.createTempDirectory("webapp").toFile();
		KmipObjectsFixture.store(dir);

		// the shipped realm and a user who is not an administrator
		File realm = new File(dir, "realm.properties");
		Files.copy(new File(WEBAPP, "WEB-INF/realm.properties").toPath(), realm.toPath());
		FileWriter out = new FileWriter(realm, true);
		// Realm lines read name: password, roles, so this user has password "monitor" and the
		// single role "monitor".
		out.write("monitor: monitor,monitor\n");
		out.close();

		// Port 0 lets the system choose a free port; the real port is read back from the connector
		// once the server has started.
		server = new Server(0);
		WebAppContext context = new WebAppContext(WEBAPP, "/");
		// Parent-first class loading makes the web app use the test's classes, so it shares the
		// fixture's static configuration and store.
		context.setParentLoaderPriority(true);
		// The login service reads the copied realm, which holds the added user.
		context.getSecurityHandler().setLoginService(new HashLoginService("KeyServer", realm.getPath()));
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Status, Content-Range and body of a request; user "" sends none, a body makes it a POST form. */
	private static String[] call(String path, String user, String range, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// An empty user sends no Authorization header, which is how the 401 cases are produced.
		if (user.length() > 0) {
			String credentials = user + ":" + user;
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = c.getOutputStream();
			os.write(form.getBytes(StandardCharsets.UTF_8));
			os.close();
		}
		int status = c.getResponseCode();
		// For status 400 and above getInputStream throws, so the body is read from getErrorStream,
		// which may return null.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			// Reads until read returns -1, the end of the stream.
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				body.write(buf, 0, n);
			}
			in.close();
		}
		// Content-Range is null when the response does not carry it.
		return new String[] {String.valueOf(status), c.getHeaderField("Content-Range"), body.toString("UTF-8")};
	}

	/** A JSON array or a servlet's commented-out object as a list or object. */
	private static Object json(String text) throws Exception {
		text = text.trim();
		// Some servlets wrap their JSON in a block comment; after trimming, the two characters at
		// each end are dropped.
		if (text.startsWith("/*")) {
			text = text.substring(2, text.length() - 2);
		}
		// JSONObject.parse expects an object, so an array is wrapped under the key "a" and taken
		// back out; "[1]" becomes {"a":[1]} and then the list [1].
		return text.startsWith("[") ? JSONObject.parse("{\"a\":" + text + "}").get("a") : JSONObject.parse(text);
	}

	private static String field(Object array, int index, String name) {
		return (String) ((JSONObject) ((List<?>) array).get(index)).get(name);
	}

	/**
	 * Of two UUIDs, returns the one that sorts first as a String; last returns the other. Results
	 * ordered by UUID are checked with these.
	 */
	private static String first(String... uuids) {
		return uuids[0].compareTo(uuids[1]) < 0 ? uuids[0] : uuids[1];
	}

	private static String last(String... uuids) {
		return uuids[0].compareTo(uuids[1]) < 0 ? uuids[1] : uuids[0];
	}

	@Test
	public void sensusKeysPageByPage() throws Exception {
		// Offsets count from 1: of the two LTO keys, offset 2 with count 5 leaves one entry, the
		// key whose UUID sorts last. Offset 1 with count 1 gives the other key, and "lto" and
		// "LTO" both match.
		String[] page = call("/rest/v1/sensus/key?usage=lto&offset=2&count=5", "admin", null, null);
		assertEquals("200", page[0]);
		Object keys = json(page[2]);
		assertEquals(1, ((List<?>) keys).size());
		assertEquals(last(alpha.getUUID(), beta.getUUID()), field(keys, 0, "CTGKM0711I"));
		assertEquals("AES", field(keys, 0, "CTGKM0712I"));
		assertEquals("128", field(keys, 0, "CTGKM0718I"));
		assertEquals(first(alpha.getUUID(), beta.getUUID()), field(json(call("/rest/v1/sensus/key?usage=LTO&offset=1&count=1", "admin", null, null)[2]), 0, "CTGKM0711I"));

		// A missing usage, a count of 0 and an unknown usage are each refused with 400 and their
		// own message code.
		String[] none = call("/rest/v1/sensus/key?offset=1&count=1", "admin", null, null);
		assertEquals("400", none[0]);
		assertEquals("CTGKM0631E", ((JSONObject) json(none[2])).get("message"));
		String[] zero = call("/rest/v1/sensus/key?usage=LTO&offset=1&count=0", "admin", null, null);
		assertEquals("400", zero[0]);
		assertEquals("CTGKM0633E", ((JSONObject) json(zero[2])).get("message"));
		String[] unknown = call("/rest/v1/sensus/key?usage=nosuchtype&offset=1&count=1", "admin", null, null);
		assertEquals("400", unknown[0]);
		assertEquals("CTGKM0830E", ((JSONObject) json(unknown[2])).get("message"));

		// a user who is not an administrator is refused by the permission check
		String[] refused = call("/rest/v1/sensus/key?usage=LTO&offset=1&count=1", "monitor", null, null);
		// The permission refusal arrives as 500 with a message, not as 403.
		assertEquals("500", refused[0]);
		assertEquals("CTGKM0210E", ((JSONObject) json(refused[2])).get("message"));
	}

	@Test
	public void kmipObjectsFilteredSortedAndPaged() throws Exception {
		// The Range header asks for the first item; the answer's Content-Range "items=0-0/2" gives
		// the range served and the total of two matching keys.
		String[] page = call("/rest/v2/kmipobject?objectType=SYMMETRIC_KEY&name=*-key&sort(-name)", "admin", "items=0-0", null);
		assertEquals("200", page[0]);
		assertEquals("items=0-0/2", page[1]);
		assertEquals("beta-key", field(json(page[2]), 0, "name"));
		assertEquals("SYMMETRIC_KEY", field(json(page[2]), 0, "objectType"));
		assertEquals("LTO", field(json(page[2]), 0, "deviceType"));

		// over all types: the last two names, shown grouped by kind (templates before certificates)
		String[] all = call("/rest/v2/kmipobject?sort(-name)", "admin", "items=0-1", null);
		// The total of 5 is every fixture object.
		assertEquals("items=0-1/5", all[1]);
		assertEquals("epsilon-template", field(json(all[2]), 0, "name"));
		assertEquals("gamma-cert", field(json(all[2]), 1, "name"));

		// Descending by UUID, the second item is the key whose UUID sorts first.
		String[] next = call("/rest/v2/kmipobject?objectType=SYMMETRIC_KEY&name=*-key&uuid=KEY*&sort(-uuid)", "admin", "items=1-1", null);
		assertEquals("items=1-1/2", next[1]);
		assertEquals(first(alpha.getUUID(), beta.getUUID()), field(json(next[2]), 0, "uuid"));

		// Three objects are LTO: the two keys and the certificate. In ascending UUID order, index
		// 2 is the certificate.
		String[] lto = call("/rest/v2/kmipobject?deviceType=LTO&sort(uuid)", "admin", "items=0-9", null);
		assertEquals("items=0-9/3", lto[1]);
		assertEquals(gamma.getUUID(), field(json(lto[2]), 2, "uuid"));

		String[] byUuid = call("/rest/v2/kmipobject?uuid=" + delta.getUUID(), "admin", "items=0-9", null);
		assertEquals("items=0-9/1", byUuid[1]);
		assertEquals("delta-secret", field(json(byUuid[2]), 0, "name"));

		// The first six characters of the UUID followed by * match only the secret data.
		String[] byUuidPattern = call("/rest/v2/kmipobject?uuid=" + delta.getUUID().substring(0, 6) + "*", "admin", "items=0-9", null);
		assertEquals("items=0-9/1", byUuidPattern[1]);
		assertEquals(delta.getUUID(), field(json(byUuidPattern[2]), 0, "uuid"));

		// An unknown device type gives an empty result with 200 here, unlike the 400 of the key
		// resource.
		String[] noType = call("/rest/v2/kmipobject?deviceType=nosuchtype", "admin", "items=0-9", null);
		assertEquals("200", noType[0]);
		assertEquals("items=0-9/0", noType[1]);
		// A Range header that is not in items form fails with 500 and message CTGKM0633E.
		String[] badRange = call("/rest/v2/kmipobject", "admin", "rows=a-b", null);
		assertEquals("500", badRange[0]);
		assertEquals("CTGKM0633E", ((JSONObject) json(badRange[2])).get("message"));
	}

	@Test
	public void singleObjectOfEachKind() throws Exception {
		// The single-object resource takes the object type as a parameter. The certificate reports
		// its device type by name, and an unknown UUID fails with 500.
		JSONObject key = (JSONObject) json(call("/rest/v2/kmipobject/" + alpha.getUUID() + "?objectType=SYMMETRIC_KEY", "admin", null, null)[2]);
		assertEquals(alpha.getUUID(), key.get("CTGKM0711I"));
		assertEquals("AES", key.get("CTGKM0712I"));
		JSONObject cert = (JSONObject) json(call("/rest/v2/kmipobject/" + gamma.getUUID() + "?objectType=CERTIFICATE", "admin", null, null)[2]);
		assertEquals(gamma.getUUID(), cert.get("CTGKM0711I"));
		assertEquals("LTO", cert.get("CTGKM0927I"));
		JSONObject secret = (JSONObject) json(call("/rest/v2/kmipobject/" + delta.getUUID() + "?objectType=SECRET_DATA", "admin", null, null)[2]);
		assertEquals(delta.getUUID(), secret.get("CTGKM1600I"));
		JSONObject template = (JSONObject) json(call("/rest/v2/kmipobject/" + epsilon.getUUID() + "?objectType=TEMPLATE", "admin", null, null)[2]);
		assertEquals(epsilon.getUUID(), template.get("CTGKM1600I"));
		String[] unknown = call("/rest/v2/kmipobject/KEY-unknown?objectType=SYMMETRIC_KEY", "admin", null, null);
		assertEquals("500", unknown[0]);
		assertEquals("GUIKMIPObjectResource.noObject", ((JSONObject) json(unknown[2])).get("message"));
	}

	@Test
	public void objectTypeListValuesAreAccepted() throws Exception {
		// The list has seven object types, and the value at index 5 is fed back as a filter to
		// find the secret data.
		Object types = json(call("/rest/v2/kmipobject/objectType", "admin", null, null)[2]);
		assertEquals(7, ((List<?>) types).size());
		assertEquals("SECRET_DATA", field(types, 5, "value"));
		String[] secrets = call("/rest/v2/kmipobject?objectType=" + field(types, 5, "value"), "admin", "items=0-9", null);
		assertEquals("items=0-9/1", secrets[1]);
		assertEquals(delta.getUUID(), field(json(secrets[2]), 0, "uuid"));
	}

	@Test
	public void configPanelsSavedAndReadBack() throws Exception {
		// a line written to the file after the web app read it is shown, and kept by a save
		FileWriter hand = new FileWriter(TKLMUtil.getConfigFile(), true);
		hand.write("KMIPListener.ssl.port=7777\n");
		hand.close();
		JSONObject panels = (JSONObject) json(call("/ConfigFileServlet?actionRequest=getConfigFile", "admin", null, null)[2]);
		// The panel shows the appended port, so the servlet reads the file again rather than
		// reusing what it read at start.
		assertEquals("7777", panels.get("KMIP_SSL_PORT"));

		// A save posts form_type and URL-encoded JSON in form_data; the answer carries resultCode
		// and the settings now in force.
		JSONObject audit = (JSONObject) json(call("/ConfigFileServlet", "admin", null,
				"form_type=audit&form_data=" + URLEncoder.encode("{\"AUDIT_LEVEL\":\"2\"}", "UTF-8"))[2]);
		assertEquals("success", audit.get("resultCode"));
		assertEquals("2", ((JSONObject) audit.get("currentSettings")).get("AUDIT_LEVEL"));
		// The file is read directly to prove that the hand-written line survived the save.
		Properties file = new Properties();
		FileReader in = new FileReader(TKLMUtil.getConfigFile());
		file.load(in);
		in.close();
		assertEquals("7777", file.getProperty("KMIPListener.ssl.port"));

		JSONObject ports = (JSONObject) json(call("/ConfigFileServlet", "admin", null, "form_type=keyServingPorts&form_data="
				+ URLEncoder.encode("{\"TCP_PORT\":\"8801\",\"TCP_TIMEOUT\":\"10\",\"SSL_PORT\":\"8441\",\"SSL_TIMEOUT\":\"10\",\"KMIP_SSL_PORT\":\"5696\"}", "UTF-8"))[2]);
		// Changing the key-serving ports sets serverRestart in the answer.
		assertEquals(Boolean.TRUE, ports.get("serverRestart"));
		assertEquals("8441", ((JSONObject) ports.get("currentSettings")).get("SSL_PORT"));

		JSONObject params = (JSONObject) json(call("/ConfigFileServlet", "admin", null, "form_type=keyServingParams&form_data="
				+ URLEncoder.encode("{\"ENABLE_CERT_VALIDATE\":\"on\",\"ENABLE_JAGSKI_DEF_LABELS\":\"on\",\"ENABLE_CLIENT_CERT\":\"\"}", "UTF-8"))[2]);
		assertEquals("true", ((JSONObject) params.get("currentSettings")).get("ENABLE_CERT_VALIDATE"));

		JSONObject current = (JSONObject) json(call("/ConfigFileServlet?actionRequest=getCurrentConfig", "admin", null, null)[2]);
		assertEquals("2", current.get("AUDIT_LEVEL"));
		assertEquals("8801", current.get("TCP_PORT"));
		assertEquals("true", current.get("ENABLE_JAGSKI_DEF_LABELS"));
		assertEquals("false", current.get("ENABLE_CLIENT_CERT"));

		// userInitConfig sets user.gui.init.config in the same shared configuration the test reads
		// through TKLMUtil.
		assertEquals("Success", ((JSONObject) json(call("/ConfigFileServlet?actionRequest=userInitConfig", "admin", null, null)[2])).get("USER_INIT_CONFIG_STATUS"));
		assertEquals("true", TKLMUtil.getConfig().get("user.gui.init.config"));
		JSONObject restart = (JSONObject) json(call("/ConfigFileServlet?actionRequest=getAutoRestartConfig", "admin", null, null)[2]);
		assertEquals("{\"autoRestartConfig\":true}", restart.get("result"));

		// a save without form_type fails in the servlet and the container answers 500
		assertEquals("500", call("/ConfigFileServlet", "admin", null, "form_data=" + URLEncoder.encode("{}", "UTF-8"))[0]);
	}

	@Test
	public void kmipQueryOverHttp() throws Exception {
		// The query is TTLV-encoded and posted as raw bytes, then the response is decoded with the
		// same decoder and parser.
		byte[] request = new TTLVEncoder().encode(KMIPMessage.queryCapabilities(true, true, false, false).getKMIPStruct());
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/KMIPServlet").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream os = c.getOutputStream();
		os.write(request);
		os.close();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		KMIPMessage response = KMIPConfig.getInstance().getParser().parseMessage(new TTLVDecoder().decode(in));
		in.close();
		KMIPBatchItem item = response.getBatchItems().get(0);
		// Result status 0 is the KMIP success value; the result message serves as the failure
		// text.
		assertEquals(item.getResultMessage(), Integer.valueOf(0), item.getResultStatus());
		assertTrue(((KMIPQueryResponse) item.getPayload()).getKMIPDataTypeObjects().size() > 20);
	}

	@Test
	public void requestWithoutUserRefused() throws Exception {
		// Without credentials each resource answers 401, and the key resource adds message
		// CTGKM0211E. The non-administrator reaches the KMIP-object resource but is refused with
		// 403, while the key resource answered 500.
		String[] key = call("/rest/v1/sensus/key?usage=LTO&offset=1&count=1", "", null, null);
		assertEquals("401", key[0]);
		assertEquals("CTGKM0211E", ((JSONObject) json(key[2])).get("message"));
		assertEquals("401", call("/rest/v2/kmipobject", "", null, null)[0]);
		assertEquals("401", call("/ConfigFileServlet?actionRequest=getConfigFile", "", null, null)[0]);
		assertTrue(call("/rest/v2/kmipobject", "monitor", null, null)[0].equals("403"));
	}
}
