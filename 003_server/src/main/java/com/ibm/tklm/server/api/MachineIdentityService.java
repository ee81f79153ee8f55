package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;

/**
 * The machines (by machine id or text) that devices are attached to.
 */
public interface MachineIdentityService {

	/** Stores a machine, under the UUID when one is given, else under a new one. */
	public void addMachine(KLMUserSession session, String machineID, String machineUuid, String machineText)
			throws KLMException;

	/** The machines with this text, or all when it is null. */
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String machineText) throws KLMException;

	/** Whether the device is attached to the machine of this id or text, pending or not. */
	public boolean isMachineAffinity(KLMUserSession session, String deviceUuid, String machineID, String machineText)
			throws KLMException;

	/** Whether the device's attachment to the machine of this id or text waits to be accepted. */
	public boolean isRelationshipPending(KLMUserSession session, String deviceUuid, String machineID,
			String machineText) throws KLMException;

	/**
	 * Attaches the device to the machine, as pending or not; with addMachine, the machine is
	 * stored too when no machine of its id or text is known.
	 */
	public void addDevice(KLMUserSession session, String deviceUuid, String machineID, String machineText,
			boolean pending, boolean addMachine) throws KLMException;
}
