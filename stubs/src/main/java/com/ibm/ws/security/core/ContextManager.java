// Stand-in for the application server's com.ibm.ws.security.core.ContextManager: the server
// subject (a plain Subject), and run-as calls that run a privileged action as a subject
// (Subject.doAs).
package com.ibm.ws.security.core;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ContextManager {

	private final Subject serverSubject = new Subject();

	ContextManager() {
	}

	public Subject getServerSubject() {
		return serverSubject;
	}

	public Object runAsSpecified(Subject subject, PrivilegedAction action) {
		return Subject.doAs(subject, action);
	}

	public Object runAsSpecified(Subject subject, PrivilegedExceptionAction action)
			throws PrivilegedActionException {
		return Subject.doAs(subject, action);
	}

	/** Runs the action as the server subject. */
	public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
		return Subject.doAs(serverSubject, action);
	}
}
