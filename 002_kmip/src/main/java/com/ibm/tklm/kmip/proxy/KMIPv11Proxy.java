package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11AddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11CertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * KMIP 1.1 proxy. The static create*Message methods build request messages without sending them.
 * The instance methods send them through process and parse the single batch item in the reply.
 */
public class KMIPv11Proxy extends KMIPProxy { // NO_UCD (use default)

	private static final Logger logger = Logger.getLogger(KMIPv11Proxy.class
			.getName());

	/**
	 * The constructor stores this on the proxy. Subclasses overwrite it with their own version.
	 */
	protected static final KMIPProtocolVersion version11 = new KMIPProtocolVersion(
			1, 1);

	/**
	 * Sets up the shared KMIPConfig singleton from the JVM system properties, filling in a payload
	 * parser and version 1.1 where they are missing. Any exception is logged rather than thrown,
	 * so construction always completes.
	 */
	public KMIPv11Proxy() {
		KMIPConfig config;
		try {
			config = KMIPConfig.getInstance();
			Properties sysprops = null;
			try {
				// System.getProperties returns the JVM's own properties object, so defaults
				// written below are visible to the whole process.
				sysprops = System.getProperties();

			} catch (Exception e) {
				logger.error("Error reading system properties, ignoring", e);
				// An empty set still lets the parser and version defaults below be applied.
				sysprops = new Properties();

			}
			// A parser already chosen by the caller or the environment is left alone.
			if (!sysprops.containsKey("KMIPPayloadParsingClass")) {
				sysprops.put("KMIPPayloadParsingClass",
						"com.ibm.tklm.kmip.parser.KMIPv11DefaultPayloadParser");

			}
			// This value is logged both before and after setVersion, which shows whether a default
			// was filled in.
			logger.debug(sysprops.getProperty("KMIPVersionMajor"));
			sysprops = setVersion(sysprops);
			logger.debug(sysprops.getProperty("KMIPVersionMajor"));

			// Must follow setVersion so that the configuration sees both version keys.
			config.init(sysprops);
		} catch (Exception e) {
			logger.error("Error configurating KMIP", e);

		}
		// Kept outside the try, so the version is set even when configuration fails.
		this.version = version11;
	}

	/**
	 * Reinitializes the shared configuration from caller properties. Null is treated as an empty
	 * set, which yields version 1.1. setVersion writes its defaults into the object passed in.
	 */
	@Override
	public void init(Properties sysprops) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException, KMIPException {

		KMIPConfig config = KMIPConfig.getInstance();
		if (null == sysprops) {
			sysprops = new Properties();

		}
		sysprops = setVersion(sysprops);
		config.init(sysprops);
	}

	/**
	 * Adds KMIPVersionMajor and KMIPVersionMinor only where they are absent; existing values are
	 * never changed. Mutates and returns the same object. Example: {KMIPVersionMinor=0} becomes
	 * {KMIPVersionMajor=1, KMIPVersionMinor=0}. Subclasses override this method to change the
	 * default minor version.
	 */
	protected Properties setVersion(Properties sysprops) {
		// setup major and minor versions if needed

		if (sysprops.containsKey("KMIPVersionMajor")) {
			String major = sysprops.getProperty("KMIPVersionMajor");

			logger.debug(MessageFormat.format(
					"System properties defined KMIP Version Major to {0}",
					major));
		} else {
			logger.debug(MessageFormat
					.format("KMIP Version Major not defined in system properties, setting it to {0}",
							Integer.valueOf(1)));
			// Properties holds strings, so the number is stored as "1".
			sysprops.setProperty("KMIPVersionMajor", "1");

		}
		if (sysprops.containsKey("KMIPVersionMinor")) {
			String minor = sysprops.getProperty("KMIPVersionMinor");

			logger.debug(MessageFormat.format(
					"System properties defined KMIP Version Minor to {0}",
					minor));
		} else {
			logger.debug(MessageFormat
					.format("KMIP Version Minor not defined in system properties, setting it to {0}",
							Integer.valueOf(1)));
			// With no keys present the result is version 1.1.
			sysprops.setProperty("KMIPVersionMinor", "1");
		}
		return sysprops;
	}

	/**
	 * Builds an Add Attribute request for one attribute. A null attributeName or attributeValue
	 * throws IllegalArgumentException.
	 */
	public static KMIPMessage createAddAttributeRequest(String uniqueIdentifier, String attributeName, KMIPAttributeValue attributeValue)
	{
		// A null identifier is not rejected; it is logged and passed through as it is.
		if (null == uniqueIdentifier) {
			logger.debug(KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

		}
		if (null == attributeName) {
			IllegalArgumentException ie;
			ie = new IllegalArgumentException(
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));

			throw ie;
		}
		if (null == attributeValue) {
			IllegalArgumentException ie;
			ie = new IllegalArgumentException(
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE"));

			throw ie;
		}

		KMIPMessage requestMessage;

		// Building the attribute can throw the checked KMIPException. It is rethrown as
		// IllegalArgumentException so that this method declares no checked exceptions.
		try {
			requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
					KMIPBatchItem.createBody(new KMIPv11AddAttributeRequest(
							uniqueIdentifier, new KMIPAttribute(attributeName,
									-1, attributeValue))));
			return requestMessage;
		} catch (KMIPException e) {
			String errormsg = MessageFormat.format(
					"Error constructing KMIP Attribute object: {0}",
					e.getMessage());
			throw new IllegalArgumentException(errormsg, e);
		}

	}

	/**
	 * <table border="1">
	 * <tbody>
	 * 
	 * <tr>
	 * <th class="TableCellVert" align="left"><b>Required</b> <b>Object</b>
	 * </th>
	 * <th><b>Attribute</b></th>
	 * <th class="TableCellVert" align="left"><b> Required attribute </b></th>
	 * <th class="TableCellVert" align="left"><b> Multiple Instances </b></th>
	 * <th class="TableCellVert" align="left"><b>Notes </b></th>
	 * 
	 * </tr>
	 * 
	 * <tr>
	 * <td>Certificate</td>
	 * <td>Certificate Type</td>
	 * <td>Yes</td>
	 * <td>No</td>
	 * <td>The Object Type attribute of the Certificate is set to the
	 * Certificate Type in the request.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>Certificate</td>
	 * <td>Any</td>
	 * <td>No</td>
	 * <td>No</td>
	 * <td>The specified attribute of the newly created Certificate is set to
	 * the requested value.</td>
	 * </tr>
	 * 
	 * 
	 * </tbody>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1"
	 * style="float: left; margin-right: 1em">
	 * <tr>
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Request Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Unique Identifier</td>
	 * <td>Optional</td>
	 * <td>Text String</td>
	 * <td>Determines the Public Key or Certificate Request, if any, to be used
	 * to create the Certificate. It is only REQUIRED if used with a Private Key
	 * or a Certificate. It is OPTIONAL otherwise.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Certificate Request Type</td>
	 * <td>Optional</td>
	 * <td>Enumeration</td>
	 * <td>Type of certificate request. REQUIRED if Certificate Request is
	 * specified.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Certificate Request</td>
	 * <td>Optional</td>
	 * <td>Byte String</td>
	 * <td>PKCS#10 or CRMF Certificate Request to be used to create the
	 * Certificate. Used with symmetric keys of Private Keys.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Attribute to be associated with the newly created Certificate.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Name</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Name of the attribute</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Value</td>
	 * <td>Required</td>
	 * <td>*</td>
	 * <td>Value of the attribute</td>
	 * </tr>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1">
	 * <tr valign="top">
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Response Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Unique Identifier of the newly created Certificate (see Section 3.1).
	 * </td>
	 * </tr>
	 * </table>
	 * 
	 * @param uniqueIdentifier
	 * @param certificateType
	 * @param certificateRequest
	 * @param certificateRequestType
	 * @param attributes
	 * @param changedAttributes
	 * @return
	 * @throws KMIPProxyException
	 * @throws KMIPPendingException
	 */
	@Override
	public String certify(String uniqueIdentifier, int certificateType,
			byte[] certificateRequest, Name[] certificateRequestType,
			KMIPAttribute[] attributes,
			ArrayList<KMIPAttribute> changedAttributes)
			throws KMIPProxyException, KMIPPendingException {

		// Builds the Certify request, sends it, and hands the response and changedAttributes to
		// certifyResponse.
		KMIPMessage requestMessage = createCertifyRequestMessage(uniqueIdentifier,
				certificateType, certificateRequest, certificateRequestType,
				attributes);

		KMIPMessage responseMessage = process(requestMessage);

		return certifyResponse(responseMessage, changedAttributes);
	}
	
	/**
	 * Static builder for a Certify request. certificateRequest and attributes must not both be
	 * null, otherwise IllegalArgumentException is thrown. A null uniqueIdentifier is only logged.
	 */
	public static KMIPMessage createCertifyRequestMessage(String uniqueIdentifier, int certificateType,
			byte[] certificateRequest, Name[] certificateRequestType,
			KMIPAttribute[] attributes) {

		if (null == uniqueIdentifier) {
			logger.debug(KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

		}
		// Either argument alone is enough. An empty attributes array counts as given and passes
		// this check.
		if ((null == certificateRequest) && (null == attributes)) {
			IllegalArgumentException e;
			String format = "At least one of the following must be specified: {0}, {1}";
			String errorText = MessageFormat.format(format, KMIPText
					.getFieldName("KMIPText.FIELD_CERTIFICATE_REQUEST"),
					KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE"));
			e = new IllegalArgumentException(errorText);
			throw e;
		}
		
		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPv11CertifyRequest(uniqueIdentifier, certificateType,
						certificateRequest, certificateRequestType,
						attributes)));
		return requestMessage;

	}

	/**
	 * Builds the Poll request for the pending batch item and sends it through this proxy.
	 */
	@Override
	protected KMIPMessage processPoll(byte[] batchItemID)
			throws KMIPProxyException, KMIPPendingException {
		return process(KMIPMessage.poll(batchItemID));
	}

	/**
	 * <table border="1">
	 * <tbody>
	 *
	 * <tr>
	 * <th class="TableCellVert" align="left"><b>Required</b> <b>Object(s)</b>
	 * </th>
	 * <th><b>Attribute</b></th>
	 * <th class="TableCellVert" align="left"><b> Required attribute </b></th>
	 * <th class="TableCellVert" align="left"><b> Multiple Instances </b></th>
	 * <th class="TableCellVert" align="left"><b> All Instances Required</b></th>
	 * <th class="TableCellVert" align="left"><b> Notes </b></th>
	 *
	 * </tr>
	 *
	 * <tr>
	 * <td>Symmetric Key, Private Key, Public Key, Template, Secret Data, Opaque
	 * Object, or Certificate</td>
	 * <td>Cryptographic Algorithm</td>
	 * <td>Yes</td>
	 * <td>No</td>
	 * <td>N/A&nbsp;</td>
	 * <td>The specified attributes match those of the specified Managed Object.</td>
	 * </tr>
	 *
	 * <tr>
	 * <td>Symmetric Key or Private Key</td>
	 * <td>Cryptographic Length</td>
	 * <td>Yes</td>
	 * <td>No</td>
	 * <td>N/A&nbsp;</td>
	 * <td>The specified attributes match those of the specified Managed Object.</td>
	 * </tr>
	 *
	 * <tr>
	 * <td>Symmetric Key, Private Key, Public Key, Template, Secret Data, Opaque
	 * Object, or Certificate</td>
	 * <td>Attribute Name</td>
	 * <td>Yes</td>
	 * <td>Yes, by repeating the Attribute structure</td>
	 * <td>N/A&nbsp;</td>
	 * <td>The specified attributes match those of the specified Managed Object.</td>
	 * </tr>
	 *
	 * </tbody>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1"
	 * style="float: left; margin-right: 1em">
	 * <tr>
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Request Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Maximum Items</td>
	 * <td>Optional</td>
	 * <td>Integer</td>
	 * <td>Maximum number of object identifiers the server should return</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Offset Items</td>
	 * <td>Optional</td>
	 * <td>Integer</td>
	 * <td>Number of object identifiers to skip prior to returning identifiers</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Storage Status Mask</td>
	 * <td>Optional</td>
	 * <td>Integer</td>
	 * <td>An bit mask that indicates whether on-line or archived objects are to be searched.
	 * The value of the bit mask is determined by adding together the bits
	 * that correspond to the instances of the storage status attribute
	 * in the <code>&lt;Attribute&gt;</code> structure of the object.</td>
	 * </tr>

	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>An attribute to be matched.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Name</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Name of the attribute</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Value</td>
	 * <td>Required</td>
	 * <td>*</td>
	 * <td>Value of the attribute</td>
	 * </tr>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1">
	 * <tr valign="top">
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Response Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Unique Identifier</td>
	 * <td>Optional</td>
	 * <td>Text String</td>
	 * <td>Unique Identifier of an object published by the server.</td>
	 * </tr>
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Located Items</td>
	 * <td>Optional</td>
	 * <td>Integer</td>
	 * <td>Total number of located and identified items</td>
	 * </tr>
	 * </table>
	 *
	 * @param maximumItems
	 *            maximum number of object identifiers the server should return
	 * @param offsetItems
	 *            number of object identifiers to skip prior to returning
	 *            identifiers
	 * @param storageStatusMask
	 * 			  <li> 1 = on-line </li> 
	 * 			  <li> 2 = archived </li>
	 * @param attributes
	 *            list of attributes to match
	 * @return an array of object identifiers
	 * @throws KMIPProxyException 
	 * @throws KMIPPendingException 
	 * @throws KMIPException
	 *             if communications break down, the responses are unexpected or
	 *             flawed or the server returns an error result reason
	 */
	public String[] locate(Integer maximumItems, Integer offsetItems, Integer storageStatusMask,
			KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException {
		// The three Integer parameters are forwarded to KMIPv11LocateRequest without being checked
		// here.
		KMIPMessage requestMessage = createLocateRequestMessage(maximumItems, offsetItems, storageStatusMask, attributes);
		KMIPMessage responseMessage = process(requestMessage);
		return locateResponse(responseMessage);
	}
	
	/**
	 * Static builder for a Locate request. It performs no validation.
	 */
	public static KMIPMessage createLocateRequestMessage(Integer maximumItems, Integer offsetItems, Integer storageStatusMask,
			KMIPAttribute... attributes) {
		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPv11LocateRequest(
						maximumItems, offsetItems, storageStatusMask, attributes)));
		return requestMessage;
	}

	/**
	 * <table border="1">
	 * <ul>
	 * <li>Public Key, Private Key</li>
	 * </ul>
	 * </td>
	 *
	 *
	 * </tr>
	 *
	 *
	 * </tbody>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1"
	 * style="float: left; margin-right: 1em">
	 * <tr>
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Request Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Private Key Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Determines the Private Key to be re-keyed to a new Private Key.</td>
	 * </tr>
	 *
	 *
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Offset</td>
	 * <td>Optional</td>
	 * <td>Interval</td>
	 *  <td>The difference between the Initial Date and
	 * the Activation Date of the replacement Key Pair.</td></td>
	 * </tr>
	 *
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Name to be assigned to the generated Key Pair.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Value</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Type</td>
	 * <td>Required</td>
	 * <td>Enumeration</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 *
	 *
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Common Attribute to be associated with the newly created Symmetric
	 * Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Name</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Name of the attribute.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Value</td>
	 * <td>Required</td>
	 * <td>*</td>
	 * <td>Value of the attribute.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>&nbsp;</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Attribute to be associated with the newly created Private Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Name to be assigned to the generated Private Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Value</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Type</td>
	 * <td>Required</td>
	 * <td>Enumeration</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>&nbsp;</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Attribute to be associated with the newly created Public Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td> Name to be assigned to the generated Public Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Value</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Type</td>
	 * <td>Required</td>
	 * <td>Enumeration</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1">
	 * <tr valign="top">
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Response Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 *
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Private Key Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>The Unique Identifier of the newly generated Private Key.</td>
	 * </tr>
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Public Key Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>The Unique Identifier of the newly generated Public Key.</td>
	 * </tr>
	 
	 * </table>
	 *
	 * @param uniqueIdentifier
	 * @param offset
	 * @param privateKeyNames
	 * @param privateKeyattributes
	 * @param publicKeyNames
	 * @param publicKeyattributes
	 * @param privateKeyChangedAttributes
	 * @param publicKeyChangedAttributes
	 * @return
	 * @throws KMIPProxyException
	 * @throws KMIPPendingException
	 */

	public String[] rekeyKeyPair(String uniqueIdentifier, Integer offset,
			Name[] privateKeyNames, KMIPAttribute[] privateKeyattributes,
			Name[] publicKeyNames, KMIPAttribute[] publicKeyattributes,
			Name[] commonNames, KMIPAttribute[] commonAttributes,
			ArrayList<KMIPAttribute> privateKeyChangedAttributes,
			ArrayList<KMIPAttribute> publicKeyChangedAttributes)
			throws KMIPProxyException, KMIPPendingException {


		// Builds and sends a Re-key Key Pair request. The parsed response fills the two
		// changed-attribute lists.
		KMIPMessage requestMessage = createRekeyKeyPairMessage(uniqueIdentifier,
                offset, commonNames, commonAttributes, privateKeyNames,
                privateKeyattributes, publicKeyNames, publicKeyattributes);

		KMIPMessage responseMessage = process(requestMessage);

		return rekeyKeyPairResponse(responseMessage, privateKeyChangedAttributes,
                publicKeyChangedAttributes);
	}

	/**
	 * Static builder for a Re-key Key Pair request. Every argument is forwarded to
	 * KMIPv11RekeyKeyPairRequest without checks.
	 */
	public static KMIPMessage createRekeyKeyPairMessage(String uniqueIdentifier, Integer offset,
			Name[] commonTemplateNames, KMIPAttribute[] commonattributes,
			Name[] privateKeyNames, KMIPAttribute[] privateKeyattributes,
			Name[] publicKeyNames, KMIPAttribute[] publicKeyattributes) {
		
		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPv11RekeyKeyPairRequest(
						uniqueIdentifier, offset, commonTemplateNames,
						commonattributes, privateKeyNames,
						privateKeyattributes, publicKeyNames,
						publicKeyattributes)));
		return requestMessage;
	}



	/**
	 * <table border="1">
	 * <ul>
	 * <li>Public Key, Private Key</li>
	 * </ul>
	 * </td>
	 *
	 *
	 * </tr>
	 *
	 *
	 * </tbody>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1"
	 * style="float: left; margin-right: 1em">
	 * <tr>
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Request Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Private Key Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Determines the Private Key to be re-keyed to a new Private Key.</td>
	 * </tr>
	 *
	 *
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Offset</td>
	 * <td>Optional</td>
	 * <td>Interval</td>
	 *  <td>The difference between the Initial Date and
	 * the Activation Date of the replacement Key Pair.</td></td>
	 * </tr>
	 *
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Name to be assigned to the generated Key Pair.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Value</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Type</td>
	 * <td>Required</td>
	 * <td>Enumeration</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 *
	 *
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Common Attribute to be associated with the newly created Symmetric
	 * Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Name</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>Name of the attribute.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Attribute Value</td>
	 * <td>Required</td>
	 * <td>*</td>
	 * <td>Value of the attribute.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>&nbsp;</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Attribute to be associated with the newly created Private Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Name to be assigned to the generated Private Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Value</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Type</td>
	 * <td>Required</td>
	 * <td>Enumeration</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>&nbsp;</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td>Attribute to be associated with the newly created Public Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name</td>
	 * <td>Optional</td>
	 * <td>Structure</td>
	 * <td> Name to be assigned to the generated Public Key.</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Value</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>Name Type</td>
	 * <td>Required</td>
	 * <td>Enumeration</td>
	 * <td>As per individual definition (see [KMIP-AttrVal])</td>
	 * </tr>
	 * </table>
	 * <table summary="" cellpadding="0" cellspacing="0" border="1">
	 * <tr valign="top">
	 * <td width="20">&nbsp;</td>
	 * <td width="200"><b>Response Payload</b></td>
	 * <td width="200"><b>Status</b></td>
	 * <td width="75"><b>Type</b></td>
	 * <td width="200"><b>Definition</b></td>
	 * </tr>
	 *
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Private Key Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>The Unique Identifier of the newly generated Private Key.</td>
	 * </tr>
	 * <tr valign="top">
	 * <td>&nbsp;</td>
	 * <td>Public Key Unique Identifier</td>
	 * <td>Required</td>
	 * <td>Text String</td>
	 * <td>The Unique Identifier of the newly generated Public Key.</td>
	 * </tr>
	 * </table>
	 *
	 * @param responseMessage rekey response kmip message
	 * @param privateKeyChangedAttributes
	 * @param publicKeyChangedAttributes
	 * @return
	 * @throws KMIPProxyException
	 * @throws KMIPPendingException
	 */

	protected String[] rekeyKeyPairResponse(KMIPMessage responseMessage,
			ArrayList<KMIPAttribute> privateKeyChangedAttributes,
			ArrayList<KMIPAttribute> publicKeyChangedAttributes)
			throws KMIPProxyException, KMIPPendingException {

		// An empty batching response gives null instead of an identifier pair.
		if (responseEmptyAndBatching(responseMessage))
			return null;
		KMIPv11RekeyKeyPairResponse successResponse;
		try {
			// A KMIPCheckException while extracting the payload becomes a KMIPProxyException.
			successResponse = ((KMIPv11RekeyKeyPairResponse) (Utilities
					.getSingleBatchItemPayload(responseMessage, KMIPOperation.RekeyKeyPair)));
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(11,
					Messages.getString("KMIPProxy.43"),
					responseMessage, e);

		}
		String privateKeyUniqueIdentifier = successResponse
                .getPrivateKeyUniqueIdentifier();
		String publicKeyUniqueIdentifier = successResponse
                .getPublicKeyUniqueIdentifier();
		// The private key list is filled before the public one. A failure in either is rethrown
		// with code 4, so the private list may already hold entries when the public step fails.
		try {
			getChangedAttributes(successResponse.getPrivateKeyAttributes(),
                    privateKeyChangedAttributes);
			getChangedAttributes(successResponse.getPublicKeyAttributes(),
                    publicKeyChangedAttributes);
		} catch (KMIPException e) {
			throw new KMIPProxyException(4,
                    e.getMessage(), responseMessage, e);
		}
		// The order is fixed: index 0 is the new private key identifier and index 1 is the new
		// public key identifier.
		return new String[] { privateKeyUniqueIdentifier,
                publicKeyUniqueIdentifier };
	}

	/**
	 * Sends a KMIP 1.1 Query with six option flags and returns the parsed response, or null for an
	 * empty batching response.
	 */
	public KMIPv11QueryResponse query(boolean queryOption1,
			boolean queryOption2, boolean queryOption3, boolean queryOption4,
			boolean queryOption5, boolean queryOption6)
			throws KMIPProxyException, KMIPPendingException {

		KMIPMessage requestMessage = createQueryMessage(queryOption1,
				queryOption2, queryOption3, queryOption4, queryOption5,
				queryOption6);

		KMIPMessage responseMessage = process(requestMessage);

		return queryResponse(responseMessage);
	}


	/**
	 * @param queryOption1
	 * 		if true caller asks server to return the list of operations it supports. 
	 * @param queryOption2
	 * 		if true caller asks server to return the list of objects it supports. 
	 * @param queryOption3
	 * 		if true caller asks server to returned the application namespaces it supports. 
	 * @param queryOption4
	 * 		if true caller asks server to return extension information about vendor specific operations.
	 * @param queryOption5
	 * 		if true caller asks server to return the list of key compression types it supports. 
	 * @param queryOption6
	 * 		if true caller asks server to return the list of product details it supports. 
	 * @return
	 */
	public static KMIPMessage createQueryMessage(boolean queryOption1, boolean queryOption2,
			boolean queryOption3, boolean queryOption4, boolean queryOption5,
			boolean queryOption6) {

		// Static builder. Each flag asks the server for one category of information, as listed
		// above.
		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPv11QueryRequest(
						queryOption1, queryOption2, queryOption3,
						queryOption4, queryOption5, queryOption6)));
		return requestMessage;
	}

	/**
	 * KMIPv12Proxy overrides this method to narrow the result to its 1.2 response type.
	 */
	@Override
	protected KMIPv11QueryResponse queryResponse(KMIPMessage responseMessage)
			throws KMIPProxyException, KMIPPendingException {
		if (responseEmptyAndBatching(responseMessage))
			return null;
		Object response = null;
		try {
			// Only KMIPCheckException is mapped to a proxy error, with code 11, the code the other
			// response parsers here also use.
			response = (KMIPv11QueryResponse) (Utilities
					.getSingleBatchItemPayload(responseMessage, KMIPOperation.Query));
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(11,
					"Unexpected Query response", responseMessage,
					e);

		}
		return (KMIPv11QueryResponse) response;
	}

	/**
	 * Sends Discover Versions with the client's versions. The result is null for an empty batching
	 * response or when no versions come back, never an empty array.
	 */
	public KMIPProtocolVersion[] discoverVersions(
			KMIPProtocolVersion... sourceProtocolVersions)
			throws KMIPProxyException, KMIPPendingException {
		KMIPMessage requestMessage = createDiscoverVersionsMessage(sourceProtocolVersions);
		KMIPMessage responseMessage = process(requestMessage);
		return discoverVersionsResponse(responseMessage);
	}

	public static KMIPMessage createDiscoverVersionsMessage(
			KMIPProtocolVersion... sourceProtocolVersions) {
		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPv11DiscoverVersionsRequest(
						sourceProtocolVersions)));
		return requestMessage;
	}

	protected KMIPProtocolVersion[] discoverVersionsResponse(
			KMIPMessage responseMessage)
			throws KMIPProxyException, KMIPPendingException {
		// An empty batching response gives null, the same value as "no versions".
		if (responseEmptyAndBatching(responseMessage))
			return null;
		KMIPv11DiscoverVersionsResponse successResponse;
		try {
			successResponse = ((KMIPv11DiscoverVersionsResponse) (Utilities
					.getSingleBatchItemPayload(responseMessage,
							KMIPOperation.DiscoverVersions)));
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(11,
					"Unexpected Discover Versions response", responseMessage,
					e);

		}
		ArrayList<KMIPProtocolVersion> list = successResponse.getProtocolVersions();

		// A missing or empty list gives null, so callers must check for null rather than for
		// length 0.
		if ((null == list) || (list.size() == 0))
			return null;

		// The copy keeps the versions in the order the server listed them.
		KMIPProtocolVersion[] returnedVersions = new KMIPProtocolVersion[list.size()];
		for (int index = 0; index < list.size(); index++)
			returnedVersions[index] = list.get(index);

		return returnedVersions;
	}

	/**
	 * Get with key wrapping plus an encoding option. Without an encoding option the call goes to
	 * the base KMIPProxy version unchanged.
	 */
	public KMIPManagedObject getWrapped(String uniqueIdentifier,
			Integer keyFormatType, Integer keyCompressionType,
			Integer wrappingMethod, String encryptionKeyUniqueIdentifer,
			CryptographicParameters encryptionKeyCryptographicParameters,
			String macSignatureKeyUniqueIdentifer,
			CryptographicParameters macSignatureKeyCryptographicParameters,
			Integer encodingOption, String... attributeName)
			throws KMIPProxyException, KMIPPendingException {
		// The base request has no encoding option field, so it is used only when none is given.
		if (encodingOption == null) {
			return super.getWrapped(uniqueIdentifier, keyFormatType,
					keyCompressionType, wrappingMethod, encryptionKeyUniqueIdentifer,
					encryptionKeyCryptographicParameters,
					macSignatureKeyUniqueIdentifer,
					macSignatureKeyCryptographicParameters,
					attributeName);
		}

		// A null identifier is only logged and is still sent.
		if (uniqueIdentifier == null) {
			logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}

		KMIPv11KeyWrappingSpecification kws = null;

		// When wrappingMethod is null, no wrapping specification is built and every wrapping
		// argument, encodingOption included, is left out of the request.
		if (wrappingMethod != null)
			kws = new KMIPv11KeyWrappingSpecification(wrappingMethod,
					encryptionKeyUniqueIdentifer,
					encryptionKeyCryptographicParameters,
					macSignatureKeyUniqueIdentifer,
					macSignatureKeyCryptographicParameters,
					encodingOption,
					attributeName);
		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPGetRequest(uniqueIdentifier, keyFormatType, keyCompressionType, kws)));

		KMIPMessage responseMessage = process(requestMessage);

		KMIPManagedObject mo = getResponse(responseMessage, uniqueIdentifier, null);

		return mo;

	}
	
}
