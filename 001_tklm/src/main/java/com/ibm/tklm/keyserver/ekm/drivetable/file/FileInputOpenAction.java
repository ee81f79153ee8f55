package com.ibm.tklm.keyserver.ekm.drivetable.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedAction;

/**
 * Opens the drive table's file for reading; gives null when it cannot be opened.
 */
class FileInputOpenAction implements PrivilegedAction<FileInputStream> {

	private final String path;

	FileInputOpenAction(FileDriveTable table, String path) {
		this.path = path;
	}

	@Override
	public FileInputStream run() {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
