/*
 * Holds what keys and certificates share. Aliases, key store names and key store UUIDs are kept as
 * lists. State, dates, hash and version are plain fields. As a KMIPObject, it also carries the
 * KMIP attribute map. The date fields here and the date attributes in that map are separate:
 * setInitialDate and its siblings never touch the map, while setLastChanged writes only to the
 * map.
 */
package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What keys and certificates of the server have in common: aliases, the key stores that hold
 * them, device type, state, life-cycle dates and hash.
 */
public abstract class KLMManagedObject extends KMIPObject {
	/**
	 * Starts empty, so getAlias returns null until an alias is set or added.
	 */
	private List<String> aliases = new ArrayList<String>();
	private List<String> keyStoreNames = new ArrayList<String>();
	private List<String> keyStoreUuids = new ArrayList<String>();
	private String description;
	private int deviceType = -1;
	private KeyState state;
	private Date initialDate;
	private Date activationDate;
	private Date deactivationDate;
	private Date archiveDate;
	private Date compromiseDate;
	private Date destroyDate;
	private byte[] hashValue;
	private int version;

	/** The first alias. */
	public String getAlias() {
		// Reads only index 0; any other aliases are reached through getAliases.
		return aliases.isEmpty() ? null : aliases.get(0);
	}

	/** Makes the alias the only one. */
	public void setAlias(String alias) {
		// Swaps in a new mutable list, so a collection got earlier from getAliases no longer
		// reflects this object. setAlias(null) gives the list [null]: getAlias then returns null,
		// yet the list is not empty.
		aliases = new ArrayList<String>(Collections.singletonList(alias));
	}

	/**
	 * Returns the live list; adding to it adds aliases.
	 */
	public Collection<String> getAliases() {
		return aliases;
	}

	public Collection<String> getKeyStoreNames() {
		return keyStoreNames;
	}

	/** Makes the key store the only one that holds this object. */
	public void setKeyStoreName(String keyStoreName) {
		// Like setAlias, this builds a new list, so a collection got earlier from getKeyStoreNames
		// is detached.
		keyStoreNames = new ArrayList<String>(Collections.singletonList(keyStoreName));
	}

	public Collection<String> getKeyStoreUuids() {
		return keyStoreUuids;
	}

	public void setKeyStoreUuid(String keyStoreUuid) {
		// Replaces the UUID list independently of the names list; the two are not kept in step.
		keyStoreUuids = new ArrayList<String>(Collections.singletonList(keyStoreUuid));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The instance id of the device type, -1 for none. */
	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public KeyState getState() {
		return state;
	}

	public void setState(KeyState state) {
		this.state = state;
	}

	public String getStateName() {
		// Null when no state is set; otherwise the enum constant's name, such as "ACTIVE".
		return state == null ? null : state.name();
	}

	public Date getInitialDate() {
		return initialDate;
	}

	public void setInitialDate(Date initialDate) {
		this.initialDate = initialDate;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getDeactivationDate() {
		return deactivationDate;
	}

	public void setDeactivationDate(Date deactivationDate) {
		this.deactivationDate = deactivationDate;
	}

	public Date getArchiveDate() {
		return archiveDate;
	}

	public void setArchiveDate(Date archiveDate) {
		this.archiveDate = archiveDate;
	}

	public Date getCompromiseDate() {
		return compromiseDate;
	}

	public void setCompromiseDate(Date compromiseDate) {
		this.compromiseDate = compromiseDate;
	}

	public Date getDestroyDate() {
		return destroyDate;
	}

	public void setDestroyDate(Date destroyDate) {
		this.destroyDate = destroyDate;
	}

	public byte[] getHashValue() {
		return hashValue;
	}

	/**
	 * The array is stored by reference.
	 */
	public void setHashValue(byte[] hashValue) {
		this.hashValue = hashValue;
	}

	/** The stored version, for updates. */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setLastChanged(LastChanged lastChanged) {
		// Stored in the attribute map under the attribute's name, replacing an earlier
		// LastChanged; no field of this class changes.
		setAttribute(lastChanged);
	}

	public String toString() {
		// The simple class name of the runtime subclass leads, such as "KLMKey uuid=u1 aliases=[a]
		// keyStores=[ks] deviceType=-1 state=null version=0".
		return getClass().getSimpleName() + " uuid=" + getUUID() + " aliases=" + aliases + " keyStores="
				+ keyStoreNames + " deviceType=" + deviceType + " state=" + state + " version=" + version;
	}
}
