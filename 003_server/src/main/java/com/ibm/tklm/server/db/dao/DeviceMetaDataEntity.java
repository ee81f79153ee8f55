/*
 * Finds stored devices by example. searchByTemplate adds one equality condition for each field the
 * template sets and collects the matching values in the same order. It hands both to
 * Statements.query, which builds a new KLMDevice from each row.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored devices (KMT_DEVICE).
 */
public class DeviceMetaDataEntity {
	private final static String CLASS_NAME = DeviceMetaDataEntity.class.getName();

	private static DeviceMetaDataEntity theInstance = null;

	private DeviceMetaDataEntity() {}

	public static synchronized DeviceMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceMetaDataEntity();
		}
		return theInstance;
	}

	/** The devices with the template's key aliases and device type, where it sets them. */
	public Collection<KLMDevice> searchByTemplate(KLMDevice template) throws TklmDataStoreException {
		// The always-true 1 = 1 lets each optional condition start with AND. A template that sets
		// no alias and has device type -1 therefore returns every device.
		StringBuilder sql = new StringBuilder("SELECT * FROM KMT_DEVICE WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		if (template.getKeyAlias1() != null) {
			sql.append(" AND KEY_ALIAS1 = ?");
			params.add(template.getKeyAlias1());
		}
		if (template.getKeyAlias2() != null) {
			sql.append(" AND KEY_ALIAS2 = ?");
			params.add(template.getKeyAlias2());
		}
		// -1 means any device type. For example, alias1 "A" with type 3 gives "... WHERE 1 = 1 AND
		// KEY_ALIAS1 = ? AND DEVICE_TYPE_ID = ?" with the parameters ["A", 3].
		if (template.getDeviceType() != -1) {
			sql.append(" AND DEVICE_TYPE_ID = ?");
			params.add(template.getDeviceType());
		}
		// The reader copies every column by name into the device, so renaming a KMT_DEVICE column
		// breaks this mapping.
		return Statements.query(CLASS_NAME, "searchByTemplate(KLMDevice)", rs -> {
			KLMDevice device = new KLMDevice();
			device.setDeviceUuid(rs.getString("UUID"));
			device.setSerialNumber(rs.getString("SERIAL_NUMBER"));
			device.setWwn(rs.getString("WWN"));
			device.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
			device.setKeyAlias1(rs.getString("KEY_ALIAS1"));
			device.setKeyAlias2(rs.getString("KEY_ALIAS2"));
			device.setSymAlias(rs.getString("SYM_ALIAS"));
			device.setPending(rs.getBoolean("PENDING"));
			return device;
		}, sql.toString(), params.toArray());
	}
}
