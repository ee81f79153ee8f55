// Stand-in for the vendor JSON library's com.ibm.json.java.OrderedJSONObject: a JSONObject that
// writes its members in the order they were first put.
package com.ibm.json.java;

import java.util.Collection;
import java.util.LinkedHashSet;

@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class OrderedJSONObject extends JSONObject {

	private final LinkedHashSet order = new LinkedHashSet();

	@Override
	public Object put(Object key, Object value) {
		order.add(key);
		return super.put(key, value);
	}

	@Override
	Collection keysInOrder() {
		return order;
	}
}
