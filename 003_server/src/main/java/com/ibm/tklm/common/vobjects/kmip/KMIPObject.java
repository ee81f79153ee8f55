/*
 * Holds a KMIP managed object as a UUID, an owner and a map of attributes keyed by attribute name.
 * setAttribute is the single way to add to that map. Each typed getter looks up the name of one
 * Types constant and casts what it finds. A missing attribute gives null. Custom overrides
 * getAttributeName to return its own name, so each differently named custom attribute gets its own
 * entry. getCustoms collects them by type check rather than by name.
 */
package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A managed KMIP object: its unique identifier, its owner and its attributes, kept by attribute
 * name (a custom attribute under its own name).
 */
public class KMIPObject {
	private String uuid;
	private String owner;
	/**
	 * LinkedHashMap keeps first-insertion order; replacing a value under an existing name keeps
	 * its old position.
	 */
	private final Map<String, Attribute> attributeMap = new LinkedHashMap<String, Attribute>();

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Returns the live map; changes made through it bypass setAttribute.
	 */
	public Map<String, Attribute> getAttributeMap() {
		return attributeMap;
	}

	/** Puts the attribute in the map, replacing one of the same name. */
	public void setAttribute(Attribute attribute) {
		// Keyed by getAttributeName, so a second attribute of the same name replaces the first;
		// two customs named "x-a" and "x-b" both stay.
		attributeMap.put(attribute.getAttributeName(), attribute);
	}

	/**
	 * Returns null when absent; the typed getters then cast, so an attribute of another class
	 * stored under that name raises ClassCastException there.
	 */
	protected Attribute getAttribute(Types type) {
		return attributeMap.get(type.getAttributeName());
	}

	public ObjectType getObjectType() {
		return (ObjectType) getAttribute(Types.OBJECT_TYPE);
	}

	public Name getNames() {
		return (Name) getAttribute(Types.NAME);
	}

	/**
	 * Reads the attribute map only; a subclass field such as KLMKey's algorithm is separate and
	 * not consulted.
	 */
	public Algorithm getAlgorithm2() {
		return (Algorithm) getAttribute(Types.CRYPTOGRAPHIC_ALGORITHM);
	}

	public Length getLength2() {
		return (Length) getAttribute(Types.CRYPTOGRAPHIC_LENGTH);
	}

	/**
	 * Reads the State attribute from the map, not the KeyState field of KLMManagedObject.
	 */
	public State getState2() {
		return (State) getAttribute(Types.STATE);
	}

	public OperationPolicyName getOperationPolicyName() {
		return (OperationPolicyName) getAttribute(Types.OPERATION_POLICY_NAME);
	}

	public UsageMask getUsageMask() {
		return (UsageMask) getAttribute(Types.CRYPTOGRAPHIC_USAGE_MASK);
	}

	public UsageLimits getUsageLimits() {
		return (UsageLimits) getAttribute(Types.USAGE_LIMITS);
	}

	public ContactInformation getContactInformation() {
		return (ContactInformation) getAttribute(Types.CONTACT_INFORMATION);
	}

	public RevocationReason getRevokeReason() {
		return (RevocationReason) getAttribute(Types.REVOCATION_REASON);
	}

	public Parameters getParameters() {
		return (Parameters) getAttribute(Types.CRYPTOGRAPHIC_PARAMETERS);
	}

	public ObjectGroup getObjectGroups() {
		return (ObjectGroup) getAttribute(Types.OBJECT_GROUP);
	}

	public Link getLink() {
		return (Link) getAttribute(Types.LINK);
	}

	public Digest getDigest() {
		return (Digest) getAttribute(Types.DIGEST);
	}

	public ApplicationSpecificInformation getApplicationSpecificInformation() {
		return (ApplicationSpecificInformation) getAttribute(Types.APPLICATION_SPECIFIC_INFORMATION);
	}

	public LeaseTime getLeaseTime() {
		return (LeaseTime) getAttribute(Types.LEASE_TIME);
	}

	/** The custom attributes by name. */
	public HashMap<String, Custom> getCustoms() {
		// A new map on each call: adding to or removing from it leaves this object unchanged,
		// though the Custom instances are shared.
		HashMap<String, Custom> customs = new HashMap<String, Custom>();
		for (Attribute attribute : attributeMap.values()) {
			// Chosen by class, not by name, since customs are keyed by their own names rather than
			// a Types name.
			if (attribute instanceof Custom)
				customs.put(attribute.getAttributeName(), (Custom) attribute);
		}
		// Empty, never null, when there are no custom attributes; HashMap gives no order.
		return customs;
	}

	/**
	 * Each date getter reads the AttributeDate stored under its own type's name; a date set under
	 * another type is not found here.
	 */
	public AttributeDate getActivation() {
		return (AttributeDate) getAttribute(Types.ACTIVATION_DATE);
	}

	public AttributeDate getDeactivation() {
		return (AttributeDate) getAttribute(Types.DEACTIVATION_DATE);
	}

	public AttributeDate getProcessStart() {
		return (AttributeDate) getAttribute(Types.PROCESS_START_DATE);
	}

	public AttributeDate getProtectStop() {
		return (AttributeDate) getAttribute(Types.PROTECT_STOP_DATE);
	}

	public AttributeDate getInitial() {
		return (AttributeDate) getAttribute(Types.INITIAL_DATE);
	}

	public AttributeDate getArchive() {
		return (AttributeDate) getAttribute(Types.ARCHIVE_DATE);
	}

	public AttributeDate getDestroy() {
		return (AttributeDate) getAttribute(Types.DESTROY_DATE);
	}

	public AttributeDate getCompromise() {
		return (AttributeDate) getAttribute(Types.COMPROMISE_DATE);
	}

	public AttributeDate getCompromiseOccurrence() {
		return (AttributeDate) getAttribute(Types.COMPROMISE_OCCURRENCE_DATE);
	}

	public AttributeDate getLastChanged() {
		return (AttributeDate) getAttribute(Types.LAST_CHANGED_DATE);
	}
}
