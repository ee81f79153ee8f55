package com.ibm.tklm.server.api;

/**
 * The operations whose permission AuthorizationService checks.
 */
public enum KLMOperation {
	Key_List, Backup, Backup_IsRunning, Backup_IsNeeded, Backup_List, Restore, Restore_IsRunning
}
