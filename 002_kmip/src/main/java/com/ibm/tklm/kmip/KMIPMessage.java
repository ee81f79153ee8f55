/*
 * Models a KMIP message as one header plus an ordered list of batch items, and builds, merges and
 * checks such messages. Each static factory wraps one request payload under a fresh request header
 * through request, while emptyRequestMessage and addRequest assemble multi-item batches under
 * random 8-byte item IDs. Error responses come from setError, which mirrors each request item so a
 * client can match every failure to its item. init sets process-wide static state, the three
 * parsing flags and KMIPHeader.defaultVersion, so it must run before headers are created for the
 * configured version to apply. getKMIPStruct and checkParsed both walk the header first, then the
 * items in list order.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPActivateRequest;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPArchiveRequest;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCancelRequest;
import com.ibm.tklm.kmip.payloads.KMIPCertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPCheckRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDestroyRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationRequest;
import com.ibm.tklm.kmip.payloads.KMIPLocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPNotifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseRequest;
import com.ibm.tklm.kmip.payloads.KMIPPollRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecoverRequest;
import com.ibm.tklm.kmip.payloads.KMIPRegisterRequest;
import com.ibm.tklm.kmip.payloads.KMIPRekeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRequestPayload;
import com.ibm.tklm.kmip.payloads.KMIPRevokeRequest;
import com.ibm.tklm.kmip.payloads.KMIPValidateRequest;
import com.ibm.tklm.kmip.util.Utilities;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A KMIP message: a header and its batch items. The statics hold the parsing policy read by init
 * and build the request messages the proxies send.
 */
public class KMIPMessage {

	private static Logger logger = Logger.getLogger(KMIPMessage.class.getName());

	/**
	 * Parsing flags shared by every message in the process; only init assigns them, and the is...
	 * getters below expose them, so a change made by init applies to all later parsing rather than
	 * to one message.
	 */
	private static boolean forgivingParse = false;
	private static boolean overwriteOldValue = false;
	private static boolean ignoreUnknownObjects = false;
	/**
	 * One generator shared by all callers of getRandomID.
	 */
	private static SecureRandom random = new SecureRandom();

	private KMIPHeader header;
	private ArrayList<KMIPBatchItem> batchItems;

	/**
	 * A header without a Batch Count gets the number of items (0 for a null list); a parsed count
	 * is kept as it is.
	 */
	public KMIPMessage(KMIPHeader header, ArrayList<KMIPBatchItem> batchItems) {
		this.header = header;
		this.batchItems = batchItems;
		// Only a header lacking Batch Count is filled in, so a parsed count that disagrees with
		// the list stays as received: a parsed count of 3 with two items stays 3, while a built
		// header with two items gets 2.
		if (header != null && !header.hasBatchCount()) {
			header.setBatchCount(batchItems == null ? 0 : batchItems.size());
		}
	}

	/**
	 * An error response to request (which may be null) for the exception: the reason and message
	 * of a KMIPException, otherwise General Failure (256) with the exception's message.
	 */
	public KMIPMessage(Exception e, KMIPMessage request) {
		// Defaults to General Failure with the exception's own message; a KMIPException replaces
		// both and may carry a protocol version used when no request header exists.
		int reason = 256;
		String message = e.getMessage();
		KMIPProtocolVersion version = null;
		if (e instanceof KMIPException) {
			KMIPException ke = (KMIPException) e;
			reason = ke.getResultReason();
			message = ke.getResultMessage();
			version = ke.getProtocolVersion();
		}
		setError(request, reason, message, version);
	}

	private KMIPMessage() {
	}

	/**
	 * One failed item per request item, carrying its operation and unique id; a single item
	 * without operation when there is no request item.
	 */
	private void setError(KMIPMessage request, int reason, String message, KMIPProtocolVersion version) {
		// createResponseHeader takes the request header's version when present, else
		// KMIPHeader.defaultVersion, and stamps the current time.
		KMIPHeader requestHeader = (request == null) ? null : request.getHeader();
		header = KMIPHeader.createResponseHeader(requestHeader);
		// The exception's version is applied only when there is no request header; with a request
		// header, that header's version wins even if the exception carries another.
		if (requestHeader == null && version != null) {
			header.setProtocolVersion(version);
		}
		batchItems = new ArrayList<KMIPBatchItem>();
		if (request != null && request.getBatchItems() != null) {
			for (KMIPBatchItem item : request.getBatchItems()) {
				// Each failed item copies the request item's operation and Unique Batch Item ID,
				// so three request items give three failed items with the same IDs, all with the
				// same reason and message.
				batchItems.add(new KMIPBatchItem(item.getOperation(), item.getUniqueMessageID(), reason, message));
			}
		}
		// Covers a null request and a request with a null or empty item list, so every error
		// response carries at least one item, with null operation and null ID.
		if (batchItems.isEmpty()) {
			batchItems.add(new KMIPBatchItem((Integer) null, null, reason, message));
		}
		// Set explicitly because the private constructor path skips the count logic of the public
		// constructor and createResponseHeader builds no count.
		header.setBatchCount(batchItems.size());
	}

	/**
	 * Reads the parsing policy (KMIPForgivingParse, KMIPOverwriteOldValue,
	 * KMIPIgnoreUnknownObjects, all false by default) and the protocol version of new requests
	 * (KMIPVersionMajor, KMIPVersionMinor, default 1.0).
	 */
	public static void init(Properties props) {
		// Boolean.parseBoolean gives true only for "true" in any case; any other text, such as
		// "yes", leaves the flag false.
		forgivingParse = Boolean.parseBoolean(props.getProperty("KMIPForgivingParse", "false"));
		overwriteOldValue = Boolean.parseBoolean(props.getProperty("KMIPOverwriteOldValue", "false"));
		ignoreUnknownObjects = Boolean.parseBoolean(props.getProperty("KMIPIgnoreUnknownObjects", "false"));
		try {
			// Both numbers are parsed before defaultVersion is assigned, so a bad minor such as
			// "x" logs the error and leaves the old version whole instead of applying the major
			// alone; trim lets "1 " parse.
			int major = Integer.parseInt(props.getProperty("KMIPVersionMajor", "1").trim());
			int minor = Integer.parseInt(props.getProperty("KMIPVersionMinor", "0").trim());
			// Every later createRequestHeader, and createResponseHeader without a request version,
			// takes this value; headers built earlier keep their own version objects.
			KMIPHeader.defaultVersion = new KMIPProtocolVersion(major, minor);
		} catch (NumberFormatException e) {
			logger.error("Error parsing KMIP protocol version", e);
		}
	}

	public static boolean isForgivingParse() {
		return forgivingParse;
	}

	public static boolean isOverwriteOldValue() {
		return overwriteOldValue;
	}

	public static boolean isIgnoreUnknownObjects() {
		return ignoreUnknownObjects;
	}

	/**
	 * A random Unique Batch Item ID (8 bytes).
	 */
	public static byte[] getRandomID() {
		// Each call draws 8 fresh bytes from the shared generator; nothing here compares IDs, so
		// distinct IDs within a batch rest on chance.
		byte[] id = new byte[8];
		random.nextBytes(id);
		return id;
	}

	/**
	 * An error response to request (null when it could not be read) with the given result reason
	 * and message (may be null).
	 */
	public static KMIPMessage errorResponse(KMIPMessage request, int reason, String message) {
		// The private constructor leaves header and items unset; setError then fills both and sets
		// the count itself.
		KMIPMessage response = new KMIPMessage();
		response.setError(request, reason, message, null);
		return response;
	}

	/**
	 * A request message without items, for a batch that addRequest fills.
	 */
	public static KMIPMessage emptyRequestMessage() {
		return new KMIPMessage(KMIPHeader.createRequestHeader(), new ArrayList<KMIPBatchItem>());
	}

	private static KMIPMessage request(KMIPRequestPayload payload) {
		// createBody turns the payload into the item list, and the public constructor then sets
		// Batch Count from its size, 1 for a single payload.
		return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(payload));
	}

	public static KMIPMessage create(int objectType, Name[] names, KMIPAttribute[] attributes) {
		return request(new KMIPCreateRequest(objectType, names, attributes));
	}

	public static KMIPMessage createKeyPair(Name[] commonNames, KMIPAttribute[] commonAttributes, Name[] privateKeyNames,
			KMIPAttribute[] privateKeyAttributes, Name[] publicKeyNames, KMIPAttribute[] publicKeyAttributes) {
		return request(new KMIPCreateKeyPairRequest(commonNames, commonAttributes, privateKeyNames, privateKeyAttributes,
				publicKeyNames, publicKeyAttributes));
	}

	public static KMIPMessage registerCO(int objectType, Name[] names, KMIPAttribute[] attributes,
			KMIPManagedObject managedObject) {
		return request(new KMIPRegisterRequest(objectType, names, attributes, managedObject));
	}

	public static KMIPMessage rekey(String uniqueIdentifier, Integer offset, Name[] names, KMIPAttribute[] attributes) {
		return request(new KMIPRekeyRequest(uniqueIdentifier, offset, names, attributes));
	}

	public static KMIPMessage deriveKey(int objectType, int derivationMethod, KMIPDerivationParameters parameters,
			Name[] names, KMIPAttribute[] attributes, String... uniqueIdentifiers) {
		return request(new KMIPDeriveKeyRequest(objectType, derivationMethod, parameters, names, attributes,
				uniqueIdentifiers));
	}

	public static KMIPMessage certify(String uniqueIdentifier, int certificateRequestType, byte[] certificateRequest,
			Name[] names, KMIPAttribute[] attributes) {
		return request(new KMIPCertifyRequest(uniqueIdentifier, certificateRequestType, certificateRequest, names,
				attributes));
	}

	public static KMIPMessage reCertify(String uniqueIdentifier, int certificateRequestType, byte[] certificateRequest,
			Integer offset, Name[] names, KMIPAttribute[] attributes) {
		return request(new KMIPRecertifyRequest(uniqueIdentifier, certificateRequestType, certificateRequest, offset,
				names, attributes));
	}

	/**
	 * The second argument is the Locate request's Storage Status Mask.
	 */
	public static KMIPMessage locate(Integer maximumItems, Integer storageStatusMask, KMIPAttribute... attributes) {
		return request(new KMIPLocateRequest(maximumItems, storageStatusMask, attributes));
	}

	public static KMIPMessage check(String uniqueIdentifier, Long usageLimitsCount, Integer cryptographicUsageMask,
			Integer leaseTime) {
		return request(new KMIPCheckRequest(uniqueIdentifier, usageLimitsCount, cryptographicUsageMask, leaseTime));
	}

	/**
	 * A Get request; a Key Wrapping Specification is sent only when a wrapping method is given.
	 */
	public static KMIPMessage get(String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType,
			Integer wrappingMethod, String encryptionKeyUniqueIdentifier, CryptographicParameters encryptionParameters,
			String macSignatureKeyUniqueIdentifier, CryptographicParameters macSignatureParameters,
			String... attributeNames) {
		// Without a wrapping method the encryption and MAC key identifiers, their parameters and
		// the attribute names are all dropped.
		KMIPKeyWrappingSpecification wrapping = null;
		if (wrappingMethod != null) {
			wrapping = new KMIPKeyWrappingSpecification(wrappingMethod, encryptionKeyUniqueIdentifier,
					encryptionParameters, macSignatureKeyUniqueIdentifier, macSignatureParameters, attributeNames);
		}
		return request(new KMIPGetRequest(uniqueIdentifier, keyFormatType, keyCompressionType, wrapping));
	}

	public static KMIPMessage getAttributes(String uniqueIdentifier, String... attributeNames) {
		return request(new KMIPGetAttributesRequest(uniqueIdentifier, attributeNames));
	}

	public static KMIPMessage getAttributesList(String uniqueIdentifier) {
		return request(new KMIPGetAttributeListRequest(uniqueIdentifier));
	}

	public static KMIPMessage addAttribute(String uniqueIdentifier, String attributeName, KMIPAttributeValue value) {
		// Add passes a null attribute index; modifyAttribute passes the caller's index through.
		return request(new KMIPAddAttributeRequest(uniqueIdentifier, attribute(attributeName, null, value)));
	}

	public static KMIPMessage modifyAttribute(String uniqueIdentifier, String attributeName, Integer attributeIndex,
			KMIPAttributeValue value) {
		return request(new KMIPModifyAttributeRequest(uniqueIdentifier, attribute(attributeName, attributeIndex, value)));
	}

	/**
	 * Turns the checked KMIPException into an IllegalArgumentException that keeps its message and
	 * cause, so the public factories declare no checked exception.
	 */
	private static KMIPAttribute attribute(String name, Integer index, KMIPAttributeValue value) {
		try {
			return new KMIPAttribute(name, index, value);
		} catch (KMIPException e) {
			throw new IllegalArgumentException(MessageFormat.format("Error constructing KMIP Attribute object: {0}",
					e.getMessage()), e);
		}
	}

	public static KMIPMessage deleteAttribute(String uniqueIdentifier, String attributeName, Integer attributeIndex) {
		return request(new KMIPDeleteAttributeRequest(uniqueIdentifier, attributeName, attributeIndex));
	}

	public static KMIPMessage obtainLease(String uniqueIdentifier) {
		return request(new KMIPObtainLeaseRequest(uniqueIdentifier));
	}

	public static KMIPMessage getUsageAllocation(String uniqueIdentifier, Long usageLimitsCount) {
		return request(new KMIPGetUsageAllocationRequest(uniqueIdentifier, usageLimitsCount));
	}

	public static KMIPMessage activate(String uniqueIdentifier) {
		return request(new KMIPActivateRequest(uniqueIdentifier));
	}

	/**
	 * compromiseDate is in milliseconds since the epoch, as Date.getTime gives it; the request
	 * carries it as a Date-Time in seconds.
	 */
	public static KMIPMessage revoke(String uniqueIdentifier, int reason, String message, Long compromiseDate) {
		// Date takes milliseconds, so 1000L means one second after the epoch; null sends no
		// compromise date.
		Date date = (compromiseDate == null) ? null : new Date(compromiseDate.longValue());
		return request(new KMIPRevokeRequest(uniqueIdentifier, reason, message, date));
	}

	public static KMIPMessage delete(String uniqueIdentifier) {
		return request(new KMIPDestroyRequest(uniqueIdentifier));
	}

	public static KMIPMessage archive(String uniqueIdentifier) {
		return request(new KMIPArchiveRequest(uniqueIdentifier));
	}

	public static KMIPMessage recover(String uniqueIdentifier) {
		return request(new KMIPRecoverRequest(uniqueIdentifier));
	}

	public static KMIPMessage validate(X509Certificate[] certificates, String[] uniqueIdentifiers, Date validityDate) {
		return request(new KMIPValidateRequest(certificates, uniqueIdentifiers, validityDate));
	}

	/**
	 * A Query with the four query functions of KMIPQueryRequest, in its order.
	 */
	public static KMIPMessage queryCapabilities(boolean queryOperations, boolean queryObjects,
			boolean queryServerInformation, boolean queryApplicationNamespaces) {
		return request(new KMIPQueryRequest(queryOperations, queryObjects, queryServerInformation,
				queryApplicationNamespaces));
	}

	public static KMIPMessage cancelRequest(byte[] asynchronousCorrelationValue) {
		return request(new KMIPCancelRequest(asynchronousCorrelationValue));
	}

	public static KMIPMessage poll(byte[] asynchronousCorrelationValue) {
		return request(new KMIPPollRequest(asynchronousCorrelationValue));
	}

	public static KMIPMessage notify(String uniqueIdentifier, KMIPAttribute... attributes) {
		return request(new KMIPNotifyRequest(uniqueIdentifier, attributes));
	}

	public static KMIPMessage put(String uniqueIdentifier, int putFunction, String replacedUniqueIdentifier,
			KMIPManagedObject managedObject, KMIPAttribute... attributes) {
		return request(new KMIPPutRequest(uniqueIdentifier, putFunction, replacedUniqueIdentifier, managedObject,
				attributes));
	}

	public KMIPHeader getHeader() {
		return header;
	}

	public ArrayList<KMIPBatchItem> getBatchItems() {
		return batchItems;
	}

	/**
	 * Request or response, as the header says.
	 */
	public boolean isRequest() throws KMIPException {
		// The public constructor accepts a null header, so this reports reason 4 instead of a
		// NullPointerException further on.
		if (header == null) {
			throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
		}
		return header.isRequest();
	}

	/**
	 * Appends the request items of message to this batch, each under a new random Unique Batch
	 * Item ID, and returns the ID (of the last one).
	 */
	public byte[] addRequest(KMIPMessage message) {
		// A message whose item list was null gets one here before items are appended.
		if (batchItems == null) {
			batchItems = new ArrayList<KMIPBatchItem>();
		}
		byte[] id = null;
		// Each item of message is moved into this batch and its ID overwritten in place, so both
		// messages share the same item objects; a message with no items adds nothing and the
		// method returns null.
		for (KMIPBatchItem item : message.getBatchItems()) {
			id = getRandomID();
			item.setUniqueMessageID(id);
			batchItems.add(item);
		}
		// Recounted from the whole list, so two existing items plus three added gives 5.
		header.setBatchCount(batchItems.size());
		// Only the last added item's ID is returned; the earlier IDs stay readable on the items
		// themselves.
		return id;
	}

	/**
	 * This and the setters below write straight into the header, so they need a non-null header.
	 */
	public void setAsynchronous(Boolean asynchronous) {
		header.setAsynchronousIndicator(asynchronous);
	}

	public void setBatchOrderOption(Boolean batchOrder) {
		header.setBatchOrderOption(batchOrder);
	}

	public void setBatchErrorContinuationOption(Integer option) {
		header.setBatchErrorContinuationOption(option);
	}

	public void setAuthenticationCredential(KMIPCredential credential) {
		header.setAuthenticationCredential(credential);
	}

	/**
	 * The Request Message (0x420078) or Response Message (0x42007B) structure: the header, then
	 * the batch items in order.
	 */
	public KMIPDataStruct getKMIPStruct() throws KMIPException {
		// isRequest runs first, so a null header throws KMIPException before the header is
		// encoded.
		KMIPDataStruct message = new KMIPDataStruct(isRequest() ? 0x420078 : 0x42007B);
		message.add(header.getKMIPDataTypeObject());
		if (batchItems != null) {
			for (KMIPBatchItem item : batchItems) {
				message.add(item.getKMIPDataTypeObject());
			}
		}
		return message;
	}

	/**
	 * Checks the header, then each batch item.
	 */
	public void checkParsed() throws KMIPException {
		if (header == null) {
			throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
		}
		header.checkParsed();
		// A null item list passes; Batch Count is not compared with the list size here.
		if (batchItems != null) {
			for (KMIPBatchItem item : batchItems) {
				item.checkParsed();
			}
		}
	}

	@Override
	public String toString() {
		// getKMIPStruct throws here only for a null header, so the fallback prints the header as
		// "null" followed by each item's one-line form.
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPStruct(), 0);
		} catch (KMIPException e) {
			StringBuilder sb = new StringBuilder("KMIPMessage { ");
			sb.append(header);
			if (batchItems != null) {
				for (KMIPBatchItem item : batchItems) {
					sb.append(item.toOnelineString());
				}
			}
			sb.append(" } ");
			return sb.toString();
		}
	}
}
