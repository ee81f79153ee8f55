package com.ibm.tklm.keyserver.ekm.keygroups.xmlstore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedAction;

/**
 * Opens the key group file for reading; gives null when it cannot be opened.
 */
class OpenFileAction implements PrivilegedAction<FileInputStream> {

	private final String path;

	OpenFileAction(KeyGroupXmlStore store, String path) {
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
