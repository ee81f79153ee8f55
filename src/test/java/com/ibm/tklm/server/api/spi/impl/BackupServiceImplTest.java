/*
 * Drives the backup service against a temporary database named in the shared configuration:
 * backups are written into folders under one temporary directory, then restored, listed and
 * deleted, each call carrying an administrator session. Keys are added and deleted through the
 * KMIP service so that a backup has content and a restore has changes to undo. The tests share one
 * store and the static configuration, so keys added by one test remain for the others. Each
 * assertion therefore depends only on keys the same test added, or on counts within that test's
 * own folder.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup, restore, listing and deletion of backups through the backup service, on a fresh data
 * store.
 */
public class BackupServiceImplTest {
	/**
	 * Every service call in these tests passes this session with the administrator role.
	 */
	private static final KLMUserSession session = new KLMUserSession("admin",
			Collections.singleton(AuthorizationService.ADMIN_ROLE));
	private static File dir;
	private static BackupServiceImpl service;
	private static KMIPService kmip;

	@BeforeClass
	public static void freshStore() throws Exception {
		dir = Files.createTempDirectory("backup").toFile();
		Config config = TKLMUtil.getConfig();
		config.add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		// a restore reads the configuration again from its file
		config.write();
		service = new BackupServiceImpl();
		kmip = ServiceFactory.getKMIPService();
	}

	@AfterClass
	public static void defaultStore() throws Exception {
		// Removes the database URL and audit settings this class added, and writes the file, so
		// later tests in the same JVM no longer read them from the shared configuration.
		TKLMUtil.getConfig().delete(ConnectionFactory.DATABASE_URL);
		TKLMUtil.getConfig().delete(Audit.EVENT_TYPES);
		TKLMUtil.getConfig().delete(Audit.EVENT_OUTCOME);
		TKLMUtil.getConfig().write();
	}

	/**
	 * The 16 bytes are all zero except the first, so keys made with different fill values have
	 * different material, and a restored key can be told apart by its bytes.
	 */
	private static KLMKey addKey(byte fill) throws KLMException {
		KLMKey key = new KLMKey();
		key.setType(ObjectTypes.SYMMETRIC_KEY.name());
		byte[] material = new byte[16];
		material[0] = fill;
		key.setKeyMaterial(new SecretKeySpec(material, "AES"));
		kmip.add(key, session);
		return key;
	}

	private static File newDir(String name) {
		File d = new File(dir, name);
		// The result of mkdirs is not checked; a folder that already exists is reused.
		d.mkdirs();
		return d;
	}

	@Test
	public void backupWritesFileAndRecordsDate() throws Exception {
		addKey((byte) 1);
		// The key added just above has not been backed up yet, so this is true; after the backup
		// it must be false.
		assertTrue(service.existKeyCertWithNoBackup(session));
		File backups = newDir("backups");
		// The two clock readings bracket the backup call, so the recorded last-backup date must
		// fall between them.
		long before = System.currentTimeMillis();
		// The result 0 is the success code, and getBackupResult must report the same value
		// afterwards.
		assertEquals(0, service.backup(session, backups.getPath(), "secret", "first", null, Boolean.FALSE));
		long after = System.currentTimeMillis();

		// getBackupFileName gives the file of the most recent backup, which must sit in the given
		// folder, compared here in absolute form.
		File file = new File(service.getBackupFileName(session));
		assertTrue(file.isFile());
		assertEquals(backups.getAbsoluteFile(), file.getParentFile());
		assertFalse(service.isBackupRunning(session));
		assertEquals(0, service.getBackupResult(session, null));
		long last = service.getLastBackupDate(session).getTime();
		assertTrue(before <= last && last <= after);
		assertFalse(service.existKeyCertWithNoBackup(session));
	}

	@Test
	public void restoreBringsBackBackedUpKeysAndSettings() throws Exception {
		KLMKey kept = addKey((byte) 2);
		Config config = TKLMUtil.getConfig();
		// The audit settings are written before the backup, so the backup holds them.
		config.add(Audit.EVENT_TYPES, "all");
		config.add(Audit.EVENT_OUTCOME, "success,failure");
		config.write();
		service.backup(session, newDir("restore").getPath(), "secret", "restore", null, Boolean.FALSE);
		String file = service.getBackupFileName(session);
		// Narrowing the outcomes to failure and refreshing the audit means that "success" auditing
		// can only be on again if the restore reapplied the backed-up settings.
		config.add(Audit.EVENT_OUTCOME, "failure");
		config.write();
		TKLMUtil.getAudit().refresh(config);
		// After the backup, the kept key is deleted and another is added; the restore must bring
		// back the first and drop the second.
		kmip.delete(kept.getUUID(), session);
		KLMKey added = addKey((byte) 3);

		try {
			// A wrong password must throw KLMException; the empty catch is the expected path.
			service.restore(session, file, "wrong");
			fail("restored with a wrong password");
		} catch (KLMException e) {
		}

		assertEquals(0, service.restore(session, file, "secret"));
		assertFalse(service.isRestoreRunning(session));
		KLMKey restored = (KLMKey) kmip.get(kept.getUUID(), session);
		assertArrayEquals(kept.getKeyMaterial().getEncoded(), restored.getKeyMaterial().getEncoded());
		// The key added after the backup does not exist after the restore, so get returns null.
		assertNull(kmip.get(added.getUUID(), session));
		// the restored audit settings are in force
		assertTrue(TKLMUtil.getAudit().isOn("resource_management", "success"));

		// A jar whose manifest PRODUCT-VERSION the restore does not accept gives result 1, and so
		// does a jar with no such attribute at all.
		File other = new File(dir, "other_version.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("PRODUCT-VERSION", "2.6.0.0");
		new JarOutputStream(new FileOutputStream(other), manifest).close();
		assertEquals(1, service.restore(session, other.getPath(), "secret"));
		File noVersion = new File(dir, "no_version.jar");
		new JarOutputStream(new FileOutputStream(noVersion), new Manifest()).close();
		assertEquals(1, service.restore(session, noVersion.getPath(), "secret"));
	}

	@Test
	public void listsBackupsAndDeletesOne() throws Exception {
		File backups = newDir("list");
		service.backup(session, backups.getPath(), "secret", "one", null, Boolean.FALSE);
		// Canonical paths make the comparison independent of how the service spells the path.
		String first = new File(service.getBackupFileName(session)).getCanonicalPath();
		service.backup(session, backups.getPath(), "secret", "two", null, Boolean.FALSE);
		String second = new File(service.getBackupFileName(session)).getCanonicalPath();
		// A text file and a jar without a backup manifest share the folder, and listBackups must
		// skip both.
		new File(backups, "notes.txt").createNewFile();
		new JarOutputStream(new FileOutputStream(new File(backups, "other.jar")), new Manifest()).close();

		Set<String> listed = new HashSet<String>();
		for (KLMBackup backup : service.listBackups(session, backups.getPath()))
			listed.add(new File(backup.getBackupFilePath()).getCanonicalPath());
		assertEquals(new HashSet<String>(Arrays.asList(first, second)), listed);

		// Deleting one backup removes its file, and the listing then holds only the other.
		service.delete(session, first);
		assertFalse(new File(first).exists());
		assertEquals(1, service.listBackups(session, backups.getPath()).size());
	}
}
