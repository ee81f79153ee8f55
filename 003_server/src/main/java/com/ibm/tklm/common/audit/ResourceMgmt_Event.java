package com.ibm.tklm.common.audit;

/**
 * A change to or a use of a resource (a key store, a backup ...) by a user.
 */
public class ResourceMgmt_Event extends AuditEvent {

	public static final String TYPE = "resource_management";

	private final String resource;

	private final Object user;

	public ResourceMgmt_Event(Object source, String action, String resource, Object user, boolean success) {
		super(source, action, success);
		this.resource = resource;
		this.user = user;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected void appendFields(StringBuilder sb) {
		append(sb, "resource", resource);
		append(sb, "user", user);
	}
}
