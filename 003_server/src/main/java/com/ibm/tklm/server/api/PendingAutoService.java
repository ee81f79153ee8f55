package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;

/**
 * The devices and device-to-machine attachments that wait to be accepted.
 */
public interface PendingAutoService {

	/** The pending devices of the device type of this name, or of every type when it is null. */
	public Collection<KLMDevice> listPendingDevices(KLMUserSession session, String deviceTypeName) throws KLMException;

	/** The pending attachments of devices to machines. */
	public Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession session) throws KLMException;

	/** Accepts the pending device, giving it the key aliases that are not null. */
	public void acceptPendingDevice(KLMUserSession session, String deviceUuid, String keyAlias1, String keyAlias2)
			throws KLMException;

	/**
	 * Accepts the pending attachment of the device to the machine, stored from then on under the
	 * UUID; the count of attachments accepted.
	 */
	public int acceptPendingMachineDevice(KLMUserSession session, KLMMachineDevice machineDevice, String uuid)
			throws KLMException;
}
