/*
 * Turns a KMIP XML document into a tree of KMIPDataTypeObject items and records, in a Dialects
 * object, which value forms it met. decode buffers the bytes through read and parses them with a
 * DOM parser that refuses DOCTYPE declarations. It then resets dialects and walks the elements
 * recursively through element. element resolves each tag with tag and hands every non-structure
 * element to value, which picks the type with typeCode and converts the text with number, bytes or
 * an enumeration lookup. The dialects field is mutable state shared by these steps, so two decodes
 * running at once on one instance would overwrite each other's forms.
 */
package com.ibm.tklm.kmip.decoder;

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
import com.ibm.tklm.kmip.util.Dialects.EnumerationFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerMaskFormat;
import com.ibm.tklm.kmip.util.Dialects.IntervalFormat;
import com.ibm.tklm.kmip.util.Dialects.LongIntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.StructureFormat;
import com.ibm.tklm.kmip.util.Dialects.TagFormat;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the XML that XMLEncoder writes: one element per item, either
 * &lt;TTLV tag="0x420078" type="Structure"&gt; (HEXSTRING tags) or &lt;RequestMessage&gt; named
 * after the tag (CAMELCASE tags), the value in the attribute "value" and a structure's items as
 * child elements. Values may be in any of the forms the encoder writes: hex, decimal, names with
 * spaces removed, "a|b" usage masks, ISO 8601 dates. getDialects tells the forms seen, so that the
 * answer can be written the same way.
 */
public class XMLDecoder implements Decoder {

	/**
	 * -1 means the length is unknown; any value set applies to every later decode until it is
	 * changed.
	 */
	private int contentLength = -1;
	/**
	 * Starts as a copy so getDialects answers the defaults before any decode, and so the set calls
	 * below change this object, not the one getDefaults returns.
	 */
	private Dialects dialects = copy(Dialects.getDefaults());

	public XMLDecoder() {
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
		// decode assigns a new object rather than changing this one, so a result taken earlier
		// keeps the forms of its own document.
		return dialects;
	}

	public KMIPDataTypeObject decode(InputStream input) throws IOException, DecoderException {
		// The whole document is buffered first, so with a content length set the parser sees
		// exactly that many bytes even if the stream holds more.
		byte[] data = read(input, contentLength);
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document with any DOCTYPE fails here as a SAXException and is reported as
			// malformed. An unsupported feature name raises ParserConfigurationException, caught
			// below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data))
					.getDocumentElement();
		} catch (SAXException e) {
			throw new DecoderException("Malformed KMIP XML: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new DecoderException(e.getMessage(), e);
		}
		// The reset happens only after parsing succeeds, so a parse failure leaves the previous
		// document's forms in place. A failure inside element leaves the forms seen up to that
		// point.
		dialects = copy(Dialects.getDefaults());
		// The root is not inside an Attribute, so no attribute name is passed.
		return element(root, null);
	}

	/**
	 * length bytes of input, or all of it when length is negative.
	 */
	static byte[] read(InputStream input, int length) throws IOException, DecoderException {
		// The loop is needed because read may return fewer bytes than asked. A length of 0 returns
		// an empty array, which the parser then rejects.
		if (length >= 0) {
			byte[] data = new byte[length];
			int offset = 0;
			while (offset < length) {
				int n = input.read(data, offset, length - offset);
				if (n < 0) {
					throw new DecoderException(MessageFormat.format("Truncated message: {0} of {1} bytes", offset, length));
				}
				offset += n;
			}
			return data;
		}
		// A negative length reads 4096-byte chunks until end of stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = input.read(buffer)) >= 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The copy is made field by field through the constructor, so any format added to Dialects
	 * must also be added here or it falls back to what the constructor gives it.
	 */
	static Dialects copy(Dialects d) {
		return new Dialects(d.getBigIntegerFormat(), d.getBooleanFormat(), d.getDateTimeFormat(),
				d.getEnumerationFormat(), d.getIntegerFormat(), d.getIntegerMaskFormat(), d.getIntervalFormat(),
				d.getLongIntegerFormat(), d.getNameFormat(), d.getTagFormat(), d.getStructureFormat());
	}

	/**
	 * attributeName is the Attribute Name of the enclosing Attribute, which names the enumeration
	 * of an Attribute Value.
	 */
	private KMIPDataTypeObject element(Element element, String attributeName) throws DecoderException {
		// A TTLV element carries its tag in the "tag" attribute; any other element is named after
		// its tag.
		int tag = tag(element.getTagName().equals("TTLV") ? element.getAttribute("tag") : element.getTagName(),
				dialects);
		String type = element.getAttribute("type");
		// A type other than Structure makes this element a leaf; for example, type="Enumeration"
		// value="Create" goes to value and its children are ignored.
		if (type.length() != 0 && typeCode(type) != 1) {
			return value(tag, type, element.getAttribute("value"), attributeName, dialects);
		}
		// A missing type attribute is read as a structure, and the omitted-type form is recorded.
		if (type.length() == 0) {
			dialects.set(StructureFormat.OMIT);
		}
		// Only element children count, so whitespace text and comments between items are skipped.
		ArrayList<Element> children = new ArrayList<Element>();
		String name = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add((Element) n);
			}
		}
		// For an Attribute structure (0x420008), the value of its Attribute Name child (0x42000A)
		// is found before any child is decoded, so an Attribute Value can be read whatever its
		// position. If several such children exist, the last one wins.
		if (tag == 0x420008) {
			for (Element child : children) {
				if (tag(child.getTagName().equals("TTLV") ? child.getAttribute("tag") : child.getTagName(),
						dialects) == 0x42000A) {
					name = child.getAttribute("value");
				}
			}
		}
		ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>();
		for (Element child : children) {
			// Every child gets the name, but only value uses it, and only for tag 0x42000B; a
			// nested structure works out its own name again.
			items.add(element(child, name));
		}
		return new KMIPDataStruct(tag, items);
	}

	/**
	 * A tag given as hex ("0x420078") or as its name without spaces ("RequestMessage").
	 */
	static int tag(String text, Dialects dialects) throws DecoderException {
		// Hex tags are parsed unsigned and cast to int; for example "0x420078" gives 4325496.
		// Because the form is set on each element, a document mixing forms records the last one
		// met.
		if (text.startsWith("0x") || text.startsWith("0X")) {
			dialects.set(TagFormat.HEXSTRING);
			return (int) number(text, "tag");
		}
		Integer tag = Utilities.getTagFromName(text);
		if (tag == null) {
			throw new DecoderException("Unknown KMIP tag: " + text);
		}
		dialects.set(TagFormat.CAMELCASE);
		return tag;
	}

	/**
	 * The type code of a type name as the encoders write it ("TextString", "DateTime").
	 */
	static int typeCode(String type) throws DecoderException {
		// For each of the codes 1 to 10, the type's display name up to '(' is compared after its
		// spaces and hyphens are removed, which is how the encoders write type names. An unmatched
		// name throws.
		for (byte code = 1; code <= 10; code++) {
			String name = Utilities.getTypeAsString(code);
			if (name.substring(0, name.indexOf('(')).replace(" ", "").replace("-", "").equals(type)) {
				return code;
			}
		}
		throw new DecoderException("Unknown KMIP type: " + type);
	}

	/**
	 * The item of a non-structure type from its text.
	 */
	static KMIPDataTypeObject value(int tag, String type, String text, String attributeName, Dialects dialects)
			throws DecoderException {
		// Whether the text starts with 0x decides both the parse and the form recorded for most
		// types.
		boolean hex = text.startsWith("0x") || text.startsWith("0X");
		switch (typeCode(type)) {
			case 2:
				// For the two mask tags 0x42002C and 0x42008E, text that is neither hex nor
				// decimal is read as names joined by '|'. For example, "Encrypt|Decrypt" ORs the
				// values looked up for both names.
				if ((tag == 0x42002C || tag == 0x42008E) && !hex && !isDecimal(text)) {
					dialects.set(IntegerMaskFormat.CAMELCASE);
					int mask = 0;
					for (String flag : text.split("\\|")) {
						mask |= enumeration(tag, flag.trim());
					}
					return new KMIPDataInteger(tag, mask);
				}
				// number returns a long and the cast keeps its low 32 bits, so "0xFFFFFFFF" gives
				// -1.
				dialects.set(hex ? IntegerFormat.HEXSTRING : IntegerFormat.NUMBER);
				return new KMIPDataInteger(tag, (int) number(text, type));
			case 3:
				// Hex is parsed unsigned, so up to 16 digits fit; "0xFFFFFFFFFFFFFFFF" gives -1.
				dialects.set(hex ? LongIntegerFormat.HEXSTRING : LongIntegerFormat.NUMBER);
				return new KMIPDataLongInteger(tag, number(text, type));
			case 4:
				// A Big Integer is always hex bytes with an optional 0x, and no form is recorded
				// for it.
				return new KMIPDataBigInteger(tag, bytes(text));
			case 5:
				// An Attribute Value (0x42000B) inside an Attribute looks its names up under the
				// tag named by the attribute name, falling back to 0x42000B when that name is
				// unknown. No enumeration form is recorded in that case.
				int enumTag = tag;
				if (tag == 0x42000B && attributeName != null) {
					Integer t = Utilities.getTagFromName(attributeName);
					enumTag = (t == null) ? tag : t;
				} else {
					dialects.set(hex ? EnumerationFormat.HEXSTRING
							: isDecimal(text) ? EnumerationFormat.NUMBER : EnumerationFormat.CAMELCASE);
				}
				// Numeric text is kept as written, even for an Attribute Value. The item always
				// carries the element's own tag, never enumTag.
				if (hex || isDecimal(text)) {
					return new KMIPDataEnumeration(tag, (int) number(text, type));
				}
				return new KMIPDataEnumeration(tag, enumeration(enumTag, text));
			case 6:
				// In hex, any non-zero value is true. Otherwise only the lowercase words "true"
				// and "false" are accepted. No Boolean form is recorded.
				if (hex) {
					return new KMIPDataBoolean(tag, number(text, type) != 0);
				}
				if (!text.equals("true") && !text.equals("false")) {
					throw new DecoderException("Invalid Boolean value: " + text);
				}
				return new KMIPDataBoolean(tag, text.equals("true"));
			case 7:
				// Text is taken as written, including an empty value.
				return new KMIPDataTextString(tag, text);
			case 8:
				return new KMIPDataOctetString(tag, bytes(text));
			case 9:
				// Hex text is taken directly as seconds since the epoch. Otherwise the text is
				// read as an XML Schema dateTime, and a value without a time zone takes the JVM's
				// default zone.
				if (hex) {
					return new KMIPDataDateTime(tag, number(text, type));
				}
				try {
					long millis = DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar()
							.getTimeInMillis();
					// The division truncates, so fractional seconds are dropped; 1500 ms becomes 1
					// s.
					return new KMIPDataDateTime(tag, millis / 1000L);
				} catch (IllegalArgumentException e) {
					throw new DecoderException("Invalid Date-Time value: " + text, e);
				} catch (DatatypeConfigurationException e) {
					throw new DecoderException(e.getMessage(), e);
				}
			case 10:
				// Like Integer, the cast keeps only the low 32 bits.
				dialects.set(hex ? IntervalFormat.HEXSTRING : IntervalFormat.NUMBER);
				return new KMIPDataInterval(tag, (int) number(text, type));
			// typeCode returns 1 to 10 or throws, so only Structure (1) reaches here, and element
			// never passes it.
			default:
				throw new DecoderException("Structure without items list: " + Utilities.getTagAsString(tag));
		}
	}

	private static boolean isDecimal(String text) {
		// Only an optional minus and digits are accepted; "+5" or " 5" fail and are then looked up
		// as names.
		return text.matches("-?[0-9]+");
	}

	/**
	 * A number given in hex ("0x0000000C", up to 16 digits) or decimal.
	 */
	private static long number(String text, String what) throws DecoderException {
		try {
			// parseUnsignedLong lets 16 hex digits fit in a long. "0x" alone, more than 16 digits,
			// or any bad digit fails with a message naming what.
			if (text.startsWith("0x") || text.startsWith("0X")) {
				return Long.parseUnsignedLong(text.substring(2), 16);
			}
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new DecoderException(MessageFormat.format("Invalid {0} value: {1}", what, text), e);
		}
	}

	private static int enumeration(int tag, String name) throws DecoderException {
		// A name unknown for the tag fails rather than decoding as some default value.
		Integer value = Utilities.getEnumerationFromName(tag, name);
		if (value == null) {
			throw new DecoderException(MessageFormat.format("Unknown value {0} of {1}", name,
					Utilities.getTagAsString(tag)));
		}
		return value;
	}

	/**
	 * Bytes from hex digits, with or without "0x".
	 */
	private static byte[] bytes(String text) throws DecoderException {
		// Empty text gives an empty array. For example, "0x0A1B" gives the two bytes 0x0A and
		// 0x1B.
		String hex = (text.startsWith("0x") || text.startsWith("0X")) ? text.substring(2) : text;
		if (hex.length() % 2 != 0) {
			throw new DecoderException("Odd number of hex digits: " + text);
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new DecoderException("Invalid hex digits: " + text);
			}
			b[i] = (byte) (high << 4 | low);
		}
		return b;
	}
}
