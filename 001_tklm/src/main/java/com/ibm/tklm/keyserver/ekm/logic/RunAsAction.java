package com.ibm.tklm.keyserver.ekm.logic;

import java.security.PrivilegedExceptionAction;

/* Runs the request handling of a connection as a privileged action. */
class RunAsAction implements PrivilegedExceptionAction<Object> {
    final RequestHandler owner;

    RunAsAction(RequestHandler owner) { this.owner = owner; }

    @Override
    public Object run() throws Exception {
        owner.handleRequest();
        return null;
    }
}
