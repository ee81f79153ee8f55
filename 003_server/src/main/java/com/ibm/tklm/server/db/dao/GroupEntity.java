package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The stored groups (KMT_GROUP) and their members (KMT_GROUP_MEMBER). An object is a member of
 * one group at most.
 */
public class GroupEntity {
	private final static String CLASS_NAME = GroupEntity.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	// message specific to this class: the object already belongs to another group
	private static final String CTGKM0930E = "CTGKM0930E";

	private static GroupEntity theInstance = null;

	private GroupEntity() {}

	public static synchronized GroupEntity getInstance() {
		if (theInstance == null) {
			theInstance = new GroupEntity();
		}
		return theInstance;
	}

	/** The key groups of the template's type, and of its name and device type where it sets them. */
	public Collection<KLMGroup> searchByTemplate(KLMKeyGroup template) throws TklmDataStoreException {
		StringBuilder sql = new StringBuilder("SELECT * FROM KMT_GROUP WHERE GROUP_TYPE = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(template.getType());
		if (template.getGroupName() != null) {
			sql.append(" AND NAME = ?");
			params.add(template.getGroupName());
		}
		if (template.getDeviceType() != -1) {
			sql.append(" AND DEVICE_TYPE_ID = ?");
			params.add(template.getDeviceType());
		}
		return Statements.query(CLASS_NAME, "searchByTemplate(KLMKeyGroup)", rs -> {
			KLMKeyGroup group = new KLMKeyGroup();
			group.setUuid(rs.getString("UUID"));
			group.setGroupName(rs.getString("NAME"));
			group.setType(rs.getInt("GROUP_TYPE"));
			group.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
			group.setInitializationDate(rs.getTimestamp("INITIALIZATIONDATE"));
			group.setActivationDate(rs.getTimestamp("ACTIVATIONDATE"));
			return group;
		}, sql.toString(), params.toArray());
	}

	/** Stores the key group under a new UUID and returns it. */
	public KLMGroup create(KLMKeyGroup group) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(KLMKeyGroup)", new Object[] {group.getGroupName()});
		group.setUuid("KEYGROUP-" + UUID.randomUUID());
		EntityUtils.update(new String[] {"INSERT INTO KMT_GROUP (UUID, NAME, GROUP_TYPE, DEVICE_TYPE_ID, INITIALIZATIONDATE, ACTIVATIONDATE)"
				+ " VALUES (?, ?, ?, ?, ?, ?)"}, new Object[][] {{group.getUuid(), group.getGroupName(), group.getType(),
			group.getDeviceType(), timestamp(group.getInitializationDate()), timestamp(group.getActivationDate())}});
		debug.exit("klmstoreapi", CLASS_NAME, "create(KLMKeyGroup)", group.getUuid());
		return group;
	}

	/**
	 * Adds the objects to the group as members of the type. Throws
	 * EntityExistsInOtherGroupsException, adding none, when one belongs to another group.
	 */
	public void addMembers(ArrayList<String> uuids, String groupUuid, int memberType) throws KLMException {
		debug.entry("klmstoreapi", CLASS_NAME, "addMembers(ArrayList, String, int)", new Object[] {uuids, groupUuid});
		String[] sql = new String[uuids.size()];
		Object[][] params = new Object[uuids.size()][];
		for (int i = 0; i < sql.length; i++) {
			if (!EntityUtils.queryStrings("SELECT GROUP_UUID FROM KMT_GROUP_MEMBER WHERE MEMBER_UUID = ? AND GROUP_UUID <> ?",
					uuids.get(i), groupUuid).isEmpty()) {
				throw new EntityExistsInOtherGroupsException(CTGKM0930E, new Object[] {uuids.get(i)});
			}
			sql[i] = "INSERT INTO KMT_GROUP_MEMBER (GROUP_UUID, MEMBER_UUID, MEMBER_TYPE) VALUES (?, ?, ?)";
			params[i] = new Object[] {groupUuid, uuids.get(i), memberType};
		}
		EntityUtils.update(sql, params);
		debug.exit("klmstoreapi", CLASS_NAME, "addMembers(ArrayList, String, int)");
	}

	/** Removes the group and its memberships. */
	public void delete(String uuid) throws TklmDataStoreException {
		EntityUtils.update(new String[] {"DELETE FROM KMT_GROUP_MEMBER WHERE GROUP_UUID = ?", "DELETE FROM KMT_GROUP WHERE UUID = ?"},
				new Object[][] {{uuid}, {uuid}});
	}

	private static Timestamp timestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}
}
