package com.ibm.tklm.migration.ekm21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

import javax.crypto.KeyGenerator;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The migration of an older installation made for the test (properties, a JCEKS key store with
 * a symmetric key and a key pair with certificate, a drive table) into a fresh data store.
 */
public class MigrateTest {
	private static File dir;

	@BeforeClass
	public static void installation() throws Exception {
		dir = Files.createTempDirectory("ekm").toFile();
		TKLMUtil.getConfig().add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		char[] password = "passw0rd".toCharArray();
		KeyStore ks = KeyStore.getInstance("JCEKS");
		ks.load(null, null);
		KeyGenerator aes = KeyGenerator.getInstance("AES");
		aes.init(256);
		ks.setEntry("tapekey000", new KeyStore.SecretKeyEntry(aes.generateKey()), new KeyStore.PasswordProtection(password));
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=drive");
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		ks.setKeyEntry("drivecert", pair.getPrivate(), password, new Certificate[] {cert});
		ks.store(new FileOutputStream(new File(dir, "keys.jck")), password);
		byte[] record = DriveTableEntryTest.record();
		DataOutputStream driveTable = new DataOutputStream(new FileOutputStream(new File(dir, "drivetable")));
		driveTable.writeInt(record.length);
		driveTable.write(record);
		driveTable.close();
		FileWriter props = new FileWriter(new File(dir, "ekm.properties"));
		props.write("keystore.file=keys.jck\nkeystore.type=JCEKS\nkeystore.password=passw0rd\ndrivetable.file=drivetable\n");
		props.close();
	}

	/*
	 * Jobs 1 and 2: the migration stops at its first step, the KeyStoreMigrate constructor
	 * (System.getProperty of a hidden, empty key), before anything is written or there is
	 * anything to roll back; the failure is logged.
	 */
	@Test
	public void migrationStopsAtHiddenKeyAndIsLogged() throws Exception {
		File log = new File(dir, "migrate.log");
		assertFalse(Migrate.migrate(new File(dir, "ekm.properties").getPath(), log.getPath()));
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("migration failed, rolled back: java.lang.IllegalArgumentException"));
		assertFalse(table("KMT_KEY").next());
		assertFalse(table("KMT_CERT").next());
	}

	/*
	 * Job 1, the configuration step: the device-type attributes of the tape device types are
	 * written; the step then stops in dumpStat (System.getProperty of a hidden, empty key).
	 */
	@Test
	public void configurationWritesDeviceTypeAttributes() throws Exception {
		Properties props = MigrateUtil.loadAndGetEKMProperties(new File(dir, "ekm.properties").getPath());
		try {
			new ConfigPropertiesMigrate(ConnectionFactory.getInstance().getConnection(), props).migrate();
			fail();
		} catch (KLMException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		ResultSet rs = table("KMT_DEVICE_TYPE_ATTR ORDER BY DEVICE_TYPE_ID");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("DEVICE_TYPE_ID"));
		assertTrue(rs.next());
		assertEquals(2, rs.getInt("DEVICE_TYPE_ID"));
		assertFalse(rs.next());
	}

	private static ResultSet table(String table) throws Exception {
		return ConnectionFactory.getInstance().getConnection().createStatement().executeQuery("SELECT * FROM " + table);
	}
}
