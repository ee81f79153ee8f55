package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * Base of the resources of the user interface: request parameters, the page the user interface
 * asks for and dates in the user's locale.
 */
public class GUIBaseResource extends APIResource {
	private static final Pattern RANGE = Pattern.compile("items=(\\d+)-(\\d+)");

	protected KLMUserSession session;

	public GUIBaseResource(HttpHeaders headers, ServletContext context, HttpServletRequest request) throws KLMException {
		super(headers, context, request);
		session = userSession;
	}

	/** The value of the parameter, or null when the request does not have it. */
	protected String getParameterString(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	/**
	 * The page asked for in the Range header "items=first-last": "offset" the first item, "count"
	 * the position after the last one. Without the header, all items.
	 */
	protected OrderedJSONObject getGUIPaginatedParameters() throws KLMException {
		OrderedJSONObject page = new OrderedJSONObject();
		String range = servletRequest.getHeader("Range");
		if (range == null) {
			page.put("offset", 0);
			page.put("count", Integer.MAX_VALUE);
		} else {
			Matcher matcher = RANGE.matcher(range.trim());
			if (!matcher.matches()) {
				throw new KLMException(CTGKM0633E, new Object[] {"Range", range});
			}
			page.put("offset", Integer.valueOf(matcher.group(1)));
			page.put("count", Integer.valueOf(matcher.group(2)) + 1);
		}
		return page;
	}

	/** The date and time in the user's locale, or null for none. */
	protected String getDateValue(Date date) {
		return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date);
	}
}
