package com.ibm.tklm.ui.util;

import com.ibm.json.java.OrderedJSONObject;

/**
 * The result of a request of the user interface: its code (0 for success), its data as JSON text,
 * and a message with its id.
 */
public class JSONResult {
	private final int resultCode;
	private final String result;
	private final String messageId;
	private final String message;

	public JSONResult(int resultCode, String result, String messageId, String message) {
		this.resultCode = resultCode;
		this.result = result;
		this.messageId = messageId;
		this.message = message;
	}

	public String toString() {
		OrderedJSONObject json = new OrderedJSONObject();
		json.put("resultCode", resultCode);
		json.put("result", result);
		json.put("messageId", messageId);
		json.put("message", message);
		return json.toString();
	}
}
