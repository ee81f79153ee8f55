/*
 * Holds a username and optional password credential value as two text-string fields, built either
 * directly from Java strings or by parsing a structure field by field. Parsing and checkParsed
 * together require a username but allow the password to be absent. getKMIPDataTypeObject writes
 * the fields back out under the same tag that KMIPCredential uses for its value. toString prefers
 * formatted output of that structure and falls back to the one-line form if formatting throws.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCredentialUsernamePassword extends KMIPCredentialValue {
	private static Logger logger = Logger
			.getLogger(KMIPCredentialUsernamePassword.class.getName());

	protected KMIPDataTextString username;
	protected KMIPDataTextString password;

	/**
	 * A null argument leaves the matching field unset, so a credential without a password can be
	 * built; checkParsed later rejects a missing username.
	 */
	public KMIPCredentialUsernamePassword(String username, String password) {

		if (username != null) {
			this.username = new KMIPDataTextString(
					4325529, username);
		}

		if (password != null) {
			this.password = new KMIPDataTextString(4325537,
					password);
		}
	}

	public KMIPCredentialUsernamePassword(ParsingContext context,
			KMIPDataTypeObject structure) throws KMIPException {
		if (structure == null) {
			throw new KMIPException(7,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}

		// Type 1 is a structure
		if (structure.getType() != 1) {
			throw new KMIPException(7,
					Messages.getString("KMIPCredentialUsernamePassword.1")); //$NON-NLS-1$
		}

		// The cast relies on the type check above having confirmed a structure.
		ArrayList<KMIPDataTypeObject> structVal = ((KMIPDataStruct) structure)
				.getValue();

		int i = 0;
		int length = 0;

		if (structVal != null) {
			length = structVal.size();
		}

		while (i < length) {

			KMIPDataTypeObject obj = structVal.get(i++);

			// Null entries are logged and skipped rather than failing the parse.
			if (obj == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int objTag = obj.getTag();

			switch (objTag) {
			case 4325529:
				// A repeated username tag replaces the stored value only when Utilities.writeValue
				// allows it for the current value; the password case below follows the same rule.
				if (Utilities.writeValue(this.username, objTag)) {
					this.username = obj.getDataTextString(objTag);
				}
				break;
			case 4325537:
				if (Utilities.writeValue(this.password, objTag)) {
					this.password = obj.getDataTextString(objTag);
				}
				break;
			default:
				// Unknown tags go to the inherited handler, which defers to KMIPConfig's
				// unknown-field policy under the credential value field name.
				handleUnrecognized(context, obj);
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Only the username is required; a null password passes this check.
		if (this.username == null) {
			throw new KMIPException(4,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_USERNAME"));
		}
	}

	public String getUsername() {
		return this.username.getValue();
	}

	public String getPassword() {
		if (this.password != null) {
			return this.password.getValue();
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue#getKMIPDataTypeObject()
	 */
	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct structure = new KMIPDataStruct(4325413);
		structure.add(this.username);

		// The password is left out of the encoding when unset, so parsing this structure again
		// yields a null password.
		if (this.password != null) {
			structure.add(this.password);
		}

		return structure;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof KMIPCredentialUsernamePassword) {
			KMIPCredentialUsernamePassword other = (KMIPCredentialUsernamePassword) obj;

			if (!this.username.equals(other.username)) {
				return false;
			}

			// Two null passwords compare equal, but a null password never equals a set one.
			if (this.password == null) {
				return other.password == null;
			}

			return this.password.equals(other.password);
		} else {
			return false;
		}
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPCredentialUsernamePassword");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(
				4325529, this.username, ""));
		sb.append(Utilities.getVariableValueAsString(
				4325537, this.password));
		sb.append(" } ");
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int numTabs) {
		try {
			String output = Utilities
					.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(),
							numTabs);
			return output;
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPCredentialUsernamePassword.2"), e); //$NON-NLS-1$
			return toOnelineString();
		}
	}
}
