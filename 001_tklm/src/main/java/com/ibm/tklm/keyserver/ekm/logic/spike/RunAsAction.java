package com.ibm.tklm.keyserver.ekm.logic.spike;

import java.security.PrivilegedExceptionAction;

/* Runs the message handling of a connection as a privileged action. */
class RunAsAction implements PrivilegedExceptionAction<Object> {
	final SpikeLogic owner;

	RunAsAction(SpikeLogic owner) {
		this.owner = owner;
	}

	@Override
	public Object run() throws Exception {
		owner.LogicProcessMsg();
		return null;
	}
}
