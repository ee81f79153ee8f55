package com.ibm.tklm.common.audit;

/**
 * An event for the audit log: its type, its outcome, where it comes from and what it says.
 */
public abstract class AuditEvent {

	public static final String SUCCESS = "success";

	public static final String FAILURE = "failure";

	private final String source;

	private final String action;

	private final boolean success;

	private String auditMsg = null;

	protected AuditEvent(Object source, String action, boolean success) {
		this.source = source == null ? null : source.getClass().getName();
		this.action = action;
		this.success = success;
	}

	/**
	 * The event type, as named in the configuration key Audit.event.types.
	 */
	public abstract String getType();

	public String getOutcome() {
		return success ? SUCCESS : FAILURE;
	}

	public void setAuditMsg(String auditMsg) {
		this.auditMsg = auditMsg;
	}

	/**
	 * The event's own fields, as name=value pairs of the record.
	 */
	protected abstract void appendFields(StringBuilder sb);

	/**
	 * The event as one line of the audit log.
	 */
	public String toRecord() {
		StringBuilder sb = new StringBuilder();
		sb.append(getType()).append(' ').append(getOutcome());
		append(sb, "source", source);
		append(sb, "action", action);
		appendFields(sb);
		append(sb, "message", auditMsg);
		return sb.toString();
	}

	protected static void append(StringBuilder sb, String name, Object value) {
		if (value != null)
			sb.append(' ').append(name).append("=[").append(value.toString().replace('\n', ' ').replace('\r', ' ')).append(']');
	}
}
