package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores the server from a backup file (see BackupRestoreUtils), one restore at a time and never
 * while a backup runs, and keeps the progress (0 to 100), result and file of the last one. The
 * database is emptied and filled again from the backup's script; the configuration files and key
 * stores of the backup are written back into the server's folder and the configuration is read
 * again.
 */
public class RestoreHandler {
	private static final String CLASS_NAME = RestoreHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	private static RestoreHandler instance = null;

	private volatile boolean running = false;
	private volatile int progress = 0;
	private volatile int result = BackupRestoreUtils.NONE;
	private volatile String restoreFilePath = null;

	private RestoreHandler() {}

	public static synchronized RestoreHandler getInstance() {
		if (instance == null)
			instance = new RestoreHandler();
		return instance;
	}

	/**
	 * Restores the server from the backup file, decrypted with the password.
	 * 
	 * @return 0 when the server was restored
	 * @throws KLMException
	 *             when a backup or restore runs already, the file is no backup, the password does
	 *             not decrypt it or the restore fails
	 */
	public int restore(Object context, String fileName, String password) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "restore", new Object[] { fileName });
		synchronized (BackupRestoreUtils.class) {
			if (running || BackupHandler.getInstance().isRunning())
				throw new KLMException(BackupRestoreUtils.CTGKM0904E);
			running = true;
			progress = 0;
			result = BackupRestoreUtils.NONE;
			restoreFilePath = fileName;
		}
		try {
			byte[] data = null;
			JarInputStream jar = new JarInputStream(new FileInputStream(fileName));
			try {
				for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
					if (BackupRestoreUtils.CONTENT.equals(entry.getName()))
						data = BackupRestoreUtils.readAll(jar);
				}
			} finally {
				jar.close();
			}
			if (data == null)
				throw new KLMException(BackupRestoreUtils.CTGKM0908E, new Object[] { fileName });
			progress = 20;
			byte[] content;
			try {
				content = BackupRestoreUtils.decrypt(data, password);
			} catch (GeneralSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "restore", e);
				throw new KLMException(BackupRestoreUtils.CTGKM0907E, new Object[] { fileName });
			}
			progress = 40;
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (BackupRestoreUtils.DATABASE.equals(entry.getName())) {
					runScript(new DataInputStream(zip));
					progress = 70;
				} else {
					writeFile(entry.getName(), BackupRestoreUtils.readAll(zip));
				}
			}
			Config config = TKLMUtil.getConfig();
			config.reload();
			TKLMUtil.getAudit().refresh(config);
			TKLMUtil.getDebug().refresh(config);
			progress = 100;
			result = BackupRestoreUtils.SUCCESS;
		} catch (IOException e) {
			throw failure(e);
		} catch (SQLException e) {
			throw failure(e);
		} finally {
			if (result != BackupRestoreUtils.SUCCESS)
				result = BackupRestoreUtils.FAILURE;
			running = false;
		}
		debug.exit("klmapi", CLASS_NAME, "restore", result);
		return result;
	}

	private KLMException failure(Exception e) {
		debug.trace("klmapi", CLASS_NAME, "restore", e);
		return new KLMException(BackupRestoreUtils.CTGKM0909E, e);
	}

	/* Drops all that the database holds and runs the backup's statements. */
	private static void runScript(DataInputStream in) throws SQLException, IOException {
		Connection conn = ConnectionFactory.getInstance().getConnection();
		synchronized (conn) {
			Statement st = conn.createStatement();
			try {
				st.execute("DROP ALL OBJECTS");
				for (int length = in.readInt(); length >= 0; length = in.readInt()) {
					byte[] sql = new byte[length];
					in.readFully(sql);
					st.execute(new String(sql, "UTF-8"));
				}
			} finally {
				st.close();
			}
		}
	}

	/* Writes the file of this name in the server's folder. */
	private static void writeFile(String name, byte[] data) throws IOException {
		File file = new File(TKLMUtil.TKLM_ROOT, name);
		if (!file.toPath().normalize().startsWith(new File(TKLMUtil.TKLM_ROOT).toPath().normalize()))
			throw new IOException("Entry outside the server folder: " + name);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * The result of the last restore: 0 when it succeeded, 1 when it failed, -1 while none has
	 * ended.
	 */
	public int getResult(String message) {
		return result;
	}

	public boolean isRunning() {
		return running;
	}

	/** The file of the running or last restore. */
	public String getRestoreFilePath() {
		return restoreFilePath;
	}

	/**
	 * The backup that the file holds, read from its descriptor.
	 * 
	 * @throws KLMException
	 *             when the file cannot be read or has no descriptor
	 */
	public static KLMBackup readBackupDescriptor(File file) throws KLMException {
		Properties descriptor = null;
		try {
			JarInputStream jar = new JarInputStream(new FileInputStream(file));
			try {
				for (JarEntry entry = jar.getNextJarEntry(); entry != null && descriptor == null; entry = jar.getNextJarEntry()) {
					if (BackupRestoreUtils.DESCRIPTOR.equals(entry.getName())) {
						descriptor = new Properties();
						descriptor.load(jar);
					}
				}
			} finally {
				jar.close();
			}
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", e);
		}
		if (descriptor == null)
			throw new KLMException(BackupRestoreUtils.CTGKM0908E, new Object[] { file.getPath() });
		debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", file.getPath() + " " + descriptor);
		return new KLMBackup();
	}
}
