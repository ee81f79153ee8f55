/*
 * Encodes a KMIP item tree as JSON in two steps. node builds a nested tree of LinkedHashMaps,
 * which keep tag, type and value in that order, and Lists, with each value in the form the
 * Dialects given at construction ask for. write then prints that tree with its own JSON writer.
 * encode stores the built tree in encoded and returns its compact text as UTF-8.
 * getEncodedJSONObjectAsString prints the same stored tree again, compact or indented, until the
 * next encode replaces it.
 */
package com.ibm.tklm.kmip.encoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Dialects;
import com.ibm.tklm.kmip.util.Dialects.DateTimeFormat;
import com.ibm.tklm.kmip.util.Dialects.EnumerationFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerMaskFormat;
import com.ibm.tklm.kmip.util.Dialects.IntervalFormat;
import com.ibm.tklm.kmip.util.Dialects.LongIntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.StructureFormat;
import com.ibm.tklm.kmip.util.Dialects.TagFormat;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes a KMIP item tree as JSON, one object per item with the members "tag", "type" and
 * "value" in the forms XMLEncoder uses for the same dialects; a structure's value is the array of
 * its items. The last tree encoded is kept for getEncodedJSONObjectAsString.
 */
public class JSONEncoder implements Encoder {

	/**
	 * These forms are fixed at construction and read on every node.
	 */
	private Dialects dialects;
	/**
	 * This is replaced only when node returns, so a failing encode leaves the previous tree in
	 * place.
	 */
	private Map<String, Object> encoded;

	public JSONEncoder() {
		this(Dialects.getDefaults());
	}

	public JSONEncoder(Dialects dialects) {
		// A null is rejected here rather than on the first encode.
		if (dialects == null) {
			throw new NullPointerException();
		}
		this.dialects = dialects;
	}

	public byte[] encode(KMIPDataTypeObject dataObject) throws IOException, EncoderException {
		encoded = node(dataObject, null);
		return getEncodedJSONObjectAsString(false).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The JSON text of the last tree encoded, indented by two spaces when pretty; "" before the
	 * first encode.
	 */
	public String getEncodedJSONObjectAsString(boolean pretty) {
		if (encoded == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// -1 selects compact output; 0 starts pretty printing at depth zero.
		write(sb, encoded, pretty ? 0 : -1);
		return sb.toString();
	}

	/**
	 * attributeName is the Attribute Name of the enclosing Attribute, which names the enumeration
	 * of an Attribute Value.
	 */
	private Map<String, Object> node(KMIPDataTypeObject item, String attributeName) throws EncoderException {
		Map<String, Object> node = new LinkedHashMap<String, Object>();
		int tag = item.getTag();
		byte type = item.getType();
		// The camel-case tag form is the tag's display name with its spaces removed; any other tag
		// form writes hex.
		if (dialects.getTagFormat() == TagFormat.CAMELCASE) {
			node.put("tag", Utilities.getTagAsString(tag).replace(" ", ""));
		} else {
			node.put("tag", Utilities.numberToHex(tag, 3, true));
		}
		// The type member is left out only for structures under the omitted-structure form, so a
		// reader must take a missing type as Structure.
		if (type != 1 || dialects.getStructureFormat() != StructureFormat.OMIT) {
			String typeName = Utilities.getTypeAsString(type);
			// The type name is the display name up to '(', trimmed, with spaces and hyphens
			// removed, which is the rule XMLDecoder.typeCode matches.
			node.put("type", typeName.substring(0, typeName.indexOf('(')).trim().replace(" ", "").replace("-", ""));
		}
		switch (type) {
			case 1:
				List<Object> items = new ArrayList<Object>();
				ArrayList<KMIPDataTypeObject> children = ((KMIPDataStruct) item).getValue();
				String name = null;
				if (children != null) {
					for (KMIPDataTypeObject child : children) {
						// The Attribute Name is taken only from a child of type Text String (7),
						// which makes the cast valid. The last such child wins, and it is found
						// before any child is written.
						if (tag == 0x420008 && child != null && child.getTag() == 0x42000A && child.getType() == 7) {
							name = ((KMIPDataTextString) child).getValue();
						}
					}
					for (KMIPDataTypeObject child : children) {
						// Null children are left out of the array rather than written as null.
						if (child != null) {
							items.add(node(child, name));
						}
					}
				}
				node.put("value", items);
				break;
			case 2:
				int i = ((KMIPDataInteger) item).getValue();
				// Names are written only for the two mask tags under the camel-case mask form.
				// Other integers become a JSON number or hex text.
				if ((tag == 0x42002C || tag == 0x42008E) && dialects.getIntegerMaskFormat() == IntegerMaskFormat.CAMELCASE) {
					node.put("value", maskNames(tag, i));
				} else if (dialects.getIntegerFormat() == IntegerFormat.NUMBER) {
					node.put("value", i);
				} else {
					node.put("value", Utilities.intToHex(i));
				}
				break;
			case 3:
				long l = ((KMIPDataLongInteger) item).getValue();
				node.put("value", dialects.getLongIntegerFormat() == LongIntegerFormat.NUMBER ? (Object) l
						: Utilities.longToHex(l));
				break;
			case 4:
				node.put("value", Utilities.byteArrayToHexString(((KMIPDataBigInteger) item).getValue()));
				break;
			case 5:
				int e = ((KMIPDataEnumeration) item).getValue();
				// An Attribute Value (0x42000B) is named through the enclosing attribute's name,
				// matching how the decoder reads it.
				String enumName = (tag == 0x42000B && attributeName != null)
						? Utilities.getAttributeEnumerationAsString(e, attributeName)
						: Utilities.getEnumerationAsString(tag, e);
				// A lookup that failed returns text containing "enumeration value unknown". Under
				// the camel-case form such a value falls through both branches to hex.
				if (dialects.getEnumerationFormat() == EnumerationFormat.CAMELCASE
						&& !enumName.contains("enumeration value unknown")) {
					node.put("value", enumName.replace(" ", ""));
				} else if (dialects.getEnumerationFormat() == EnumerationFormat.NUMBER) {
					node.put("value", e);
				} else {
					node.put("value", Utilities.intToHex(e));
				}
				break;
			case 6:
				// Written as the bare JSON literal true or false.
				node.put("value", ((KMIPDataBoolean) item).getValue());
				break;
			case 7:
				node.put("value", ((KMIPDataTextString) item).getValue());
				break;
			case 8:
				node.put("value", Utilities.byteArrayToHexString(((KMIPDataOctetString) item).getValue()));
				break;
			case 9:
				long seconds = ((KMIPDataDateTime) item).getValue();
				// Any date form other than hex gives Instant's ISO-8601 text in UTC, ending in
				// 'Z'.
				node.put("value", dialects.getDateTimeFormat() == DateTimeFormat.HEXSTRING ? Utilities.longToHex(seconds)
						: Instant.ofEpochSecond(seconds).toString());
				break;
			case 10:
				int interval = ((KMIPDataInterval) item).getValue();
				node.put("value", dialects.getIntervalFormat() == IntervalFormat.NUMBER ? (Object) interval
						: Utilities.intToHex(interval));
				break;
			default:
				throw new EncoderException("Unknown item type " + type + " at " + Utilities.getTagAsString(tag));
		}
		return node;
	}

	/**
	 * The names of the bits set, spaces removed, joined by "|", e.g. "Encrypt|Decrypt".
	 */
	private static String maskNames(int tag, int mask) {
		StringBuilder sb = new StringBuilder();
		// bit doubles until the shift past 0x80000000 makes it 0, so all 32 bits are tested in
		// ascending order. For example, mask 0x0C gives the name of 4, then '|', then the name of
		// 8, and mask 0 gives "".
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((mask & bit) != 0) {
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(Utilities.getEnumerationAsString(tag, bit).replace(" ", ""));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a value; indent is the current depth when pretty printing, -1 for compact output.
	 */
	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object value, int indent) {
		// Compact output keeps -1 for every depth; pretty output indents children one level
		// deeper.
		int next = (indent < 0) ? -1 : indent + 1;
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				sb.append(first ? "" : ",");
				// In pretty mode each member starts on its own indented line, and the closing
				// brace goes on a line at the parent's depth.
				newLine(sb, next);
				string(sb, e.getKey());
				sb.append(indent < 0 ? ":" : ": ");
				write(sb, e.getValue(), next);
				first = false;
			}
			newLine(sb, indent);
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) value) {
				sb.append(first ? "" : ",");
				newLine(sb, next);
				write(sb, o, next);
				first = false;
			}
			newLine(sb, indent);
			sb.append(']');
		} else if (value instanceof String) {
			string(sb, (String) value);
		} else {
			// Numbers and Booleans print through toString. A null value, such as a Text String
			// whose value is null, prints as null.
			sb.append(value);
		}
	}

	private static void newLine(StringBuilder sb, int indent) {
		// A negative depth adds nothing, which is what keeps compact output on one line.
		if (indent >= 0) {
			sb.append('\n');
			for (int i = 0; i < indent; i++) {
				sb.append("  ");
			}
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
