/*
 * Holds an optional set of key-management object attributes as nullable fields, and converts them
 * between that field form and lists of named KMIPAttribute objects. The add methods each overwrite
 * one field. addAttributes dispatches each incoming attribute by its name string to the matching
 * add method. getAttributes does the reverse, wrapping each non-null field in a typed data value
 * under the same name. toString renders the same set fields as labelled lines. The name strings
 * used in getAttributes and addAttributes are the shared contract between them, so renaming one
 * without the other stops that attribute from round-tripping.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.attributes.UsageLimits;
import com.ibm.tklm.kmip.attributes.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Abstract base that subclasses extend to carry attributes; it declares no abstract methods of its
 * own, so all behaviour shown here is inherited as is.
 */
public abstract class KMIPAttributeContainer {
    
    /**
     * Used only by addAttributes, to report attributes it cannot recognise or cannot convert.
     */
    private static Logger logger = Logger.getLogger(KMIPAttributeContainer.class.getName());

	/**
	 * Every attribute field below starts as null, meaning absent; getAttributes and toString both
	 * skip null fields, so setting a field back to null removes it from their output.
	 */
	protected String uniqueIdentifier;
	/**
	 * Enumeration code, emitted by getAttributes as a KMIPDataEnumeration and shown by toString
	 * through Utilities.getObjectTypeAsString.
	 */
	protected Integer objectType;
	/**
	 * Enumeration code; toString prints it in hex followed by the name from
	 * Utilities.getCryptoAlgorithm.
	 */
	protected Integer cryptographicAlgorithm;
	protected Integer cryptographicLength;
	protected Integer certificateType;
	/**
	 * Stored as the attribute object itself and passed unchanged into the KMIPAttribute that
	 * getAttributes builds, rather than wrapped in a primitive data type.
	 */
	protected X509CertificateIssuer certificateIssuer;
	protected X509CertificateSubject certificateSubject;
	/**
	 * Emitted under the name "Operation Policy Name", not a name derived from this field.
	 */
	protected String operationPolicy;
	/**
	 * Emitted as a plain KMIPDataInteger, but toString shows it in hex because it is read as a bit
	 * mask.
	 */
	protected Integer cryptographicUsageMask;
	/**
	 * Kept as an Integer but emitted as a KMIPDataInterval and read back through
	 * getValueDataInterval.
	 */
	protected Integer leaseTime;
	protected UsageLimits usageLimits;
	protected Integer state;
	/**
	 * All Long date fields are emitted as KMIPDataDateTime values and printed through
	 * Utilities.getKMIPDateAsString.
	 */
	protected Long initialDate;
	protected Long originalCreationDate;
	protected Long activationDate;
	protected Long processStartDate;
	protected Long protectStopDate;
	protected Long deactivationDate;
	protected Long destroyDate;
	protected Long compromiseOccurrenceDate;
	protected Long compromiseDate;
	protected RevocationReason revocationReason;
	protected Long archiveDate;
	protected String contactInformation;
	/**
	 * Emitted and matched under the name "Last Change Date", which differs from this field's name.
	 */
	protected Long lastChangedDate;
	protected Integer digitalSignatureAlgorithm;
	protected Integer certificateLength;
    /**
     * Like the issuer and subject, passed through as its own attribute object rather than wrapped.
     */
    protected X509CertificateIdentifier x509CertificateIdentifier;

	/**
	 * Leaves every attribute null; a subclass calling super() with no arguments gets this
	 * constructor.
	 */
	public KMIPAttributeContainer() {
		super();
	}
	
	/**
	 * Fills fields from the given attributes through addAttributes, so unknown or malformed
	 * entries are logged and skipped instead of failing construction.
	 */
	public KMIPAttributeContainer(KMIPAttribute... attributes) {
		super();
        addAttributes(attributes);
	}

	/**
	 * Each setter of this kind replaces the current value outright; passing null clears the
	 * attribute.
	 */
	public void addInitialDate(Long initialDate) {
		this.initialDate = initialDate;
	}

	public void addOriginalCreationDate(Long originalCreationDate) {
		this.originalCreationDate = originalCreationDate;
	}

	public void addActivationDate(Long activationDate) {
		this.activationDate = activationDate;
	}

	public void addProcessStartDate(Long processStartDate) {
		this.processStartDate = processStartDate;
	}

	public void addProtectStopDate(Long protectStopDate) {
		this.protectStopDate = protectStopDate;
	}

	public void addDeactivationDate(Long deactivationDate) {
		this.deactivationDate = deactivationDate;
	}

	public void addDestroyDate(Long destroyDate) {
		this.destroyDate = destroyDate;
	}

	public void addCompromiseOccurrenceDate(Long compromiseOccurrenceDate) {
		this.compromiseOccurrenceDate = compromiseOccurrenceDate;
	}

	public void addCompromiseDate(Long compromiseDate) {
		this.compromiseDate = compromiseDate;
	}

	/**
	 * Stored as given; the container keeps this reference rather than building its own object.
	 */
	public void addRevocationReason(RevocationReason revocationReason) {
		this.revocationReason = revocationReason;
	}
	
	public void addUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	public void addUsageLimits(UsageLimits usageLimits) {
		this.usageLimits = usageLimits;
	}
	
	/**
	 * Convenience overload that builds the UsageLimits object from its three parts and replaces
	 * any earlier limits.
	 */
	public void addUsageLimits(Long total, Long count, Integer unit) {
		this.usageLimits = new UsageLimits(total, count, unit);
	}
	
	public void addCryptographicLength(Integer cryptographicLength) {
		this.cryptographicLength = cryptographicLength;
	}
	
	public void addCryptographicAlgorithm(Integer cryptographicAlgorithm) {
		this.cryptographicAlgorithm = cryptographicAlgorithm;
	}

	public void addCryptographicUsageMask(Integer cryptographicUsageMask) {
		this.cryptographicUsageMask = cryptographicUsageMask;
	}

	public void addLeaseTime(Integer leaseTime) {
		this.leaseTime = leaseTime;
	}
	
	public void addObjectType(Integer objectType) {
		this.objectType = objectType;
	}

	public void addState(Integer state) {
		this.state = state;
	}

	/**
	 * If the X509CertificateIssuer constructor throws KMIPException, the exception reaches the
	 * caller and the existing issuer field is left unchanged.
	 */
	public void addCertificateIssuer(byte[] issuerBytes, byte[][] issuerEntries) throws KMIPException {
		this.certificateIssuer = new X509CertificateIssuer(issuerBytes, issuerEntries);
	}

	public void addCertificateIssuer(X509CertificateIssuer certificateIssuer) {
		this.certificateIssuer = certificateIssuer;
	}

	/**
	 * Same as the issuer overload: a KMIPException from the constructor propagates and the field
	 * keeps its old value.
	 */
	public void addCertificateSubject(byte[] subjectBytes, byte[][] subjectEntries) throws KMIPException {
		this.certificateSubject = new X509CertificateSubject(subjectBytes, subjectEntries);
	}

	public void addCertificateSubject(X509CertificateSubject certificateSubject) {
		this.certificateSubject = certificateSubject;
	}

	public void addCertificateType(Integer certificateType) {
		this.certificateType = certificateType;
	}

	public void addContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	public void addArchiveDate(Long archiveDate) {
		this.archiveDate = archiveDate;
	}

	public void addOperationPolicy(String operationPolicy) {
		this.operationPolicy = operationPolicy;
	}

	public void addLastChangedDate(Long lastChangedDate) {
		this.lastChangedDate = lastChangedDate;
	}

	public void addCertificateLength(Integer certificateLength) {
		this.certificateLength = certificateLength;
	}

	public void addDigitalSignatureAlgorithm(Integer digitalSignatureAlgorithm) {
		this.digitalSignatureAlgorithm = digitalSignatureAlgorithm;
	}

    /**
     * Both strings are turned into bytes with String.getBytes(), which uses the platform default
     * charset; a null argument raises NullPointerException before the field is touched.
     */
    public void addX509CertificateIdentifier(String issuerName, String serialNumber) throws KMIPException {
        this.x509CertificateIdentifier = new X509CertificateIdentifier(issuerName.getBytes(), serialNumber.getBytes());
    }

    public void addX509CertificateIdentifier(X509CertificateIdentifier x509CertificateIdentifier) {
        this.x509CertificateIdentifier = x509CertificateIdentifier;
    }

	/**
	 * Builds a fresh list with one KMIPAttribute for each non-null field, in the fixed order of
	 * the checks below, using the same names addAttributes matches. Primitive values are wrapped
	 * in typed data objects that all receive the same constant 4325387 as their first argument.
	 * Object-valued attributes are passed through. When no field is set it returns null rather
	 * than an empty list, so callers must check for null before iterating.
	 */
	public ArrayList<KMIPAttribute> getAttributes() throws KMIPException {
		ArrayList<KMIPAttribute> attributes = new ArrayList<KMIPAttribute>();
		// The date checks come first, so dates lead the returned list; reordering these blocks
		// changes the order in which callers see the attributes.
		if (initialDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Initial Date", null,
					new KMIPDataDateTime(4325387, initialDate.longValue()));
			attributes.add(attr);
		}

		if (originalCreationDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Original Creation Date", null,
					new KMIPDataDateTime(4325387, originalCreationDate.longValue()));
			attributes.add(attr);
		}

		// Example: with only activationDate set to 1000, the result holds a single "Activation
		// Date" attribute whose KMIPDataDateTime carries 1000.
		if (activationDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Activation Date", null,
					new KMIPDataDateTime(4325387, activationDate.longValue()));
			attributes.add(attr);
		}

		if (processStartDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Process Start Date", null,
					new KMIPDataDateTime(4325387, processStartDate.longValue()));
			attributes.add(attr);
		}

		if (protectStopDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Protect Stop Date", null,
					new KMIPDataDateTime(4325387, protectStopDate.longValue()));
			attributes.add(attr);
		}

		if (deactivationDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Deactivation Date", null,
					new KMIPDataDateTime(4325387, deactivationDate.longValue()));
			attributes.add(attr);
		}

		if (destroyDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Destroy Date", null,
					new KMIPDataDateTime(4325387, destroyDate.longValue()));
			attributes.add(attr);
		}

		if (compromiseOccurrenceDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Compromise Occurrence Date", null,
					new KMIPDataDateTime(4325387, compromiseOccurrenceDate.longValue()));
			attributes.add(attr);
		}

		if (compromiseDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Compromise Date", null,
					new KMIPDataDateTime(4325387, compromiseDate.longValue()));
			attributes.add(attr);
		}

		// Revocation Reason, Usage Limits, the certificate issuer and subject, and the certificate
		// identifier below are passed as the objects themselves.
		if (revocationReason != null) {
			KMIPAttribute attr = new KMIPAttribute("Revocation Reason", null, revocationReason);
			attributes.add(attr);
		}

		// Text attributes are wrapped in KMIPDataTextString; the identifier string itself is not
		// checked for emptiness.
		if (uniqueIdentifier != null) {
			KMIPAttribute attr = new KMIPAttribute("Unique Identifier", null, new KMIPDataTextString(
					4325387, this.uniqueIdentifier));
			attributes.add(attr);
		}

		// The stored UsageLimits instance is shared with the returned attribute, not copied here.
		if (usageLimits != null) {
			KMIPAttribute attr = new KMIPAttribute("Usage Limits", null, usageLimits);
			attributes.add(attr);
		}

		// Integer-valued attributes, such as length, usage mask and certificate length, use
		// KMIPDataInteger, while coded values use KMIPDataEnumeration below.
		if (cryptographicLength != null) {
			KMIPAttribute attr = new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(
					4325387, this.cryptographicLength.intValue()));
			attributes.add(attr);
		}

		// Wrapped as an enumeration, so addAttributes must read it back with
		// getValueDataEnumeration, not getValueDataInteger.
		if (cryptographicAlgorithm != null) {
			KMIPAttribute attr = new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(
					4325387, this.cryptographicAlgorithm.intValue()));

			attributes.add(attr);
		}

		if (cryptographicUsageMask != null) {
			KMIPAttribute attr = new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(
					4325387, this.cryptographicUsageMask.intValue()));
			attributes.add(attr);
		}

		// Lease time is the only field wrapped as an interval; addAttributes reads it back with
		// getValueDataInterval to match.
		if (leaseTime != null) {
			KMIPAttribute attr = new KMIPAttribute("Lease Time", null, new KMIPDataInterval(
					4325387, this.leaseTime.intValue()));
			attributes.add(attr);
		}

		if (objectType != null) {
			KMIPAttribute attr = new KMIPAttribute("Object Type", null, new KMIPDataEnumeration(
					4325387, this.objectType.intValue()));
			attributes.add(attr);
		}

		if (state != null) {
			KMIPAttribute attr = new KMIPAttribute("State", null, new KMIPDataEnumeration(
					4325387, this.state.intValue()));
			attributes.add(attr);
		}

		// The issuer and subject objects go in unchanged, so whatever they encode is decided by
		// their own classes.
		if (certificateIssuer != null) {
			KMIPAttribute attr = new KMIPAttribute("X.509 Certificate Issuer", null, certificateIssuer);
			attributes.add(attr);
		}

		if (certificateSubject != null) {
			KMIPAttribute attr = new KMIPAttribute("X.509 Certificate Subject", null, certificateSubject);
			attributes.add(attr);
		}

		if (certificateType != null) {
			KMIPAttribute attr = new KMIPAttribute("Certificate Type", null, new KMIPDataEnumeration(
					4325387, this.certificateType.intValue()));
			attributes.add(attr);
		}

		if (contactInformation != null) {
			KMIPAttribute attr = new KMIPAttribute("Contact Information", null, new KMIPDataTextString(
					4325387, this.contactInformation));
			attributes.add(attr);
		}

		if (archiveDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Archive Date", null, new KMIPDataDateTime(
					4325387, archiveDate.longValue()));
			attributes.add(attr);
		}

		// The name "Operation Policy Name" must stay identical to the string matched in
		// addAttributes.
		if (operationPolicy != null) {
			KMIPAttribute attr = new KMIPAttribute("Operation Policy Name", null, new KMIPDataTextString(
					4325387, this.operationPolicy));
			attributes.add(attr);
		}

		// "Last Change Date" is the name both methods use; the field name lastChangedDate plays no
		// part in matching.
		if (lastChangedDate != null) {
			KMIPAttribute attr = new KMIPAttribute("Last Change Date", null, new KMIPDataDateTime(
					4325387, lastChangedDate.longValue()));
			attributes.add(attr);
		}

		if (certificateLength != null) {
			KMIPAttribute attr = new KMIPAttribute("Certificate Length", null, new KMIPDataInteger(
					4325387, this.certificateLength.intValue()));
			attributes.add(attr);
		}

		if (digitalSignatureAlgorithm != null) {
			KMIPAttribute attr = new KMIPAttribute("Digital Signature Algorithm", null, new KMIPDataEnumeration(
					4325387, this.digitalSignatureAlgorithm.intValue()));
			attributes.add(attr);
		}

        if (x509CertificateIdentifier != null) {
            KMIPAttribute attr = new KMIPAttribute("X.509 Certificate Identifier", null, x509CertificateIdentifier);
            attributes.add(attr);
        }

		// An empty list is turned into null here; with even one field set, the list is returned as
		// built.
		if (attributes.size() == 0) {
			return null;
		} else {
			return attributes;
		}
	}

	/**
	 * @return the activationDate
	 */
	public Long getActivationDate() {
		// Returns the stored reference as is, null when the attribute was never set or was
		// cleared.
		return activationDate;
	}

	/**
	 * @return the initialDate
	 */
	public Long getInitialDate() {
		return initialDate;
	}

	/**
	 * @return the originalCreationDate
	 */
	public Long getOriginalCreationDate() {
		return originalCreationDate;
	}

	/**
	 * @return the processStartDate
	 */
	public Long getProcessStartDate() {
		return processStartDate;
	}

	/**
	 * @return the protectStopDate
	 */
	public Long getProtectStopDate() {
		return protectStopDate;
	}

	/**
	 * @return the deactivationDate
	 */
	public Long getDeactivationDate() {
		return deactivationDate;
	}

	/**
	 * @return the destroyDate
	 */
	public Long getDestroyDate() {
		return destroyDate;
	}

	/**
	 * @return the compromiseOccurrenceDate
	 */
	public Long getCompromiseOccurrenceDate() {
		return compromiseOccurrenceDate;
	}

	/**
	 * @return the compromiseDate
	 */
	public Long getCompromiseDate() {
		return compromiseDate;
	}

	/**
	 * @return the revocationReason
	 */
	public RevocationReason getRevocationReason() {
		return revocationReason;
	}

	/**
	 * @return the uniqueIdentifier
	 */
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	/**
	 * @return the usageLimits
	 */
	public UsageLimits getUsageLimits() {
		return usageLimits;
	}

	/**
	 * @return the cryptographicLength
	 */
	public Integer getCryptographicLength() {
		return cryptographicLength;
	}

	/**
	 * @return the cryptographicAlgorithm
	 */
	public Integer getCryptographicAlgorithm() {
		return cryptographicAlgorithm;
	}

	/**
	 * @return the cryptographicUsageMask
	 */
	public Integer getCryptographicUsageMask() {
		return cryptographicUsageMask;
	}

	/**
	 * @return the leaseTime
	 */
	public Integer getLeaseTime() {
		return leaseTime;
	}

	/**
	 * @return the objectType
	 */
	public Integer getObjectType() {
		return objectType;
	}

	/**
	 * @return the state
	 */
	public Integer getState() {
		return state;
	}

	/**
	 * @return the certificateIssuer
	 */
	public X509CertificateIssuer getCertificateIssuer() {
		return certificateIssuer;
	}

	/**
	 * @return the certificateSubject
	 */
	public X509CertificateSubject getCertificateSubject() {
		return certificateSubject;
	}

	/**
	 * @return the certificateType
	 */
	public Integer getCertificateType() {
		return certificateType;
	}

	/**
	 * @return the contactInformation
	 */
	public String getContactInformation() {
		return contactInformation;
	}

	/**
	 * @return the archiveDate
	 */
	public Long getArchiveDate() {
		return archiveDate;
	}

	/**
	 * @return the operationPolicy
	 */
	public String getOperationPolicy() {
		return operationPolicy;
	}

	/**
	 * @return the lastChangedDate
	 */
	public Long getLastChangedDate() {
		return lastChangedDate;
	}

	/**
	 * @return the certificateLength
	 */
	public Integer getCertificateLength() {
		return certificateLength;
	}

	/**
	 * @return the digitalSignatureAlgorithm
	 */
	public Integer getDigitalSignatureAlgorithm() {
		return digitalSignatureAlgorithm;
	}

    /**
     * Returns the same object held by the field, so changes made through it are visible to
     * getAttributes and toString.
     */
    public X509CertificateIdentifier getX509CertificateIdentifier() {
        return x509CertificateIdentifier;
    }

    /**
     * Produces one "label: value" line ending in a newline for each non-null field, in the same
     * order as getAttributes, with labels looked up by key through KMIPText.getFieldName. When
     * nothing is set the result is the empty string. Example: with only cryptographicLength set to
     * 256, the output is the length label, ": 256" and a newline.
     */
    public String toString() {

		StringBuilder sb = new StringBuilder();

		// Dates are formatted through Utilities.getKMIPDateAsString instead of printing the raw
		// Long.
		if (initialDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_INITIAL_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(initialDate.longValue()));
			sb.append("\n");
		}

		if (originalCreationDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ORIGINAL_CREATION_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(originalCreationDate.longValue()));
			sb.append("\n");
		}

		if (activationDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ACTIVATION_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(activationDate.longValue()));
			sb.append("\n");
		}

		if (processStartDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_PROCESS_START_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(processStartDate.longValue()));
			sb.append("\n");
		}

		if (protectStopDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_PROTECT_STOP_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(protectStopDate.longValue()));
			sb.append("\n");
		}

		if (deactivationDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_DEACTIVATION_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(deactivationDate.longValue()));
			sb.append("\n");
		}

		if (destroyDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_DESTROY_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(destroyDate.longValue()));
			sb.append("\n");
		}

		if (compromiseOccurrenceDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_COMPROMISE_OCCURRENCE_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(compromiseOccurrenceDate.longValue()));
			sb.append("\n");
		}

		if (compromiseDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_COMPROMISE_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(compromiseDate.longValue()));
			sb.append("\n");
		}

		if (revocationReason != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_REVOCATION_REASON"));
			sb.append(": ");
			// Relies on RevocationReason's own toString for the text after the label.
			sb.append(revocationReason.toString());
			sb.append("\n");
		}

		if (uniqueIdentifier != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
			sb.append(": ");
			sb.append(uniqueIdentifier);
			sb.append("\n");
		}

		if (usageLimits != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_USAGE_LIMITS"));
			sb.append(": ");
			sb.append(usageLimits.toString());
			sb.append("\n");
		}

		if (cryptographicLength != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_LENGTH"));
			sb.append(": ");
			// Appended as the plain decimal Integer, unlike the usage mask, which is shown in hex.
			sb.append(cryptographicLength);
			sb.append("\n");
		}

		if (cryptographicAlgorithm != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_ALGORITHM"));
			sb.append(": ");
			// Printed twice over: first as hex, then in parentheses as the name
			// Utilities.getCryptoAlgorithm returns for the same code.
			sb.append(Utilities.intToHex(cryptographicAlgorithm.intValue()));
			sb.append(" (");
			sb.append(Utilities.getCryptoAlgorithm(cryptographicAlgorithm.intValue()));
			sb.append(")");
			sb.append("\n");
		}

		if (cryptographicUsageMask != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_USAGE_MASK"));
			sb.append(": ");
			// Shown in hex only, with no decoded name.
			sb.append(Utilities.intToHex(cryptographicUsageMask.intValue()));
			sb.append("\n");
		}

		if (leaseTime != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_LEASE_TIME"));
			sb.append(": ");
			sb.append(leaseTime);
			sb.append("\n");
		}

		if (objectType != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_OBJECT_TYPE"));
			sb.append(": ");
			// Object type and state are shown only as the text returned by the Utilities helpers,
			// not as their numeric codes.
			sb.append(Utilities.getObjectTypeAsString(objectType.intValue()));
			sb.append("\n");
		}

		if (state != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_STATE"));
			sb.append(": ");
			sb.append(Utilities.getStateAsString(state.intValue()));
			sb.append("\n");
		}

		if (certificateIssuer != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_ISSUER"));
			sb.append(": ");
			// StringBuilder.append(Object) uses the issuer's toString, and the subject line below
			// does the same.
			sb.append(certificateIssuer);
			sb.append("\n");
		}

		if (certificateSubject != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_SUBJECT"));
			sb.append(": ");
			sb.append(certificateSubject);
			sb.append("\n");
		}

		if (certificateType != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_TYPE"));
			sb.append(": ");
			// Certificate type gets hex output only, unlike the algorithm fields, which also show
			// a name.
			sb.append(Utilities.intToHex(certificateType.intValue()));
			sb.append("\n");
		}

		if (contactInformation != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CONTACT_INFORMATION"));
			sb.append(": ");
			sb.append(contactInformation);
			sb.append("\n");
		}

		if (archiveDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ARCHIVE_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(archiveDate.longValue()));
			sb.append("\n");
		}

		if (operationPolicy != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_OPERATION_POLICY_NAME"));
			sb.append(": ");
			sb.append(operationPolicy);
			sb.append("\n");
		}

		if (lastChangedDate != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_LAST_CHANGED_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(lastChangedDate.longValue()));
			sb.append("\n");
		}

		if (certificateLength != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_LENGTH"));
			sb.append(": ");
			sb.append(certificateLength);
			sb.append("\n");
		}

		if (digitalSignatureAlgorithm != null) {
			// The lookup key is passed exactly as written, so it must match the key KMIPText
			// expects for this label.
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_DIGITIAL_SIGNATURE_ALGORITHM"));
			sb.append(": ");
			sb.append(Utilities.intToHex(digitalSignatureAlgorithm.intValue()));
			sb.append(" (");
			// Signature algorithm codes are named through the same getCryptoAlgorithm helper as
			// cryptographicAlgorithm.
			sb.append(Utilities.getCryptoAlgorithm(digitalSignatureAlgorithm.intValue()));
			sb.append(")");
			sb.append("\n");
		}

        if (x509CertificateIdentifier != null) {
            sb.append(KMIPText.getFieldName("KMIPText.FIELD_X509_CERTIFICATE_IDENTIFIER"));
            sb.append(": ");
            // Uses the identifier object's own toString.
            sb.append(x509CertificateIdentifier);
            sb.append("\n");
        }

		return sb.toString();
	}

    /**
     * Copies each given attribute into its field by matching the attribute name against a fixed
     * list of strings. A null array does nothing, and null entries are skipped. Because each add
     * method overwrites its field, a name appearing twice keeps the last value. Each attribute is
     * handled inside its own try block, so one bad entry is logged and the loop goes on with the
     * rest.
     */
    public void addAttributes(KMIPAttribute... attributes) {
        
        // A varargs call with an explicit null array arrives here as null, so this check keeps the
        // loop from throwing.
        if (attributes != null) {
            
            for (int ii=0; ii<attributes.length; ++ii) {
                
                KMIPAttribute attr = attributes[ii];
                // The try covers a single attribute, so a wrong value type or a failing getter
                // affects only that entry.
                try {
                    if (attr != null) {
                        // Matching is exact and case-sensitive; a name differing in case or
                        // spacing falls through to the unknown-attribute branch.
                        String attrName = attr.getName();

                        if ("Initial Date".equals(attrName)) {
                            // getValueDataDateTime must yield a date-time value here; any
                            // exception it raises is caught below and logged with this attribute.
                            addInitialDate(attr.getValueDataDateTime().getValue());
                        } else if ("Original Creation Date".equals(attrName)) {
                            addOriginalCreationDate(attr.getValueDataDateTime().getValue());
                        } else if ("Activation Date".equals(attrName)) {
                            addActivationDate(attr.getValueDataDateTime().getValue());
                        } else if ("Process Start Date".equals(attrName)) {
                            addProcessStartDate(attr.getValueDataDateTime().getValue());
                        } else if ("Protect Stop Date".equals(attrName)) {
                            addProtectStopDate(attr.getValueDataDateTime().getValue());
                        } else if ("Deactivation Date".equals(attrName)) {
                            addDeactivationDate(attr.getValueDataDateTime().getValue());
                        } else if ("Destroy Date".equals(attrName)) {
                            addDestroyDate(attr.getValueDataDateTime().getValue());
                        } else if ("Compromise Occurrence Date".equals(attrName)) {
                            addCompromiseOccurrenceDate(attr.getValueDataDateTime().getValue());
                        } else if ("Compromise Date".equals(attrName)) {
                            addCompromiseDate(attr.getValueDataDateTime().getValue());
                        } else if ("Revocation Reason".equals(attrName)) {
                            // Object-valued attributes are cast directly, so a value of another
                            // type raises ClassCastException, which the catch below logs.
                            addRevocationReason((RevocationReason)attr.getValue());
                        } else if ("Unique Identifier".equals(attrName)) {
                            addUniqueIdentifier(attr.getValueDataTextString().getValue());
                        } else if ("Usage Limits".equals(attrName)) {
                            addUsageLimits((UsageLimits)attr.getValue());
                        } else if ("Cryptographic Length".equals(attrName)) {
                            // Integer attributes are read through getValueDataInteger, matching
                            // the KMIPDataInteger wrapping used in getAttributes.
                            addCryptographicLength(attr.getValueDataInteger().getValue());
                        } else if ("Cryptographic Algorithm".equals(attrName)) {
                            addCryptographicAlgorithm(attr.getValueDataEnumeration().getValue());
                        } else if ("Cryptographic Usage Mask".equals(attrName)) {
                            addCryptographicUsageMask(attr.getValueDataInteger().getValue());
                        } else if ("Lease Time".equals(attrName)) {
                            // Read as an interval to mirror the KMIPDataInterval that
                            // getAttributes produces for lease time.
                            addLeaseTime(attr.getValueDataInterval().getValue());
                        } else if ("Object Type".equals(attrName)) {
                            // Object type, state, certificate type and the two algorithm fields
                            // are all read as enumerations, matching how they are written out.
                            addObjectType(attr.getValueDataEnumeration().getValue());
                        } else if ("State".equals(attrName)) {
                            addState(attr.getValueDataEnumeration().getValue());
                        } else if ("X.509 Certificate Issuer".equals(attrName)) {
                            addCertificateIssuer((X509CertificateIssuer)attr.getValue());
                        } else if ("X.509 Certificate Subject".equals(attrName)) {
                            addCertificateSubject((X509CertificateSubject)attr.getValue());
                        } else if ("Certificate Type".equals(attrName)) {
                            addCertificateType(attr.getValueDataEnumeration().getValue());
                        } else if ("Contact Information".equals(attrName)) {
                            addContactInformation(attr.getValueDataTextString().getValue());
                        } else if ("Archive Date".equals(attrName)) {
                            addArchiveDate(attr.getValueDataDateTime().getValue());
                        } else if ("Operation Policy Name".equals(attrName)) {
                            addOperationPolicy(attr.getValueDataTextString().getValue());
                        } else if ("Last Change Date".equals(attrName)) {
                            addLastChangedDate(attr.getValueDataDateTime().getValue());
                        } else if ("Certificate Length".equals(attrName)) {
                            addCertificateLength(attr.getValueDataInteger().getValue());
                        } else if ("Digital Signature Algorithm".equals(attrName)) {
                            addDigitalSignatureAlgorithm(attr.getValueDataEnumeration().getValue());
                        } else if ("X.509 Certificate Identifier".equals(attrName)) {
                            // Calls the overload that takes the identifier object, not the one
                            // that builds it from strings.
                            addX509CertificateIdentifier((X509CertificateIdentifier)attr.getValue());
                        } else {
                            // Names not in the list above are logged at error level together with
                            // the attribute's text, and no field changes.
                            logger.error(MessageFormat.format(Messages.getString("KMIPAttributeContainer.49"), //$NON-NLS-1$
                                                                           attr.toString()));
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while converting this attribute is logged with its text
                    // and the exception; fields already set from earlier entries are kept.
                    logger.error(MessageFormat.format(Messages.getString("KMIPAttributeContainer.50"), //$NON-NLS-1$
                                                                attr.toString()), e);
                }
            }
        }
    }
}
