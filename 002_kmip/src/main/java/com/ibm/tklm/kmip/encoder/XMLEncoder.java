/*
 * Turns a tree of KMIP data objects into UTF-8 XML bytes. encode builds a new DOM document, and
 * createXML walks the tree recursively, producing one element per object whose name, type
 * attribute and value attribute follow the format fields. encode then makes a second pass over
 * Attribute elements to rewrite enumeration values that depend on a sibling attribute name,
 * appends the root and serializes it with getXMLDocAsString. The format fields come from a
 * Dialects in the constructor and can be overridden with the chained set methods before encode.
 * The last document built stays in encodedXMLDoc, so getEncodedXMLDocAsString can serialize it
 * again, for example pretty-printed.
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
import com.ibm.tklm.kmip.util.Dialects.BigIntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.BooleanFormat;
import com.ibm.tklm.kmip.util.Dialects.DateTimeFormat;
import com.ibm.tklm.kmip.util.Dialects.EnumerationFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerMaskFormat;
import com.ibm.tklm.kmip.util.Dialects.IntervalFormat;
import com.ibm.tklm.kmip.util.Dialects.LongIntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.NameFormat;
import com.ibm.tklm.kmip.util.Dialects.StructureFormat;
import com.ibm.tklm.kmip.util.Dialects.TagFormat;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.kmip.util.Utilitiesv12;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLEncoder implements Encoder {

	private static Logger logger = Logger.getLogger(XMLEncoder.class.getName());

	/**
	 * Replaced on every encode call and null before the first one, in which case
	 * getEncodedXMLDocAsString returns an empty string.
	 */
	private Document encodedXMLDoc = null;

	/**
	 * Only read during serialization, so changing it after encode affects later
	 * getEncodedXMLDocAsString output but not bytes encode has already returned.
	 */
	private boolean omitXMLDeclaration = false;

	/**
	 * createXML compares these format fields with ==, so a value goes into the output only for the
	 * constants a branch tests; with any other value that branch leaves the element without a
	 * value attribute.
	 */
	private BigIntegerFormat bif;
	private BooleanFormat bf;
	private DateTimeFormat dtf;
	private EnumerationFormat ef;
	private IntegerFormat intgrf;
	private IntegerMaskFormat imf;
	private IntervalFormat ivlf;
	private LongIntegerFormat lif;
	private NameFormat nf;
	private TagFormat tf;
	private StructureFormat sf;

	/**
	 * Each setter returns this so calls can be chained, and it only affects encode calls made
	 * afterwards.
	 */
	public XMLEncoder set(BigIntegerFormat bif) {
		this.bif = bif;
		return this;
	}

	public XMLEncoder set(BooleanFormat bf) {
		this.bf = bf;
		return this;
	}

	public XMLEncoder set(DateTimeFormat dtf) {
		this.dtf = dtf;
		return this;
	}

	public XMLEncoder set(EnumerationFormat ef) {
		this.ef = ef;
		return this;
	}

	public XMLEncoder set(IntegerFormat intgrf) {
		this.intgrf = intgrf;
		return this;
	}

	public XMLEncoder set(IntegerMaskFormat imf) {
		this.imf = imf;
		return this;
	}

	public XMLEncoder set(IntervalFormat ivlf) {
		this.ivlf = ivlf;
		return this;
	}

	public XMLEncoder set(LongIntegerFormat lif) {
		this.lif = lif;
		return this;
	}

	public XMLEncoder set(NameFormat nf) {
		this.nf = nf;
		return this;
	}

	public XMLEncoder set(TagFormat tf) {
		this.tf = tf;
		return this;
	}
	
	public XMLEncoder set(StructureFormat sf ) {
		this.sf = sf;
		return this;
	}

	/**
	 * encode's second pass finds Attribute, AttributeName and AttributeValue by element name,
	 * which only matches when elements are named from their tags (CAMELCASE); under HEXSTRING
	 * every element is named TTLV and that pass finds nothing.
	 */
	final String XML_ATTR_TAG = "tag";
	final String XML_ATTR_TYPE = "type";
	final String XML_ATTR_VALUE = "value";

	final String XML_ELEM_ATTR = "Attribute";
	final String XML_ELEM_ATTRNAME = "AttributeName";
	final String XML_ELEM_ATTRVALUE = "AttributeValue";
	final String XML_ELEM_TTLV = "TTLV";

	public XMLEncoder() {
		this(Dialects.getDefaults());
	}
	
	/**
	 * Every format is read from dialects once, here; a null dialects throws before any field is
	 * set.
	 */
	public XMLEncoder(Dialects dialects) {
		if (dialects == null) {
			throw new NullPointerException();
		}
		this.bif = dialects.getBigIntegerFormat();
		this.bf = dialects.getBooleanFormat();
		this.dtf = dialects.getDateTimeFormat();
		this.ef = dialects.getEnumerationFormat();
		this.intgrf = dialects.getIntegerFormat();
		this.imf = dialects.getIntegerMaskFormat();
		this.ivlf = dialects.getIntervalFormat();
		this.lif = dialects.getLongIntegerFormat();
		this.nf = dialects.getNameFormat();
		this.tf = dialects.getTagFormat();
		this.sf = dialects.getStructureFormat();
	}

	public byte[] encode(KMIPDataTypeObject dataObject) throws IOException,
			EncoderException {
		// A new factory, builder and document are made on each call, so no DOM state carries over
		// between encodes except through encodedXMLDoc.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();

		// using document builder create a new document
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new EncoderException(e.getMessage());
		}
		// The field is assigned before the tree is built, so if createXML throws,
		// getEncodedXMLDocAsString still sees this new, still-empty document and not the previous
		// one.
		encodedXMLDoc = docBuilder.newDocument();
		// The root is built detached and only appended to the document after the rewrite pass
		// below.
		Element ttlvElem = createXML(encodedXMLDoc, dataObject);

		// get attributes element and for each attribute that has enumeration
		// type value format it based on the user preferences.
		new Utilitiesv12();
		logger.debug("Proceesing attribute value for attributes that have an Enumeration type...");
		// createXML writes enumerations under the attribute-value tag as plain decimal, because
		// turning them into names needs the attribute name held in the sibling AttributeName
		// element. This pass looks that name up. getElementsByTagName searches every descendant,
		// so nested attributes are handled too, and item(0) takes the first matching descendant.
		NodeList attrElemList = ttlvElem.getElementsByTagName(XML_ELEM_ATTR);
		for (int i = 0; i < attrElemList.getLength(); i++) {
			Element attrElem = (Element) attrElemList.item(i);
			String attrName = ((Element) attrElem.getElementsByTagName(
					XML_ELEM_ATTRNAME).item(0)).getAttribute(XML_ATTR_VALUE);
			Element attrValElem = (Element) attrElem.getElementsByTagName(
					XML_ELEM_ATTRVALUE).item(0);
			String attrVal = attrValElem.getAttribute(XML_ATTR_VALUE);

			// Only attribute values typed Enumeration are changed; the type text is the one
			// createXML derived from getTypeAsString.
			if (attrValElem.getAttribute(XML_ATTR_TYPE).equals("Enumeration")) {
				String attrEnumAsString = Utilitiesv12.getAttributeEnumerationAsString(Integer.valueOf(attrVal), attrName);
				// An unknown value is written in hex whatever ef says. The hex is left-padded with
				// zeros to eight digits, so 5 becomes 0x00000005. A negative value already has
				// eight digits from toHexString, so -1 becomes 0xffffffff.
				if (attrEnumAsString.contains("enumeration value unknown")
						|| ef == EnumerationFormat.HEXSTRING) {
					String enumAsHex = Integer.toHexString(Integer.valueOf(attrVal));
					int enumAsHexLen = enumAsHex.length();
					int len = 8 - enumAsHexLen;
					if (len > 0) {
						StringBuffer padString = new StringBuffer();
						for (int j = 0; j < len; j++) {
							padString.append("0");
						}
						enumAsHex = padString.toString() + enumAsHex;
					}
					enumAsHex = "0x" + enumAsHex;
					attrValElem.setAttribute(XML_ATTR_VALUE, enumAsHex);
				} else if (ef == EnumerationFormat.CAMELCASE) {
					attrEnumAsString = attrEnumAsString.replace(" ", "");
					attrValElem.setAttribute(XML_ATTR_VALUE, attrEnumAsString);
				}
			}
		}
		// The rewrite pass above runs on the detached tree, because getElementsByTagName works on
		// an element whether or not it is attached to the document.
		encodedXMLDoc.appendChild(ttlvElem);
		// A failed serialization returns "", so the caller gets a zero-length array rather than an
		// exception. getBytes uses UTF-8, matching the XML declaration.
		return getXMLDocAsString(encodedXMLDoc, false).getBytes("UTF-8");
	}

	/**
	 * Builds one element per object and recurses into structure members in list order, so the
	 * element order follows the data list. A Utilitiesv12 is created and initialised on every
	 * call, including for each nested object, and an init IOException becomes an EncoderException.
	 */
	private Element createXML(Document doc, KMIPDataTypeObject kmipDataObj) throws EncoderException {
		Element elem = null;

		Utilitiesv12 util = new Utilitiesv12();
		try {
			util.init();
		} catch (IOException e1) {
			throw new EncoderException(e1.getMessage());
		}
		// HEXSTRING names every element TTLV and puts the tag number, as produced by
		// Utilities.numberToHex, in a tag attribute. CAMELCASE uses the tag's name with its spaces
		// removed as the element name, so that text must form a valid XML name.
		if (tf == TagFormat.HEXSTRING) {
			elem = doc.createElement(XML_ELEM_TTLV);
			elem.setAttribute(XML_ATTR_TAG,
					Utilities.numberToHex(kmipDataObj.getTag(), 3, true));
		} else if (tf == TagFormat.CAMELCASE) {
			// camel case format ex. custom attr -> CustomAttribute
			elem = doc
					.createElement(Utilitiesv12
							.getTagAsString(kmipDataObj.getTag()).replace(" ",
									""));
		}

		// set the attribute of element. Att is the object type
		byte typevalue = kmipDataObj.getType();
		// The type attribute is the part of the type name before its first "(", with spaces and
		// hyphens removed; a name such as "Long Integer (...)" becomes LongInteger. A name without
		// "(" makes substring throw.
		String typeValueAsString = Utilitiesv12.getTypeAsString(typevalue);
		String typeValueAbb = typeValueAsString.substring(0,
				typeValueAsString.indexOf("(")).trim().replace(" ", "")
				.replace("-", "");
		elem.setAttribute(XML_ATTR_TYPE, typeValueAbb);

		// check for type and format based on the user preferences
		if (typevalue == 1) { // structure
			// OMIT drops the type attribute from structures only; leaf elements always keep it.
			if (sf == StructureFormat.OMIT) {
				elem.removeAttribute(XML_ATTR_TYPE);
			}
			ArrayList<KMIPDataTypeObject> list = ((KMIPDataStruct) kmipDataObj)
					.getValue();
			// A structure with a null member list produces an empty element instead of failing.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					elem.appendChild(createXML(doc, (KMIPDataTypeObject) list
							.get(i)));
				}
			}
		} else if (typevalue == 5) { // enumeration
			int enumvalue = ((KMIPDataEnumeration) kmipDataObj).getValue();
			int attVal = kmipDataObj.getTag();

			// Per the comment below, this tag keeps the raw decimal so that encode's second pass
			// can format it using the attribute name.
			if (attVal == 4325387) {
				// in attribute structure, attribute value
				elem.setAttribute(XML_ATTR_VALUE, String.valueOf(enumvalue));
			} else {

				String enumvalAsString = Utilitiesv12.getEnumerationAsString(
						kmipDataObj.getTag(), enumvalue);
				// The same rule as encode's pass: an unknown value, or the HEXSTRING format, gives
				// an eight-digit zero-padded hex value such as 0x0000000a for 10.
				if (enumvalAsString.contains("enumeration value unknown")
						|| ef == EnumerationFormat.HEXSTRING) {
					String enumAsHex = Integer.toHexString(enumvalue);
					int enumAsHexLen = enumAsHex.length();
					int len = 8 - enumAsHexLen;
					if (len > 0) {
						StringBuffer padString = new StringBuffer();
						for (int i = 0; i < len; i++) {
							padString.append("0");
						}
						enumAsHex = padString.toString() + enumAsHex;
					}
					enumAsHex = "0x" + enumAsHex;
					elem.setAttribute(XML_ATTR_VALUE, enumAsHex);
				} else if (ef == EnumerationFormat.CAMELCASE) {
					enumvalAsString = enumvalAsString.replace(" ", "");
					elem.setAttribute(XML_ATTR_VALUE, enumvalAsString);
				}

			}

		} else if (typevalue == 2) { // integer
			int intValue = ((KMIPDataInteger) kmipDataObj).getValue();
			String attValString = String.valueOf(intValue);
			int tag = kmipDataObj.getTag();
			// cryptographic usage mask and storage status mask tags
			if (tag == 4325420
					|| tag == 4325518) {
				if (imf == IntegerMaskFormat.CAMELCASE) {
					if (tag == 4325420) {
						attValString = computeCUMask(intValue);
					} else if (tag == 4325518) {
						attValString = computeStorageMask(intValue);
					} else {
						throw new EncoderException(
								MessageFormat
										.format(com.ibm.tklm.kmip.decoder.Messages
												.getString("JSONEncoder.1"),
												Integer.toString(tag, 16)));
					}
				} else {
					attValString = Utilitiesv12.numberToHex(intValue, 4, true);
				}
			} else {
				// All other integers follow intgrf: hex through numberToHex, or signed decimal.
				if (intgrf == IntegerFormat.HEXSTRING) {
					attValString = Utilitiesv12.numberToHex(intValue, 4, true);
				} else {
					attValString = Integer.toString(intValue);
				}
			}
			elem.setAttribute(XML_ATTR_VALUE, attValString);
		} else if (typevalue == 3) { // long integer
			long longValue = ((KMIPDataLongInteger) kmipDataObj).getValue();
			// The hex form is not padded, so 255 becomes 0xff, while a negative value shows all
			// sixteen two's-complement digits.
			if (lif == LongIntegerFormat.NUMBER) {
				// long
				elem.setAttribute(XML_ATTR_VALUE, String.valueOf(longValue));

			} else if (lif == LongIntegerFormat.HEXSTRING) {
				// hex
				String attValString = "0x" + Long.toHexString(longValue);
				elem.setAttribute(XML_ATTR_VALUE, attValString);
			}
		} else if (typevalue == 4) { // big integer
			// Big integers are always written as a hex string of their bytes, whatever the format
			// fields say.
			elem.setAttribute(
					XML_ATTR_VALUE,
					Utilitiesv12.byteArrayToHexString(((KMIPDataBigInteger) kmipDataObj)
							.getValue()));
		} else if (typevalue == 6) { // boolean
			// Written as the literal true or false.
			String attValString;
			boolean boolValue = ((KMIPDataBoolean) kmipDataObj).getValue();
			if (boolValue) {
				attValString = "true";
			} else {
				attValString = "false";
			}
			elem.setAttribute(XML_ATTR_VALUE, attValString);
		} else if (typevalue == 10) { // interval
			// Intervals follow ivlf, with the same hex helper and width as plain integers.
			int intervalValue = ((KMIPDataInterval) kmipDataObj).getValue();
			if (ivlf == IntervalFormat.NUMBER) {
				// number
				elem.setAttribute(XML_ATTR_VALUE,
						String.valueOf(intervalValue));
			} else if (ivlf == IntervalFormat.HEXSTRING) {
				// hex

				String attValString = Utilitiesv12.numberToHex(
						intervalValue, 4, true);
				elem.setAttribute(XML_ATTR_VALUE, attValString);
			}
		} else if (typevalue == 7) { // text string
			String textStringValue = ((KMIPDataTextString) kmipDataObj)
					.getValue();
			// The text is stored unchanged; XML escaping of its characters happens during
			// serialization.
			elem.setAttribute(XML_ATTR_VALUE, textStringValue);
		} else if (typevalue == 8) { // byte string
			String attValString;
			// This replaces the type derived from getTypeAsString above for every byte-string
			// element.
			elem.setAttribute("type", "ByteString");
			attValString = Utilitiesv12.byteArrayToHexString(((KMIPDataOctetString) kmipDataObj).getValue());
			elem.setAttribute(XML_ATTR_VALUE, attValString);
		} else if (typevalue == 9) { // date-time
			// The date goes through a GregorianCalendar in the JVM's default time zone, so the
			// written text carries that zone's offset. Only a literal ".000" fraction is removed
			// (the last occurrence); any other millisecond value such as .250 is kept.
			Date date = ((KMIPDataDateTime) kmipDataObj).getDate();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			try {
				XMLGregorianCalendar xgc = DatatypeFactory.newInstance()
						.newXMLGregorianCalendar(gc);
				String dateAsString = xgc.toXMLFormat();
				int idx = dateAsString.lastIndexOf(".000");
				if (idx >= 0) {
					dateAsString = dateAsString.substring(0, idx)
							+ dateAsString.substring(idx + ".000".length());
				}
				elem.setAttribute(XML_ATTR_VALUE, dateAsString);
			} catch (DatatypeConfigurationException e) {
				throw new EncoderException(e.getMessage());
			}
		}
		return elem;
	}

	/**
	 * Creates a new Transformer on every call. A configuration or transform failure is logged at
	 * debug level and returns an empty string instead of throwing.
	 */
	private String getXMLDocAsString(Document doc, boolean prettyPrint) {
		TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans = null;
		try {
			trans = transfac.newTransformer();
		} catch (TransformerConfigurationException e) {
			logger.debug(e.getMessage());
			return "";
		}

		// The declaration is written unless omitXMLDeclaration is set at the moment of
		// serialization.
		if (omitXMLDeclaration) {
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		} else {
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		}

		if (prettyPrint) {
			// Turns on indentation, and the Apache-specific output property sets the indent to two
			// spaces.
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
					"2");
		}

		DOMSource source = new DOMSource(doc);
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		try {
			trans.transform(source, result);
		} catch (TransformerException e) {
			logger.debug(e.getMessage());
			return "";
		}
		return sw.getBuffer().toString();
	}

	/**
	 * Serializes the document from the last encode again with the current declaration setting and
	 * the requested indentation; before any encode it returns an empty string.
	 */
	public String getEncodedXMLDocAsString(boolean prettyPrint) {
		if (encodedXMLDoc != null) {
			return getXMLDocAsString(encodedXMLDoc, prettyPrint);
		} else {
			return "";
		}
	}

	public boolean isOmitXMLDeclaration() {
		return omitXMLDeclaration;
	}

	public void setOmitXMLDeclaration(boolean omitXMLDeclaration) {
		this.omitXMLDeclaration = omitXMLDeclaration;
	}

	/**
	 * Tests the mask bits from highest to lowest and joins the names of the set bits with '|'. For
	 * example, 5 has its bits for 4 and 1 set, which gives Encrypt|Sign. A zero mask gives an
	 * empty string, and bits above the highest one tested are dropped without notice.
	 */
	private static String computeCUMask(int cumask) {
		StringBuffer strb = new StringBuffer();

		if ((cumask & 0x80000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("TranslateUnwrap");
		}

		if ((cumask & 0x40000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("TranslateWrap");
		}

		if ((cumask & 0x20000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("TranslateDecrypt");
		}

		if ((cumask & 0x10000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("TranslateEncrypt");
		}

		if ((cumask & 0x8000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("ValidateCryptogram");
		}

		if ((cumask & 0x4000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("GenerateCryptogram");
		}

		if ((cumask & 0x2000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("CrlSign");
		}

		if ((cumask & 0x1000) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("CertificateSign");
		}

		if ((cumask & 0x800) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("KeyAgreement");
		}

		if ((cumask & 0x400) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("ContentCommitment");
		}

		if ((cumask & 0x200) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("DeriveKey");
		}

		if ((cumask & 0x100) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("MacVerify");
		}

		if ((cumask & 0x80) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("MacGenerate");
		}

		if ((cumask & 0x40) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("Export");
		}

		if ((cumask & 0x20) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("UnwrapKey");
		}

		if ((cumask & 0x10) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("WrapKey");
		}

		if ((cumask & 0x8) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("Decrypt");
		}

		if ((cumask & 0x4) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("Encrypt");
		}

		if ((cumask & 0x2) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("Verify");
		}

		if ((cumask & 0x1) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("Sign");
		}
		return strb.toString();
	}

	/**
	 * Tests only the two lowest bits, lowest first, so 3 gives On-lineStorage|ArchivalStorage, 0
	 * gives an empty string and higher bits are ignored.
	 */
	private static String computeStorageMask(int storagemask) {
		StringBuffer strb = new StringBuffer();
		if ((storagemask & 0x1) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("On-lineStorage");
		}
		if ((storagemask & 0x2) != 0) {
			if (strb.length() != 0) {
				strb.append('|');
			}
			strb.append("ArchivalStorage");
		}

		return strb.toString();
	}

	private long bytesToLong(byte[] b) {
		long l = 0;
		if (b != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);

			try {
				for (int i = 0; i < 8 - b.length; i++) {
					byteBuffer.put((byte) 0);
				}
				byteBuffer.put(b);
				byteBuffer.flip();// need flip
				l = byteBuffer.getLong();
			} catch (BufferOverflowException e) {
				// overflow; not printitng the message..
				l = -1;
			}
		}
		return l;
	}
}
