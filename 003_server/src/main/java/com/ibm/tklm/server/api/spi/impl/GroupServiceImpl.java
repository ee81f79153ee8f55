/*
 * Reads groups from KMT_GROUP and their ordered member UUIDs from KMT_GROUP_MEMBER. It rotates
 * through a group's members by keeping the one served last in LAST_ACTIVE_MEMBER. find builds its
 * query from a template and attaches the members to each group. getToBeNextKey reads the members
 * and the last-served member, steps to the next one modulo the member count, writes that back, and
 * loads the key through KmipKeyEntity.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The key groups of the data store (KMT_GROUP, members in KMT_GROUP_MEMBER in the order they were
 * added).
 */
public class GroupServiceImpl implements GroupService {
	private final static String CLASS_NAME = GroupServiceImpl.class.getName();

	public GroupServiceImpl() {
	}

	public Collection<KLMGroup> getGroups(KLMUserSession session, int groupType, String groupName) throws KLMException {
		KLMKeyGroup template = new KLMKeyGroup();
		template.setType(groupType);
		// A null name leaves the name filter out, so find returns every group of the type.
		template.setGroupName(groupName);
		return find(template);
	}

	public KLMGroup getGroup(KLMUserSession session, KLMGroup group) throws KLMException {
		return getGroup(group);
	}

	/** As getGroup(session, group). */
	public KLMGroup getGroup(KLMGroup group) throws KLMException {
		List<KLMGroup> groups = find(group);
		// Several groups can match, for example when the name is null; the first in NAME order is
		// returned.
		return groups.isEmpty() ? null : groups.get(0);
	}

	/**
	 * synchronized because the read of LAST_ACTIVE_MEMBER and its update are separate statements.
	 * Without the lock, two concurrent callers on this instance could both be handed the same key.
	 * It only serializes calls on this one instance.
	 */
	public synchronized KLMKey getToBeNextKey(KLMUserSession session, KLMKeyGroup group) throws KLMException {
		List<String> members = members(group.getUuid());
		// An empty group returns null without touching LAST_ACTIVE_MEMBER, which also avoids a
		// modulo by zero below.
		if (members.isEmpty())
			return null;
		List<String> last = Statements.queryStrings(CLASS_NAME, "getToBeNextKey",
				"SELECT LAST_ACTIVE_MEMBER FROM KMT_GROUP WHERE UUID = ?", group.getUuid());
		// With members [A, B, C]: last B gives index 1+1 = 2, so C; last C gives 3 % 3 = 0, so A.
		// A null last member, or one no longer in the list, gives indexOf -1, so index 0 and A.
		String next = members.get((members.indexOf(last.isEmpty() ? null : last.get(0)) + 1) % members.size());
		Statements.update(CLASS_NAME, "getToBeNextKey", "UPDATE KMT_GROUP SET LAST_ACTIVE_MEMBER = ? WHERE UUID = ?", next,
				group.getUuid());
		// Updates the caller's group object too, so it matches the stored row.
		group.setLastActiveMember(next);
		return (KLMKey) KmipKeyEntity.getInstance().lookupByUuid(next);
	}

	public void updateGroupEntry(KLMUserSession session, String groupUuid, KLMKeyGroup group) throws KLMException {
		// With a null UUID, every group with this name is updated, whatever its type.
		if (groupUuid != null)
			Statements.update(CLASS_NAME, "updateGroupEntry", "UPDATE KMT_GROUP SET LAST_ACTIVE_MEMBER = ? WHERE UUID = ?",
					group.getLastActiveMember(), groupUuid);
		else
			Statements.update(CLASS_NAME, "updateGroupEntry", "UPDATE KMT_GROUP SET LAST_ACTIVE_MEMBER = ? WHERE NAME = ?",
					group.getLastActiveMember(), group.getGroupName());
	}

	/** Whether the key is a member of the group. */
	public boolean memberExists(String keyUuid, String groupUuid) throws KLMException {
		// True when at least one membership row matches.
		return !Statements.queryStrings(CLASS_NAME, "memberExists",
				"SELECT MEMBER_UUID FROM KMT_GROUP_MEMBER WHERE MEMBER_UUID = ? AND GROUP_UUID = ?", keyUuid, groupUuid).isEmpty();
	}

	/* The groups of the template's type, and of its name and device type where it sets them. */
	private static List<KLMGroup> find(KLMGroup template) throws KLMException {
		// The type is always filtered; the name and device type only when the template sets them.
		StringBuilder sql = new StringBuilder("SELECT UUID, NAME, GROUP_TYPE, DEVICE_TYPE_ID, LAST_ACTIVE_MEMBER FROM KMT_GROUP WHERE GROUP_TYPE = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(template.getType());
		if (template.getGroupName() != null) {
			sql.append(" AND NAME = ?");
			params.add(template.getGroupName());
		}
		// Only key-group templates carry a device type, and -1 means no filter.
		if (template instanceof KLMKeyGroup && ((KLMKeyGroup) template).getDeviceType() != -1) {
			sql.append(" AND DEVICE_TYPE_ID = ?");
			params.add(((KLMKeyGroup) template).getDeviceType());
		}
		List<KLMGroup> groups = new ArrayList<KLMGroup>();
		for (Object[] row : Statements.query(CLASS_NAME, "find", sql.append(" ORDER BY NAME").toString(), params.toArray())) {
			KLMKeyGroup group = new KLMKeyGroup();
			group.setUuid((String) row[0]);
			group.setGroupName((String) row[1]);
			group.setType(((Number) row[2]).intValue());
			group.setDeviceType(row[3] == null ? -1 : ((Number) row[3]).intValue());
			group.setLastActiveMember((String) row[4]);
			// Costs one extra members query per group returned.
			group.setKeyIDs(members(group.getUuid()));
			groups.add(group);
		}
		return groups;
	}

	private static List<String> members(String groupUuid) throws KLMException {
		// MEMBER_SEQ order is the addition order that getToBeNextKey rotates through.
		return Statements.queryStrings(CLASS_NAME, "members",
				"SELECT MEMBER_UUID FROM KMT_GROUP_MEMBER WHERE GROUP_UUID = ? ORDER BY MEMBER_SEQ", groupUuid);
	}
}
