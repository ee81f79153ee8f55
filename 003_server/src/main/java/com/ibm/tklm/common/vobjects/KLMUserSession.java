package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * The session of the user on whose behalf a server call is made: the user's name and roles.
 */
public class KLMUserSession {
	private String userName;
	private Collection<String> roles;

	public KLMUserSession(String userName, Collection<String> roles) {
		this.userName = userName;
		this.roles = roles;
	}

	public boolean isUserInRole(String role) {
		return roles.contains(role);
	}
}
