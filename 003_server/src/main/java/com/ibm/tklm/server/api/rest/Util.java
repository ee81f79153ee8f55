package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;

import java.util.Locale;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The responses of the REST resources: JSON bodies in the language of the request.
 */
public class Util {

	private Util() {
	}

	/**
	 * The status with a JSON object holding the status and the message.
	 */
	public static Response errorResponse(int status, String msg, Locale locale) {
		OrderedJSONObject json = new OrderedJSONObject();
		json.put("code", status);
		json.put("message", msg);
		return Response.status(status).entity(json.toString()).type(MediaType.APPLICATION_JSON).language(locale).build();
	}

	/**
	 * The message of the exception.
	 */
	public static String errorMessage(KLMException e, Locale locale) {
		return e.getLocalizedMessage();
	}

	/**
	 * 200 with the JSON object or array.
	 */
	public static Response successResponse(Object json, Locale locale) {
		return Response.ok(json.toString(), MediaType.APPLICATION_JSON).language(locale).build();
	}

	/**
	 * 200 with the body and, in Content-Range, the range of the items in it and their total
	 * ("items=0-24/120").
	 */
	public static Response successGUIResponse(String body, Locale locale, String rangeCode) {
		return Response.ok(body, MediaType.APPLICATION_JSON).language(locale).header("Content-Range", rangeCode).build();
	}
}
