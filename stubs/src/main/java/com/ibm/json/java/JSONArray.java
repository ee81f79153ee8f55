// Stand-in for the vendor JSON library's com.ibm.json.java.JSONArray: an ArrayList that serialises
// to a JSON array.
package com.ibm.json.java;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList {

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this);
		return sb.toString();
	}
}
