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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The migration of an older installation made for the test (a properties file, a drive table)
 * into a fresh data store.
 */
public class MigrateTest {
	private static File dir;

	@BeforeClass
	public static void installation() throws Exception {
		dir = Files.createTempDirectory("ekm").toFile();
		TKLMUtil.getConfig().add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		byte[] record = DriveTableEntryTest.record();
		DataOutputStream driveTable = new DataOutputStream(new FileOutputStream(new File(dir, "drivetable")));
		driveTable.writeInt(record.length);
		driveTable.write(record);
		driveTable.close();
		// one entry of the test's own: the migration's keys are hidden (empty) strings
		Files.write(new File(dir, "ekm.properties").toPath(), "MigrateTest.entry=1\n".getBytes(StandardCharsets.UTF_8));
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

	/*
	 * Job 3, the drive-table step: each record is read and handed to the device service; the
	 * device-type name is read under its hidden (empty) key, which holds the serial number's
	 * bytes, so the step stops at the String cast before a device is stored.
	 */
	@Test
	public void driveTableStepStopsAtHiddenDeviceTypeKey() throws Exception {
		try {
			Migrate.migrateDriveTable(dir.getPath(), "drivetable");
			fail();
		} catch (ClassCastException e) {
			assertEquals("migrateDriveTable", e.getStackTrace()[0].getMethodName());
		}
		assertFalse(table("KMT_DEVICE").next());
	}

	private static ResultSet table(String table) throws Exception {
		return ConnectionFactory.getInstance().getConnection().createStatement().executeQuery("SELECT * FROM " + table);
	}
}
