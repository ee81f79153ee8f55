package com.ibm.tklm.server.api.rest.resources;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * Base of the REST resources: the request, its locale and messages, and the session of the user
 * the container has authenticated (none when the request has no user).
 */
public class APIResource {
	private static final String CLASS_NAME = APIResource.class.getName();

	// messages specific to this class: no authenticated user, a parameter the request may not
	// have, a parameter that is not a positive number; CTGKM0631E: a required parameter is missing
	private static final String CTGKM0211E = "CTGKM0211E";
	private static final String CTGKM0632E = "CTGKM0632E";
	static final String CTGKM0633E = "CTGKM0633E";
	private static final String CTGKM0631E = "CTGKM0631E";

	protected KMSDebug debug;
	protected HttpServletRequest servletRequest;
	protected Locale locale;
	protected KLMUserSession userSession;
	protected PropertyResource resource;

	public APIResource(HttpHeaders headers, ServletContext context, HttpServletRequest request) throws KLMException {
		debug = KMSDebug.getDebug();
		servletRequest = request;
		locale = request.getLocale();
		resource = new PropertyResource(locale, KLMException.MESSAGES);
		Principal user = request.getUserPrincipal();
		if (user != null) {
			List<String> roles = new ArrayList<String>();
			if (request.isUserInRole(AuthorizationService.ADMIN_ROLE)) {
				roles.add(AuthorizationService.ADMIN_ROLE);
			}
			userSession = new KLMUserSession(user.getName(), roles);
		}
		debug.trace("server", CLASS_NAME, "APIResource", "user " + (user == null ? null : user.getName()));
	}

	protected String getMessage(String id, Object[] args) {
		return args == null ? resource.getString(id) : resource.getFormattedString(id, args);
	}

	/**
	 * @throws AuthVerificationException with a 401 response when the request has no user
	 */
	protected void verifyUserAuthentication() throws AuthVerificationException {
		if (userSession == null) {
			throw new AuthVerificationException(Util.errorResponse(401, getMessage(CTGKM0211E, null), locale));
		}
	}

	/**
	 * @throws KLMException when the request has a parameter not in the list
	 */
	protected void validateRequestParameterNames(HttpServletRequest request, List<String> validNames) throws KLMException {
		for (Object name : request.getParameterMap().keySet()) {
			if (!validNames.contains(name)) {
				throw new KLMException(CTGKM0632E, new Object[] {name});
			}
		}
	}

	/**
	 * The value of the parameter, without surrounding blanks.
	 * 
	 * @throws KLMException when the parameter is missing or blank
	 */
	protected String getParameterStringRequiredNonBlank(HttpServletRequest request, String name) throws KLMException {
		String value = request.getParameter(name);
		if (value == null || value.trim().length() == 0) {
			throw new KLMException(CTGKM0631E, new Object[] {name});
		}
		return value.trim();
	}

	/**
	 * The value of the parameter, or null when the request does not have it.
	 * 
	 * @throws KLMException when the value is not a number greater than zero
	 */
	protected Integer getParameterIntPositiveNonZero(HttpServletRequest request, String name) throws KLMException {
		String value = request.getParameter(name);
		if (value == null) {
			return null;
		}
		int number;
		try {
			number = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			number = 0;
		}
		if (number <= 0) {
			throw new KLMException(CTGKM0633E, new Object[] {name, value});
		}
		return number;
	}
}
