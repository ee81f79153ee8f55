package com.ibm.tklm.keyserver.ekm.drivetable.file;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * The absolute path of the working directory, from which the drive table's default file location
 * is chosen.
 */
class DefaultPathAction implements PrivilegedAction<String> {

	DefaultPathAction(FileDriveTable table) {
	}

	@Override
	public String run() {
		return new File("").getAbsolutePath();
	}
}
