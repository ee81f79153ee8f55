package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The machines of the data store (KMT_MACHINE) and the devices attached to them
 * (KMT_MACHINE_DEVICE). A machine is named by its id or by its text.
 */
public class MachineIdentityServiceImpl implements MachineIdentityService {
	private final static String CLASS_NAME = MachineIdentityServiceImpl.class.getName();

	/** The condition on KMT_MACHINE_DEVICE's rows of a device and a machine's id or text. */
	static final String ATTACHED = "DEVICE_UUID = ? AND (MACHINE_ID = ? OR MACHINE_TEXT = ?)";

	public void addMachine(KLMUserSession session, String machineID, String machineUuid, String machineText)
			throws KLMException {
		Statements.update(CLASS_NAME, "addMachine", "INSERT INTO KMT_MACHINE (UUID, MACHINE_ID, MACHINE_TEXT) VALUES (?, ?, ?)",
				machineUuid != null ? machineUuid : "MACHINE-" + UUID.randomUUID(), machineID, machineText);
	}

	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String machineText) throws KLMException {
		List<Object[]> rows = machineText == null
				? Statements.query(CLASS_NAME, "listMachines", "SELECT MACHINE_ID, MACHINE_TEXT FROM KMT_MACHINE ORDER BY UUID")
				: Statements.query(CLASS_NAME, "listMachines", "SELECT MACHINE_ID, MACHINE_TEXT FROM KMT_MACHINE WHERE MACHINE_TEXT = ? ORDER BY UUID",
						machineText);
		List<KLMMachineIdentifier> machines = new ArrayList<KLMMachineIdentifier>();
		for (Object[] row : rows) {
			KLMMachineIdentifier machine = new KLMMachineIdentifier();
			machine.setMachineID((String) row[0]);
			machine.setMachineText((String) row[1]);
			machines.add(machine);
		}
		return machines;
	}

	public boolean isMachineAffinity(KLMUserSession session, String deviceUuid, String machineID, String machineText)
			throws KLMException {
		return !Statements.queryStrings(CLASS_NAME, "isMachineAffinity", "SELECT DEVICE_UUID FROM KMT_MACHINE_DEVICE WHERE " + ATTACHED,
				deviceUuid, machineID, machineText).isEmpty();
	}

	public boolean isRelationshipPending(KLMUserSession session, String deviceUuid, String machineID,
			String machineText) throws KLMException {
		return !Statements.queryStrings(CLASS_NAME, "isRelationshipPending", "SELECT DEVICE_UUID FROM KMT_MACHINE_DEVICE WHERE "
				+ ATTACHED + " AND PENDING = TRUE", deviceUuid, machineID, machineText).isEmpty();
	}

	public void addDevice(KLMUserSession session, String deviceUuid, String machineID, String machineText,
			boolean pending, boolean addMachine) throws KLMException {
		if (addMachine && Statements.queryStrings(CLASS_NAME, "addDevice", "SELECT UUID FROM KMT_MACHINE WHERE MACHINE_ID = ? OR MACHINE_TEXT = ?",
				machineID, machineText).isEmpty())
			addMachine(session, machineID, null, machineText);
		Statements.update(CLASS_NAME, "addDevice", "INSERT INTO KMT_MACHINE_DEVICE (DEVICE_UUID, MACHINE_ID, MACHINE_TEXT, PENDING) VALUES (?, ?, ?, ?)",
				deviceUuid, machineID, machineText, pending);
	}
}
