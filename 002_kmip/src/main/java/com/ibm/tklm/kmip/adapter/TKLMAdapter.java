/*
 * Carries out the KMIP request of each batch item on the server's stored objects. Each operation
 * casts the item's payload to its request class, reads its object through load, loadOnline or
 * loadCryptographic, and changes it. It then persists the result with store (new objects) or
 * update (changed ones) and builds the response payload. Attributes cross between the wire form
 * and the server's form through toServer and toWire; new objects take their attributes from
 * template and, for replacements, from successor. The only mutable state the operations share is
 * the per-thread ID Placeholder: startTransaction and endTransaction clear it, and loading,
 * storing, a successful locate and issuing set it, so a later item naming no object works on it.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMManagedObject;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation.ContactInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest.DigestValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason.RevocationReasonValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsUnit;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer.IssuerValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject.SubjectValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CertificateIssuer;
import com.ibm.tklm.kmip.attributes.CertificateSubject;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Primitive;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentSymmetricKey;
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
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.kmipadapter.KLMv11AdapterInterface;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.payloads.KMIPActivateRequest;
import com.ibm.tklm.kmip.payloads.KMIPActivateResponse;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPArchiveRequest;
import com.ibm.tklm.kmip.payloads.KMIPArchiveResponse;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCancelRequest;
import com.ibm.tklm.kmip.payloads.KMIPCancelResponse;
import com.ibm.tklm.kmip.payloads.KMIPCertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPCertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPCheckRequest;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPDestroyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDestroyResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationResponse;
import com.ibm.tklm.kmip.payloads.KMIPLocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPLocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseResponse;
import com.ibm.tklm.kmip.payloads.KMIPQueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecoverRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecoverResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterRequest;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPRekeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRekeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.payloads.KMIPRevokeRequest;
import com.ibm.tklm.kmip.payloads.KMIPRevokeResponse;
import com.ibm.tklm.kmip.payloads.KMIPValidateRequest;
import com.ibm.tklm.kmip.payloads.KMIPValidateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.util.CryptoUtilities;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntitySearch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * The server's side of KMIP: carries out each operation KMIPDispatcher hands over on the server's
 * own objects, stored through KMIPService and found through KmipEntitySearch, converting between
 * the KMIP classes of the wire and the server's value objects. Results, result reasons and state
 * changes follow KMIP 1.0 to 1.2. Every operation is answered synchronously, so nothing is ever
 * pending. Within one message, an operation without a Unique Identifier works on the object the
 * previous one created or named (the ID Placeholder).
 */
public class TKLMAdapter implements KLMv11AdapterInterface {
	private static Logger logger = Logger.getLogger(TKLMAdapter.class.getName());

	// KMIP result reasons
	private static final int ITEM_NOT_FOUND = 1;
	private static final int OPERATION_NOT_SUPPORTED = 5;
	private static final int INVALID_FIELD = 7;
	private static final int FEATURE_NOT_SUPPORTED = 8;
	private static final int CRYPTOGRAPHIC_FAILURE = 10;
	private static final int ILLEGAL_OPERATION = 11;
	private static final int PERMISSION_DENIED = 12;
	private static final int OBJECT_ARCHIVED = 13;
	private static final int KEY_FORMAT_TYPE_NOT_SUPPORTED = 16;
	private static final int KEY_COMPRESSION_TYPE_NOT_SUPPORTED = 17;
	/**
	 * Every KLMException from the storage layer is reported with this reason through failure(), so
	 * the client sees one general failure code whatever the store's own error was.
	 */
	private static final int GENERAL_FAILURE = 256;

	// KMIP states
	private static final int PRE_ACTIVE = 1;
	private static final int ACTIVE = 2;
	private static final int DEACTIVATED = 3;
	private static final int COMPROMISED = 4;
	private static final int DESTROYED = 5;
	/**
	 * Reached in two ways: destroy on a compromised object, or revoke for a compromise reason on a
	 * destroyed one; state() never derives it from dates alone.
	 */
	private static final int DESTROYED_COMPROMISED = 6;

	/** The lease the server grants on an object without a Lease Time, in seconds. */
	private static final int DEFAULT_LEASE_TIME = 3600;

	/** The operations of Query: 1 to 26 (Notify and Put go from server to client). */
	private static final int[] OPERATIONS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
		24, 25, 26};
	/**
	 * Appended after the 26 base operations by query, and only when the request is a
	 * KMIPv11QueryRequest, so a 1.0 client is not told of operations it cannot send.
	 */
	private static final int[] OPERATIONS_V11 = {29, 30};
	/** The object types the server keeps. */
	private static final int[] OBJECT_TYPES = {1, 2, 3, 4, 6, 7};
	/** The protocol versions the server speaks, preferred first. */
	private static final KMIPProtocolVersion[] VERSIONS = {new KMIPProtocolVersion(1, 2), new KMIPProtocolVersion(1, 1),
		new KMIPProtocolVersion(1, 0)};

	/** Attributes only the server sets. */
	private static final List<Types> SERVER_ATTRIBUTES = Arrays.asList(Types.UNIQUE_IDENTIFIER, Types.OBJECT_TYPE,
			Types.CERTIFICATE_TYPE, Types.CERTIFICATE_LENGTH, Types.CERTIFICATE_ISSUER, Types.CERTIFICATE_SUBJECT,
			Types.X509_CERTIFICATE_IDENTIFIER, Types.DIGITAL_SIGNATURE_ALGORITHM, Types.DIGEST, Types.STATE,
			Types.INITIAL_DATE, Types.DESTROY_DATE, Types.COMPROMISE_DATE, Types.COMPROMISE_OCCURRENCE_DATE,
			Types.REVOCATION_REASON, Types.ARCHIVE_DATE, Types.LAST_CHANGED_DATE, Types.LEASE_TIME,
			Types.ORIGINAL_CREATION_DATE, Types.CUSTOMSERVER);
	/** Attributes that, once set, stay as the object was made. */
	private static final List<Types> FIXED_ATTRIBUTES = Arrays.asList(Types.CRYPTOGRAPHIC_ALGORITHM,
			Types.CRYPTOGRAPHIC_LENGTH);
	/** Attributes a replacement key does not take over from the key it replaces. */
	private static final List<Types> LIFECYCLE_ATTRIBUTES = Arrays.asList(Types.UNIQUE_IDENTIFIER, Types.STATE,
			Types.INITIAL_DATE, Types.ACTIVATION_DATE, Types.DEACTIVATION_DATE, Types.PROCESS_START_DATE,
			Types.PROTECT_STOP_DATE, Types.DESTROY_DATE, Types.COMPROMISE_DATE, Types.COMPROMISE_OCCURRENCE_DATE,
			Types.REVOCATION_REASON, Types.ARCHIVE_DATE, Types.LAST_CHANGED_DATE, Types.LINK, Types.DIGEST,
			Types.NAME);

	/**
	 * Shared by generateKey, newKeyPair and issue (certificate serial numbers); the static
	 * instance serves every thread.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Per thread, so a message's items share a placeholder only while they run on the thread that
	 * called startTransaction. It holds the Unique Identifier that load falls back to when an item
	 * gives none.
	 */
	private final ThreadLocal<String> idPlaceholder = new ThreadLocal<String>();

	public TKLMAdapter() {
	}

	/**
	 * The properties are not read; the adapter needs no configuration beyond the service it
	 * reaches through ServiceFactory.
	 */
	public void init(Properties props) throws Exception {
		logger.debug("KLMAdapter " + getClass().getName() + " ready");
	}

	/**
	 * Clearing here keeps an identifier left by an earlier message on a pooled thread from being
	 * picked up by the first item of this one.
	 */
	public void startTransaction(KMIPSessionContext context) throws KMIPException {
		idPlaceholder.remove();
	}

	/**
	 * Cleared again at the end so a thread that serves no further message does not keep the last
	 * identifier.
	 */
	public void endTransaction(KMIPSessionContext context, KMIPMessage response) {
		idPlaceholder.remove();
	}

	// ------------------------------------------------------------------ creating objects

	public KMIPResponsePayload create(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// The dispatcher hands over the item of this operation, so the payload cast cannot meet
		// another request class.
		KMIPCreateRequest request = (KMIPCreateRequest) item.getPayload();
		// The KMIP Object Type number is compared with the ordinal of ObjectTypes, so that enum's
		// order has to follow the KMIP numbering; the same holds for every ordinal comparison
		// below.
		if (request.getObjectType() == null || request.getObjectType().intValue() != ObjectTypes.SYMMETRIC_KEY.ordinal()) {
			throw new KMIPException(INVALID_FIELD, "Create makes symmetric keys only, not object type " + request.getObjectType());
		}
		// Named templates are applied first and the request's own attributes last, so an explicit
		// attribute overrides the same attribute of a template.
		Map<String, Attribute> attributes = template(request.getTemplateNames(), request.getAttributes());
		// Both algorithm and length throw reason 7 when the merged attributes lack them, so a
		// Create without them fails before any key is generated.
		int algorithm = algorithm(attributes);
		int length = length(attributes);
		// The generated key is kept in RAW format; get returns that format unless another is asked
		// for.
		KLMKey key = newKey(ObjectTypes.SYMMETRIC_KEY, generateKey(algorithm, length), algorithm, length, KeyFormat.RAW);
		// store sets state, owner, dates and persists; it also makes the new key the ID
		// Placeholder for the next item.
		store(key, attributes, context);
		return new KMIPCreateResponse(ObjectTypes.SYMMETRIC_KEY.ordinal(), key.getUUID(), null);
	}

	public KMIPResponsePayload createKeyPair(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Same flow as create, but with three attribute sources (common, private-only,
		// public-only) merged into two maps.
		KMIPCreateKeyPairRequest request = (KMIPCreateKeyPairRequest) item.getPayload();
		Map<String, Attribute> common = template(request.getCommonTemplateNames(), request.getCommonAttributes());
		// Each map starts as a copy of the common attributes and the key-specific ones are put
		// over it, so a private-key template wins over a common one for the private key only.
		Map<String, Attribute> privateAttributes = new LinkedHashMap<String, Attribute>(common);
		privateAttributes.putAll(template(request.getPrivateKeyTemplateNames(), request.getPrivateKeyAttributes()));
		Map<String, Attribute> publicAttributes = new LinkedHashMap<String, Attribute>(common);
		publicAttributes.putAll(template(request.getPublicKeyTemplateNames(), request.getPublicKeyAttributes()));
		// Algorithm and length come from the private key's map only. Example: common Length 2048,
		// private Length 4096 gives a 4096-bit pair; the public key's 2048 is then skipped by
		// store, because Cryptographic Length is fixed and newKey has set it already.
		KLMKey[] pair = newKeyPair(algorithm(privateAttributes), length(privateAttributes), privateAttributes,
				publicAttributes, context);
		// newKeyPair returns the private key at index 0 and the public key at index 1; the
		// template and attribute lists of the response are left null.
		return new KMIPCreateKeyPairResponse(pair[0].getUUID(), pair[1].getUUID(), null, null);
	}

	public KMIPResponsePayload register(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Register stores an object the client supplies rather than one the server makes.
		KMIPRegisterRequest request = (KMIPRegisterRequest) item.getPayload();
		KMIPManagedObject managedObject = request.getManagedObject();
		// The Object Type field and the type of the enclosed object have to agree; a mismatch or a
		// missing object is reason 7.
		if (managedObject == null || request.getObjectType() == null
				|| managedObject.getObjectType() != request.getObjectType().intValue()) {
			throw new KMIPException(INVALID_FIELD, "The object does not match Object Type " + request.getObjectType());
		}
		Map<String, Attribute> attributes = template(request.getTemplateNames(), request.getAttributes());
		KMIPObject object;
		int type = managedObject.getObjectType();
		if (type == ObjectTypes.CERTIFICATE.ordinal()) {
			KMIPCertificate certificate = (KMIPCertificate) managedObject;
			// Only certificate type 1 is accepted; its bytes must also parse as X.509 in
			// parseCertificate or the request fails with reason 7.
			if (certificate.getCertificateType() == null || certificate.getCertificateType().intValue() != 1) {
				throw new KMIPException(FEATURE_NOT_SUPPORTED, "Only X.509 certificates are kept");
			}
			object = newCertificate(parseCertificate(certificate.getCertificateValue()));
		} else if (type == ObjectTypes.SYMMETRIC_KEY.ordinal() || type == ObjectTypes.PUBLIC_KEY.ordinal()
				|| type == ObjectTypes.PRIVATE_KEY.ordinal()) {
			// registerKey decides from the key block's format which key material to build; the
			// object type picks the accepted formats.
			object = registerKey(ObjectTypes.values()[type], ((KMIPKey) managedObject).getKeyBlock());
		} else if (type == ObjectTypes.SECRET_DATA.ordinal()) {
			KMIPSecretData secret = (KMIPSecretData) managedObject;
			SecretData secretData = new SecretData();
			// The secret data type enumeration is stored by its name and turned back into a number
			// by get.
			secretData.setTypeName(Utilities.getEnumerationAsString(0x420086, secret.getSecretDataType()));
			// octets requires the key value to be a byte string; a transparent or structured value
			// fails with reason 7.
			secretData.setData(octets(secret.getKeyBlock()));
			object = secretData;
		} else if (type == ObjectTypes.TEMPLATE.ordinal()) {
			// A registered template holds no material; its attributes are converted, checked as
			// client-settable, and put into the same map store applies, after any named templates
			// so they override them.
			object = new KMIPTemplate();
			for (KMIPAttribute attribute : ((com.ibm.tklm.kmip.managedobjects.KMIPTemplate) managedObject).getAttributes()) {
				Attribute converted = toServer(attribute);
				checkSettable(converted);
				attributes.put(converted.getAttributeName(), converted);
			}
		} else {
			throw new KMIPException(FEATURE_NOT_SUPPORTED, "Object type not kept: "
					+ Utilities.getObjectTypeAsString(type));
		}
		// Every registered kind goes through store, so the new object becomes the ID Placeholder
		// like a created one.
		store(object, attributes, context);
		return new KMIPRegisterResponse(object.getUUID(), null);
	}

	public KMIPResponsePayload rekey(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Re-key makes a new symmetric key with the old key's attributes and links the two both
		// ways.
		KMIPRekeyRequest request = (KMIPRekeyRequest) item.getPayload();
		// load, not loadOnline, so an archived key can be re-keyed here.
		KMIPObject old = load(request.getUniqueIdentifier());
		// The type check uses the stored type name, which newKey sets from ObjectTypes.name();
		// keys stored with another spelling are refused.
		if (!(old instanceof KLMKey) || !ObjectTypes.SYMMETRIC_KEY.name().equals(((KLMKey) old).getType())) {
			throw new KMIPException(ILLEGAL_OPERATION, "Re-key replaces symmetric keys only");
		}
		// The successor's attributes start from the old key's non-life-cycle ones plus its Name;
		// the request's templates and attributes are put on top, so Cryptographic Length from the
		// request wins over the old key's.
		Map<String, Attribute> attributes = successor(old, request.getOffset());
		attributes.putAll(template(request.getTemplateNames(), request.getAttributes()));
		int algorithm = algorithm(attributes);
		int length = length(attributes);
		KLMKey key = newKey(ObjectTypes.SYMMETRIC_KEY, generateKey(algorithm, length), algorithm, length, KeyFormat.RAW);
		// The Replaced Object Link is set before store so it is persisted with the new key in one
		// add.
		key.setAttribute(link(LinkType.REPLACED_OBJECT_LINK, old.getUUID()));
		store(key, attributes, context);
		// Runs after store so the new key's identifier is known; it also moves the Name off the
		// old key so the name points at the replacement only.
		replaced(old, key.getUUID());
		return new KMIPRekeyResponse(key.getUUID(), null);
	}

	public KMIPResponsePayload rekeyKeyPair(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Replaces both halves of a pair: the private key is named, the public key is found
		// through the private key's Link.
		KMIPv11RekeyKeyPairRequest request = (KMIPv11RekeyKeyPairRequest) item.getPayload();
		KMIPObject oldPrivate = load(request.getPrivateKeyUniqueIdentifier());
		if (!(oldPrivate instanceof KLMKey) || !ObjectTypes.PRIVATE_KEY.name().equals(((KLMKey) oldPrivate).getType())) {
			throw new KMIPException(ILLEGAL_OPERATION, "Re-key Key Pair replaces private keys only");
		}
		Link oldLink = oldPrivate.getLink();
		// Only the first value of the private key's Link is read; newKeyPair sets that link to the
		// public key. Without a Link the public key is built from the request's attributes alone.
		KMIPObject oldPublic = oldLink == null ? null : load(((LinkValue) first(oldLink)).getUuidString());
		Map<String, Attribute> common = template(request.getCommonTemplateNames(), request.getCommonAttributes());
		// Order of precedence for the private key: the old key's attributes, then common ones,
		// then private-only ones; the public key follows the same order.
		Map<String, Attribute> privateAttributes = successor(oldPrivate, request.getOffset());
		privateAttributes.putAll(common);
		privateAttributes.putAll(template(request.getPrivateKeyTemplateNames(), request.getPrivateKeyAttributes()));
		Map<String, Attribute> publicAttributes = oldPublic == null ? new LinkedHashMap<String, Attribute>()
				: successor(oldPublic, request.getOffset());
		publicAttributes.putAll(common);
		publicAttributes.putAll(template(request.getPublicKeyTemplateNames(), request.getPublicKeyAttributes()));
		// Without a template the algorithm and length come from the old private key through
		// successor, so the new pair matches the old one.
		KLMKey[] pair = newKeyPair(algorithm(privateAttributes), length(privateAttributes), privateAttributes,
				publicAttributes, context);
		replaced(oldPrivate, pair[0].getUUID());
		if (oldPublic != null) {
			// The old public key is only marked replaced when one was found through the link.
			replaced(oldPublic, pair[1].getUUID());
		}
		return new KMIPv11RekeyKeyPairResponse(pair[0].getUUID(), pair[1].getUUID(), null, null);
	}

	public KMIPResponsePayload deriveKey(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Derives new material from the first base object the request names, or from the
		// placeholder when it names none.
		KMIPDeriveKeyRequest request = (KMIPDeriveKeyRequest) item.getPayload();
		String[] bases = request.getUniqueIdentifiers();
		// Only the first identifier is used; further base objects are ignored.
		KMIPObject base = load(bases == null || bases.length == 0 ? null : bases[0]);
		// Secret data gives its bytes; a key gives its encoded material unless that material is a
		// stored wrapped key block, which holds no usable secret. Anything else leaves secret null
		// and is refused below.
		byte[] secret = base instanceof SecretData ? ((SecretData) base).getData()
				: base instanceof KLMKey && ((KLMKey) base).getKeyMaterial() != null && !wrapped((KLMKey) base)
						? ((KLMKey) base).getKeyMaterial().getEncoded() : null;
		// A destroyed key has null material and so fails here too, as does any base not in the
		// Active state.
		if (secret == null || state(base) != ACTIVE) {
			throw new KMIPException(PERMISSION_DENIED, "The base object has no active secret to derive from");
		}
		Map<String, Attribute> attributes = template(request.getTemplateNames(), request.getAttributes());
		int length = length(attributes);
		// The derivation parameters are passed as their TTLV structure so derive can pick out the
		// data, salt, iteration count and hashing algorithm by tag.
		byte[] derived = derive(request.getDerivationMethod(), request.getDerivationParameters() == null ? null
				: request.getDerivationParameters().getKMIPDataTypeObject(), secret, length);
		KMIPObject object;
		if (request.getObjectType() != null && request.getObjectType().intValue() == ObjectTypes.SYMMETRIC_KEY.ordinal()) {
			int algorithm = algorithm(attributes);
			// The derived bytes become a symmetric key under the algorithm name Utilities gives
			// for the KMIP algorithm value; length was checked by derive to match.
			object = newKey(ObjectTypes.SYMMETRIC_KEY, new SecretKeySpec(derived, Utilities.getCryptoAlgorithm(algorithm)),
					algorithm, length, KeyFormat.RAW);
		} else if (request.getObjectType() != null && request.getObjectType().intValue() == ObjectTypes.SECRET_DATA.ordinal()) {
			SecretData secretData = new SecretData();
			// Derived secret data gets type value 2, the same value get falls back to when a
			// stored type name does not map.
			secretData.setTypeName(Utilities.getEnumerationAsString(0x420086, 2));
			secretData.setData(derived);
			object = secretData;
		} else {
			throw new KMIPException(INVALID_FIELD, "Derive Key makes symmetric keys or secret data only");
		}
		// The new object points to its base before store; the base gets the reverse link only
		// after store, because its identifier is then known.
		object.setAttribute(link(LinkType.DERIVATION_BASE_OBJECT_LINK, base.getUUID()));
		store(object, attributes, context);
		base.setAttribute(link(LinkType.DERIVED_KEY_LINK, object.getUUID()));
		// The base is updated after the new object is stored, so a failure here leaves the new
		// object stored without the reverse link.
		update(base);
		return new KMIPDeriveKeyResponse(object.getUUID(), null);
	}

	public KMIPResponsePayload certify(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// The Unique Identifier names the public key to certify; when it is absent, issue falls
		// back to the placeholder through loadCryptographic.
		KMIPCertifyRequest request = (KMIPCertifyRequest) item.getPayload();
		Map<String, Attribute> attributes = template(request.getTemplateNames(), request.getAttributes());
		// No subject is passed, so the subject comes from the certificate request or defaults to
		// the public key's identifier.
		KLMCertificate certificate = issue(request.getUniqueIdentifier(), request.getCertificateRequestType(),
				request.getCertificateRequest(), null, attributes, context);
		return new KMIPCertifyResponse(certificate.getUUID(), null);
	}

	public KMIPResponsePayload recertify(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Re-certify issues a new certificate for the public key the old certificate links to.
		KMIPRecertifyRequest request = (KMIPRecertifyRequest) item.getPayload();
		KMIPObject old = loadOnline(request.getUniqueIdentifier());
		// A Link and material are required: a certificate registered by the client has no Link, so
		// only one made by issue qualifies.
		if (!(old instanceof KLMCertificate) || old.getLink() == null || ((KLMCertificate) old).getCertificateMaterial() == null) {
			throw new KMIPException(ILLEGAL_OPERATION, "Re-certify needs a certificate the server issued");
		}
		// successor leaves out the old certificate's Link, so the new one gets a fresh Public Key
		// Link from issue.
		Map<String, Attribute> attributes = successor(old, request.getOffset());
		attributes.putAll(template(request.getTemplateNames(), request.getAttributes()));
		// The old certificate's subject DN is passed, and is only replaced when the request
		// carries a certificate request.
		KLMCertificate certificate = issue(((LinkValue) first(old.getLink())).getUuidString(),
				request.getCertificateRequestType(), request.getCertificateRequest(),
				((KLMCertificate) old).getCertificateMaterial().getSubjectX500Principal().getName(), attributes, context);
		replaced(old, certificate.getUUID());
		return new KMIPRecertifyResponse(certificate.getUUID(), null);
	}

	// ------------------------------------------------------------------ finding and reading objects

	public KMIPResponsePayload locate(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Search is split in two: a coarse database lookup, then an exact check of every criterion
		// on each object found.
		KMIPLocateRequest request = (KMIPLocateRequest) item.getPayload();
		List<Attribute> criteria = new ArrayList<Attribute>();
		List<Attribute> narrowing = new ArrayList<Attribute>();
		if (request.getAttributes() != null) {
			for (KMIPAttribute attribute : request.getAttributes()) {
				Attribute converted = toServer(attribute);
				criteria.add(converted);
				// Only Name and Object Type narrow the database lookup; every attribute, these
				// included, is checked again by matches.
				if (converted.getType() == Types.NAME || converted.getType() == Types.OBJECT_TYPE) {
					narrowing.add(converted);
				}
			}
		}
		// Bit 1 selects online objects and bit 2 archived ones; without a mask only online objects
		// are returned.
		int mask = request.getStorageStatusMask() == null ? 1 : request.getStorageStatusMask().intValue();
		// Zero means no limit: found.size() is at least 1 after an add, so it never equals 0 and
		// the loop runs to the end.
		int maximum = request.getMaximumItems() == null ? 0 : request.getMaximumItems().intValue();
		List<String> found = new ArrayList<String>();
		try {
			KmipEntitySearch search = KmipEntitySearch.getInstance();
			Collection<KMIPObject> candidates = search.locate(narrowing.toArray(new Attribute[narrowing.size()]), null, 0);
			// A null result from the narrowed lookup falls back to listing every object.
			if (candidates == null) {
				candidates = search.locate(null, null, 0);
			}
			for (KMIPObject candidate : candidates) {
				// Each candidate is read again in full, so its archive date and attributes are
				// current for the checks below.
				KMIPObject object = search.getObject(candidate.getUUID());
				boolean archived = object != null && object.getArchive() != null;
				// Example: mask 3 takes both kinds; an archived object tests bit 2, so mask 1
				// skips it.
				if (object != null && (mask & (archived ? 2 : 1)) != 0 && matches(object, criteria)) {
					found.add(object.getUUID());
					if (found.size() == maximum) {
						break;
					}
				}
			}
		} catch (KLMException e) {
			throw failure(e);
		}
		if (found.size() > 0) {
			// The first match becomes the placeholder, so a following Get without an identifier
			// reads it.
			idPlaceholder.set(found.get(0));
		}
		return new KMIPLocateResponse(found.toArray(new String[found.size()]));
	}

	public KMIPResponsePayload check(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException, KMIPCheckException {
		// Check compares what the client intends to use against the object's limits without
		// changing the object.
		KMIPCheckRequest request = (KMIPCheckRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		Long count = request.getUsageLimitsCount();
		Integer mask = request.getCryptographicUsageMask();
		Integer lease = request.getLeaseTime();
		UsageLimitsValue limits = object.getUsageLimits() == null ? null : object.getUsageLimits().getValue();
		// Fails only when both the request and the object give a count and the request asks for
		// more than remains.
		boolean countFails = count != null && limits != null && limits.getCurrent() != null
				&& count.longValue() > limits.getCurrent().longValue();
		int objectMask = object.getUsageMask() == null ? 0 : object.getUsageMask().getValue().getIntValue();
		// Every requested bit must be set on the object. Example: object mask 12, request 4 gives
		// 12 & 4 = 4 and passes; request 3 gives 0 and fails.
		boolean maskFails = mask != null && (objectMask & mask.intValue()) != mask.intValue();
		Integer objectLease = object.getLeaseTime() == null ? null : object.getLeaseTime().getValue().getValue();
		// An object without a Lease Time never fails the lease test.
		boolean leaseFails = lease != null && objectLease != null && lease.intValue() > objectLease.intValue();
		if (countFails || maskFails || leaseFails) {
			// Only the fields that failed are reported back; the others are passed as null.
			throw new KMIPCheckException(countFails ? count : null, maskFails ? mask : null, leaseFails ? lease : null,
					"The object does not allow the usage checked");
		}
		return new KMIPCheckResponse(object.getUUID());
	}

	public KMIPResponsePayload get(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Returns the object in KMIP form, optionally in another key format or wrapped.
		KMIPGetRequest request = (KMIPGetRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		// A destroyed object still has its attributes stored, but Get reports it as not found
		// since its material is gone.
		if (state(object) == DESTROYED || state(object) == DESTROYED_COMPROMISED) {
			throw new KMIPException(ITEM_NOT_FOUND, "The object is destroyed: " + object.getUUID());
		}
		if (request.getKeyCompressionType() != null) {
			throw new KMIPException(KEY_COMPRESSION_TYPE_NOT_SUPPORTED, "Keys are not compressed by the server");
		}
		Integer format = request.getKeyFormatType();
		KMIPManagedObject managedObject;
		if (object instanceof KLMKey) {
			// keyBlock converts the stored key to the format asked for, or to its own format when
			// format is null.
			managedObject = new KMIPKey(objectType(object), object.getUUID(), keyBlock((KLMKey) object, format));
		} else if (object instanceof KLMCertificate) {
			try {
				managedObject = new KMIPCertificate(1, ((KLMCertificate) object).getCertificateMaterial().getEncoded());
			} catch (GeneralSecurityException e) {
				throw new KMIPException(CRYPTOGRAPHIC_FAILURE, e.getMessage(), e);
			}
		} else if (object instanceof SecretData) {
			// Secret data is only returned in format 2; any other requested format is reason 16.
			if (format != null && format.intValue() != 2) {
				throw new KMIPException(KEY_FORMAT_TYPE_NOT_SUPPORTED, "Secret data is kept as opaque bytes");
			}
			String typeName = ((SecretData) object).getTypeName();
			Integer secretType = typeName == null ? null : Utilities.getEnumerationFromName(0x420086, typeName);
			// A stored type name that does not map back to a number, or no name at all, is
			// returned as type 2.
			managedObject = new KMIPSecretData(secretType == null ? 2 : secretType.intValue(), ((SecretData) object).getData());
		} else {
			// Any other object is a template: its client-settable attributes are returned, leaving
			// out server-set ones and its Name.
			ArrayList<KMIPAttribute> attributes = new ArrayList<KMIPAttribute>();
			for (Attribute attribute : object.getAttributeMap().values()) {
				if (!SERVER_ATTRIBUTES.contains(attribute.getType()) && attribute.getType() != Types.NAME) {
					attributes.add(toWire(attribute));
				}
			}
			managedObject = new com.ibm.tklm.kmip.managedobjects.KMIPTemplate(object.getUUID(), attributes);
		}
		if (request.getKeyWrappingSpecification() != null) {
			// Wrapping loads the wrapping keys, which moves the placeholder; it is set back to the
			// object afterwards so the next item still means the object fetched.
			managedObject = wrap(managedObject, request.getKeyWrappingSpecification());
			idPlaceholder.set(object.getUUID());
		}
		return new KMIPGetResponse(objectType(object), object.getUUID(), managedObject);
	}

	public KMIPResponsePayload getAttributes(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Returns the named attributes, or all of them when no names are given.
		KMIPGetAttributesRequest request = (KMIPGetAttributesRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		// attributes() adds the Unique Identifier, and for keys stored without them the algorithm
		// and length, to the stored attributes.
		Map<String, Attribute> all = attributes(object);
		List<String> names = request.getAttributeNames();
		ArrayList<KMIPAttribute> attributes = new ArrayList<KMIPAttribute>();
		for (Attribute attribute : all.values()) {
			if (names == null || names.isEmpty() || names.contains(attribute.getAttributeName())) {
				KMIPAttribute converted = toWire(attribute);
				// toWire gives null for attributes with no KMIP form, such as a date attribute
				// holding no date; these are silently left out.
				if (converted != null) {
					attributes.add(converted);
				}
			}
		}
		return new KMIPGetAttributesResponse(object.getUUID(), attributes);
	}

	public KMIPResponsePayload getAttributeList(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		KMIPGetAttributeListRequest request = (KMIPGetAttributeListRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		// The list is taken from the same map as Get Attributes, so it includes the Unique
		// Identifier and the derived algorithm and length.
		return new KMIPGetAttributeListResponse(object.getUUID(), new ArrayList<String>(attributes(object).keySet()));
	}

	// ------------------------------------------------------------------ changing attributes

	public KMIPResponsePayload addAttribute(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Adds one new attribute; an attribute already present is refused rather than given a
		// second value.
		KMIPAddAttributeRequest request = (KMIPAddAttributeRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		KMIPAttribute attribute = request.getAttribute();
		// The index is assigned by the server, so a client-supplied one is rejected.
		if (attribute.getIndex() != null) {
			throw new KMIPException(INVALID_FIELD, "Add Attribute takes no Attribute Index");
		}
		Attribute converted = toServer(attribute);
		checkSettable(converted);
		// Checked against attributes(), so the Unique Identifier and a key's derived algorithm and
		// length also count as present.
		if (attributes(object).containsKey(converted.getAttributeName())) {
			throw new KMIPException(ILLEGAL_OPERATION, "The object has " + converted.getAttributeName() + " already");
		}
		object.setAttribute(converted);
		update(object);
		return new KMIPAddAttributeResponse(object.getUUID(), toWire(converted));
	}

	public KMIPResponsePayload modifyAttribute(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Replaces the value of an attribute the object already has.
		KMIPModifyAttributeRequest request = (KMIPModifyAttributeRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		KMIPAttribute attribute = request.getAttribute();
		Attribute converted = toServer(attribute);
		// The check uses the stored map only, so a key's algorithm or length that attributes()
		// derives is not modifiable; indexes other than 0 are not found because each name holds
		// one value here.
		if (!object.getAttributeMap().containsKey(converted.getAttributeName())
				|| (attribute.getIndex() != null && attribute.getIndex().intValue() != 0)) {
			throw new KMIPException(ITEM_NOT_FOUND, "The object has no " + converted.getAttributeName() + " to modify");
		}
		checkSettable(converted);
		// Fixed attributes never change; the Activation Date may only move while the object is
		// pre-active.
		if (FIXED_ATTRIBUTES.contains(converted.getType())
				|| (converted.getType() == Types.ACTIVATION_DATE && state(object) != PRE_ACTIVE)) {
			throw new KMIPException(PERMISSION_DENIED, converted.getAttributeName() + " cannot be changed now");
		}
		object.setAttribute(converted);
		// The managed object keeps its own activation date next to the attribute; both are updated
		// so state() and the store agree.
		if (converted.getType() == Types.ACTIVATION_DATE && object instanceof KLMManagedObject) {
			((KLMManagedObject) object).setActivationDate(((AttributeDate) converted).getValue().getDate());
		}
		update(object);
		return new KMIPModifyAttributeResponse(object.getUUID(), toWire(converted));
	}

	public KMIPResponsePayload deleteAttribute(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Deletes an attribute by name; only index 0 or no index is accepted.
		KMIPDeleteAttributeRequest request = (KMIPDeleteAttributeRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		String name = request.getAttributeName();
		Attribute attribute = object.getAttributeMap().get(name);
		if (attribute == null || (request.getAttributeIndex() != null && request.getAttributeIndex().intValue() != 0)) {
			throw new KMIPException(ITEM_NOT_FOUND, "The object has no " + name + " to delete");
		}
		// Server-set, fixed and usage-mask attributes stay, so the object keeps what its life
		// cycle and checks depend on.
		if (SERVER_ATTRIBUTES.contains(attribute.getType()) || FIXED_ATTRIBUTES.contains(attribute.getType())
				|| attribute.getType() == Types.CRYPTOGRAPHIC_USAGE_MASK) {
			throw new KMIPException(PERMISSION_DENIED, name + " cannot be deleted");
		}
		object.getAttributeMap().remove(name);
		update(object);
		return new KMIPDeleteAttributeResponse(object.getUUID(), toWire(attribute));
	}

	// ------------------------------------------------------------------ using objects

	public KMIPResponsePayload obtainLease(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Grants a lease on an active object without recording it.
		KMIPObtainLeaseRequest request = (KMIPObtainLeaseRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		if (state(object) != ACTIVE) {
			throw new KMIPException(PERMISSION_DENIED, "Leases are given on active objects only");
		}
		// Objects without a Lease Time get one hour (3600 seconds).
		Integer lease = object.getLeaseTime() == null ? DEFAULT_LEASE_TIME : object.getLeaseTime().getValue().getValue();
		Date changed = object.getLastChanged() == null ? new Date() : object.getLastChanged().getValue().getDate();
		// The last change time is converted from milliseconds to the seconds KMIP uses; without a
		// Last Changed attribute the current time is sent.
		return new KMIPObtainLeaseResponse(object.getUUID(), lease, changed.getTime() / 1000);
	}

	public KMIPResponsePayload getUsageAllocation(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Takes usage from the object's remaining allowance and stores the lower figure.
		KMIPGetUsageAllocationRequest request = (KMIPGetUsageAllocationRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		UsageLimits limits = object.getUsageLimits();
		if (limits == null || limits.getValue().getCurrent() == null) {
			throw new KMIPException(ILLEGAL_OPERATION, "The object has no Usage Limits");
		}
		// No count requests zero uses, which always passes and only touches Last Changed.
		long count = request.getCount() == null ? 0 : request.getCount().longValue();
		UsageLimitsValue value = limits.getValue();
		if (count > value.getCurrent().longValue()) {
			throw new KMIPException(PERMISSION_DENIED, "The usage limits of the object allow " + value.getCurrent() + " more");
		}
		// Example: total 100, current 30, count 10 stores current 20; a count of 40 was refused
		// above because 40 > 30.
		object.setAttribute(new UsageLimits(new UsageLimitsValue(value.getTotal(), value.getCurrent() - count, value.getType())));
		update(object);
		return new KMIPGetUsageAllocationResponse(object.getUUID());
	}

	// ------------------------------------------------------------------ life cycle

	public KMIPResponsePayload activate(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Activation needs an object with a life cycle, so templates are refused by
		// loadCryptographic.
		KMIPActivateRequest request = (KMIPActivateRequest) item.getPayload();
		KMIPObject object = loadCryptographic(request.getUniqueIdentifier());
		if (state(object) != PRE_ACTIVE) {
			throw new KMIPException(PERMISSION_DENIED, "Only pre-active objects can be activated");
		}
		// State, Activation Date and the managed object's own fields change together before one
		// update.
		setState(object, ACTIVE);
		setDate(object, Types.ACTIVATION_DATE, new Date());
		update(object);
		return new KMIPActivateResponse(object.getUUID());
	}

	/**
	 * A compromise (Key Compromise or CA Compromise) makes the object compromised, or destroyed
	 * compromised when it is destroyed already; any other reason deactivates an active object.
	 */
	public KMIPResponsePayload revoke(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// The request must carry a reason code; without it nothing changes.
		KMIPRevokeRequest request = (KMIPRevokeRequest) item.getPayload();
		KMIPObject object = loadCryptographic(request.getUniqueIdentifier());
		Integer reason = request.getRevocationReasonCode();
		if (reason == null) {
			throw new KMIPException(INVALID_FIELD, "Revoke needs a Revocation Reason");
		}
		int state = state(object);
		Date now = new Date();
		// Reason values 2 and 3 are the compromise reasons this method treats as such; an already
		// compromised object cannot be compromised again.
		if (reason.intValue() == 2 || reason.intValue() == 3) {
			if (state == COMPROMISED || state == DESTROYED_COMPROMISED) {
				throw new KMIPException(PERMISSION_DENIED, "The object is compromised already");
			}
			// A compromised object stays compromised when destroyed later; a destroyed one becomes
			// destroyed-compromised here.
			setState(object, state == DESTROYED ? DESTROYED_COMPROMISED : COMPROMISED);
			setDate(object, Types.COMPROMISE_DATE, now);
			Long occurrence = request.getCompromiseOccurrenceDate();
			// The occurrence date arrives in seconds. Example: 1000 becomes new Date(1000000);
			// without one the current time is used.
			setDate(object, Types.COMPROMISE_OCCURRENCE_DATE, occurrence == null ? now : new Date(occurrence.longValue() * 1000));
		} else if (state == ACTIVE) {
			setState(object, DEACTIVATED);
			setDate(object, Types.DEACTIVATION_DATE, now);
		} else {
			throw new KMIPException(PERMISSION_DENIED, "Only active objects are revoked for reason " + reason);
		}
		// The Revocation Reason attribute is set in both accepted branches, replacing any earlier
		// reason.
		object.setAttribute(new RevocationReason(reason.intValue(), request.getRevocationReasonMessage()));
		update(object);
		return new KMIPRevokeResponse(object.getUUID());
	}

	/** Destroys the object's key material; its attributes stay, in the destroyed state. */
	public KMIPResponsePayload destroy(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Removes material and keeps the attribute record, except for templates, which are deleted
		// outright.
		KMIPDestroyRequest request = (KMIPDestroyRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		try {
			// A template has no life cycle or material, so it is removed from the store and no
			// state checks apply.
			if (object instanceof KMIPTemplate) {
				service().delete(object.getUUID(), null);
				return new KMIPDestroyResponse(object.getUUID());
			}
		} catch (KLMException e) {
			throw failure(e);
		}
		int state = state(object);
		// An active object must be revoked before it can be destroyed.
		if (state == ACTIVE) {
			throw new KMIPException(PERMISSION_DENIED, "An active object cannot be destroyed; revoke it first");
		}
		if (state == DESTROYED || state == DESTROYED_COMPROMISED) {
			throw new KMIPException(ITEM_NOT_FOUND, "The object is destroyed already: " + object.getUUID());
		}
		// Each kind drops its own material field; afterwards Get fails with Item Not Found and
		// keyBlock cannot read it.
		if (object instanceof KLMKey) {
			((KLMKey) object).setKeyMaterial(null);
		} else if (object instanceof KLMCertificate) {
			((KLMCertificate) object).setCertificateMaterial(null);
		} else if (object instanceof SecretData) {
			((SecretData) object).setData(null);
		}
		// A compromised object becomes destroyed-compromised so the compromise stays visible.
		setState(object, state == COMPROMISED ? DESTROYED_COMPROMISED : DESTROYED);
		setDate(object, Types.DESTROY_DATE, new Date());
		update(object);
		return new KMIPDestroyResponse(object.getUUID());
	}

	public KMIPResponsePayload archive(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// loadOnline refuses an object archived already, so archiving twice fails with Object
		// Archived.
		KMIPArchiveRequest request = (KMIPArchiveRequest) item.getPayload();
		KMIPObject object = loadOnline(request.getUniqueIdentifier());
		// The archive date is what loadOnline checks, so from now on most operations on the object
		// fail until Recover.
		setDate(object, Types.ARCHIVE_DATE, new Date());
		update(object);
		return new KMIPArchiveResponse(object.getUUID());
	}

	public KMIPResponsePayload recover(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Recover is the one operation that must accept archived objects, so it uses load.
		KMIPRecoverRequest request = (KMIPRecoverRequest) item.getPayload();
		KMIPObject object = load(request.getUniqueIdentifier());
		// Both the attribute and the managed object's archive date are cleared; either one left
		// set would keep the object archived.
		object.getAttributeMap().remove(Types.ARCHIVE_DATE.getAttributeName());
		if (object instanceof KLMManagedObject) {
			((KLMManagedObject) object).setArchiveDate(null);
		}
		update(object);
		return new KMIPRecoverResponse(object.getUUID());
	}

	/**
	 * Valid (1) when every certificate is valid on the date and signed by the next one, the last
	 * signing itself; Invalid (2) when one is not valid or not signed by the next; Unknown (3)
	 * when the chain does not end in a certificate that signs itself.
	 */
	public KMIPResponsePayload validate(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Validates the chain in order, given certificates first and then stored ones; each must
		// be signed by the one after it.
		KMIPValidateRequest request = (KMIPValidateRequest) item.getPayload();
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		if (request.getCertificates() != null) {
			for (KMIPCertificate certificate : request.getCertificates()) {
				chain.add(parseCertificate(certificate.getCertificateValue()));
			}
		}
		if (request.getUniqueIdentifiers() != null) {
			for (String uuid : request.getUniqueIdentifiers()) {
				KMIPObject object = loadOnline(uuid);
				if (!(object instanceof KLMCertificate) || ((KLMCertificate) object).getCertificateMaterial() == null) {
					throw new KMIPException(ILLEGAL_OPERATION, "Not a certificate: " + uuid);
				}
				chain.add(((KLMCertificate) object).getCertificateMaterial());
			}
		}
		if (chain.isEmpty()) {
			throw new KMIPException(INVALID_FIELD, "Validate needs certificates");
		}
		// The validity date arrives in seconds since the epoch; without one the current time is
		// used.
		Date date = request.getValidityDate() == null ? new Date() : new Date(request.getValidityDate().longValue() * 1000);
		int validity = 1;
		// The loop stops at the first failure, so later certificates are not checked once validity
		// leaves 1.
		for (int i = 0; i < chain.size() && validity == 1; i++) {
			X509Certificate certificate = chain.get(i);
			boolean last = i == chain.size() - 1;
			try {
				certificate.checkValidity(date);
				// The last certificate is checked against its own public key, so the chain must
				// end in a self-signed certificate.
				certificate.verify((last ? certificate : chain.get(i + 1)).getPublicKey());
			} catch (GeneralSecurityException e) {
				// Example: a leaf and an intermediate that is in date but not self-signed gives 3;
				// a certificate out of date or not signed by the next gives 2.
				validity = last && certificate.getNotAfter().after(date) && !certificate.getNotBefore().after(date) ? 3 : 2;
			}
		}
		return new KMIPValidateResponse(validity);
	}

	// ------------------------------------------------------------------ server and protocol

	public KMIPResponsePayload query(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// Answers only the groups the request asks for; the rest of the response is null.
		KMIPQueryRequest request = (KMIPQueryRequest) item.getPayload();
		int[] operations = null;
		if (request.queryOperations()) {
			operations = OPERATIONS;
			if (request instanceof KMIPv11QueryRequest) {
				// The 1.1 operations are appended to a copy, so OPERATIONS itself is never
				// changed.
				operations = Arrays.copyOf(OPERATIONS, OPERATIONS.length + OPERATIONS_V11.length);
				System.arraycopy(OPERATIONS_V11, 0, operations, OPERATIONS.length, OPERATIONS_V11.length);
			}
		}
		// The server information is the fixed text "Security"; other query groups are answered
		// with null.
		return new KMIPQueryResponse(operations, request.queryObjects() ? OBJECT_TYPES : null,
				request.queryServerInformation() ? "Security" : null, null, null);
	}

	/** The versions the client names that the server speaks, in the client's order; else all. */
	public KMIPResponsePayload discoverVersions(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		// With no versions in the request, all supported versions are returned, preferred first.
		KMIPv11DiscoverVersionsRequest request = (KMIPv11DiscoverVersionsRequest) item.getPayload();
		ArrayList<KMIPProtocolVersion> versions = new ArrayList<KMIPProtocolVersion>();
		List<KMIPProtocolVersion> supported = Arrays.asList(VERSIONS);
		if (request.getProtocolVersions() == null || request.getProtocolVersions().isEmpty()) {
			versions.addAll(supported);
		} else {
			for (KMIPProtocolVersion version : request.getProtocolVersions()) {
				// Matching uses List.contains on KMIPProtocolVersion; the client's order and any
				// repeats are kept.
				if (supported.contains(version)) {
					versions.add(version);
				}
			}
		}
		return new KMIPv11DiscoverVersionsResponse(versions);
	}

	/** Nothing is ever pending here, so there is nothing to cancel: Unavailable (5). */
	public KMIPResponsePayload cancel(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		KMIPCancelRequest request = (KMIPCancelRequest) item.getPayload();
		// The correlation value is echoed back so the client can match the answer.
		return new KMIPCancelResponse(request.getAsynchronousCorrelationValue(), 5);
	}

	/** Nothing is ever pending here, so no operation has this correlation value. */
	public KMIPResponsePayload poll(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPCheckException {
		throw new KMIPException(ITEM_NOT_FOUND, "No pending operation has this Asynchronous Correlation Value");
	}

	/** Notify goes from server to client; the server does not take it. */
	public KMIPResponsePayload notify(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException {
		throw new KMIPException(OPERATION_NOT_SUPPORTED, "Notify is sent by the server, not to it");
	}

	/** Put goes from server to client; the server does not take it. */
	public KMIPResponsePayload put(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException {
		throw new KMIPException(OPERATION_NOT_SUPPORTED, "Put is sent by the server, not to it");
	}

	// ------------------------------------------------------------------ the server's objects

	private static KMIPService service() throws KMIPException {
		// Every storage call goes through here, so a missing service turns into reason 256 like
		// any other storage error.
		try {
			return ServiceFactory.getKMIPService();
		} catch (KLMException e) {
			throw failure(e);
		}
	}

	/**
	 * Logs and returns rather than throws, so callers write "throw failure(e)" and the compiler
	 * sees the branch end.
	 */
	private static KMIPException failure(KLMException e) {
		logger.error(e.getMessage(), e);
		return new KMIPException(GENERAL_FAILURE, e.getMessage(), e);
	}

	/** The object of the identifier, or of the ID Placeholder when none is given. */
	private KMIPObject load(String uuid) throws KMIPException {
		// No identifier means the placeholder; when that is empty too the request has named
		// nothing and fails with reason 7.
		if (uuid == null) {
			uuid = idPlaceholder.get();
			if (uuid == null) {
				throw new KMIPException(INVALID_FIELD, "No Unique Identifier and no ID Placeholder");
			}
		}
		KMIPObject object;
		try {
			object = service().get(uuid, null);
		} catch (KLMException e) {
			throw failure(e);
		}
		// The service returns null for an unknown identifier, which becomes Item Not Found rather
		// than a general failure.
		if (object == null) {
			throw new KMIPException(ITEM_NOT_FOUND, "No object has the Unique Identifier " + uuid);
		}
		// Every successful load moves the placeholder, including loads of helper objects such as
		// wrapping keys or linked keys; callers that need it elsewhere set it again.
		idPlaceholder.set(uuid);
		return object;
	}

	private KMIPObject loadOnline(String uuid) throws KMIPException {
		KMIPObject object = load(uuid);
		// An archived object has an archive date; most operations refuse it until Recover clears
		// it.
		if (object.getArchive() != null) {
			throw new KMIPException(OBJECT_ARCHIVED, "The object is archived: " + object.getUUID());
		}
		return object;
	}

	/** An object with a life cycle: any but a template. */
	private KMIPObject loadCryptographic(String uuid) throws KMIPException {
		// Templates are refused here because they carry no state to change.
		KMIPObject object = loadOnline(uuid);
		if (object instanceof KMIPTemplate) {
			throw new KMIPException(ILLEGAL_OPERATION, "A template has no life cycle");
		}
		return object;
	}

	/**
	 * Stores a new object with the attributes: pre-active, or active when its Activation Date has
	 * come, owned by the client, of the generic device type. It becomes the ID Placeholder.
	 */
	private void store(KMIPObject object, Map<String, Attribute> attributes, KMIPSessionContext context)
			throws KMIPException {
		// One timestamp is used for the initial date, the activation test and Last Changed, so
		// they agree exactly.
		Date now = new Date();
		for (Attribute attribute : attributes.values()) {
			// Server-set and fixed attributes already on the object win over the ones given.
			// Example: newKey sets Cryptographic Length 256 and a template's 128 is skipped; any
			// other attribute given replaces what the object had.
			boolean own = SERVER_ATTRIBUTES.contains(attribute.getType()) || FIXED_ATTRIBUTES.contains(attribute.getType());
			if (!own || !object.getAttributeMap().containsKey(attribute.getAttributeName())) {
				object.setAttribute(attribute);
			}
		}
		object.setOwner(owner(context));
		setDate(object, Types.INITIAL_DATE, now);
		if (!(object instanceof KMIPTemplate)) {
			AttributeDate activation = object.getActivation();
			// An Activation Date at or before now makes the object active at once; a future one,
			// or none, leaves it pre-active.
			boolean active = activation != null && !activation.getValue().getDate().after(now);
			setState(object, active ? ACTIVE : PRE_ACTIVE);
			if (activation != null) {
				// The activation date is set again through setDate so the managed object's own
				// field matches the attribute.
				setDate(object, Types.ACTIVATION_DATE, activation.getValue().getDate());
			}
		}
		if (object instanceof KLMManagedObject) {
			KLMManagedObject managed = (KLMManagedObject) object;
			// Every object stored here gets the generic device type.
			managed.setDeviceType(DefaultDeviceType.GENERIC.ordinal());
			if (object.getNames() != null) {
				// The alias comes from the first Name only; an object with several names keeps the
				// first as its alias.
				managed.setAlias(((NameValue) first(object.getNames())).getName());
			}
		}
		object.setAttribute(new LastChanged(now));
		try {
			// The object is persisted only after all attributes and fields are set, so one add
			// writes it complete.
			service().add(object, null);
		} catch (KLMException e) {
			throw failure(e);
		}
		// The stored object becomes the placeholder for the next item of the message.
		idPlaceholder.set(object.getUUID());
		logger.debug("stored " + object.getUUID());
	}

	private static void update(KMIPObject object) throws KMIPException {
		// Last Changed is refreshed on every update, before persisting, so Obtain Lease and
		// clients see the time of this change.
		object.setAttribute(new LastChanged(new Date()));
		try {
			service().update(object, null);
		} catch (KLMException e) {
			throw failure(e);
		}
	}

	/** The subject of the client's certificate, or null when it sent none. */
	private static String owner(KMIPSessionContext context) {
		// The owner is the subject DN of the first certificate the client presented; without an
		// X.509 certificate there is no owner.
		java.security.cert.Certificate[] certificates = context.getClientIdentification() == null ? null
				: context.getClientIdentification().getCertificates();
		if (certificates == null || certificates.length == 0 || !(certificates[0] instanceof X509Certificate)) {
			return null;
		}
		return ((X509Certificate) certificates[0]).getSubjectX500Principal().getName();
	}

	private static Object first(Attribute attribute) {
		// Only the first value is read, so for an attribute with several values the rest are
		// ignored wherever this is used.
		return attribute.getIterator().next().getAVI();
	}

	private static int objectType(KMIPObject object) {
		// The object's stored ObjectType is turned into the KMIP number by its ordinal.
		return object.getObjectType().getObjectType().ordinal();
	}

	/** The KMIP state: its State, or for an object stored without one, what its dates say. */
	private static int state(KMIPObject object) {
		// The State attribute wins whenever present; the dates below are consulted only for
		// objects stored without one.
		if (object.getState2() != null) {
			return object.getState2().getValue().getIntValue();
		}
		if (object instanceof KLMManagedObject) {
			KLMManagedObject managed = (KLMManagedObject) object;
			// The checks run from destroyed down, so the most final date decides. Example: no
			// State and a deactivation date in the past gives 3; one in the future falls through
			// to the key state.
			if (managed.getDestroyDate() != null) {
				return DESTROYED;
			} else if (managed.getCompromiseDate() != null) {
				return COMPROMISED;
			} else if (managed.getDeactivationDate() != null && !managed.getDeactivationDate().after(new Date())) {
				return DEACTIVATED;
			} else if (managed.getState() == KeyState.ACTIVE || managed.getState() == KeyState.LIMITED_ACTIVE) {
				// Both the fully and the limited active key states count as Active.
				return ACTIVE;
			}
		}
		// Non-managed objects without a State, such as templates, and managed ones with no telling
		// date fall back to pre-active.
		return PRE_ACTIVE;
	}

	private static void setState(KMIPObject object, int state) {
		// The State attribute carries the KMIP state number; the managed object's KeyState is only
		// set for pre-active and active, and is null for every later state.
		object.setAttribute(new State(state));
		if (object instanceof KLMManagedObject) {
			((KLMManagedObject) object).setState(state == PRE_ACTIVE ? KeyState.PREACTIVE : state == ACTIVE ? KeyState.ACTIVE : null);
		}
	}

	/** Sets the date attribute and, on a key or certificate, the date it keeps of the same kind. */
	private static void setDate(KMIPObject object, Types type, Date date) {
		// The attribute is set for every date type; only the six kinds below also have a field on
		// the managed object.
		object.setAttribute(new AttributeDate(type, date));
		if (!(object instanceof KLMManagedObject)) {
			return;
		}
		KLMManagedObject managed = (KLMManagedObject) object;
		switch (type) {
		case INITIAL_DATE:
			managed.setInitialDate(date);
			break;
		case ACTIVATION_DATE:
			managed.setActivationDate(date);
			break;
		case DEACTIVATION_DATE:
			managed.setDeactivationDate(date);
			break;
		case ARCHIVE_DATE:
			managed.setArchiveDate(date);
			break;
		case COMPROMISE_DATE:
			managed.setCompromiseDate(date);
			break;
		case DESTROY_DATE:
			managed.setDestroyDate(date);
			break;
		default:
		}
	}

	private static Link link(LinkType type, String uuid) {
		// The link type is stored by its pseudo ordinal, the KMIP Link Type value.
		return new Link(new LinkValue(type.getPseudoOrdinal(), uuid));
	}

	/** Links the replaced object to its replacement, and moves its name to the replacement. */
	private static void replaced(KMIPObject old, String replacement) throws KMIPException {
		// Runs after the replacement is stored so its identifier exists; the Name is removed since
		// the successor already carries it.
		old.setAttribute(link(LinkType.REPLACEMENT_OBJECT_LINK, replacement));
		old.getAttributeMap().remove(Types.NAME.getAttributeName());
		update(old);
	}

	/**
	 * The attributes a replacement takes over: all but those of the life cycle, with the name;
	 * with an offset, it becomes active that many seconds from now, and its deactivation date
	 * keeps its distance from the activation.
	 */
	private static Map<String, Attribute> successor(KMIPObject old, Integer offset) {
		Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
		for (Attribute attribute : old.getAttributeMap().values()) {
			// Name is kept although it is a life-cycle attribute, so the replacement takes over
			// the name that replaced then strips from the old object.
			if (!LIFECYCLE_ATTRIBUTES.contains(attribute.getType()) || attribute.getType() == Types.NAME) {
				attributes.put(attribute.getAttributeName(), attribute);
			}
		}
		if (offset != null) {
			// The offset is in seconds. Example: offset 3600 makes the replacement active one hour
			// from now.
			Date activation = new Date(System.currentTimeMillis() + offset.longValue() * 1000);
			attributes.put(Types.ACTIVATION_DATE.getAttributeName(), new AttributeDate(Types.ACTIVATION_DATE, activation));
			if (old.getActivation() != null && old.getDeactivation() != null) {
				// The old key's lifetime is kept: if it was active for 30 days, the new
				// deactivation date is 30 days after the new activation date.
				long lifetime = old.getDeactivation().getValue().getDate().getTime() - old.getActivation().getValue().getDate().getTime();
				attributes.put(Types.DEACTIVATION_DATE.getAttributeName(), new AttributeDate(Types.DEACTIVATION_DATE,
						new Date(activation.getTime() + lifetime)));
			}
		}
		return attributes;
	}

	/**
	 * The attributes of the named templates, each overridden by the later ones and by the
	 * attributes given; reason 1 for a template the server does not have.
	 */
	private static Map<String, Attribute> template(com.ibm.tklm.kmip.attributes.Name[] names, KMIPAttribute[] given)
			throws KMIPException {
		Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
		for (int i = 0; names != null && i < names.length; i++) {
			// Templates are found by a Name of type 1 carrying the requested name.
			Attribute name = new Name(new NameValue(1, names[i].getName()));
			KMIPObject template = null;
			try {
				Collection<KMIPObject> found = KmipEntitySearch.getInstance().locate(new Attribute[] {name,
					new ObjectType(new ObjectTypeValue(ObjectTypes.TEMPLATE))}, null, 0);
				for (KMIPObject candidate : found == null ? new ArrayList<KMIPObject>() : found) {
					KMIPObject object = service().get(candidate.getUUID(), null);
					// The database lookup may return wider results, so each candidate is read and
					// matched again; if several match, the last one wins.
					if (object instanceof KMIPTemplate && matches(object, Arrays.asList(name))) {
						template = object;
					}
				}
			} catch (KLMException e) {
				throw failure(e);
			}
			// A named template the server does not have fails the whole request rather than being
			// skipped.
			if (template == null) {
				throw new KMIPException(ITEM_NOT_FOUND, "No template is named " + names[i].getName());
			}
			for (Attribute attribute : template.getAttributeMap().values()) {
				// The template's Name and server-set attributes are not passed on, so the new
				// object does not take the template's name or identity.
				if (!SERVER_ATTRIBUTES.contains(attribute.getType()) && attribute.getType() != Types.NAME) {
					attributes.put(attribute.getAttributeName(), attribute);
				}
			}
		}
		for (int i = 0; given != null && i < given.length; i++) {
			Attribute attribute = toServer(given[i]);
			// Client attributes are checked after the templates, so a server-set attribute in a
			// request fails with reason 12, while a template's ones are merely skipped above.
			checkSettable(attribute);
			attributes.put(attribute.getAttributeName(), attribute);
		}
		return attributes;
	}

	private static void checkSettable(Attribute attribute) throws KMIPException {
		if (SERVER_ATTRIBUTES.contains(attribute.getType())) {
			throw new KMIPException(PERMISSION_DENIED, attribute.getAttributeName() + " is set by the server only");
		}
	}

	/**
	 * The object's attributes by name: those it keeps, its Unique Identifier and, on a key stored
	 * without them, its algorithm and length.
	 */
	private static Map<String, Attribute> attributes(KMIPObject object) {
		Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
		// The Unique Identifier is put first so it leads the map's order; a stored attribute of
		// the same name would replace it.
		attributes.put(Types.UNIQUE_IDENTIFIER.getAttributeName(), new UniqueIdentifier(object.getUUID()));
		attributes.putAll(object.getAttributeMap());
		if (object instanceof KLMKey) {
			KLMKey key = (KLMKey) object;
			// Keys stored without algorithm or length attributes still report them, taken from the
			// key's own fields.
			if (object.getAlgorithm2() == null && key.getAlgorithm() != null) {
				attributes.put(Types.CRYPTOGRAPHIC_ALGORITHM.getAttributeName(), new Algorithm(key.getAlgorithm()));
			}
			if (object.getLength2() == null && key.getLength() > 0) {
				attributes.put(Types.CRYPTOGRAPHIC_LENGTH.getAttributeName(), new Length(key.getLength()));
			}
		}
		return attributes;
	}

	/**
	 * Whether the object has every attribute of the criteria; several values of one date
	 * attribute give the range they span.
	 */
	private static boolean matches(KMIPObject object, List<Attribute> criteria) {
		Map<String, Attribute> attributes = attributes(object);
		// Criteria are grouped by name so several values of one attribute are checked together.
		Map<String, List<Attribute>> byName = new LinkedHashMap<String, List<Attribute>>();
		for (Attribute criterion : criteria) {
			if (!byName.containsKey(criterion.getAttributeName())) {
				byName.put(criterion.getAttributeName(), new ArrayList<Attribute>());
			}
			byName.get(criterion.getAttributeName()).add(criterion);
		}
		for (Map.Entry<String, List<Attribute>> entry : byName.entrySet()) {
			Attribute attribute = attributes.get(entry.getKey());
			if (attribute == null) {
				return false;
			}
			if (attribute instanceof AttributeDate) {
				// Dates are compared in whole seconds, the precision KMIP uses.
				long time = ((AttributeDate) attribute).getValue().getDate().getTime() / 1000;
				long low = Long.MAX_VALUE, high = Long.MIN_VALUE;
				for (Attribute criterion : entry.getValue()) {
					long bound = ((AttributeDate) criterion).getValue().getDate().getTime() / 1000;
					low = Math.min(low, bound);
					high = Math.max(high, bound);
				}
				// Example: criteria Initial Date 100 and 200 accept an object dated 150 and refuse
				// one dated 250; a single criterion accepts only that exact second.
				if (time < low || time > high) {
					return false;
				}
			} else {
				for (Attribute criterion : entry.getValue()) {
					// Other attributes compare the text of their first values; every criterion of
					// the same name must equal the object's value, so two different values never
					// match.
					if (!String.valueOf(first(criterion)).equals(String.valueOf(first(attribute)))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ keys and certificates

	private static KLMKey newKey(ObjectTypes type, Key material, int algorithm, int length, KeyFormat format) {
		// Builds an unstored key; store adds state, dates and owner.
		KLMKey key = new KLMKey();
		key.setType(type.name());
		key.setKeyMaterial(material);
		key.setAlgorithm(algorithmName(algorithm));
		key.setLength(length);
		key.setKeyFormat(format);
		// Algorithm and length are kept both as fields and as attributes, so they are present
		// whichever of the two a reader uses.
		key.setAttribute(new Algorithm(algorithmName(algorithm)));
		key.setAttribute(new Length(length));
		return key;
	}

	/** A new symmetric key of the KMIP algorithm and length (in bits). */
	private static Key generateKey(int algorithm, int length) throws KMIPException {
		String name = Utilities.getCryptoAlgorithm(algorithm);
		try {
			KeyGenerator generator = KeyGenerator.getInstance(name);
			// Algorithm value 1 is always made with 56 bits, whatever the Length says.
			if (algorithm == 1) {
				generator.init(56, random);
			} else if (algorithm == 2) {
				// Algorithm value 2 takes 112 bits for a length of 128 or less, otherwise 168.
				// Example: length 192 gives 168.
				generator.init(length <= 128 ? 112 : 168, random);
			} else {
				generator.init(length, random);
			}
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			// No generator for the name means the algorithm is not supported (reason 8); a
			// rejected size means a bad Length (reason 7).
			throw new KMIPException(FEATURE_NOT_SUPPORTED, "No symmetric key of " + name + " can be made", e);
		} catch (IllegalArgumentException e) {
			throw new KMIPException(INVALID_FIELD, "No " + name + " key has " + length + " bits", e);
		}
	}

	/**
	 * A new key pair of the KMIP algorithm and length, stored with the attributes, each key
	 * linked to the other; the private key becomes the ID Placeholder.
	 */
	private KLMKey[] newKeyPair(int algorithm, int length, Map<String, Attribute> privateAttributes,
			Map<String, Attribute> publicAttributes, KMIPSessionContext context) throws KMIPException {
		// Asymmetric keys use KeyPairGenerator with the length as key size.
		String name = Utilities.getCryptoAlgorithm(algorithm);
		KeyPair keyPair;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(name);
			generator.initialize(length, random);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new KMIPException(FEATURE_NOT_SUPPORTED, "No key pair of " + name + " can be made", e);
		} catch (IllegalArgumentException e) {
			throw new KMIPException(INVALID_FIELD, "No " + name + " key pair has " + length + " bits", e);
		}
		KLMKey privateKey = newKey(ObjectTypes.PRIVATE_KEY, keyPair.getPrivate(), algorithm, length, KeyFormat.PKCS8);
		KLMKey publicKey = newKey(ObjectTypes.PUBLIC_KEY, keyPair.getPublic(), algorithm, length, KeyFormat.X509);
		// The private key is stored first so the public key's link can name it.
		store(privateKey, privateAttributes, context);
		publicKey.setAttribute(link(LinkType.PRIVATE_KEY_LINK, privateKey.getUUID()));
		store(publicKey, publicAttributes, context);
		// The private key's link to the public key is only possible after the public key is
		// stored, so it needs a second write through update.
		privateKey.setAttribute(link(LinkType.PUBLIC_KEY_LINK, publicKey.getUUID()));
		update(privateKey);
		// store of the public key moved the placeholder; it is put back on the private key.
		idPlaceholder.set(privateKey.getUUID());
		return new KLMKey[] {privateKey, publicKey};
	}

	/**
	 * The key of a registered key block: raw, opaque or transparent symmetric, PKCS#8 private or
	 * X.509 public; a wrapped one is kept as given, the block TTLV-encoded.
	 */
	private static KLMKey registerKey(ObjectTypes type, KMIPKeyBlock block) throws KMIPException {
		// A wrapped block cannot be turned into key material, so the whole block is encoded to
		// TTLV and stored under the wrapped-block marker algorithm; keyBlock decodes it again.
		if (block.isWrapped()) {
			try {
				return newKey(type, new SecretKeySpec(CryptoUtilities.getEncoder().encode(block.getKMIPDataTypeObject()),
						KLMKey.WRAPPED_KEY_BLOCK), block.getCryptographicAlgorithm(), block.getCryptographicLength(), null);
			} catch (IOException | EncoderException e) {
				throw new KMIPException(INVALID_FIELD, "The key block cannot be kept: " + e.getMessage(), e);
			}
		}
		int format = block.getKeyFormatType();
		int algorithm = block.getCryptographicAlgorithm();
		String name = Utilities.getCryptoAlgorithm(algorithm);
		Key material;
		try {
			// Format values 1 and 2 are read as plain bytes into a secret key.
			if (type == ObjectTypes.SYMMETRIC_KEY && (format == 1 || format == 2)) {
				material = new SecretKeySpec(octets(block), name);
			} else if (type == ObjectTypes.SYMMETRIC_KEY && format == 7) {
				material = new SecretKeySpec(((KMIPTransparentSymmetricKey) block.getKeyValue().getTransparentKeyMaterial()).getKey(), name);
				// Transparent symmetric material is stored as format 1, so Get returns raw bytes
				// unless format 7 is asked for again.
				format = 1;
			} else if (type == ObjectTypes.PRIVATE_KEY && format == 4) {
				// Format 4 is decoded as PKCS#8 and format 5 as X.509; KeyFactory checks the
				// encoding, and a bad one fails with reason 7.
				material = KeyFactory.getInstance(name).generatePrivate(new PKCS8EncodedKeySpec(octets(block)));
			} else if (type == ObjectTypes.PUBLIC_KEY && format == 5) {
				material = KeyFactory.getInstance(name).generatePublic(new X509EncodedKeySpec(octets(block)));
			} else {
				throw new KMIPException(KEY_FORMAT_TYPE_NOT_SUPPORTED, "A " + type + " is not kept in "
						+ Utilities.getKeyFormatTypeAsString(format));
			}
		} catch (GeneralSecurityException e) {
			throw new KMIPException(INVALID_FIELD, "The key material cannot be read: " + e.getMessage(), e);
		}
		int length = block.getCryptographicLength();
		if (length <= 0 && type == ObjectTypes.SYMMETRIC_KEY) {
			// Example: a 32-byte symmetric key without a Length is recorded as 256 bits;
			// asymmetric keys keep the length given, even zero.
			length = material.getEncoded().length * 8;
		}
		// The format number is turned into KeyFormat by ordinal, so that enum's order has to
		// follow the KMIP Key Format Type numbering.
		return newKey(type, material, algorithm, length, KeyFormat.values()[format]);
	}

	private static byte[] octets(KMIPKeyBlock block) throws KMIPException {
		// Only a byte-string key value is accepted; a missing key value or a structure fails with
		// reason 7.
		KMIPDataTypeObject material = block.getKeyValue() == null ? null : block.getKeyValue().getkeyMaterial();
		if (!(material instanceof KMIPDataOctetString)) {
			throw new KMIPException(INVALID_FIELD, "The key block holds no key material bytes");
		}
		return ((KMIPDataOctetString) material).getValue();
	}

	/**
	 * The key block of the key in the format asked for; its own format when none is asked. A
	 * wrapped key block comes back as it was registered.
	 */
	private static KMIPKeyBlock keyBlock(KLMKey key, Integer format) throws KMIPException {
		// A destroyed key has no material, so its key block cannot be built.
		if (key.getKeyMaterial() == null) {
			throw new KMIPException(ITEM_NOT_FOUND, "The key has no key material: " + key.getUUID());
		}
		// A wrapped key is decoded from its stored TTLV and returned as is, only in the format it
		// was registered in.
		if (wrapped(key)) {
			KMIPKeyBlock block;
			try {
				block = new KMIPKeyBlock(new ParsingContext(), (KMIPDataStruct) CryptoUtilities.getDecoder().decode(
						new ByteArrayInputStream(key.getKeyMaterial().getEncoded())));
			} catch (IOException | DecoderException e) {
				throw new KMIPException(GENERAL_FAILURE, "The stored key block cannot be read: " + e.getMessage(), e);
			}
			if (format == null || format.intValue() == block.getKeyFormatType()) {
				return block;
			}
			throw new KMIPException(KEY_FORMAT_TYPE_NOT_SUPPORTED, "The key is kept wrapped in "
					+ Utilities.getKeyFormatTypeAsString(block.getKeyFormatType()));
		}
		// The stored algorithm name is preferred; otherwise the material's own JCA algorithm name
		// is mapped.
		int algorithm = algorithmValue(key.getAlgorithm() != null ? key.getAlgorithm() : key.getKeyMaterial().getAlgorithm());
		// Without a stored format the material's encoding name (such as RAW or PKCS#8) chooses the
		// format.
		int own = key.getKeyFormat() != null ? key.getKeyFormat().ordinal()
				: Utilities.getKeyFormatType(key.getKeyMaterial().getFormat());
		byte[] material = key.getKeyMaterial().getEncoded();
		Integer length = key.getLength() > 0 ? Integer.valueOf(key.getLength()) : null;
		if (format == null || format.intValue() == own) {
			return new KMIPKeyBlock(own, material, algorithm, length);
		} else if (format.intValue() == 7 && ObjectTypes.SYMMETRIC_KEY.name().equals(key.getType())) {
			return new KMIPKeyBlock(new KMIPTransparentSymmetricKey(material), algorithm, length);
		}
		throw new KMIPException(KEY_FORMAT_TYPE_NOT_SUPPORTED, "The key is kept in " + Utilities.getKeyFormatTypeAsString(own));
	}

	private static boolean wrapped(KLMKey key) {
		// Wrapped blocks are told apart by the marker algorithm name registerKey stores them
		// under; the key must have material, which every caller checks first.
		return KLMKey.WRAPPED_KEY_BLOCK.equals(key.getKeyMaterial().getAlgorithm());
	}

	/**
	 * The object wrapped as the Key Wrapping Specification says, under the keys it names, by the
	 * KMIP crypto routines the client unwraps with.
	 */
	private KMIPManagedObject wrap(KMIPManagedObject managedObject, KMIPKeyWrappingSpecification wrapping) throws KMIPException {
		try {
			// Either wrapping key may be absent and is then passed as null; the crypto routine
			// builds the wrapped key block from the wrapping data.
			return CryptoUtilities.getCrypto().wrap(managedObject, wrappingKey(wrapping.getEncryptionKeyUniqueIdentifier()),
					wrappingKey(wrapping.getMacSignKeyUniqueIdentifier()), new KMIPKeyWrappingData(wrapping.getWrappingMethod(),
							wrapping.getEncryptionKeyUniqueIdentifier(), wrapping.getEncryptionKeyCryptographicParameters(),
							wrapping.getMacSignKeyUniqueIdentifier(), wrapping.getMacSignatureKeyCryptographicParameters(), null, null), null);
		} catch (KMIPException e) {
			// A KMIP error from the routine keeps its own reason; anything else becomes a
			// cryptographic failure.
			throw e;
		} catch (Exception e) {
			throw new KMIPException(CRYPTOGRAPHIC_FAILURE, "The object cannot be wrapped: " + e.getMessage(), e);
		}
	}

	/** The KMIP form of the wrapping key of the identifier; null for none. */
	private KMIPKey wrappingKey(String uuid) throws KMIPException {
		if (uuid == null) {
			return null;
		}
		// Loading the wrapping key moves the placeholder; get sets it back afterwards.
		KMIPObject key = load(uuid);
		if (!(key instanceof KLMKey)) {
			throw new KMIPException(ILLEGAL_OPERATION, "Not a key: " + uuid);
		}
		// The wrapping key is passed in its own stored format.
		return new KMIPKey(objectType(key), uuid, keyBlock((KLMKey) key, null));
	}

	private static X509Certificate parseCertificate(byte[] encoded) throws KMIPException {
		try {
			// A CertificateFactory for X.509 parses DER or PEM input; any parsing failure is
			// reason 7.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		} catch (GeneralSecurityException e) {
			throw new KMIPException(INVALID_FIELD, "Not an X.509 certificate: " + e.getMessage(), e);
		}
	}

	private static KLMCertificate newCertificate(X509Certificate material) throws KMIPException {
		KLMCertificate certificate = new KLMCertificate();
		certificate.setCertificateMaterial(material);
		// The serial number, issuer, subject and length are stored as fields; the KMIP attributes
		// are built from the same values.
		certificate.setSerialNumber(material.getSerialNumber());
		certificate.setIssuerName(material.getIssuerX500Principal().getName());
		certificate.setSubjectName(material.getSubjectX500Principal().getName());
		try {
			certificate.setCertificateLength(material.getEncoded().length);
		} catch (GeneralSecurityException e) {
			throw new KMIPException(INVALID_FIELD, e.getMessage(), e);
		}
		// Certificate type 1, the only type register accepts.
		certificate.setAttribute(new Type(1));
		certificate.setAttribute(new Issuer(Types.CERTIFICATE_ISSUER, new IssuerValue(certificate.getIssuerName(),
				material.getSerialNumber().toString(), null)));
		certificate.setAttribute(new Subject(new SubjectValue(certificate.getSubjectName(), null)));
		return certificate;
	}

	/**
	 * A certificate for the public key, signed by its private key (which the public key links
	 * to and keeps linking to, an object having one Link), for the subject of the PKCS#10 request (DER, or PEM) or the one given; it is valid from
	 * its Activation Date, or now, for a year or until its Deactivation Date.
	 */
	private KLMCertificate issue(String publicKeyUuid, Integer requestType, byte[] request, String subject,
			Map<String, Attribute> attributes, KMIPSessionContext context) throws KMIPException {
		// The public key must be one of a pair this server made, since its first Link has to lead
		// to the private key that signs.
		KMIPObject publicKey = loadCryptographic(publicKeyUuid);
		if (!(publicKey instanceof KLMKey) || !ObjectTypes.PUBLIC_KEY.name().equals(((KLMKey) publicKey).getType())
				|| publicKey.getLink() == null || ((KLMKey) publicKey).getKeyMaterial() == null) {
			throw new KMIPException(ILLEGAL_OPERATION, "Certify needs a public key of a key pair the server holds");
		}
		// Loading the private key moved the placeholder onto it; the next line puts it back on the
		// public key, and store moves it on to the new certificate.
		KMIPObject privateKey = load(((LinkValue) first(publicKey.getLink())).getUuidString());
		idPlaceholder.set(publicKey.getUUID());
		if (!(privateKey instanceof KLMKey) || ((KLMKey) privateKey).getKeyMaterial() == null) {
			throw new KMIPException(ILLEGAL_OPERATION, "The public key links to no private key");
		}
		try {
			if (request != null) {
				// Request types 2 and 3 are the PKCS#10 forms this method reads; a certificate
				// request of another type is reason 8.
				if (requestType == null || (requestType.intValue() != 2 && requestType.intValue() != 3)) {
					throw new KMIPException(FEATURE_NOT_SUPPORTED, "Only PKCS#10 certificate requests are taken");
				}
				if (requestType.intValue() == 3) {
					// PEM input loses its armour lines and whitespace before Base64 decoding.
					// Example: "-----BEGIN CERTIFICATE REQUEST-----\nMIIB...\n-----END CERTIFICATE
					// REQUEST-----" leaves "MIIB...".
					String pem = new String(request, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
					request = Base64.getDecoder().decode(pem);
				}
				// Only the request's subject is used; the certified key is the stored public key,
				// not the one in the request.
				subject = new JcaPKCS10CertificationRequest(request).getSubject().toString();
			}
			if (subject == null) {
				subject = "CN=" + publicKey.getUUID();
			}
			AttributeDate activation = (AttributeDate) attributes.get(Types.ACTIVATION_DATE.getAttributeName());
			AttributeDate deactivation = (AttributeDate) attributes.get(Types.DEACTIVATION_DATE.getAttributeName());
			Date notBefore = activation == null ? new Date() : activation.getValue().getDate();
			// Without a Deactivation Date the certificate is valid for 365 days of 24 hours from
			// notBefore.
			Date notAfter = deactivation == null ? new Date(notBefore.getTime() + 365L * 24 * 3600 * 1000) : deactivation.getValue().getDate();
			PrivateKey signer = (PrivateKey) ((KLMKey) privateKey).getKeyMaterial();
			// Subject and issuer name are the same, and the certificate is signed with the pair's
			// own private key, so it is self-signed.
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(subject),
					new BigInteger(64, random), notBefore, notAfter, new X500Name(subject),
					(PublicKey) ((KLMKey) publicKey).getKeyMaterial());
			// The signature algorithm follows the private key: RSA gives SHA256withRSA and EC
			// gives SHA256withECDSA.
			String algorithm = "SHA256with" + ("EC".equals(signer.getAlgorithm()) ? "ECDSA" : signer.getAlgorithm());
			X509Certificate material = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(signer)));
			KLMCertificate certificate = newCertificate(material);
			// The Public Key Link is what recertify later follows back to the key.
			certificate.setAttribute(link(LinkType.PUBLIC_KEY_LINK, publicKey.getUUID()));
			store(certificate, attributes, context);
			return certificate;
		} catch (KMIPException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure of parsing, building or signing becomes reason 10, with its own
			// message passed on.
			throw new KMIPException(CRYPTOGRAPHIC_FAILURE, "The certificate cannot be made: " + e.getMessage(), e);
		}
	}

	/**
	 * The derived bytes, length bits long: PBKDF2 (1) of the base secret with the salt and
	 * iteration count, HASH (2) of the base secret followed by the derivation data, or HMAC (3)
	 * of the derivation data under the base secret, by the hashing algorithm of the parameters'
	 * Cryptographic Parameters (SHA-256 without one).
	 */
	private static byte[] derive(Integer method, KMIPDataStruct parameters, byte[] secret, int length) throws KMIPException {
		// Defaults when the parameters lack them: empty data, empty salt, one iteration, hashing
		// value 6.
		byte[] data = new byte[0];
		byte[] salt = new byte[0];
		int iterations = 1;
		int hash = 6;
		for (int i = 0; parameters != null && i < parameters.getValue().size(); i++) {
			KMIPDataTypeObject parameter = parameters.getValue().get(i);
			// Items are matched by tag: one fills the derivation data, one the salt and one the
			// iteration count; any other structure is searched for the hashing algorithm.
			if (parameter.getTag() == 4325424) {
				data = ((KMIPDataOctetString) parameter).getValue();
			} else if (parameter.getTag() == 4325508) {
				salt = ((KMIPDataOctetString) parameter).getValue();
			} else if (parameter.getTag() == 4325436) {
				iterations = ((KMIPDataInteger) parameter).getValue();
			} else if (parameter instanceof KMIPDataStruct) {
				for (KMIPDataTypeObject field : ((KMIPDataStruct) parameter).getValue()) {
					if (field.getTag() == 4325432) {
						hash = ((KMIPDataEnumeration) field).getValue();
					}
				}
			}
		}
		// The hash name is the HashAlgorithmType name of the value; an out-of-range value gives an
		// empty name, which then fails as an unsupported algorithm.
		String hashName = hash > 0 && hash < HashAlgorithmType.values().length ? HashAlgorithmType.values()[hash].name() : "";
		try {
			byte[] derived;
			if (method != null && method.intValue() == 1) {
				// PBKDF2 uses a Bouncy Castle digest looked up by name and returns the derived key
				// of the requested bits directly, without the check below.
				org.bouncycastle.crypto.Digest prf = DigestFactory.getDigest(hashName);
				if (prf == null) {
					throw new NoSuchAlgorithmException(hashName);
				}
				PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(prf);
				generator.init(secret, salt, iterations);
				return ((KeyParameter) generator.generateDerivedParameters(length)).getKey();
			} else if (method != null && method.intValue() == 2) {
				// The JCA names digests with a hyphen. Example: SHA256 becomes SHA-256.
				MessageDigest digest = MessageDigest.getInstance(hashName.replace("SHA", "SHA-"));
				digest.update(secret);
				derived = digest.digest(data);
			} else if (method != null && method.intValue() == 3) {
				// The MAC name is "Hmac" plus the hash name, such as HmacSHA256, and the base
				// secret is the MAC key.
				Mac mac = Mac.getInstance("Hmac" + hashName);
				mac.init(new SecretKeySpec(secret, "Hmac" + hashName));
				derived = mac.doFinal(data);
			} else {
				throw new KMIPException(FEATURE_NOT_SUPPORTED, "Derivation method not supported: " + method);
			}
			// The output is cut to the requested length. Example: SHA-256 gives 32 bytes, so
			// length 128 keeps 16; length 300 is not whole bytes and 512 needs more than 32 bytes,
			// both reason 7.
			if (length % 8 != 0 || length / 8 > derived.length) {
				throw new KMIPException(INVALID_FIELD, "The derivation gives " + derived.length * 8 + " bits, not " + length);
			}
			return Arrays.copyOf(derived, length / 8);
		} catch (GeneralSecurityException e) {
			throw new KMIPException(FEATURE_NOT_SUPPORTED, "Derivation with " + hashName + " not supported", e);
		}
	}

	// ------------------------------------------------------------------ attributes

	/** The KMIP Cryptographic Algorithm of the attributes; reason 7 without one. */
	private static int algorithm(Map<String, Attribute> attributes) throws KMIPException {
		// The attribute holds the server's algorithm name, which algorithmValue turns back into
		// the KMIP number.
		Algorithm algorithm = (Algorithm) attributes.get(Types.CRYPTOGRAPHIC_ALGORITHM.getAttributeName());
		if (algorithm == null) {
			throw new KMIPException(INVALID_FIELD, "The Cryptographic Algorithm is missing");
		}
		return algorithmValue(algorithm.getValue().getValue());
	}

	/** The Cryptographic Length of the attributes; reason 7 without one. */
	private static int length(Map<String, Attribute> attributes) throws KMIPException {
		// A Length attribute whose value is null is treated as missing.
		Length length = (Length) attributes.get(Types.CRYPTOGRAPHIC_LENGTH.getAttributeName());
		if (length == null || length.getValue().getValue() == null) {
			throw new KMIPException(INVALID_FIELD, "The Cryptographic Length is missing");
		}
		return length.getValue().getValue().intValue();
	}

	/** The server's name of a KMIP Cryptographic Algorithm: its AlgorithmType name, else the KMIP name. */
	private static String algorithmName(int algorithm) {
		// Values inside the AlgorithmType range use its name; others fall back to the KMIP
		// enumeration name for the Cryptographic Algorithm tag.
		return algorithm > 0 && algorithm < AlgorithmType.values().length ? AlgorithmType.values()[algorithm].name()
				: Utilities.getEnumerationAsString(0x420028, algorithm);
	}

	private static int algorithmValue(String name) throws KMIPException {
		// Reverse of algorithmName: the AlgorithmType name first, then the KMIP enumeration name,
		// then Utilities' own mapping.
		for (AlgorithmType type : AlgorithmType.values()) {
			if (type.name().equals(name)) {
				return type.ordinal();
			}
		}
		Integer value = Utilities.getEnumerationFromName(0x420028, name);
		return value != null ? value.intValue() : Utilities.getCryptographicAlgorithm(name);
	}

	private static Types typeOf(String name) {
		for (Types type : Types.values()) {
			// Custom types are excluded since custom attributes are matched by their x- or y-
			// prefix instead of a fixed name.
			if (type != Types.CUSTOMCLIENT && type != Types.CUSTOMSERVER && type.getAttributeName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/** The server's form of a KMIP attribute; reason 7 for one it does not keep or of a wrong form. */
	static Attribute toServer(KMIPAttribute attribute) throws KMIPException {
		String name = attribute.getName();
		KMIPAttributeValue value = attribute.getValue();
		if (value == null) {
			throw new KMIPException(INVALID_FIELD, "No value for the attribute " + name);
		}
		try {
			// Names starting with x- or y- are custom attributes; their primitive value is kept as
			// text with its type.
			if (name.startsWith("x-") || name.startsWith("y-")) {
				return new Custom(name, custom(((Primitive) value).getKMIPData()));
			}
			Types type = typeOf(name);
			// Unknown names and the X.509 certificate identifier are not kept and are refused.
			if (type == null || type == Types.X509_CERTIFICATE_IDENTIFIER) {
				throw new KMIPException(INVALID_FIELD, "Attribute not kept by the server: " + name);
			}
			switch (type) {
			case UNIQUE_IDENTIFIER:
				return new UniqueIdentifier(attribute.getValueDataTextString().getValue());
			case NAME:
				com.ibm.tklm.kmip.attributes.Name wireName = (com.ibm.tklm.kmip.attributes.Name) value;
				// A Name without a type gets type 1.
				return new Name(new NameValue(wireName.getNameType() == null ? 1 : wireName.getNameType(), wireName.getName()));
			case OBJECT_TYPE:
				// Enumeration values index ObjectTypes by ordinal; an out-of-range value throws
				// and is reported below as reason 7.
				return new ObjectType(new ObjectTypeValue(ObjectTypes.values()[attribute.getValueDataEnumeration().getValue()]));
			case CRYPTOGRAPHIC_ALGORITHM:
				return new Algorithm(algorithmName(attribute.getValueDataEnumeration().getValue()));
			case CRYPTOGRAPHIC_LENGTH:
				return new Length(attribute.getValueDataInteger().getValue());
			case CRYPTOGRAPHIC_USAGE_MASK:
				return new UsageMask(attribute.getValueDataInteger().getValue());
			case CRYPTOGRAPHIC_PARAMETERS:
				CryptographicParameters p = (CryptographicParameters) value;
				return new Parameters(new ParametersValue(p.getHashingAlgorithm() == null ? null : new Parameters.Hash(p.getHashingAlgorithm()),
						p.getBlockCipherMode() == null ? null : new Parameters.Mode(p.getBlockCipherMode()),
						p.getPaddingMethod() == null ? null : new Parameters.Padding(p.getPaddingMethod()),
						p.getKeyRoleType() == null ? null : new Parameters.Role(p.getKeyRoleType())));
			case OPERATION_POLICY_NAME:
				return new OperationPolicyName(attribute.getValueDataTextString().getValue());
			case CONTACT_INFORMATION:
				return new ContactInformation(attribute.getValueDataTextString().getValue());
			case OBJECT_GROUP:
				return new ObjectGroup(attribute.getValueDataTextString().getValue());
			case APPLICATION_SPECIFIC_INFORMATION:
				ApplicationSpecificID asi = (ApplicationSpecificID) value;
				return new ApplicationSpecificInformation(new ApplicationSpecificInformationValue(asi.getApplicationName(),
						asi.getApplicationIdentifier()));
			case LINK:
				com.ibm.tklm.kmip.attributes.Link wireLink = (com.ibm.tklm.kmip.attributes.Link) value;
				return new Link(new LinkValue(wireLink.getLinkType(), wireLink.getLinkedObjectIdentifier()));
			case DIGEST:
				com.ibm.tklm.kmip.attributes.Digest wireDigest = (com.ibm.tklm.kmip.attributes.Digest) value;
				// The hashing algorithm value indexes HashAlgorithmType by ordinal; the server
				// keeps its name.
				return new Digest(HashAlgorithmType.values()[wireDigest.getHashingAlgorithm()].name(), wireDigest.getDigestValue(), 0);
			case USAGE_LIMITS:
				com.ibm.tklm.kmip.attributes.UsageLimits wireLimits = (com.ibm.tklm.kmip.attributes.UsageLimits) value;
				return new UsageLimits(new UsageLimitsValue(wireLimits.getTotal(), wireLimits.getCount(),
						wireLimits.getUnit() == null ? null : UsageLimitsUnit.values()[wireLimits.getUnit()]));
			case REVOCATION_REASON:
				com.ibm.tklm.kmip.attributes.RevocationReason wireReason = (com.ibm.tklm.kmip.attributes.RevocationReason) value;
				return new RevocationReason(wireReason.getReasonCode(), wireReason.getMessage());
			case STATE:
				return new State(attribute.getValueDataEnumeration().getValue());
			case LEASE_TIME:
				return new LeaseTime(attribute.getValueDataInterval().getValue());
			case CERTIFICATE_TYPE:
				return new Type(attribute.getValueDataEnumeration().getValue());
			case CERTIFICATE_LENGTH:
				return new CertificateLength(attribute.getValueDataInteger().getValue());
			case DIGITAL_SIGNATURE_ALGORITHM:
				return new DigitalSignatureAlgorithm(String.valueOf(attribute.getValueDataEnumeration().getValue()));
			case CERTIFICATE_ISSUER:
				CertificateIssuer issuer = (CertificateIssuer) value;
				return new Issuer(type, new IssuerValue(issuer.getCertificateIssuerDistinguishedName(),
						issuer.getCertificateSerialNumber(), list(issuer.getCertificateIssuerAlternativeNames())));
			case CERTIFICATE_SUBJECT:
				CertificateSubject subject = (CertificateSubject) value;
				return new Subject(new SubjectValue(subject.getCertificateSubjectDistinguishedName(),
						list(subject.getCertificateSubjectAlternativeNames())));
			case LAST_CHANGED_DATE:
				return new LastChanged(attribute.getValueDataDateTime().getDate());
			default:
				// Every other kept type is a date attribute read from a date-time value.
				return new AttributeDate(type, attribute.getValueDataDateTime().getDate());
			}
		} catch (ClassCastException e) {
			throw new KMIPException(INVALID_FIELD, "Wrong value for the attribute " + name, e);
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			throw new KMIPException(INVALID_FIELD, "Value out of range for the attribute " + name, e);
		}
	}

	/** The KMIP form of one of the server's attributes; null for one without a KMIP form. */
	static KMIPAttribute toWire(Attribute attribute) throws KMIPException {
		// Only the first value of the attribute is converted.
		Object value = first(attribute);
		KMIPAttributeValue wire;
		switch (attribute.getType()) {
		case CUSTOMCLIENT:
		case CUSTOMSERVER:
			// Custom values are stored as text and rebuilt into their original item type.
			wire = new Primitive(custom((CustomValue) value));
			break;
		case OBJECT_TYPE:
			wire = enumeration(((ObjectTypeValue) value).getType().ordinal());
			break;
		case UNIQUE_IDENTIFIER:
		case OPERATION_POLICY_NAME:
			// Every primitive here is built with the same tag; KMIPAttribute places it under the
			// attribute's name.
			wire = new Primitive(new KMIPDataTextString(4325387, (String) ((AttributeValue<?>) value).getValue()));
			break;
		case NAME:
			NameValue name = (NameValue) value;
			// A name type of ordinal 0 is sent as type 1, the same default toServer uses.
			wire = new com.ibm.tklm.kmip.attributes.Name(name.getName(), name.getType().ordinal() == 0 ? 1 : name.getType().ordinal());
			break;
		case CRYPTOGRAPHIC_ALGORITHM:
			wire = enumeration(algorithmValue((String) ((AttributeValue<?>) value).getValue()));
			break;
		case CRYPTOGRAPHIC_LENGTH:
		case CERTIFICATE_LENGTH:
			wire = new Primitive(new KMIPDataInteger(4325387, (Integer) ((AttributeValue<?>) value).getValue()));
			break;
		case CERTIFICATE_TYPE:
			wire = enumeration((Integer) ((AttributeValue<?>) value).getValue());
			break;
		case DIGITAL_SIGNATURE_ALGORITHM:
			wire = enumeration(Integer.parseInt((String) ((AttributeValue<?>) value).getValue()));
			break;
		case CRYPTOGRAPHIC_USAGE_MASK:
			wire = new Primitive(new KMIPDataInteger(4325387, ((UsageMask.UsageMaskValue) value).getIntValue()));
			break;
		case STATE:
			wire = enumeration(((State.StateValue) value).getIntValue());
			break;
		case CONTACT_INFORMATION:
			wire = new Primitive(new KMIPDataTextString(4325387, ((ContactInformationValue) value).getInfo()));
			break;
		case OBJECT_GROUP:
			wire = new Primitive(new KMIPDataTextString(4325387, ((ObjectGroup.ObjectGroupValue) value).getValue()));
			break;
		case LEASE_TIME:
			wire = new Primitive(new KMIPDataInterval(4325387, ((LeaseTime.LeaseTimeValue) value).getValue()));
			break;
		case APPLICATION_SPECIFIC_INFORMATION:
			ApplicationSpecificInformationValue asi = (ApplicationSpecificInformationValue) value;
			wire = new ApplicationSpecificID(asi.getNamespace(), asi.getIdentifier());
			break;
		case LINK:
			wire = new com.ibm.tklm.kmip.attributes.Link(((LinkValue) value).getLinkValue(), ((LinkValue) value).getUuidString());
			break;
		case DIGEST:
			wire = new com.ibm.tklm.kmip.attributes.Digest(((DigestValue) value).getValue(), ((DigestValue) value).getDigest());
			break;
		case USAGE_LIMITS:
			UsageLimitsValue limits = (UsageLimitsValue) value;
			wire = new com.ibm.tklm.kmip.attributes.UsageLimits(limits.getTotal(), limits.getCurrent(),
					limits.getType() == null ? null : limits.getType().ordinal());
			break;
		case REVOCATION_REASON:
			RevocationReasonValue reason = (RevocationReasonValue) value;
			wire = new com.ibm.tklm.kmip.attributes.RevocationReason(reason.getReasonCode(), reason.getRevocationMessage());
			break;
		case CRYPTOGRAPHIC_PARAMETERS:
			ParametersValue p = (ParametersValue) value;
			wire = new CryptographicParameters(p.getMode() == null ? null : p.getMode().getValue(),
					p.getPadding() == null ? null : p.getPadding().getValue(), p.getHash() == null ? null : p.getHash().getValue(),
					p.getRole() == null ? null : p.getRole().getValue());
			break;
		case CERTIFICATE_ISSUER:
			IssuerValue issuer = (IssuerValue) value;
			wire = new CertificateIssuer(issuer.getIssuer(), issuer.getSerialNumber(), array(issuer.getIssuerANs()));
			break;
		case CERTIFICATE_SUBJECT:
			SubjectValue subject = (SubjectValue) value;
			wire = new CertificateSubject(subject.getSubjectDN(), array(subject.getSubjectANs()));
			break;
		case X509_CERTIFICATE_IDENTIFIER:
			// X.509 certificate identifiers have no KMIP form here, so callers skip them.
			return null;
		default:
			Date date = ((AttributeDate) attribute).getValue().getDate();
			if (date == null) {
				return null;
			}
			// Any other type is taken as a date and sent in seconds; a date attribute without a
			// date has no KMIP form.
			wire = new Primitive(new KMIPDataDateTime(4325387, date.getTime() / 1000));
		}
		// The attribute index is left null; toServer and modifyAttribute use at most index 0.
		return new KMIPAttribute(attribute.getAttributeName(), null, wire);
	}

	private static Primitive enumeration(int value) {
		return new Primitive(new KMIPDataEnumeration(4325387, value));
	}

	private static List<String> list(String[] values) {
		return values == null ? null : Arrays.asList(values);
	}

	private static String[] array(List<String> values) {
		return values == null ? null : values.toArray(new String[values.size()]);
	}

	/** A custom value as text with its KMIP item type. */
	private static CustomValue custom(KMIPDataTypeObject data) throws KMIPException {
		Object value;
		// Item types 2 to 10 are kept; big integers and byte strings are stored as hex text, the
		// rest as their Java value.
		switch (data.getType()) {
		case 2:
			value = ((KMIPDataInteger) data).getValue();
			break;
		case 3:
			value = ((KMIPDataLongInteger) data).getValue();
			break;
		case 4:
			value = TKLMUtil.byteArrayToHexString(((KMIPDataBigInteger) data).getValue());
			break;
		case 5:
			value = ((KMIPDataEnumeration) data).getValue();
			break;
		case 6:
			value = ((KMIPDataBoolean) data).getValue();
			break;
		case 7:
			value = ((KMIPDataTextString) data).getValue();
			break;
		case 8:
			value = TKLMUtil.byteArrayToHexString(((KMIPDataOctetString) data).getValue());
			break;
		case 9:
			value = ((KMIPDataDateTime) data).getValue();
			break;
		case 10:
			value = ((KMIPDataInterval) data).getValue();
			break;
		default:
			// Any other item type, structures among them, cannot be kept as a single text value
			// and is refused.
			throw new KMIPException(INVALID_FIELD, "Custom attributes of structures are not kept");
		}
		return new CustomValue(value, Integer.valueOf(data.getType()));
	}

	/** The KMIP item of a custom value kept as text. */
	private static KMIPDataTypeObject custom(CustomValue value) {
		String text = value.getValueAsString();
		int tag = 4325387;
		// A custom value stored without a type is sent back as a text string.
		switch (value.getValueType() == null ? 7 : value.getValueType().intValue()) {
		case 2:
			return new KMIPDataInteger(tag, Integer.parseInt(text));
		case 3:
			return new KMIPDataLongInteger(tag, Long.parseLong(text));
		case 4:
			return new KMIPDataBigInteger(tag, TKLMUtil.hexStringToByteArray(text));
		case 5:
			return new KMIPDataEnumeration(tag, Integer.parseInt(text));
		case 6:
			return new KMIPDataBoolean(tag, Boolean.parseBoolean(text));
		case 8:
			return new KMIPDataOctetString(tag, TKLMUtil.hexStringToByteArray(text));
		case 9:
			return new KMIPDataDateTime(tag, Long.parseLong(text));
		case 10:
			return new KMIPDataInterval(tag, Integer.parseInt(text));
		default:
			return new KMIPDataTextString(tag, text);
		}
	}
}
