package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The protocol version: major and minor, one byte each.
 */
public class VersionBlock {

	private int majorVersion;

	private int minorVersion;

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	byte[] toBytes() {
		return new byte[] { (byte) majorVersion, (byte) minorVersion };
	}
}
