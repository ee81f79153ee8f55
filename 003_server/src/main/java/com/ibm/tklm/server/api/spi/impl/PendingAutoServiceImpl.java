package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The pending devices (KMT_DEVICE) and device-to-machine attachments (KMT_MACHINE_DEVICE) of the
 * data store.
 */
public class PendingAutoServiceImpl implements PendingAutoService {
	private final static String CLASS_NAME = PendingAutoServiceImpl.class.getName();

	public Collection<KLMDevice> listPendingDevices(KLMUserSession session, String deviceTypeName) throws KLMException {
		if (deviceTypeName == null)
			return DeviceServiceImpl.devices("listPendingDevices", " WHERE PENDING = TRUE");
		return DeviceServiceImpl.devices("listPendingDevices", " WHERE PENDING = TRUE AND DEVICE_TYPE_ID = ?",
				DeviceServiceImpl.deviceTypeId(deviceTypeName));
	}

	public Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession session) throws KLMException {
		List<KLMMachineDevice> machineDevices = new ArrayList<KLMMachineDevice>();
		for (Object[] row : Statements.query(CLASS_NAME, "listPendingMachineDevices",
				"SELECT DEVICE_UUID, MACHINE_ID, MACHINE_TEXT, UUID FROM KMT_MACHINE_DEVICE WHERE PENDING = TRUE")) {
			List<KLMDevice> devices = DeviceServiceImpl.devices("listPendingMachineDevices", " WHERE UUID = ?", row[0]);
			KLMMachineIdentifier machine = new KLMMachineIdentifier();
			machine.setMachineID((String) row[1]);
			machine.setMachineText((String) row[2]);
			KLMMachineDevice machineDevice = new KLMMachineDevice();
			machineDevice.setDevice(devices.isEmpty() ? null : devices.get(0));
			machineDevice.setMachineID(machine);
			machineDevice.setMachineDeviceUuid((String) row[3]);
			machineDevices.add(machineDevice);
		}
		return machineDevices;
	}

	public void acceptPendingDevice(KLMUserSession session, String deviceUuid, String keyAlias1, String keyAlias2)
			throws KLMException {
		Statements.update(CLASS_NAME, "acceptPendingDevice", "UPDATE KMT_DEVICE SET PENDING = FALSE, KEY_ALIAS1 = COALESCE(?, KEY_ALIAS1),"
				+ " KEY_ALIAS2 = COALESCE(?, KEY_ALIAS2) WHERE UUID = ?", keyAlias1, keyAlias2, deviceUuid);
	}

	public int acceptPendingMachineDevice(KLMUserSession session, KLMMachineDevice machineDevice, String uuid)
			throws KLMException {
		KLMMachineIdentifier machine = machineDevice.getMachineID();
		return Statements.update(CLASS_NAME, "acceptPendingMachineDevice", "UPDATE KMT_MACHINE_DEVICE SET PENDING = FALSE, UUID = ? WHERE "
				+ MachineIdentityServiceImpl.ATTACHED + " AND PENDING = TRUE", uuid, machineDevice.getDevice().getDeviceUuid(),
				machine.getMachineID(), machine.getMachineText());
	}
}
