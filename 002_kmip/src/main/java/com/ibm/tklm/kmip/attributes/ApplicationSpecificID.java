/*
 * Holds an attribute made of a required application name and an optional identifier, each wrapped
 * as a text-string element with its own tag. Instances come from plain strings or from parsing a
 * received structure whose children are matched by tag. Neither constructor rejects a missing
 * name, so checkAllFields must be called to enforce it. getKMIPData rebuilds the structure under
 * tag 4325387.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ApplicationSpecificID extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(ApplicationSpecificID.class
			.getName());

	/**
	 * Stays null when the constructor gets a null name or the parsed structure has no child with
	 * tag 4325379; checkAllFields then throws.
	 */
	private KMIPDataTextString applicationName; // is required
	private KMIPDataTextString applicationIdentifier;

	/**
	 * A null argument leaves its field null instead of wrapping it, so the matching getter later
	 * returns null.
	 */
	public ApplicationSpecificID(String name, String identifier) {
		if (name != null) {
			this.applicationName = new KMIPDataTextString(4325379,
					name);
		}
		if (identifier != null) {
			this.applicationIdentifier = new KMIPDataTextString(
					4325378, identifier);
		}
	}

	/**
	 * Parse a provided APPLICATION_SPECIFIC_ID structure
	 */
	public ApplicationSpecificID(ParsingContext pCtx, KMIPDataStruct struct)
			throws KMIPException {
		logger.debug(Messages.getString("ApplicationSpecificID.0"));

		ArrayList<KMIPDataTypeObject> values = struct.getValue();

		int size;
		if (values != null && (size = values.size()) > 0) {
			// The index advances inside values.get(i++), not in the loop header, so the continue
			// taken for a null element still moves to the next one.
			for (int i = 0; i < size;) {
				KMIPDataTypeObject element = values.get(i++);
				if (element == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				int tag = element.getTag();
				switch (tag) {
				case 4325379:
					// The parsed element replaces the field only when Utilities.writeValue accepts
					// the current value for this tag, so what a repeated tag does is decided
					// there.
					if (Utilities.writeValue(this.applicationName, tag)) {
						this.applicationName = element
								.getDataTextString(tag);
					}
					break;
				case 4325378:
					if (Utilities.writeValue(this.applicationIdentifier, tag)) {
						this.applicationIdentifier = element
								.getDataTextString(tag);
					}
					break;
				default:
					// Any other child tag goes to the inherited handleUnrecognized together with
					// this structure's own tag 4325380, not the child's tag.
					handleUnrecognized(pCtx,
							4325380, element);
					break;
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (this.applicationName == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_APPLICATION_NAME")); //$NON-NLS-1$			
		}
	}

	public String getApplicationName() {
		if (this.applicationName != null) {
			return this.applicationName.getValue();
		}
		return null;
	}

	public String getApplicationIdentifier() {
		if (this.applicationIdentifier != null) {
			return this.applicationIdentifier.getValue();
		}
		return null;
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		return new KMIPDataStruct(4325387,
				this.applicationName, this.applicationIdentifier);
	}

	@Override
	public int hashCode() {
		// Order-sensitive combination with int wraparound: with only an identifier whose hash is
		// h, the result is 31 * 397567 + h = 12324577 + h.
		int result = 397567;
		if (this.applicationName != null) {
			result = 31 * result + this.applicationName.hashCode();
		}
		if (this.applicationIdentifier != null) {
			result = 31 * result + this.applicationIdentifier.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		// Fields are compared through Utilities.equals, which receives fields that may be null.
		if (obj instanceof ApplicationSpecificID) {
			ApplicationSpecificID other = (ApplicationSpecificID) obj;
			if (!Utilities.equals(this.applicationName,
					other.applicationName)) {
				return false;
			}
			return Utilities.equals(this.applicationIdentifier,
					other.applicationIdentifier);
		}

		return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.getVariableValueAsString(4325379,
				this.applicationName, ""));
		sb.append(Utilities.getVariableValueAsString(4325378,
				this.applicationIdentifier));

		return sb.toString();
	}


}
