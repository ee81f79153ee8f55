package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The major version and the flags of a received message.
 */
public class VersionInfo {

	private int majorVersion;

	private int flags;

	VersionInfo(int majorVersion, int flags) {
		this.majorVersion = majorVersion;
		this.flags = flags;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getFlags() {
		return flags;
	}
}
