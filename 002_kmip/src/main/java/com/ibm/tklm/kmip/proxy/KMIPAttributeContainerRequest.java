/*
 * Collects the attributes for a KMIP request in one ordered list and keeps template names in a
 * separate list. Most add methods wrap their input in a named KMIPAttribute and append it. A plain
 * value is first wrapped in a KMIPData primitive under one shared tag; an attribute object is
 * wrapped as it is. Null input is mostly skipped rather than rejected. A checked KMIPException
 * raised while building an attribute is rethrown as IllegalArgumentException naming that
 * attribute. Callers read the result back through getAttributes, getTemplateNames or
 * getSingleAttribute, and setIndex works only once the list holds exactly one attribute.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.Digest;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KeyValueLocation;
import com.ibm.tklm.kmip.attributes.KeyValuePresent;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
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
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This class facilitates the construction of a collection of managed objects
 * attributes
 */
public class KMIPAttributeContainerRequest {

	/**
	 * Template names are kept apart from the attributes and are never returned by getAttributes.
	 * The list is created on the first addTemplateName call, so it stays null until then.
	 */
	private ArrayList<Name> templateNames;
	/**
	 * Ordered list of every attribute added. Every constructor sets it to a non-null list, which
	 * is why the add methods use it without a null check. getAttributes returns entries in this
	 * insertion order.
	 */
	private ArrayList<KMIPAttribute> attributes;

	public KMIPAttributeContainerRequest() {
		attributes = new ArrayList<KMIPAttribute>();
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later additions here also appear in that list
	 * and the reverse. A null argument gives a fresh empty list instead.
	 */
	public KMIPAttributeContainerRequest(ArrayList<KMIPAttribute> attributes) {
		if (attributes != null) {
			this.attributes = attributes;
		} else {
			this.attributes = new ArrayList<KMIPAttribute>();
		}
	}

	/**
	 * Copies the array elements into a new list sized to the array, so later changes to the array
	 * do not affect this container. A null or empty array yields an empty list, and null elements
	 * are copied as they are.
	 */
	public KMIPAttributeContainerRequest(KMIPAttribute[] attributes) {
		if ((attributes != null) && (attributes.length > 0)) {
			this.attributes = new ArrayList<KMIPAttribute>(attributes.length);
			for (int i = 0; i < attributes.length; i++) {
				this.attributes.add(attributes[i]);
			}
		} else {
			this.attributes = new ArrayList<KMIPAttribute>();
		}
	}

	/**
	 * Appends exactly what it is given, with no null check; addCustomAttribute(KMIPAttribute) is
	 * the variant that skips null.
	 */
	public void addAttribute(KMIPAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * Returns null, not an empty array, when nothing has been added. Otherwise it returns a new
	 * array of the same attribute references in insertion order. Replacing array slots leaves the
	 * list untouched, but changes made to an attribute object show up in both.
	 */
	public KMIPAttribute[] getAttributes() {
		if ((this.attributes == null) || (this.attributes.size() == 0)) {
			return null;
		}
		KMIPAttribute[] result = new KMIPAttribute[this.attributes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = this.attributes.get(i);
		}
		return result;
	}

	/**
	 * Follows the same null-for-empty rule: the result is null both when no template name was ever
	 * added and when the list exists but is empty.
	 */
	public Name[] getTemplateNames() {
		if ((templateNames == null) || (templateNames.size() == 0)) {
			return null;
		}
		Name[] names = new Name[templateNames.size()];
		for (int index = 0; index < names.length; index++) {
			names[index] = templateNames.get(index);
		}
		return names;
	}

	/**
	 * Succeeds only when exactly one attribute is held. With zero, two or more attributes it
	 * raises KMIPException with code 7.
	 */
	public KMIPAttribute getSingleAttribute() throws KMIPException {
		if ((attributes != null) && (attributes.size() == 1)) {
			return attributes.get(0);
		}
		throw new KMIPException(7,
				Messages.getString("KMIPAttributeContainerRequest.0"));
	}

	public void addUniqueIdentifier(String identifier) {
		if (identifier != null) {
			// The identifier is wrapped as a text-string primitive; a null identifier adds
			// nothing.
			attributes.add(new KMIPAttribute("Unique Identifier", null,
					new KMIPDataTextString(4325387, identifier)));
		}
	}

	/**
	 * Rejects a null template name with IllegalArgumentException, unlike the other add methods,
	 * which skip null. The int type is boxed because the Name constructor takes an Integer.
	 */
	public void addTemplateName(String templateName, int type) {
		if (templateName == null) {
			throw new IllegalArgumentException(
					Messages.getString("KMIPAttributeContainerRequest.15"));
		}

		Name name = new Name(templateName, Integer.valueOf(type));
		addTemplateName(name);
	}

	/**
	 * Creates the list on first use. It sets the tag on the passed Name object itself, so the
	 * caller's object is changed. The name must be non-null, since setTag is called on it
	 * directly.
	 */
	public void addTemplateName(Name name) {
		if (templateNames == null) {
			templateNames = new ArrayList<Name>();
		}
		name.setTag(4325459);
		templateNames.add(name);
	}

	/**
	 * Defaults the type to 1, the same default that addName(String) and
	 * addKeyValueLocation(String) use.
	 */
	public void addTemplateName(String templateName) {
		addTemplateName(templateName, 1);
	}

	/**
	 * Adds a Name when at least one of value and type is non-null, so a Name with only one of them
	 * set is accepted. Only the case where both are null is skipped.
	 */
	public void addName(String value, Integer type) {
		if ((value != null) || (type != null)) {
			addName(new Name(value, type));
		}
	}

	public void addName(String value) {
		if (value != null) {
			addName(new Name(value, Integer.valueOf(1)));
		}
	}

	/**
	 * Wraps the Name under the label "Name". The checked KMIPException is rethrown as
	 * IllegalArgumentException with the label and the cause's message, the pattern every
	 * object-valued add method here follows. This lets callers use these methods without declaring
	 * checked exceptions.
	 */
	public void addName(Name name) {
		if (name != null) {
			try {
				attributes.add(new KMIPAttribute("Name", null, name));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Name", e.getMessage()), e);
			}
		}
	}

	/**
	 * A primitive boolean can never be null, so this overload always adds an attribute.
	 */
	public void addKeyValuePresent(boolean present) {
		addKeyValuePresent(new KeyValuePresent(present));
	}

	public void addKeyValuePresent(KeyValuePresent present) {
		if (present != null) {
			try {
				attributes.add(new KMIPAttribute("Key Value Present", null,
						present));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"KeyValuePresent", e.getMessage()), e);
			}
		}
	}

	/**
	 * Adds when either the value or the type is given; only both null is skipped, as in addName.
	 */
	public void addKeyValueLocation(String value, Integer type) {
		if ((value != null) || (type != null)) {
			addKeyValueLocation(new KeyValueLocation(value, type));
		}
	}

	public void addKeyValueLocation(String value) {
		if (value != null) {
			addKeyValueLocation(new KeyValueLocation(value, Integer.valueOf(1)));
		}
	}

	public void addKeyValueLocation(KeyValueLocation location) {
		if (location != null) {
			try {
				attributes.add(new KMIPAttribute("Key Value Location", null,
						location));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"KeyValueLocation", e.getMessage()), e);
			}
		}
	}

	/**
	 * Plain values are wrapped in KMIPData primitives carrying the same fixed tag used by every
	 * primitive in this class. Here the label string is what tells the attributes apart.
	 */
	public void addObjectType(Integer value) {
		if (value != null) {
			attributes.add(new KMIPAttribute("Object Type", null,
					new KMIPDataEnumeration(4325387, value)));
		}
	}

	public void addAlgorithm(Integer value) {
		if (value != null) {
			attributes
					.add(new KMIPAttribute("Cryptographic Algorithm",
							null, new KMIPDataEnumeration(
									4325387, value)));
		}
	}

	public void addLength(Integer value) {
		if (value != null) {
			attributes.add(new KMIPAttribute("Cryptographic Length", null,
					new KMIPDataInteger(4325387, value)));
		}
	}

	public void addCryptographicParameters(CryptographicParameters parameters) {
		if (parameters != null) {
			try {
				attributes.add(new KMIPAttribute(
						"Cryptographic Parameters", null, parameters));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Cryptographic Parameters", e.getMessage()), e);
			}
		}
	}

	public void addCertificateType(Integer value) {
		if (value != null) {
			attributes.add(new KMIPAttribute("Certificate Type", null,
					new KMIPDataEnumeration(4325387, value)));
		}
	}

	/**
	 * Adds when either the single byte array or the array of byte arrays is given. Unlike
	 * addCertificateSubject(byte[], byte[][]), it builds the KMIPAttribute directly instead of
	 * delegating to the object overload.
	 */
	public void addCertificateIssuer(byte[] bytes, byte[][] byteArrays) {
		if ((bytes != null) || (byteArrays != null)) {
			try {
				attributes
						.add(new KMIPAttribute(
								"X.509 Certificate Issuer",
								null,
								new X509CertificateIssuer(bytes, byteArrays)));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Certificate Issuer", e
								.getMessage()), e);
			}
		}
	}

	public void addCertificateIssuer(X509CertificateIssuer issuer) {
		if (issuer != null) {
			try {
				attributes.add(new KMIPAttribute("X.509 Certificate Issuer",
						null, issuer));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Certificate Issuer", e
								.getMessage()), e);
			}
		}
	}

	/**
	 * The catch here covers a KMIPException thrown by the X509CertificateSubject constructor. The
	 * object overload catches failures of its own KMIPAttribute construction.
	 */
	public void addCertificateSubject(byte[] bytes, byte[][] byteArrays) {
		if ((bytes != null) || (byteArrays != null)) {
			try {
				addCertificateSubject(new X509CertificateSubject(bytes,
						byteArrays));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Certificate Subject", e
								.getMessage()), e);
			}
		}
	}

	public void addCertificateSubject(X509CertificateSubject subject) {
		if (subject != null) {
			try {
				attributes.add(new KMIPAttribute("X.509 Certificate Subject",
						null, subject));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Certificate Subject", e
								.getMessage()), e);
			}
		}
	}

	/**
	 * Adds when either the algorithm or the value is given. The catch covers a KMIPException from
	 * the Digest constructor, and it produces the same message the object overload uses.
	 */
	public void addDigest(Integer algorithm, byte[] value) {
		if ((algorithm != null) || (value != null)) {
			try {
				addDigest(new Digest(algorithm, value));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Digest", e.getMessage()), e);
			}
		}
	}

	public void addDigest(Digest digest) {
		if (digest != null) {
			try {
				attributes.add(new KMIPAttribute("Digest", null, digest));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Digest", e.getMessage()), e);
			}
		}
	}

	public void addOperationPolicyName(String name) {
		if (name != null) {
			attributes.add(new KMIPAttribute("Operation Policy Name", null,
					new KMIPDataTextString(4325387, name)));
		}
	}

	public void addUsageMask(Integer mask) {
		if (mask != null) {
			attributes.add(new KMIPAttribute("Cryptographic Usage Mask",
					null, new KMIPDataInteger(4325387, mask)));
		}
	}

	/**
	 * The Integer is wrapped as an interval primitive, not a plain integer as in addLength and
	 * addUsageMask.
	 */
	public void addLeaseTime(Integer time) {
		if (time != null) {
			attributes.add(new KMIPAttribute("Lease Time", null,
					new KMIPDataInterval(4325387, time)));
		}
	}

	public void addUsageLimits(UsageLimits limits) {
		if (limits != null) {
			try {
				attributes.add(new KMIPAttribute("Usage Limits",
						null, limits));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Usage Limits", e.getMessage()), e);
			}
		}
	}

	/**
	 * Adds when any of the three limits is given, and passes the missing ones to UsageLimits as
	 * null. No catch is needed because neither the constructor nor the object overload lets a
	 * checked exception escape.
	 */
	public void addUsageLimits(Long totalBytes, Long totalObjects, Integer count) {
		if ((totalBytes != null) || (totalObjects != null) || (count != null)) {
			addUsageLimits(new UsageLimits(totalBytes, totalObjects, count));
		}
	}

	public void addState(Integer state) {
		if (state != null) {
			attributes.add(new KMIPAttribute("State", null,
					new KMIPDataEnumeration(4325387, state)));
		}
	}

	/**
	 * The Long is passed unchanged into KMIPDataDateTime. Each date method below follows this
	 * pattern and differs only in its label.
	 */
	public void addInitialDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Initial Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addOriginalCreationDate(Long date) {
		if (date != null) {
			attributes
					.add(new KMIPAttribute("Original Creation Date", null,
							new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addActivationDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Activation Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addProcessStartDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Process Start Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addProtectStopDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Protect Stop Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addDeactivationDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Deactivation Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addDestroyDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Destroy Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addCompromiseDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Compromise Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addCompromiseOccurenceDate(Long date) {
		if (date != null) {
			attributes
					.add(new KMIPAttribute("Compromise Occurrence Date",
							null, new KMIPDataDateTime(4325387,
									date)));
		}
	}

	public void addRevocationReason(RevocationReason reason) {
		if (reason != null) {
			try {
				attributes.add(new KMIPAttribute("Revocation Reason", null,
						reason));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Revocation Reason", e.getMessage()), e);
			}
		}
	}

	public void addArchiveDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Archive Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	public void addGroup(String group) {
		if (group != null) {
			attributes.add(new KMIPAttribute("Object Group", null,
					new KMIPDataTextString(4325387, group)));
		}
	}

	/**
	 * Adds when either the link type or the identifier is given. The catch covers a KMIPException
	 * thrown by the Link constructor.
	 */
	public void addLink(Integer type, String identifier) {
		if ((type != null) || (identifier != null)) {
			try {
				addLink(new Link(type, identifier));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Link", e.getMessage()), e);
			}
		}
	}

	public void addLink(Link link) {
		if (link != null) {
			try {
				attributes.add(new KMIPAttribute("Link", null, link));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Link", e.getMessage()), e);
			}
		}
	}

	/**
	 * Adds when either the namespace or the data is given, then delegates to the object overload,
	 * which handles the wrapping and any exception.
	 */
	public void addApplicationSpecificID(String applicationNamespace,
			String applicationData) {
		if ((applicationNamespace != null) || (applicationData != null)) {
			addApplicationSpecificID(new ApplicationSpecificID(
					applicationNamespace, applicationData));
		}
	}

	public void addApplicationSpecificID(ApplicationSpecificID id) {
		if (id != null) {
			try {
				attributes
						.add(new KMIPAttribute(
								"Application Specific Information",
								null, id));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"Application Specific ID", e
								.getMessage()), e);
			}
		}
	}

	public void addContactInformation(String information) {
		if (information != null) {
			attributes
					.add(new KMIPAttribute("Contact Information", null,
							new KMIPDataTextString(4325387,
									information)));
		}
	}

	public void addLastChangedDate(Long date) {
		if (date != null) {
			attributes.add(new KMIPAttribute("Last Change Date", null,
					new KMIPDataDateTime(4325387, date)));
		}
	}

	/**
	 * Adds when either name or value is non-null. The KMIPAttribute built here is never null, so
	 * the other overload's null check never skips it.
	 */
	public void addCustomAttribute(String name, KMIPDataTypeObject value) {
		if ((name != null) || (value != null)) {
			addCustomAttribute(new KMIPAttribute(name, null, value));
		}
	}

	/**
	 * Unlike addAttribute, this overload skips a null argument instead of appending it.
	 */
	public void addCustomAttribute(KMIPAttribute attribute) {
		if (attribute != null) {
			attributes.add(attribute);
		}
	}

	public void addDigitalSignatureAlgorithm(Integer algorithm) {
		if (algorithm != null) {
			attributes.add(new KMIPAttribute("Digital Signature Algorithm",
					null, new KMIPDataEnumeration(4325387,
							algorithm)));
		}
	}

	public void addCertificateLength(Integer length) {
		if (length != null) {
			attributes.add(new KMIPAttribute("Certificate Length", null,
					new KMIPDataInteger(4325387, length)));
		}
	}

	/**
	 * Both strings are turned into bytes with String.getBytes(), which uses the platform default
	 * charset, before the identifier is built.
	 */
	public void addX509CertificateIdentifier(String issuerName,
			String serialNumber) {
		if ((issuerName != null) || (serialNumber != null)) {
			try {
				attributes.add(new KMIPAttribute("X.509 Certificate Identifier",
						null, new X509CertificateIdentifier(
								issuerName.getBytes(), serialNumber.getBytes())));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("KMIPAttributeContainerRequest.2"),
						"X509 Certificate Identifier", e
								.getMessage()), e);
			}
		}
	}

	/**
	 * A null index is a no-op. For example, after only addName("k") the list holds one entry, and
	 * that attribute receives the index. After addName and addObjectType the size is 2, so
	 * IllegalArgumentException is thrown.
	 */
	public void setIndex(Integer index) {
		if (index != null) {
			// An index can only be applied when the container holds exactly
			// one attribute
			if ((attributes == null) || (attributes.size() != 1)) {
				throw new IllegalArgumentException(
						Messages.getString("KMIPAttributeContainerRequest.1"));
			}
			KMIPAttribute attribute = attributes.get(0);
			// The index is set on the stored attribute object itself; the set call that follows
			// writes the same reference back at position 0.
			attribute.setIndex(index);
			attributes.set(0, attribute);
		}
	}

}
