package com.ibm.tklm.common.vobjects;

/**
 * A backup of the server, known by its file.
 */
public class KLMBackup {
	private String backupFilePath;

	public String getBackupFilePath() {
		return backupFilePath;
	}

	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}
}
