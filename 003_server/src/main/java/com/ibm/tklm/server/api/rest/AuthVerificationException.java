package com.ibm.tklm.server.api.rest;

import javax.ws.rs.core.Response;

/**
 * A request without an authenticated user; carries the response that refuses it.
 */
public class AuthVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Response response;

	public AuthVerificationException(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}
}
