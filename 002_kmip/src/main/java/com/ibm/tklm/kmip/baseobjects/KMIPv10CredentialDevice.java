/*
 * Holds a device credential value that is a single octet string, accepted as a typed data object,
 * as an octet-string object, or as raw bytes. Every construction path runs the same checks: the
 * object must be non-null and have the octet-string type code, and it is then stored as given. On
 * output the bytes are re-tagged with the credential-value tag. Equality and both text forms work
 * from that one stored value.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import org.apache.log4j.Logger;

public class KMIPv10CredentialDevice extends KMIPCredentialValue {
	private static Logger logger = Logger.getLogger(KMIPv10CredentialDevice.class.getName());

	protected KMIPDataOctetString kdos;

	public KMIPv10CredentialDevice(int type, KMIPDataTypeObject kdto) throws KMIPException {
		if (kdto == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}
		if (kdto.getType() != 8) {
			throw new KMIPException(7, "Device Credential is not of type octet string");
		}

		// The type check above is what lets this cast succeed, and the caller's object itself is
		// stored, so later changes to it show through here.
		kdos = (KMIPDataOctetString)kdto;
	}

	public KMIPv10CredentialDevice(ParsingContext ctx, KMIPDataTypeObject kdto) throws KMIPException {
		if (kdto == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}
		if (kdto.getType() != 8) {
			throw new KMIPException(7, "Device Credential is not of type octet string");
		}
		
		kdos = (KMIPDataOctetString)kdto;

	}	
	
	public KMIPv10CredentialDevice(ParsingContext ctx, KMIPDataOctetString data) throws KMIPException {
		this(ctx, (KMIPDataTypeObject)data);
	}
	
	/**
	 * Raw bytes are wrapped with tag 0; that tag does not reach the output, because
	 * getKMIPDataTypeObject always re-tags the bytes.
	 */
	public KMIPv10CredentialDevice(ParsingContext ctx, byte[] data) throws KMIPException {
		this(ctx, new KMIPDataOctetString(0, data));
	}
	
	@Override
	public void checkParsed() throws KMIPException {
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// A new octet string is built on each call, so the stored value keeps whatever tag it came
		// with while the output always carries the credential-value tag.
		KMIPDataOctetString kdos_new = new KMIPDataOctetString(4325413, kdos.getValue());
		return kdos_new;
	}

	protected boolean equals(KMIPDataTextString one, KMIPDataTextString other) {
		if (one == null) {
			return (other == null);
		} else if (other == null) {
			return false;
		}

		String str1 = one.getValue();
		String str2 = other.getValue();
		if (str1 == null) {
			return (str2 == null);
		}

		return str1.equals(str2);
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (object instanceof KMIPv10CredentialDevice) {
			KMIPv10CredentialDevice cred = (KMIPv10CredentialDevice)object;
			// Only the stored octet strings are compared; any object of another class, including
			// other credential kinds, is unequal.
			boolean equals = kdos.equals(cred.kdos);

			return equals;
		}

		return false;
	}

	public String toOnelineString() {
		StringBuilder out = new StringBuilder();

		out.append("KMIPv10CredentialDevice");
		out.append(" { ");
		out.append(kdos.getValueAsString());

		out.append(" } ");

		return out.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Formats the re-tagged object at the given indentation level; if formatting throws, the error
	 * is logged and the one-line form is returned instead, so the exception does not reach the
	 * caller.
	 */
	public String toString(int level) {
		try {
			KMIPDataTypeObject dto = getKMIPDataTypeObject();

			return Utilities.formatKMIPDataTypeObjectOutput(dto, level);
		} catch (Exception e) {
			// Absorb the exception.. do a normal toString() and log this information.
			logger.error(Messages.getString("KMIPCredentialUsernamePassword.2"), e);
			return toOnelineString();
		}
	}

	

	
	
}
