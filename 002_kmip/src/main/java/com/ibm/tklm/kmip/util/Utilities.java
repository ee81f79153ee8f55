package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the KMIP classes: names of tags, types and enumeration values, hex forms,
 * output formatting, parsing policy, attribute rules and byte array work.
 *
 * The names come from the resources tagsenums_v11.properties (KMIP 1.0 and 1.1) and
 * tagsenums_v12.properties (KMIP 1.2 additions) beside this class, as "tag.TTTTTT=name" and
 * "enum.TTTTTT.VVVVVVVV=name" (upper-case hex). The static lookups read the instance held in
 * utilities; Utilitiesv11/Utilitiesv12 install one loaded for their version, and a plain instance
 * loads both files on first use.
 */
public class Utilities {

	private static Logger logger = Logger.getLogger(Utilities.class.getName());

	/**
	 * The instance whose tables the static lookups read.
	 */
	protected static Utilities utilities;

	/**
	 * Set once this instance has loaded the tables itself on first use.
	 */
	protected boolean initted = false;

	private Properties names = new Properties();

	private static final String[] TYPE_NAMES = { "Structure", "Integer", "Long Integer", "Big Integer",
			"Enumeration", "Boolean", "Text String", "Byte String", "Date-Time", "Interval" };

	/**
	 * Attributes only the server sets; a client may not send them when it creates or changes an
	 * object.
	 */
	private static final HashSet<String> SERVER_ATTRIBUTES = new HashSet<String>(Arrays.asList("Unique Identifier",
			"Object Type", "Digest", "Initial Date", "Last Change Date", "State", "Lease Time", "Compromise Date",
			"Compromise Occurrence Date", "Revocation Reason", "Destroy Date", "Archive Date", "Certificate Type",
			"Certificate Identifier", "Certificate Subject", "Certificate Issuer", "Certificate Length",
			"Digital Signature Algorithm", "X.509 Certificate Identifier", "X.509 Certificate Subject",
			"X.509 Certificate Issuer", "Fresh", "Key Value Present"));

	/**
	 * Operations whose request carries attributes the client chooses: Create, Create Key Pair,
	 * Register, Re-key, Derive Key, Certify, Re-certify, Add Attribute, Modify Attribute and Re-key
	 * Key Pair.
	 */
	private static final HashSet<Integer> CLIENT_ATTRIBUTE_OPERATIONS = new HashSet<Integer>(Arrays.asList(1, 2, 3, 4,
			5, 6, 7, 0x0D, 0x0E, 0x1D));

	public Utilities() {
	}

	/**
	 * Adds the entries of props to this instance's tables; an entry already present is replaced.
	 */
	protected void init(Properties props) throws IOException {
		if (props != null) {
			names.putAll(props);
		}
	}

	private static Utilities getUtilities() {
		Utilities u = utilities;
		if (u == null) {
			u = new Utilities();
			utilities = u;
		}
		u.load();
		return u;
	}

	/**
	 * An instance that has no tables yet loads both resource files.
	 */
	private synchronized void load() {
		if (initted || !names.isEmpty()) {
			return;
		}
		String[] files = { "tagsenums_v11.properties", "tagsenums_v12.properties" };
		for (String file : files) {
			InputStream is = Utilities.class.getResourceAsStream(file);
			if (is == null) {
				logger.error("Resource not found: " + file);
				continue;
			}
			try {
				names.load(is);
			} catch (IOException e) {
				logger.error("Error reading " + file, e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					logger.debug(e);
				}
			}
		}
		initted = true;
	}

	// ---------------------------------------------------------------- hex forms

	/**
	 * The value as 2 * bytes upper-case hex digits (the low bytes of value), with "0x" when prefix
	 * is set; numberToHex(0x420078, 3, true) gives "0x420078".
	 */
	public static String numberToHex(int value, int bytes, boolean prefix) {
		StringBuilder sb = new StringBuilder(Long.toHexString(value & 0xFFFFFFFFL).toUpperCase());
		while (sb.length() < bytes * 2) {
			sb.insert(0, '0');
		}
		if (sb.length() > bytes * 2) {
			sb.delete(0, sb.length() - bytes * 2);
		}
		return prefix ? "0x" + sb : sb.toString();
	}

	public static String intToHex(int value) {
		return numberToHex(value, 4, true);
	}

	public static String longToHex(long value) {
		StringBuilder sb = new StringBuilder(Long.toHexString(value).toUpperCase());
		while (sb.length() < 16) {
			sb.insert(0, '0');
		}
		return "0x" + sb;
	}

	/**
	 * Upper-case hex digits, two per byte, without prefix; "" for null.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- names

	private static String tagKey(int tag) {
		return "tag." + numberToHex(tag, 3, false);
	}

	private static String enumKey(int tag, int value) {
		return "enum." + numberToHex(tag, 3, false) + "." + numberToHex(value, 4, false);
	}

	/**
	 * The KMIP name of the tag, e.g. "Attribute Value"; "tag unknown (0x540001)" for others.
	 */
	public static String getTagAsString(int tag) {
		String name = getUtilities().names.getProperty(tagKey(tag));
		return (name != null) ? name : "tag unknown (" + numberToHex(tag, 3, true) + ")";
	}

	/**
	 * The type name followed by its code, e.g. "Text String (0x07)".
	 */
	public static String getTypeAsString(byte type) {
		String name = (type >= 1 && type <= TYPE_NAMES.length) ? TYPE_NAMES[type - 1] : "type unknown";
		return name + " (" + numberToHex(type, 1, true) + ")";
	}

	/**
	 * The name of an enumeration value of the field enumTag, e.g. "Symmetric Key" for Object Type
	 * (0x420057) 2; "enumeration value unknown (0x...)" for others. Never null.
	 */
	public static String getEnumerationAsString(int enumTag, int value) {
		String name = getUtilities().names.getProperty(enumKey(enumTag, value));
		return (name != null) ? name : "enumeration value unknown (" + intToHex(value) + ")";
	}

	/**
	 * The name of an enumeration value of the attribute of the given name (whose values are those
	 * of the tag of the same name).
	 */
	public static String getAttributeEnumerationAsString(Integer value, String attributeName) {
		Integer tag = getTagFromName(attributeName);
		if (value == null || tag == null) {
			return "enumeration value unknown (" + (value == null ? "null" : intToHex(value)) + ")";
		}
		return getEnumerationAsString(tag, value);
	}

	/**
	 * The tag whose name matches, ignoring spaces and case ("ObjectType" and "Object Type" both give
	 * 0x420057); null when none does.
	 */
	public static Integer getTagFromName(String name) {
		String wanted = (name == null) ? null : name.replace(" ", "");
		for (Map.Entry<Object, Object> e : getUtilities().names.entrySet()) {
			String key = (String) e.getKey();
			if (key.startsWith("tag.") && ((String) e.getValue()).replace(" ", "").equalsIgnoreCase(wanted)) {
				return Integer.valueOf(key.substring(4), 16);
			}
		}
		return null;
	}

	/**
	 * The enumeration value of the field enumTag whose name matches, ignoring spaces and case; null
	 * when none does.
	 */
	public static Integer getEnumerationFromName(int enumTag, String name) {
		String prefix = "enum." + numberToHex(enumTag, 3, false) + ".";
		String wanted = name.replace(" ", "");
		for (Map.Entry<Object, Object> e : getUtilities().names.entrySet()) {
			String key = (String) e.getKey();
			if (key.startsWith(prefix) && ((String) e.getValue()).replace(" ", "").equalsIgnoreCase(wanted)) {
				return (int) Long.parseLong(key.substring(prefix.length()), 16);
			}
		}
		return null;
	}

	/**
	 * The names of the bits set in a Cryptographic Usage Mask, separated by " | "; null when no
	 * known bit is set.
	 */
	public static String getUsage(int mask) {
		StringBuilder sb = new StringBuilder();
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((mask & bit) != 0) {
				String name = getUtilities().names.getProperty(enumKey(0x42002C, bit));
				if (name != null) {
					if (sb.length() > 0) {
						sb.append(" | ");
					}
					sb.append(name);
				}
			}
		}
		return (sb.length() == 0) ? null : sb.toString();
	}

	public static String getOperationAsString(int operation) {
		return getEnumerationAsString(0x42005C, operation);
	}

	public static String getObjectTypeAsString(int objectType) {
		return getEnumerationAsString(0x420057, objectType);
	}

	public static String getStateAsString(int state) {
		return getEnumerationAsString(0x42008D, state);
	}

	public static String getWrappingMethodAsString(int wrappingMethod) {
		return getEnumerationAsString(0x42009E, wrappingMethod);
	}

	public static String getPaddingMethodAsString(int paddingMethod) {
		return getEnumerationAsString(0x42005F, paddingMethod);
	}

	public static String getKeyFormatTypeAsString(int keyFormatType) {
		return getEnumerationAsString(0x420042, keyFormatType);
	}

	/**
	 * A KMIP Date-Time (seconds since the epoch) in hex and as a date.
	 */
	public static String getKMIPDateAsString(long seconds) {
		return longToHex(seconds) + " (" + new Date(seconds * 1000L) + ")";
	}

	// ---------------------------------------------------------------- parsing and output

	/**
	 * For parsers storing a field: true when nothing is stored yet. A repeated field is reason 7
	 * (Invalid Field) unless parsing is forgiving; then it is logged and the answer is whether the
	 * new value replaces the old one.
	 */
	public static boolean writeValue(Object current, int tag) throws KMIPException {
		if (current == null) {
			return true;
		}
		return writeValue(current, getTagAsString(tag));
	}

	public static boolean writeValue(Object current, String fieldName) throws KMIPException {
		if (current == null) {
			return true;
		}
		if (!KMIPMessage.isForgivingParse()) {
			throw new KMIPException(7, MessageFormat.format("Field {0} occurs more than once", fieldName));
		}
		logger.error(MessageFormat.format("Field {0} occurs more than once, keeping the {1} value", fieldName,
				KMIPMessage.isOverwriteOldValue() ? "last" : "first"));
		return KMIPMessage.isOverwriteOldValue();
	}

	/**
	 * " - Name: value" for one field of a one-line description.
	 */
	public static String getVariableValueAsString(int tag, KMIPDataTypeObject value) {
		return getVariableValueAsString(getTagAsString(tag), value, " - ");
	}

	public static String getVariableValueAsString(int tag, KMIPDataTypeObject value, String leadingSeparator) {
		return getVariableValueAsString(getTagAsString(tag), value, leadingSeparator);
	}

	public static String getVariableValueAsString(String label, KMIPDataTypeObject value) {
		return getVariableValueAsString(label, value, " - ");
	}

	public static String getVariableValueAsString(String label, KMIPDataTypeObject value, String leadingSeparator) {
		return leadingSeparator + label + ": " + (value == null ? "null" : valueText(value));
	}

	/**
	 * The value of an item; an enumeration by its name (when known) and hex value.
	 */
	private static String valueText(KMIPDataTypeObject value) {
		String name = null;
		if (value.getType() == 5) {
			name = getUtilities().names.getProperty(enumKey(value.getTag(), ((KMIPDataEnumeration) value).getValue()));
		}
		return (name == null) ? value.getValueAsString() : name + " (" + value.getValueAsString() + ")";
	}

	/**
	 * Null-safe equals.
	 */
	public static boolean equals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * The item tree, one item per line, each structure's children indented one tab further.
	 */
	public static String formatKMIPDataTypeObjectOutput(KMIPDataTypeObject object, int indent) {
		StringBuilder sb = new StringBuilder();
		format(sb, object, indent);
		return sb.toString();
	}

	private static void format(StringBuilder sb, KMIPDataTypeObject object, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
		if (object == null) {
			sb.append("null\n");
			return;
		}
		sb.append(getTagAsString(object.getTag())).append(" (").append(numberToHex(object.getTag(), 3, true));
		sb.append("), ").append(getTypeAsString(object.getType()));
		if (object.getType() != 1) {
			sb.append(": ").append(valueText(object)).append('\n');
			return;
		}
		sb.append('\n');
		ArrayList<KMIPDataTypeObject> children = ((KMIPDataStruct) object).getValue();
		if (children != null) {
			for (KMIPDataTypeObject child : children) {
				format(sb, child, indent + 1);
			}
		}
	}

	/**
	 * Checks the attributes a message carries for the operation: in the requests that create or
	 * change objects, the client may not send the attributes only the server sets, nor custom
	 * attributes named "y-..." (reserved for the server). Other operations and directions are not
	 * restricted.
	 */
	public static void checkAttributes(int operation, boolean isRequest, KMIPAttribute... attributes)
			throws KMIPException {
		if (attributes == null || !isRequest || !CLIENT_ATTRIBUTE_OPERATIONS.contains(operation)) {
			return;
		}
		for (KMIPAttribute attribute : attributes) {
			if (attribute == null) {
				continue;
			}
			String name = attribute.getName();
			if (SERVER_ATTRIBUTES.contains(name) || name.startsWith("y-")) {
				throw new KMIPException(7, MessageFormat.format("Attribute {0} may not be set by the client in {1}",
						name, getOperationAsString(operation)));
			}
		}
	}

	// ---------------------------------------------------------------- object types and algorithms

	/**
	 * The Object Type whose managed object structure has the given tag (see
	 * KMIPManagedObject.getTagFromObjectType); reason 7 for another tag.
	 */
	public static int getObjectTypeFromTag(int structTag) throws KMIPException {
		Integer type = objectTypeOfTag(structTag);
		if (type == null) {
			throw new KMIPException(7, MessageFormat.format("{0} is not a managed object", getTagAsString(structTag)));
		}
		return type;
	}

	private static Integer objectTypeOfTag(int structTag) {
		switch (structTag) {
			case 0x420013: return 1; // Certificate
			case 0x42008F: return 2; // Symmetric Key
			case 0x42006D: return 3; // Public Key
			case 0x420064: return 4; // Private Key
			case 0x420089: return 5; // Split Key
			case 0x420090: return 6; // Template
			case 0x420085: return 7; // Secret Data
			case 0x42005B: return 8; // Opaque Object
			default: return null;
		}
	}

	/**
	 * True when structTag is the managed object structure of objectType.
	 */
	public static boolean checkCryptographicObjectType(int objectType, Integer structTag) {
		return structTag != null && Integer.valueOf(objectType).equals(objectTypeOfTag(structTag));
	}

	private static final String[] JCE_ALGORITHMS = { null, "DES", "DESede", "AES", "RSA", "DSA", "EC", "HmacSHA1",
			"HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512", "HmacMD5", "DH", "EC", "EC", "Blowfish", "Camellia",
			"CAST5", "IDEA", "MARS", "RC2", "RC4", "RC5", "SKIPJACK", "Twofish", "EC" };

	/**
	 * The JCE algorithm name of a KMIP Cryptographic Algorithm (AES gives "AES", 3DES "DESede"); the
	 * KMIP name for one without a JCE name.
	 */
	public static String getCryptoAlgorithm(int algorithm) {
		if (algorithm > 0 && algorithm < JCE_ALGORITHMS.length) {
			return JCE_ALGORITHMS[algorithm];
		}
		return getEnumerationAsString(0x420028, algorithm);
	}

	/**
	 * The KMIP Cryptographic Algorithm of a JCE algorithm name (the first one using it, so "EC" gives
	 * ECDSA); reason 8 (Feature Not Supported) for others.
	 */
	public static int getCryptographicAlgorithm(String jceAlgorithm) throws KMIPException {
		for (int i = 1; i < JCE_ALGORITHMS.length; i++) {
			if (JCE_ALGORITHMS[i].equalsIgnoreCase(jceAlgorithm)) {
				return i;
			}
		}
		throw new KMIPException(8, "Cryptographic algorithm not supported: " + jceAlgorithm);
	}

	/**
	 * The KMIP Key Format Type of a JCE key encoding ("RAW", "PKCS#8", "X.509"); reason 16 (Key
	 * Format Type Not Supported) for others.
	 */
	public static int getKeyFormatType(String jceFormat) throws KMIPException {
		if ("RAW".equalsIgnoreCase(jceFormat)) {
			return 1;
		} else if ("PKCS#1".equalsIgnoreCase(jceFormat)) {
			return 3;
		} else if ("PKCS#8".equalsIgnoreCase(jceFormat)) {
			return 4;
		} else if ("X.509".equalsIgnoreCase(jceFormat)) {
			return 5;
		}
		throw new KMIPException(16, "Key format not supported: " + jceFormat);
	}

	/**
	 * The JCE mode name of a KMIP Block Cipher Mode (CBC, ECB, PCBC, CFB, OFB, CTR, CCM, GCM); the
	 * KMIP name for the others, null for null.
	 */
	public static String getBlockCipherMode(Integer mode) {
		if (mode == null) {
			return null;
		}
		switch (mode) {
			case 1: return "CBC";
			case 2: return "ECB";
			case 3: return "PCBC";
			case 4: return "CFB";
			case 5: return "OFB";
			case 6: return "CTR";
			case 8: return "CCM";
			case 9: return "GCM";
			default: return getEnumerationAsString(0x420011, mode);
		}
	}

	/**
	 * (value & mask) == prefix, e.g. for tags of the 0x54xxxx extension range.
	 */
	public static boolean isExtension(int value, int prefix, int mask) {
		return (value & mask) == prefix;
	}

	// ---------------------------------------------------------------- responses

	/**
	 * The response payload of the only batch item of a response to operation. A pending item
	 * throws KMIPPendingException, a failed Check throws KMIPCheckException, another failure
	 * reason 4; a message with another number of items or another operation reason 11.
	 */
	public static KMIPResponsePayload getSingleBatchItemPayload(KMIPMessage message, int operation)
			throws KMIPCheckException, KMIPProxyException, KMIPPendingException {
		ArrayList<KMIPBatchItem> items = message.getBatchItems();
		if (items == null || items.size() != 1) {
			throw new KMIPProxyException(11, MessageFormat.format("Expected one batch item in the response, found {0}",
					items == null ? 0 : items.size()), message);
		}
		KMIPBatchItem item = items.get(0);
		checkOperation(message, item, operation);
		int status = (item.getResultStatus() == null) ? 0 : item.getResultStatus();
		if (status == 2) {
			throw new KMIPPendingException(item.getAsynchCorrelationValue());
		}
		if (status != 0) {
			if (item.getPayload() instanceof KMIPCheckResponse) {
				KMIPCheckResponse check = (KMIPCheckResponse) item.getPayload();
				try {
					throw new KMIPCheckException(check.getUsageLimitsCount(), check.getCryptographicUsageMask(),
							check.getLeaseTime(), item.getResultMessage());
				} catch (KMIPException e) {
					throw new KMIPProxyException(4, e.getMessage(), message, e);
				}
			}
			throw new KMIPProxyException(4, failureText(item), message);
		}
		if (!(item.getPayload() instanceof KMIPResponsePayload)) {
			throw new KMIPProxyException(11, MessageFormat.format("No response payload for {0}",
					getOperationAsString(operation)), message);
		}
		return (KMIPResponsePayload) item.getPayload();
	}

	private static void checkOperation(KMIPMessage message, KMIPBatchItem item, int operation)
			throws KMIPProxyException {
		if (item.getOperation() != null && item.getOperation() != operation) {
			throw new KMIPProxyException(11, MessageFormat.format("Response to {0} where {1} was expected",
					getOperationAsString(item.getOperation()), getOperationAsString(operation)), message);
		}
	}

	private static String failureText(KMIPBatchItem item) {
		String reason = (item.getResultReason() == null) ? "" : getEnumerationAsString(0x42007E, item.getResultReason());
		return (item.getResultMessage() == null) ? reason : reason + ": " + item.getResultMessage();
	}

	/**
	 * The answer to the batch item with the given Unique Batch Item ID: its response payload, a
	 * KMIPErrorResponse for a failed item or a KMIPPendingResponse for a pending one. Reason 4 when
	 * no item has the ID.
	 */
	public static KMIPResponsePayload getResponse(KMIPMessage message, byte[] batchItemId) throws KMIPException {
		ArrayList<KMIPBatchItem> items = message.getBatchItems();
		if (items != null) {
			for (KMIPBatchItem item : items) {
				if (!Arrays.equals(batchItemId, item.getUniqueMessageID())) {
					continue;
				}
				int status = (item.getResultStatus() == null) ? 0 : item.getResultStatus();
				int operation = (item.getOperation() == null) ? 0 : item.getOperation();
				if (status == 2) {
					return new KMIPPendingResponse(new KMIPPendingException(item.getAsynchCorrelationValue()));
				}
				if (status != 0 && !(item.getPayload() instanceof KMIPResponsePayload)) {
					int reason = (item.getResultReason() == null) ? 256 : item.getResultReason();
					return new KMIPErrorResponse(operation, reason, item.getResultMessage());
				}
				return (KMIPResponsePayload) item.getPayload();
			}
		}
		throw new KMIPException(4, "No batch item with the ID " + byteArrayToHexString(batchItemId));
	}

	/**
	 * Whether the only batch item of a response to operation succeeded; a pending item throws
	 * KMIPPendingException.
	 */
	public static Boolean isStatusOfSingleBatchItemSuccess(int operation, KMIPMessage message)
			throws KMIPProxyException, KMIPPendingException {
		ArrayList<KMIPBatchItem> items = message.getBatchItems();
		if (items == null || items.size() != 1) {
			throw new KMIPProxyException(11, MessageFormat.format("Expected one batch item in the response, found {0}",
					items == null ? 0 : items.size()), message);
		}
		KMIPBatchItem item = items.get(0);
		checkOperation(message, item, operation);
		Integer status = item.getResultStatus();
		if (status != null && status == 2) {
			throw new KMIPPendingException(item.getAsynchCorrelationValue());
		}
		return Boolean.valueOf(status != null && status == 0);
	}

	// ---------------------------------------------------------------- files and certificates

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean fileExists(String fileName) {
		return fileName != null && new File(fileName).exists();
	}

	/**
	 * Adds the entries of a properties file to props.
	 */
	public static void loadProperties(Properties props, String fileName) throws IOException {
		FileInputStream in = new FileInputStream(fileName);
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Logs subject, issuer and serial number of each certificate of a chain at debug level.
	 */
	public static void debugCertificates(Certificate[] certificates) {
		if (certificates == null) {
			logger.debug("No certificates");
			return;
		}
		for (int i = 0; i < certificates.length; i++) {
			if (certificates[i] instanceof X509Certificate) {
				X509Certificate c = (X509Certificate) certificates[i];
				logger.debug(MessageFormat.format("Certificate {0}: subject {1}, issuer {2}, serial number {3}", i,
						c.getSubjectX500Principal(), c.getIssuerX500Principal(), c.getSerialNumber().toString(16)));
			} else {
				logger.debug(MessageFormat.format("Certificate {0}: {1}", i, certificates[i]));
			}
		}
	}

	// ---------------------------------------------------------------- byte arrays

	/**
	 * The first n bytes of src, written into dst when it is given.
	 */
	public static byte[] mostSignificantBytes(byte[] src, byte[] dst, int n) {
		if (dst == null) {
			dst = new byte[n];
		}
		System.arraycopy(src, 0, dst, 0, n);
		return dst;
	}

	/**
	 * The last n bytes of src, written into dst when it is given.
	 */
	public static byte[] leastSignificantBytes(byte[] src, byte[] dst, int n) {
		if (dst == null) {
			dst = new byte[n];
		}
		System.arraycopy(src, src.length - n, dst, 0, n);
		return dst;
	}

	/**
	 * The 8 big-endian bytes of value.
	 */
	public static byte[] longToByteArray(long value) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) value;
			value >>= 8;
		}
		return b;
	}

	public static byte[] concatBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * src copied to the start of dst (a new array of src's length when dst is null).
	 */
	public static byte[] copyOfByteArray(byte[] src, byte[] dst) {
		if (dst == null) {
			dst = new byte[src.length];
		}
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public static boolean compareByteArray(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
