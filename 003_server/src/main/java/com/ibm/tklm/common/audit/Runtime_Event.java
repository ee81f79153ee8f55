package com.ibm.tklm.common.audit;

/**
 * A runtime event of the server (a listener, a device or a request).
 */
public class Runtime_Event extends AuditEvent {

	public static final String TYPE = "runtime";

	private final String description;

	public Runtime_Event(Object source, String action, String description, boolean success) {
		super(source, action, success);
		this.description = description;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected void appendFields(StringBuilder sb) {
		append(sb, "description", description);
	}
}
