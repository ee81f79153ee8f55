// Stand-in for the vendor JSON library's com.ibm.json.java.JSONObject: a HashMap that serialises
// to JSON text, and parse(String) that reads JSON text back (numbers as Long or Double).
package com.ibm.json.java;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * write walks a value recursively: maps become objects in keysInOrder order, collections and
 * arrays become arrays, numbers and booleans are appended as Java prints them, and anything else
 * is quoted from its toString(). parse drives one Parser whose shared pos advances through the
 * text and appears in every IOException message.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class JSONObject extends HashMap {

	public static JSONObject parse(String str) throws IOException {
		Parser parser = new Parser(str);
		Object value = parser.value();
		parser.skipSpace();
		if (parser.pos != str.length()) {
			parser.fail("text after the JSON value");
		}
		if (!(value instanceof JSONObject)) {
			throw new IOException("JSON text is not an object");
		}
		return (JSONObject) value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	/** The keys in the order they are written. */
	Collection keysInOrder() {
		return keySet();
	}

	static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			Map map = (Map) value;
			Collection keys = map instanceof JSONObject ? ((JSONObject) map).keysInOrder() : map.keySet();
			sb.append('{');
			for (Iterator it = keys.iterator(); it.hasNext();) {
				Object key = it.next();
				writeString(sb, String.valueOf(key));
				sb.append(':');
				write(sb, map.get(key));
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				write(sb, it.next());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(']');
		} else if (value.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, Array.get(value, i));
			}
			sb.append(']');
		} else {
			writeString(sb, value.toString());
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	private static final class Parser {
		private final String text;
		int pos;

		Parser(String text) {
			this.text = text;
		}

		Object value() throws IOException {
			skipSpace();
			if (pos >= text.length()) {
				fail("unexpected end of JSON text");
			}
			char c = text.charAt(pos);
			if (c == '{') {
				JSONObject obj = new JSONObject();
				pos++;
				if (!next('}')) {
					do {
						skipSpace();
						if (pos >= text.length() || text.charAt(pos) != '"') {
							fail("expected a string key");
						}
						String key = string();
						if (!next(':')) {
							fail("expected ':'");
						}
						obj.put(key, value());
					} while (next(','));
					if (!next('}')) {
						fail("expected ',' or '}'");
					}
				}
				return obj;
			}
			if (c == '[') {
				JSONArray array = new JSONArray();
				pos++;
				if (!next(']')) {
					do {
						array.add(value());
					} while (next(','));
					if (!next(']')) {
						fail("expected ',' or ']'");
					}
				}
				return array;
			}
			if (c == '"') {
				return string();
			}
			if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			return number();
		}

		private Object number() throws IOException {
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String num = text.substring(start, pos);
			try {
				if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
					return Long.valueOf(num);
				}
				return Double.valueOf(num);
			} catch (NumberFormatException e) {
				fail("bad JSON value");
				return null;
			}
		}

		private String string() throws IOException {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= text.length()) {
					fail("unterminated string");
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= text.length()) {
					fail("unterminated string");
				}
				char e = text.charAt(pos++);
				switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > text.length()) {
						fail("bad \\u escape");
					}
					try {
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (NumberFormatException ex) {
						fail("bad \\u escape");
					}
					pos += 4;
					break;
				default:
					sb.append(e);
				}
			}
		}

		private boolean next(char c) {
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		void fail(String message) throws IOException {
			throw new IOException(message + " at position " + pos);
		}
	}
}
