/*
 * Checks KmipEntitySearch.locate and getObject against the five objects that KmipObjectsFixture
 * stores in a fresh database before any test runs. locate takes attribute values to match and a
 * list of two-element attribute arrays used as lower and upper bounds. getObject returns each
 * stored object as its own class. Where the order of results is not asserted, UUIDs are compared
 * as sorted lists.
 */
package com.ibm.tklm.server.db.daokmip;

import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.alpha;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.beta;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.delta;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.epsilon;
import static com.ibm.tklm.server.db.daokmip.KmipObjectsFixture.gamma;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KMIP object search on the objects of KmipObjectsFixture.
 */
public class KmipEntitySearchTest {
	private static KmipEntitySearch search;

	@BeforeClass
	public static void store() throws Exception {
		KmipObjectsFixture.store(Files.createTempDirectory("store").toFile());
		search = KmipEntitySearch.getInstance();
	}

	/**
	 * Keeps the order of the collection, so callers sort when the order of locate's results does
	 * not matter.
	 */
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
		// Only one fixture object is named "beta-key", and its owner is the one the fixture set.
		Collection<KMIPObject> byName = search.locate(new Attribute[] {new Name(new Name.NameValue(1, "beta-key"))}, null, 0);
		assertEquals(Collections.singletonList(beta.getUUID()), uuids(byName));
		assertEquals("admin", byName.iterator().next().getOwner());

		Collection<KMIPObject> byType = search.locate(new Attribute[] {
			new ObjectType(new ObjectType.ObjectTypeValue(ObjectTypes.SYMMETRIC_KEY))}, null, 10);
		assertEquals(sorted(alpha.getUUID(), beta.getUUID()), sorted(uuids(byType).toArray(new String[0])));

		// Each array in ranges holds a lower and an upper bound on the same attribute; the
		// interval starts after alpha's activation and ends after beta's, so beta alone matches.
		List<Attribute[]> ranges = Collections.singletonList(new Attribute[] {
			new AttributeDate(Types.ACTIVATION_DATE, new GregorianCalendar(2021, 0, 1).getTime()),
			new AttributeDate(Types.ACTIVATION_DATE, new GregorianCalendar(2023, 0, 1).getTime())});
		assertEquals(Collections.singletonList(beta.getUUID()), uuids(search.locate(null, ranges, 10)));

		List<Attribute[]> atLeast = Collections.singletonList(new Attribute[] {new Length(128), null});
		// a lower bound alone; the stored objects carry no Cryptographic Length
		assertTrue(search.locate(null, atLeast, 10).isEmpty());
	}

	@Test
	public void getObjectOfEachKind() throws Exception {
		// The fixture gave alpha 16 zero bytes of key material and stored its device type as the
		// LTO ordinal.
		KLMKey key = (KLMKey) search.getObject(alpha.getUUID());
		assertArrayEquals(new byte[16], key.getKeyMaterial().getEncoded());
		assertEquals(DefaultDeviceType.LTO.ordinal(), key.getDeviceType());
		assertEquals("alpha-key", name(key));
		KLMCertificate certificate = (KLMCertificate) search.getObject(gamma.getUUID());
		assertEquals("gamma-cert", name(certificate));
		// Secret data and templates come back as their own classes, not as keys or certificates.
		assertEquals("delta-secret", name(search.getObject(delta.getUUID())));
		assertTrue(search.getObject(delta.getUUID()) instanceof SecretData);
		assertEquals("epsilon-template", name(search.getObject(epsilon.getUUID())));
		assertTrue(search.getObject(epsilon.getUUID()) instanceof KMIPTemplate);
	}

	private static String name(KMIPObject object) {
		// Takes the value of the first Name attribute; each fixture object has exactly one.
		return ((Name.NameValue) object.getNames().getIterator().next().getAVI()).getName();
	}
}
