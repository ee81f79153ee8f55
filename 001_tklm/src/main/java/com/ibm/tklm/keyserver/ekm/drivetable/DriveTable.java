package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;

import java.util.Enumeration;
import java.util.Map;

/**
 * A table of the drives known to the key server, kept by serial number.
 *
 * The static methods are the key server's access to its drives, which it keeps in the data store
 * through EkmKeyManager; serial numbers and world wide names are given as bytes and handed on as
 * hexadecimal text.
 */
public abstract class DriveTable {

	public abstract void init(Config config, Audit audit) throws KLMException;

	public abstract void configure(Config config, Audit audit) throws KLMException;

	/** Writes the table to its file. */
	public abstract void persist() throws KLMException;

	public abstract DriveTableEntry createEntry(byte[] serialNumber, byte[] wwName, Map properties)
			throws KLMException;

	public abstract DriveTableEntry parseEntry(byte[] bytes) throws KLMException;

	public abstract DriveTableEntry findEntry(byte[] serialNumber, Map properties) throws KLMException;

	public abstract DriveTableEntry findEntryByProperties(Map properties) throws KLMException;

	public abstract void updateEntry(byte[] wwName, byte[] serialNumber, Map properties) throws KLMException;

	public abstract void addEntry(DriveTableEntry entry) throws KLMException;

	public abstract boolean containsEntry(byte[] serialNumber, Map properties) throws KLMException;

	public abstract void deleteEntry(byte[] serialNumber) throws KLMException;

	public abstract Enumeration findAll() throws KLMException;

	/** The entries as a pack: each entry's length (4 bytes) and exported data. */
	public abstract byte[] exportEntries() throws KLMException;

	public abstract void mergeEntries(byte[] recPack) throws KLMException;

	public abstract void replaceEntries(byte[] recPack) throws KLMException;

	/**
	 * The device with this serial number, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static Object getDeviceEntry(byte[] serialNumber, Map metaData) throws KLMException {
		return EkmKeyManager.getInstance().getDevice(TKLMUtil.byteArrayToHexString(serialNumber), metaData);
	}

	/**
	 * Adds the device of this world wide name and serial number, unless one with the serial number
	 * exists, and gives the device, or null when it cannot be found afterwards.
	 */
	public static KLMDevice createDeviceEntry(byte[] wwName, byte[] serialNumber, Map attributes,
			String deviceTypeName) throws KLMException {
		EkmKeyManager keyManager = EkmKeyManager.getInstance();
		String serialHex = TKLMUtil.byteArrayToHexString(serialNumber);
		keyManager.addDevice(TKLMUtil.byteArrayToHexString(wwName), serialHex, attributes, deviceTypeName);
		return keyManager.getDevice(serialHex, null);
	}

	/**
	 * Sets one attribute of the device with this serial number.
	 */
	public static void setObject(byte[] serialNumber, String name, byte[] value) throws KLMException {
		EkmKeyManager.getInstance().updateDeviceAttribute(TKLMUtil.byteArrayToHexString(serialNumber), name, value);
	}
}
