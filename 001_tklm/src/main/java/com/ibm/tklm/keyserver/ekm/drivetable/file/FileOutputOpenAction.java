package com.ibm.tklm.keyserver.ekm.drivetable.file;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

/**
 * Opens the drive table's file for writing; gives null when it cannot be opened.
 */
class FileOutputOpenAction implements PrivilegedAction<FileOutputStream> {

	private final String path;

	FileOutputOpenAction(FileDriveTable table, String path) {
		this.path = path;
	}

	@Override
	public FileOutputStream run() {
		try {
			return new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
