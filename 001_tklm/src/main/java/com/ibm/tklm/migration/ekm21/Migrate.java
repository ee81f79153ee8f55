package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.DataInputStream;
import java.io.File;
import java.sql.Connection;
import java.util.Properties;

/**
 * Migrates an older key manager's installation into the server: its key stores, then its
 * configuration, then its drive table, the device types of the migrated keys and certificates
 * and the reports on them, all logged to the migration log. A failed migration is rolled back.
 * Arguments: the older installation's properties file and the migration log file.
 */
public class Migrate {
	private static final String CLASS = Migrate.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Migrate <properties file> <log file>");
			System.exit(2);
		}
		if (!migrate(args[0], args[1])) {
			System.exit(1);
		}
	}

	/** Runs the migration; false when it failed and was rolled back. */
	static boolean migrate(String propertiesFile, String logFile) throws Exception {
		Properties props = MigrateUtil.loadAndGetEKMProperties(propertiesFile);
		MigrateUtil.openMigrateLog(logFile);
		KeyStoreMigrate keyStores = null;
		ConfigPropertiesMigrate configuration = null;
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			keyStores = new KeyStoreMigrate(conn, props);
			keyStores.migrate();
			configuration = new ConfigPropertiesMigrate(conn, props);
			configuration.migrate();
			String driveTable = props.getProperty(MigrateComp.DRIVETABLE_FILE);
			if (driveTable != null) {
				MigrateUtil.writeMigrateLog(driveTable + ": " + migrateDriveTable(new File(propertiesFile).getAbsoluteFile().getParent(),
						driveTable) + " drive table records");
			}
			keyStores.migrateDeviceTypes();
			keyStores.listUnknownDevices();
			keyStores.listCerts(DefaultDeviceType.CONFLICTED.ordinal());
			keyStores.listCerts(DefaultDeviceType.UNKNOWN.ordinal());
			MigrateUtil.writeMigrateLog(propertiesFile + ": migrated");
			return true;
		} catch (Exception e) {
			debug.trace(MigrateUtil.category, CLASS, "migrate(String, String)", e);
			MigrateUtil.writeMigrateLog(propertiesFile + ": migration failed, rolled back: " + e);
			if (configuration != null) {
				configuration.rollback();
			}
			if (keyStores != null) {
				keyStores.rollback();
			}
			return false;
		} finally {
			MigrateUtil.closeMigrateLog();
		}
	}

	/*
	 * Reads the drive table's records, each a length (4 bytes) and a DER record, with
	 * DriveTableEntry, and stores each as a device through the device service; the count of records.
	 */
	static int migrateDriveTable(String locationDir, String driveTable) throws Exception {
		DataInputStream in = new DataInputStream(MigrateUtil.getInputStream(locationDir, driveTable));
		int count = 0;
		try {
			while (in.available() > 0) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				DriveTableEntry entry = new DriveTableEntry();
				entry.init(record);
				ServiceFactory.getDeviceService().addDevice(null, new String(entry.getSN()),
						(String) entry.getObject(DriveTableEntry.TAPEDRIVE_DEVICE_TYPE_NAME),
						new String[] {DriveTableEntry.TAPEDRIVE_WWN}, new Object[] {entry.getWWName()});
				count++;
			}
		} finally {
			in.close();
		}
		return count;
	}
}
