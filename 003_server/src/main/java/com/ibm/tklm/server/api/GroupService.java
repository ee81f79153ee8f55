package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;

/**
 * The server's key groups. The members of a group are kept in the order they were added; the
 * group remembers the member it served last, and its next key is the member after that one.
 */
public interface GroupService {

	/** The groups of the type, and of the name unless it is null, with their members. */
	public Collection<KLMGroup> getGroups(KLMUserSession session, int groupType, String groupName) throws KLMException;

	/**
	 * The group of the template's type and name (and device type, for a key group that sets one
	 * other than -1), with its members and the member served last, or null.
	 */
	public KLMGroup getGroup(KLMUserSession session, KLMGroup group) throws KLMException;

	/**
	 * The key after the member the group served last (the first after its last member), which
	 * becomes the member served last.
	 */
	public KLMKey getToBeNextKey(KLMUserSession session, KLMKeyGroup group) throws KLMException;

	/**
	 * Stores the group's member served last: of the group with this UUID, or when it is null, of
	 * the group of the same name.
	 */
	public void updateGroupEntry(KLMUserSession session, String groupUuid, KLMKeyGroup group) throws KLMException;
}
