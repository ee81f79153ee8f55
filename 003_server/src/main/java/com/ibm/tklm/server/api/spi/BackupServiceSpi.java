package com.ibm.tklm.server.api.spi;

/**
 * The server's backup service, which BackupServiceImpl provides; nothing calls it through this
 * interface.
 */
public interface BackupServiceSpi {
}
