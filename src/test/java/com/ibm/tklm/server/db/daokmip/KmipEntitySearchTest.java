package com.ibm.tklm.server.db.daokmip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KMIP object search on a fresh database holding two keys of two device types, a certificate,
 * secret data and a template, stored through the KMIP service.
 */
public class KmipEntitySearchTest {
	private static final KmipEntitySearch search = KmipEntitySearch.getInstance();
	private static final int LTO = DefaultDeviceType.LTO.ordinal();
	private static KLMKey alpha, beta;
	private static KLMCertificate gamma;
	private static SecretData delta;
	private static KMIPTemplate epsilon;

	@BeforeClass
	public static void store() throws Exception {
		File dir = Files.createTempDirectory("store").toFile();
		TKLMUtil.getConfig().add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		alpha = key("alpha-key", LTO, 2020);
		beta = key("beta-key", DefaultDeviceType.DS8K.ordinal(), 2022);
		gamma = new KLMCertificate();
		gamma.setAttribute(new Name(new Name.NameValue(1, "gamma-cert")));
		gamma.setDeviceType(LTO);
		delta = new SecretData();
		delta.setAttribute(new Name(new Name.NameValue(1, "delta-secret")));
		epsilon = new KMIPTemplate();
		epsilon.setAttribute(new Name(new Name.NameValue(1, "epsilon-template")));
		for (KMIPObject object : new KMIPObject[] {alpha, beta, gamma, delta, epsilon}) {
			ServiceFactory.getKMIPService().add(object, null);
		}
	}

	private static KLMKey key(String name, int deviceType, int year) {
		KLMKey key = new KLMKey();
		key.setType(ObjectTypes.SYMMETRIC_KEY.name());
		key.setOwner("admin");
		key.setKeyMaterial(new SecretKeySpec(new byte[16], "AES"));
		key.setDeviceType(deviceType);
		key.setAttribute(new Name(new Name.NameValue(1, name)));
		key.setAttribute(new AttributeDate(Types.ACTIVATION_DATE, new GregorianCalendar(year, 0, 1).getTime()));
		return key;
	}

	private static List<String> uuids(Collection<KMIPObject> objects) {
		List<String> uuids = new ArrayList<String>();
		for (KMIPObject object : objects) {
			uuids.add(object.getUUID());
		}
		return uuids;
	}

	private static List<String> sorted(String... uuids) {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, uuids);
		Collections.sort(list);
		return list;
	}

	@Test
	public void locateByNameTypeAndDateRange() throws Exception {
		Collection<KMIPObject> byName = search.locate(new Attribute[] {new Name(new Name.NameValue(1, "beta-key"))}, null, 0);
		assertEquals(Collections.singletonList(beta.getUUID()), uuids(byName));
		assertEquals("admin", byName.iterator().next().getOwner());

		Collection<KMIPObject> byType = search.locate(new Attribute[] {
			new ObjectType(new ObjectType.ObjectTypeValue(ObjectTypes.SYMMETRIC_KEY))}, null, 10);
		assertEquals(sorted(alpha.getUUID(), beta.getUUID()), sorted(uuids(byType).toArray(new String[0])));

		List<Attribute[]> ranges = Collections.singletonList(new Attribute[] {
			new AttributeDate(Types.ACTIVATION_DATE, new GregorianCalendar(2021, 0, 1).getTime()),
			new AttributeDate(Types.ACTIVATION_DATE, new GregorianCalendar(2023, 0, 1).getTime())});
		assertEquals(Collections.singletonList(beta.getUUID()), uuids(search.locate(null, ranges, 10)));
	}

	@Test
	public void pagedLocateWithFiltersSortAndCount() throws Exception {
		// a name wildcard, newest name first, one per page
		Map<String, String> filters = new HashMap<String, String>();
		filters.put("NAME_VALUE", "%-key");
		Attribute[] names = {new Name(new Name.NameValue(0, "*-key"))};
		CountHolder holder = new CountHolder();
		assertEquals(Collections.singletonList(beta.getUUID()), uuids(search.locate(names, null, 0, 0, 1, "NAME_VALUE DESC", filters, true, holder)));
		assertEquals(2, holder.getCount());
		assertEquals(Collections.singletonList(alpha.getUUID()), uuids(search.locate(names, null, 0, 1, 2, "NAME_VALUE DESC", filters, true, holder)));

		// a UUID wildcard
		filters.clear();
		filters.put("UUID", "KEY%");
		holder = new CountHolder();
		Collection<KMIPObject> keys = search.locate(new Attribute[] {new UniqueIdentifier("KEY*")}, null, 0, 0, 10, "UUID ASC", filters, true, holder);
		assertEquals(sorted(alpha.getUUID(), beta.getUUID()), uuids(keys));
		assertEquals(2, holder.getCount());

		// the objects of one device type: the LTO key and certificate
		filters.clear();
		filters.put("DEVICE_TYPE_ID", String.valueOf(LTO));
		holder = new CountHolder();
		Collection<KMIPObject> lto = search.locate(null, null, 0, 0, 10, "UUID ASC", filters, true, holder);
		assertEquals(sorted(alpha.getUUID(), gamma.getUUID()), uuids(lto));
		assertEquals(2, holder.getCount());
	}

	@Test
	public void getObjectOfEachKind() throws Exception {
		KLMKey key = (KLMKey) search.getObject(alpha.getUUID());
		assertArrayEquals(new byte[16], key.getKeyMaterial().getEncoded());
		assertEquals(LTO, key.getDeviceType());
		assertEquals("alpha-key", name(key));
		KLMCertificate certificate = (KLMCertificate) search.getObject(gamma.getUUID());
		assertEquals("gamma-cert", name(certificate));
		assertEquals("delta-secret", name(search.getObject(delta.getUUID())));
		assertTrue(search.getObject(delta.getUUID()) instanceof SecretData);
		assertEquals("epsilon-template", name(search.getObject(epsilon.getUUID())));
		assertTrue(search.getObject(epsilon.getUUID()) instanceof KMIPTemplate);
	}

	private static String name(KMIPObject object) {
		return ((Name.NameValue) object.getNames().getIterator().next().getAVI()).getName();
	}
}
