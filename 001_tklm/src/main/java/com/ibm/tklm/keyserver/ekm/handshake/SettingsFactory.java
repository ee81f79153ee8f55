package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The settings this side starts every handshake with: protocol version 2.0 (the version byte 0x20 of
 * the spike blocks) and no capabilities.
 */
public class SettingsFactory {

	private int majorVersion = 2;

	private int minorVersion = 0;

	private int capabilities = 0;

	public static SettingsFactory create() {
		return new SettingsFactory();
	}

	int getMajorVersion() {
		return majorVersion;
	}

	int getMinorVersion() {
		return minorVersion;
	}

	int getCapabilities() {
		return capabilities;
	}
}
