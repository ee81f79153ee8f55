/*
 * Builds the shared data for the search and web-app tests. store first points the server root at
 * the given folder, then names a fresh database in that root's configuration and writes it, and
 * then adds five objects through the KMIP service. The objects remain in public static fields, so
 * tests can read their UUIDs and names after the store has added them. store is called once per
 * test class, before anything else uses the store.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.File;
import java.util.GregorianCalendar;

import javax.crypto.spec.SecretKeySpec;

/**
 * A server folder of its own (the given folder, set before the server's classes first read it)
 * whose configuration names a fresh database holding two LTO keys (activated in 2020 and 2022),
 * an LTO certificate, secret data and a template, stored through the KMIP service.
 */
public class KmipObjectsFixture {
	public static KLMKey alpha, beta;
	public static KLMCertificate gamma;
	public static SecretData delta;
	public static KMIPTemplate epsilon;

	public static void store(File dir) throws Exception {
		// The root is set before getConfig runs, so the configuration read and written below
		// belongs to the new folder.
		System.setProperty(TKLMUtil.ROOT_PROPERTY, dir.getPath());
		Config config = TKLMUtil.getConfig();
		config.add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		// Writing puts the database URL into the file as well as into the in-memory configuration.
		config.write();
		alpha = key("alpha-key", 2020);
		beta = key("beta-key", 2022);
		gamma = new KLMCertificate();
		gamma.setAttribute(new Name(new Name.NameValue(1, "gamma-cert")));
		gamma.setDeviceType(DefaultDeviceType.LTO.ordinal());
		delta = new SecretData();
		delta.setAttribute(new Name(new Name.NameValue(1, "delta-secret")));
		epsilon = new KMIPTemplate();
		epsilon.setAttribute(new Name(new Name.NameValue(1, "epsilon-template")));
		for (KMIPObject object : new KMIPObject[] {alpha, beta, gamma, delta, epsilon}) {
			// Each object is added with a null session.
			ServiceFactory.getKMIPService().add(object, null);
		}
	}

	/**
	 * Both keys share owner, algorithm, length, zero material and the LTO device type; only the
	 * name and the activation year differ.
	 */
	private static KLMKey key(String name, int year) {
		KLMKey key = new KLMKey();
		key.setType(ObjectTypes.SYMMETRIC_KEY.name());
		key.setOwner("admin");
		key.setAlgorithm("AES");
		key.setLength(128);
		key.setKeyMaterial(new SecretKeySpec(new byte[16], "AES"));
		key.setDeviceType(DefaultDeviceType.LTO.ordinal());
		key.setAttribute(new Name(new Name.NameValue(1, name)));
		// Month 0 is the first month in GregorianCalendar, so each key activates on the first day
		// of the given year.
		key.setAttribute(new AttributeDate(Types.ACTIVATION_DATE, new GregorianCalendar(year, 0, 1).getTime()));
		return key;
	}
}
