package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.exception.KLMException;

import java.util.Date;
import java.util.Map;

/**
 * One drive of a drive table: its serial number, world wide name and further values, kept with
 * the time it last changed and whether it was updated or deleted since the table was read.
 */
public abstract class DriveTableEntry {

	/** Makes the entry of a drive. */
	public abstract void init(byte[] wwName, byte[] serialNumber, Map map) throws KLMException;

	/** Makes the entry from its exported data. */
	public abstract void init(byte[] data) throws KLMException;

	public abstract byte[] getWWName() throws KLMException;

	public abstract void setWWName(byte[] wwName) throws KLMException;

	public abstract byte[] getSN() throws KLMException;

	public abstract void setSN(byte[] serialNumber) throws KLMException;

	public abstract boolean isUpdated() throws KLMException;

	public abstract boolean isDeleted() throws KLMException;

	public abstract void setDeleted() throws KLMException;

	public abstract void setUpdated() throws KLMException;

	public abstract boolean equalsEntry(String type, Object value) throws KLMException;

	public abstract Object getObject(String key) throws KLMException;

	public abstract void setObject(String key, Object value) throws KLMException;

	public abstract void removeObject(String key) throws KLMException;

	public abstract Date getTimeStamp() throws KLMException;

	public abstract String toEntryString();

	public abstract String toEntryString(boolean newLine);

	public abstract boolean isValidEntryType(String type);

	/** The entry as data that init(byte[]) reads back. */
	public abstract byte[] exportData() throws KLMException;
}
