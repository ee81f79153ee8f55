package com.ibm.tklm.server.backup;

import java.io.File;

/**
 * Tells the backup files among the files of a directory.
 */
public class RestoreCompatibilityResolver {

	private RestoreCompatibilityResolver() {}

	/**
	 * Whether the file of this name in the directory is a backup file: a file named as backups are
	 * (backup_, the time of the backup, .jar).
	 */
	public static boolean checkBackupFileFilter(File dir, String fileName) {
		return fileName.startsWith(BackupRestoreUtils.FILE_PREFIX) && fileName.endsWith(BackupRestoreUtils.FILE_SUFFIX)
				&& new File(dir, fileName).isFile();
	}
}
