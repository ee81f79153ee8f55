package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the server's backups, one at a time and never while a restore runs, and keeps the
 * progress (0 to 100), result and file of the last one. A backup is recorded in the database
 * (KMT_BACKUP) with its date before the database is written out, so the backup holds its own
 * record; a failed backup removes the record and its file again.
 */
public class BackupHandler {
	private static final String CLASS_NAME = BackupHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	private static BackupHandler instance = null;

	private volatile boolean running = false;
	private volatile int progress = 0;
	private volatile int result = BackupRestoreUtils.NONE;
	private volatile String backupFilePath = null;

	private BackupHandler() {}

	public static synchronized BackupHandler getInstance() {
		if (instance == null)
			instance = new BackupHandler();
		return instance;
	}

	/**
	 * Writes a backup into the directory path (the default backup directory when null), under the
	 * name backup_ and the time of the backup.
	 * 
	 * @return 0 when the backup was written
	 * @throws KLMException
	 *             when a backup or restore runs already, the directory is missing or the backup
	 *             fails
	 */
	public int backup(Object context, String path, String password, String label, String rekeyBackup,
			Boolean serverVerificationFlag) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "backup", new Object[] { path, label, rekeyBackup, serverVerificationFlag });
		synchronized (BackupRestoreUtils.class) {
			if (running || RestoreHandler.getInstance().isRunning())
				throw new KLMException(BackupRestoreUtils.CTGKM0904E);
			running = true;
			progress = 0;
			result = BackupRestoreUtils.NONE;
			backupFilePath = null;
		}
		File file = null;
		Timestamp date = null;
		try {
			File dir = new File(path != null ? path : BackupRestoreUtils.getBackupDirectory());
			if (!dir.exists())
				throw new KLMException("CTGKM0901E", new Object[] { dir.getPath() });
			if (!dir.isDirectory())
				throw new KLMException("CTGKM0902E", new Object[] { dir.getPath() });
			file = new File(dir, BackupRestoreUtils.FILE_PREFIX + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
					+ BackupRestoreUtils.FILE_SUFFIX);
			backupFilePath = file.getAbsolutePath();

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(content);
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				date = recordBackup(conn);
				progress = 10;
				zip.putNextEntry(new ZipEntry(BackupRestoreUtils.DATABASE));
				writeScript(conn, new DataOutputStream(zip));
				zip.closeEntry();
			}
			progress = 40;
			for (String name : BackupRestoreUtils.CONFIG_FILES)
				addFile(zip, name);
			File keystoreDir = new File(EncryptionManager.getKeystoreDir());
			File[] keystores = keystoreDir.listFiles();
			if (keystores != null) {
				for (File keystore : keystores) {
					if (keystore.isFile())
						addFile(zip, keystoreDir.getName() + "/" + keystore.getName());
				}
			}
			zip.close();
			progress = 60;
			byte[] data = BackupRestoreUtils.encrypt(content.toByteArray(), password);
			progress = 80;
			writeJar(file, label, date, data);
			progress = 100;
			result = BackupRestoreUtils.SUCCESS;
			debug.trace("klmapi", CLASS_NAME, "backup", backupFilePath);
		} catch (IOException e) {
			throw failure(e);
		} catch (SQLException e) {
			throw failure(e);
		} catch (GeneralSecurityException e) {
			throw failure(e);
		} finally {
			if (result != BackupRestoreUtils.SUCCESS) {
				result = BackupRestoreUtils.FAILURE;
				if (file != null)
					file.delete();
				removeRecord(date);
			}
			running = false;
		}
		debug.exit("klmapi", CLASS_NAME, "backup", result);
		return result;
	}

	private KLMException failure(Exception e) {
		debug.trace("klmapi", CLASS_NAME, "backup", e);
		return new KLMException(BackupRestoreUtils.CTGKM0905E, e);
	}

	/* Records the backup with the database's time, and gives that time. */
	private static Timestamp recordBackup(Connection conn) throws SQLException {
		Statement st = conn.createStatement();
		try {
			st.executeUpdate("INSERT INTO KMT_BACKUP (BACKUP_DATE) VALUES (CURRENT_TIMESTAMP)");
			ResultSet rs = st.executeQuery("SELECT MAX(BACKUP_DATE) FROM KMT_BACKUP");
			rs.next();
			return rs.getTimestamp(1);
		} finally {
			st.close();
		}
	}

	private static void removeRecord(Timestamp date) {
		if (date == null)
			return;
		try {
			PreparedStatement ps = ConnectionFactory.getInstance().getConnection().prepareStatement(
					"DELETE FROM KMT_BACKUP WHERE BACKUP_DATE = ?");
			try {
				ps.setTimestamp(1, date);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			debug.trace("klmapi", CLASS_NAME, "removeRecord", e);
		}
	}

	/* The database as SQL statements, each its length and its UTF-8 bytes, ended by -1. */
	private static void writeScript(Connection conn, DataOutputStream out) throws SQLException, IOException {
		Statement st = conn.createStatement();
		try {
			ResultSet rs = st.executeQuery("SCRIPT NOPASSWORDS NOSETTINGS");
			while (rs.next()) {
				byte[] sql = rs.getString(1).getBytes("UTF-8");
				out.writeInt(sql.length);
				out.write(sql);
			}
			out.writeInt(-1);
			out.flush();
		} finally {
			st.close();
		}
	}

	/* The file of this name in the server's folder, when there is one. */
	private static void addFile(ZipOutputStream zip, String name) throws IOException {
		File file = new File(TKLMUtil.TKLM_ROOT, name);
		if (!file.isFile())
			return;
		InputStream in = new FileInputStream(file);
		try {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(BackupRestoreUtils.readAll(in));
			zip.closeEntry();
		} finally {
			in.close();
		}
	}

	private static void writeJar(File file, String label, Date date, byte[] data) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(BackupRestoreUtils.PRODUCT_VERSION_ATTRIBUTE, BackupRestoreUtils.PRODUCT_VERSION);
		Properties descriptor = new Properties();
		if (label != null)
			descriptor.setProperty(BackupRestoreUtils.LABEL, label);
		descriptor.setProperty(BackupRestoreUtils.DATE, String.valueOf(date.getTime()));
		descriptor.setProperty(BackupRestoreUtils.VERSION, BackupRestoreUtils.PRODUCT_VERSION);
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
		try {
			jar.putNextEntry(new JarEntry(BackupRestoreUtils.DESCRIPTOR));
			descriptor.store(jar, null);
			jar.closeEntry();
			jar.putNextEntry(new JarEntry(BackupRestoreUtils.CONTENT));
			jar.write(data);
			jar.closeEntry();
		} finally {
			jar.close();
		}
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * The result of the last backup: 0 when it succeeded, 1 when it failed, -1 while none has
	 * ended.
	 */
	public int getResult(String message) {
		return result;
	}

	public boolean isRunning() {
		return running;
	}

	/** The file of the running or last backup. */
	public String getBackupFilePath() {
		return backupFilePath;
	}
}
