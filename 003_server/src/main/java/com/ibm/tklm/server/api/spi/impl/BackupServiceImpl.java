package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;
import com.ibm.tklm.server.backup.BackupHandler;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.backup.RestoreCompatibilityResolver;
import com.ibm.tklm.server.backup.RestoreHandler;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Service entry points for backup, restore, backup listing and deletion. Every public call except
 * replicationExistKeyCertWithNoBackup first checks the session's permission for the operation.
 */
public class BackupServiceImpl implements BackupServiceSpi {
	private static final String CLASS_NAME = BackupServiceImpl.class.getName();
	private static Audit audit = APIUtil.getAudit();
	private static KMSDebug debug = KMSDebug.getDebug();
	private PropertyResource resource = null;
	private static final String CTGKM0901E = "CTGKM0901E";
	private static final String CTGKM0902E = "CTGKM0902E";
	private AuthorizationService authService = null;

	public BackupServiceImpl() throws KLMException {
		super();
		// Messages are forced to Locale.US, so traced error text does not depend on the caller's
		// locale.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (KLMException klme) {
			debug.trace("klmapi", CLASS_NAME, "BackupServiceImpl()", klme);
			throw klme;
		}
	}

	/**
	 * This method performs backup of KMS in the file system.
	 * 
	 * @return int return code of the backup
	 * @throws KLMException
	 *             if there is any setup exception
	 */
	public int backup(KLMUserSession session, String path, String password, String label, String rekeyBackup,
			Boolean serverVerificationFlag) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "backup");
		// The permission check sits outside the try, so a denied request throws without an audit
		// record.
		authService.checkPermission(session, KLMOperation.Backup, null);
		try {
			int returnCode = BackupHandler.getInstance().backup(null, path, password, label, rekeyBackup,
					serverVerificationFlag);
			// A return code of 2 is still audited as a success, but with the CTGKM0916W text as
			// its message.
			if (returnCode == 2) {
				auditSuccess("create", resource.getString("CTGKM0916W"), getBackupFileName(session));
			} else {
				auditSuccess("create", "backup", getBackupFileName(session));
			}
			debug.exit("klmapi", CLASS_NAME, "backup");
			return returnCode;
		} catch (KLMException klme) {
			// The failure is audited and the same exception is rethrown unchanged.
			auditFailure("create", "backup", getBackupFileName(session), klme);
			throw klme;
		}
	}

	/**
	 * This method gets the progress of the running backup, if any.<br>
	 * 
	 * @return int progress of the backup
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	public int getBackupProgress(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup, null);
		return BackupHandler.getInstance().getProgress();
	}

	/**
	 * This method return status of the backup.<br>
	 * 
	 * @param message
	 *            in string
	 * @return int
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	public int getBackupResult(KLMUserSession session, String message) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup, null);
		return BackupHandler.getInstance().getResult(message);
	}
	
	public boolean isBackupRunning(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup_IsRunning, null);
		return BackupHandler.getInstance().isRunning();
	}

	/**
	 * This method performs restore operation of KMS from the given backup file.<br>
	 * 
	 * @param fileName
	 *            of the backup
	 * @return int - return status of the restore operation as return code.
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	public int restore(KLMUserSession session, String fileName, String password) throws KLMException {
		// As in backup, a denied permission is not audited.
		authService.checkPermission(session, KLMOperation.Restore, null);
		try {
			// A version mismatch returns 1 without starting the restore and without any audit
			// record. A missing file or a directory throws instead.
			if (!validateRestoreBackupFile(fileName))
				return 1;
			
			int returnCode =  RestoreHandler.getInstance().restore(null, fileName, password);
			auditSuccess("restore", "restore", fileName);
			return returnCode;
		} catch (KLMException klme) {
			auditFailure("restore", "restore", fileName, klme);
			throw klme;
		}
	}

	/**
	 * This method validates restore backup file for same product version
	 * 
	 * @param restoreFile
	 *            Backup file to be restored in string format.
	 *            
	 * @return boolean result of the validation
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	private boolean validateRestoreBackupFile(String restoreFile) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "validateRestoreBackupFile");
		
		String curProdVer = "2.5.0.2".trim();
		debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "curProdVer " + curProdVer);
		JarInputStream jis = null;
		String backupProdVer = null;
		FileInputStream inputStream = null;
		File file = null;
		try {
			file = new File(restoreFile);
			if (file == null || file.isDirectory() || !file.exists()) {
				String errorMsgId = "CTGKM0906E";
				Object[] errorMsgArgs = new Object[] { restoreFile };
				debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(errorMsgId, errorMsgArgs));
				throw new KLMException(errorMsgId, errorMsgArgs);
			}
		} finally {
			file = null;
		}
		
		try {
			// The backup must be a jar whose manifest main attributes carry PRODUCT-VERSION.
			inputStream = new FileInputStream(restoreFile);
			jis = new JarInputStream(inputStream);
			Manifest manifest = jis.getManifest();
			backupProdVer = (manifest == null) ? null : manifest.getMainAttributes().getValue("PRODUCT-VERSION");
			if (backupProdVer == null || !backupProdVer.trim().matches("[^.]*\\.[^.]*\\.[^.]*\\..*"))
				return false;
			backupProdVer = backupProdVer.trim();
			debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "backupProdVer " + backupProdVer);
		} catch (IOException e) {
			throw new KLMException(e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (jis != null)
					jis.close();
			} catch (IOException e) {
				// Close failures are only printed and do not affect the validation result.
				e.printStackTrace();
			}
		}
		
		String strMajorProd = null;
		String strMinorProd = null;
		String strPatchProd = null;
		String strBackupPatchProd = null;
		String strBackupMinorProd = null;
		String strBackupMajorProd = null;

		// check for current product version
		strMajorProd = curProdVer.substring(0, curProdVer.indexOf('.'));
		curProdVer = curProdVer.substring(curProdVer.indexOf('.') + 1);
		strMinorProd = curProdVer.substring(0, curProdVer.indexOf('.'));
		curProdVer = curProdVer.substring(curProdVer.indexOf('.') + 1);
		strPatchProd = curProdVer.substring(0, curProdVer.indexOf('.'));
		curProdVer = strMajorProd + "." + strMinorProd + "." + strPatchProd;
				
		// check for backup product version
		strBackupMajorProd = backupProdVer.substring(0, backupProdVer.indexOf('.'));
		backupProdVer = backupProdVer.substring(backupProdVer.indexOf('.') + 1);
		strBackupMinorProd = backupProdVer.substring(0, backupProdVer.indexOf('.'));
		backupProdVer = backupProdVer.substring(backupProdVer.indexOf('.') + 1);
		strBackupPatchProd = backupProdVer.substring(0, backupProdVer.indexOf('.'));
		backupProdVer = strBackupMajorProd + "." + strBackupMinorProd + "." + strBackupPatchProd;
		
		boolean isProdEqual = false;
		// Major, minor and patch must match exactly as strings, so "2.5.0" and "2.05.0" differ.
		if (curProdVer.equals(backupProdVer))
			isProdEqual = true;

		if (isProdEqual) {
			debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "Valid jar file. Current product version: " + curProdVer
					+ " and backup jar product version: " + backupProdVer);
			debug.exit("klmapi", CLASS_NAME, "validateRestoreBackupFile");
			return true;
		} else {
			debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "Error! Invalid jar file. Current product version: "
					+ curProdVer + " and backup jar product version: " + backupProdVer);
			debug.exit("klmapi", CLASS_NAME, "validateRestoreBackupFile");
			return false;
		}		
	}

	/**
	 * This method return progress of the restore.<br>
	 * 
	 * @return int returns restore progress
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	public int getRestoreProgress(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Restore, null);
		return RestoreHandler.getInstance().getProgress();
	}

	/**
	 * This method return status of the restore.<br>
	 * 
	 * @param message
	 *            in string
	 * @return int
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	public int getRestoreResult(KLMUserSession session, String message) throws KLMException {
		authService.checkPermission(session, KLMOperation.Restore, null);
		return RestoreHandler.getInstance().getResult(message);
	}
	
	public boolean isRestoreRunning(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Restore_IsRunning, null);
		return RestoreHandler.getInstance().isRunning();
	}

	/**
	 * Deletes the given backup file. <br>
	 * 
	 * @throws KLMException
	 *             if there is any problem. caller needs to ask for the reason from the exception.
	 */
	public void delete(KLMUserSession session, String backupFile) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup, null);
		// A null name is a silent no-op.
		if (backupFile == null)
			return;

		String restoreFile = RestoreHandler.getInstance().getRestoreFilePath();
		// Deletion is refused only when a running restore uses this same path. Paths are compared
		// case-insensitively.
		if (restoreFile != null && restoreFile.equalsIgnoreCase(backupFile) && RestoreHandler.getInstance().isRunning()) {
			// ERROR: restore running for the file, can not delete
			String errorMsgId = "CTGKM0903W";
			Object[] errorMsgArgs = null;
			debug.trace("klmapi", CLASS_NAME, "delete", resource.getFormattedString(errorMsgId, errorMsgArgs));
			throw new KLMException(errorMsgId, errorMsgArgs);
		}

		File file = new File(backupFile);
		// A missing file or one rejected by the backup file filter is silently left in place. The
		// result of File.delete is ignored.
		if (file.exists() && isBackupFile(file))
			file.delete();
	}

	private static boolean isBackupFile(File file) {
		// Taking the absolute file first gives a bare file name a parent directory for the filter
		// check.
		File parent = file.getAbsoluteFile().getParentFile();
		return file.isFile() && parent != null
				&& RestoreCompatibilityResolver.checkBackupFileFilter(parent, file.getName());
	}

	/**
	 * 
	 * Return a backup file name used by current backup session. <br>
	 * 
	 * @return String backup file name.
	 * @throws KLMException
	 */
	public String getBackupFileName(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup, null);
		return BackupHandler.getInstance().getBackupFilePath();
	}

	/**
	 * 
	 * Return a restore file name used by current restore session. <br>
	 * 
	 * @return String restore file name.
	 * @throws KLMException
	 */
	public String getRestoreFileName(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Restore, null);
		return RestoreHandler.getInstance().getRestoreFilePath();
	}

	/**
	 * 
	 * check to see whether either there is any key or certificate not backed up yet. <br>
	 * 
	 * @return boolean true if there is pending key/certificate otherwise return false.
	 * @throws KLMException
	 */
	public boolean existKeyCertWithNoBackup(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup_IsNeeded, null);
		DataStoreLocal ds = APIUtil.getDataStore();
		return (ds.existCertificatesWithNoBackup() || ds.existKeysWithNoBackup());
	}

	/**
	 * Takes no session and performs no permission check.
	 */
	public boolean replicationExistKeyCertWithNoBackup() throws KLMException {
		DataStoreLocal ds = APIUtil.getDataStore();
		return (ds.existCertificatesWithNoBackup() || ds.existKeysWithNoBackup());
	}

	/**
	 * Return last backup time-stamp expressed as {@link java.util.Date}.
	 * 
	 * @return {@link java.util.Date} time-stamp of the last backup.
	 * @throws KLMException
	 */
	public Date getLastBackupDate(KLMUserSession session) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup_IsNeeded, null);
		return APIUtil.getDataStore().getLastBackupDate();
	}

	/**
	 * Returns the backup file list available in current backup directory.
	 * 
	 */
	public Collection<KLMBackup> listBackups(KLMUserSession session, String backupPath) throws KLMException {
		authService.checkPermission(session, KLMOperation.Backup_List, null);
		
		// A null path falls back to the default backup directory. If that lookup fails, the call
		// fails with an exception.
		if (backupPath == null) {
			try {
				backupPath = BackupRestoreUtils.getBackupDirectory();
			} catch (IOException e) {
				debug.trace("klmapi", CLASS_NAME, "listBackups", e.getMessage());
				throw new KLMException(e);
			}
		}
		File dirPath = new File ( backupPath, ".");
		
		if (!dirPath.exists ()) {
			String errorMsgId = CTGKM0901E;
			Object[] errorMsgArgs = new Object[] { backupPath };
			debug.trace("klmapi", CLASS_NAME, "listBackups", resource.getFormattedString(errorMsgId, errorMsgArgs));
			throw new KLMException(errorMsgId, errorMsgArgs);
		}
		
		if (!dirPath.isDirectory()) {
			String errorMsgId = CTGKM0902E;
			Object[] errorMsgArgs = new Object[] { backupPath };
			debug.trace("klmapi", CLASS_NAME, "getDefaultBackupDir", resource.getFormattedString(errorMsgId, errorMsgArgs));
			throw new KLMException(errorMsgId, errorMsgArgs);
		}
		
		Collection<KLMBackup> col = new ArrayList<KLMBackup>();
		
		// Only names accepted by the backup file filter are read.
		for (File aFile: dirPath.listFiles(new TklmBackupFileNameFilter())) {
			try {
				// A file whose descriptor cannot be read is traced and left out, so one bad file
				// does not fail the whole listing.
				KLMBackup backup = RestoreHandler.readBackupDescriptor(aFile);
				backup.setBackupFilePath(aFile.getAbsolutePath());
				col.add(backup);				
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "listBackups", e.getMessage());
			}
	    }

		return col;
	}

	private static final class TklmBackupFileNameFilter implements FilenameFilter {
		public boolean accept(File dir, String fileName) {
			return RestoreCompatibilityResolver.checkBackupFileFilter(dir, fileName);
		}
	}

	/**
	 * With no audit service this does nothing. Audit errors are traced and swallowed, so they
	 * never change the outcome of the audited operation.
	 */
	private void auditSuccess(String attribute, String message, String info) {
		if (audit == null)
			return;

		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, attribute, info, APIUtil.getCallerId(), true);
				event.setAuditMsg(message);
				audit.record(event);
			}
		} catch (KLMException ae) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: \n" + ae.getMessage(), ae);
		}
	}

	private void auditFailure(String attribute, String message, String info, Exception e) {
		if (audit == null)
			return;

		try {
			if (audit.isOn("resource_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, attribute, info, APIUtil.getCallerId(), false);
				// The audit message is the exception's message, or null when no exception is
				// given.
				event.setAuditMsg((e != null ? e.getMessage() : null));
				audit.record(event);
			}
		} catch (KLMException ae) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + ae.getMessage(), ae);
		}
	}

}
