/*
 * Reads a whole document into a tree of maps, lists, strings, booleans, nulls and number text,
 * then turns that tree into KMIP items. decode parses one JSON value, which must end the text,
 * resets the dialects and only then converts, so getDialects reports what item and the XMLDecoder
 * helpers recorded for that document. text and pos are a cursor shared by every parsing method, so
 * one instance decodes one document at a time.
 */
package com.ibm.tklm.kmip.decoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Dialects;
import com.ibm.tklm.kmip.util.Dialects.StructureFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the JSON that JSONEncoder writes: one object per item with "tag" (hex or the name without
 * spaces), "type" (left out for a structure in the OMIT dialect) and "value", an array of item
 * objects for a structure. Values are read as XMLDecoder reads them; getDialects tells the forms
 * seen.
 */
public class JSONDecoder implements Decoder {

	private int contentLength = -1;
	/**
	 * Replaced in each decode that parses; before the first decode it holds the defaults.
	 */
	private Dialects dialects = XMLDecoder.copy(Dialects.getDefaults());

	/**
	 * Whole document and read offset; each parse method leaves pos on the first character it did
	 * not consume.
	 */
	private String text;
	private int pos;

	public JSONDecoder() {
	}

	/**
	 * The number of bytes of the document; -1 (unknown) reads to the end of the stream.
	 */
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * The forms seen in the last document decoded.
	 */
	public Dialects getDialects() {
		return dialects;
	}

	public KMIPDataTypeObject decode(InputStream input) throws IOException, DecoderException {
		text = new String(XMLDecoder.read(input, contentLength), StandardCharsets.UTF_8);
		pos = 0;
		Object root = parseValue();
		skipSpace();
		// Only whitespace may follow the root value, so text such as {...} x fails here.
		if (pos != text.length()) {
			throw error("text after the JSON value");
		}
		// Reset after parsing, so a document that fails to parse leaves the previous dialects in
		// place.
		dialects = XMLDecoder.copy(Dialects.getDefaults());
		return item(root, null);
	}

	/**
	 * attributeName is the Attribute Name of the enclosing Attribute, which names the enumeration
	 * of an Attribute Value.
	 */
	@SuppressWarnings("unchecked")
	private KMIPDataTypeObject item(Object node, String attributeName) throws DecoderException {
		if (!(node instanceof Map)) {
			throw new DecoderException("KMIP item is not a JSON object: " + node);
		}
		Map<String, Object> map = (Map<String, Object>) node;
		if (!(map.get("tag") instanceof String)) {
			throw new DecoderException("KMIP item without tag: " + map);
		}
		int tag = XMLDecoder.tag((String) map.get("tag"), dialects);
		Object type = map.get("type");
		Object value = map.get("value");
		// A list with no type is a structure in the OMIT dialect; a type that typeCode maps to 1
		// also falls through to the structure branch below.
		if (type == null && value instanceof List) {
			dialects.set(StructureFormat.OMIT);
		} else if (type == null || XMLDecoder.typeCode(type.toString()) != 1) {
			if (type == null) {
				throw new DecoderException("KMIP item without type: " + map);
			}
			// A missing value becomes empty text; numbers arrive as their text, and booleans as
			// "true" or "false".
			return XMLDecoder.value(tag, type.toString(), (value == null) ? "" : value.toString(), attributeName,
					dialects);
		}
		if (!(value instanceof List)) {
			throw new DecoderException("Structure without items list: " + map);
		}
		List<Object> children = (List<Object>) value;
		String name = null;
		// For tag 0x420008, the value of the child tagged 0x42000A is passed to every child as
		// attributeName. If there are several such children, the last one wins, and a child
		// without a value gives the text "null".
		if (tag == 0x420008) {
			for (Object child : children) {
				if (child instanceof Map && ((Map<String, Object>) child).get("tag") instanceof String
						&& XMLDecoder.tag((String) ((Map<String, Object>) child).get("tag"), dialects) == 0x42000A) {
					name = String.valueOf(((Map<String, Object>) child).get("value"));
				}
			}
		}
		ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>();
		for (Object child : children) {
			// Other structures pass null, so the name reaches only the direct children of that
			// structure.
			items.add(item(child, name));
		}
		return new KMIPDataStruct(tag, items);
	}

	// ------------------------------------------------------------ JSON text

	private DecoderException error(String what) {
		return new DecoderException("Malformed KMIP JSON at offset " + pos + ": " + what);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/**
	 * An object (as a map), array (list), string, number (its text), true, false or null.
	 */
	private Object parseValue() throws DecoderException {
		skipSpace();
		if (pos >= text.length()) {
			throw error("end of text");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			skipSpace();
			// An empty object or array closes at once; otherwise the loop needs a member after
			// each comma, so a trailing comma fails.
			if (pos < text.length() && text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			do {
				skipSpace();
				String key = parseString();
				skipSpace();
				expect(':');
				// A repeated key replaces the earlier value but keeps its first position in the
				// map.
				map.put(key, parseValue());
				skipSpace();
			} while (next(',', '}'));
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			do {
				list.add(parseValue());
				skipSpace();
			} while (next(',', ']'));
			return list;
		}
		if (c == '"') {
			return parseString();
		}
		// Literals match by prefix alone, so nullx yields null and the x fails at the next
		// separator check.
		for (String word : new String[] { "true", "false", "null" }) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = pos;
		// A number is the longest run of these characters, returned as text without checking, e.g.
		// -12.5e3 gives "-12.5e3".
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		if (start == pos) {
			throw error("unexpected character " + c);
		}
		return text.substring(start, pos);
	}

	private void expect(char c) throws DecoderException {
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw error("'" + c + "' expected");
		}
		pos++;
	}

	/**
	 * True after a separator, false after the closing character.
	 */
	private boolean next(char separator, char close) throws DecoderException {
		if (pos < text.length() && text.charAt(pos) == separator) {
			pos++;
			return true;
		}
		expect(close);
		return false;
	}

	private String parseString() throws DecoderException {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (pos < text.length() && text.charAt(pos) != '"') {
			char c = text.charAt(pos++);
			if (c == '\\') {
				// A backslash at the end of the text leaves the loop, and the expect below then
				// fails.
				if (pos >= text.length()) {
					break;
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
							throw error("incomplete \\u escape");
						}
						try {
							sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						} catch (NumberFormatException ex) {
							throw error("invalid \\u escape");
						}
						pos += 4;
						break;
					// Any other escaped character stands for itself, which covers \", \\ and \/.
					default: sb.append(e); break;
				}
			} else {
				sb.append(c);
			}
		}
		expect('"');
		return sb.toString();
	}
}
