package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;
import java.util.Date;

/**
 * The server's backup service: backup and restore with their progress and result, the backups of
 * a directory, and whether keys or certificates wait for a backup.
 */
public interface BackupServiceSpi {

	public int backup(KLMUserSession session, String path, String password, String label, String rekeyBackup,
			Boolean serverVerificationFlag) throws KLMException;

	public int getBackupProgress(KLMUserSession session) throws KLMException;

	public int getBackupResult(KLMUserSession session, String message) throws KLMException;

	public boolean isBackupRunning(KLMUserSession session) throws KLMException;

	public int restore(KLMUserSession session, String fileName, String password) throws KLMException;

	public int getRestoreProgress(KLMUserSession session) throws KLMException;

	public int getRestoreResult(KLMUserSession session, String message) throws KLMException;

	public boolean isRestoreRunning(KLMUserSession session) throws KLMException;

	public void delete(KLMUserSession session, String backupFile) throws KLMException;

	public String getBackupFileName(KLMUserSession session) throws KLMException;

	public String getRestoreFileName(KLMUserSession session) throws KLMException;

	public boolean existKeyCertWithNoBackup(KLMUserSession session) throws KLMException;

	public boolean replicationExistKeyCertWithNoBackup() throws KLMException;

	public Date getLastBackupDate(KLMUserSession session) throws KLMException;

	public Collection<KLMBackup> listBackups(KLMUserSession session, String backupPath) throws KLMException;
}
