package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP link types. Their KMIP values start at 0x101, so the pseudo-ordinal (the KMIP value) is
 * 0x100 above the ordinal; UNUSED has 0.
 */
public enum LinkType {
	UNUSED, CERTIFICATE_LINK, PUBLIC_KEY_LINK, PRIVATE_KEY_LINK, DERIVATION_BASE_OBJECT_LINK,
	DERIVED_KEY_LINK, REPLACEMENT_OBJECT_LINK, REPLACED_OBJECT_LINK;

	public int getPseudoOrdinal() {
		return this == UNUSED ? 0 : 0x100 + ordinal();
	}
}
