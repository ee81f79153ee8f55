package com.ibm.tklm.common.vobjects;

/**
 * A group of the server (for example a key group), by identifier, name and type.
 */
public class KLMGroup {

	/** The kinds of group; the code is the ordinal. */
	public enum GROUP_TYPE {
		KEY;

		public int getGroupType() {
			return ordinal();
		}
	}

	/** The kinds of group member; the code is the ordinal. */
	public enum MEMBER_TYPE {
		KEY;

		public int getMemberType() {
			return ordinal();
		}
	}

	private String uuid;
	private String groupName;
	private int type;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** The GROUP_TYPE code. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String toString() {
		return uuid + " " + groupName + " type=" + type;
	}
}
