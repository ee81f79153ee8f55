/*
 * Models a key group tied to one device type. It keeps the UUIDs of its member keys in order, plus
 * the last active member and two dates. The type inherited from KLMGroup is fixed to the KEY code
 * by the constructor. Everything else is plain state set by callers.
 */
package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A group of keys for one device type; keys are served from it in turn.
 */
public class KLMKeyGroup extends KLMGroup {
	/**
	 * -1 until a device type instance id is set.
	 */
	private int deviceType = -1;
	private List<String> keyIDs = new ArrayList<String>();
	private String lastActiveMember;
	private Date initializationDate;
	private Date activationDate;

	public KLMKeyGroup() {
		// GROUP_TYPE has only KEY, so the type code stored here is 0.
		setType(GROUP_TYPE.KEY.getGroupType());
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/** The UUIDs of the member keys. */
	public List<String> getKeyIDs() {
		return keyIDs;
	}

	/**
	 * Replaces the list by reference; later changes to the passed list show here, and null is kept
	 * as given.
	 */
	public void setKeyIDs(List<String> keyIDs) {
		this.keyIDs = keyIDs;
	}

	public String getLastActiveMember() {
		return lastActiveMember;
	}

	public void setLastActiveMember(String lastActiveMember) {
		this.lastActiveMember = lastActiveMember;
	}

	public Date getInitializationDate() {
		return initializationDate;
	}

	public void setInitializationDate(Date initializationDate) {
		this.initializationDate = initializationDate;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public String toString() {
		// For example "u1 g1 type=0 deviceType=-1 keys=[]" for a fresh group with uuid u1 and name
		// g1.
		return super.toString() + " deviceType=" + deviceType + " keys=" + keyIDs;
	}
}
