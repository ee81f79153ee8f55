/*
 * Holds a device credential value as a structure of up to six optional text fields: serial number,
 * password, and device, network, machine and media identifiers. It is built either from plain
 * strings, where a null skips that field, or by walking a parsed structure and routing each child
 * to a field by its tag. getKMIPDataTypeObject packs the fields into a structure under the
 * credential-value tag. equals compares all six fields one by one, and toString renders the packed
 * form, falling back to a one-line dump if formatting fails. Nothing is required: checkParsed
 * accepts any combination of fields, including none.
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

public class KMIPv11CredentialDevice extends KMIPCredentialValue {
	private static Logger logger = Logger.getLogger(KMIPv11CredentialDevice.class.getName());

	protected KMIPDataTextString serialNumber;

	protected KMIPDataTextString password;

	protected KMIPDataTextString deviceIdentifier;

	protected KMIPDataTextString networkIdentifier;

	protected KMIPDataTextString machineIdentifier;

	protected KMIPDataTextString mediaIdentifier;

	/**
	 * Each non-null string is wrapped with the same tag the parsing constructor matches for that
	 * field, so a credential built here and one parsed from its encoding hold the same fields.
	 */
	public KMIPv11CredentialDevice(String serialNumber, String password, String deviceIdentifier, String networkIdentifier, String machineIdentifier,
			String mediaIdentifier) {
		if (serialNumber != null) {
			this.serialNumber = new KMIPDataTextString(4325552, serialNumber);
		}
		if (password != null) {
			this.password = new KMIPDataTextString(4325537, password);
		}
		if (deviceIdentifier != null) {
			this.deviceIdentifier = new KMIPDataTextString(4325538, deviceIdentifier);
		}
		if (networkIdentifier != null) {
			this.networkIdentifier = new KMIPDataTextString(4325547, networkIdentifier);
		}
		if (machineIdentifier != null) {
			this.machineIdentifier = new KMIPDataTextString(4325545, machineIdentifier);
		}
		if (mediaIdentifier != null) {
			this.mediaIdentifier = new KMIPDataTextString(4325546, mediaIdentifier);
		}
	}

	public KMIPv11CredentialDevice(ParsingContext ctx, KMIPDataTypeObject kdto) throws KMIPException {
		if (kdto == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}

		// The object must carry the structure type code before the cast below, so anything else,
		// such as a bare octet string, is rejected.
		if (kdto.getType() != 1) {
			throw new KMIPException(7, "Device Credential is not of type structure");
		}

		KMIPDataTypeObject parsedValue;
		ArrayList<KMIPDataTypeObject> parsedValues;
		int parsedCount = 0;
		int parsedLen = 0;
		int type;

		KMIPDataStruct kdts = (KMIPDataStruct)kdto;
		parsedValues = kdts.getValue();

		if (parsedValues != null) {
			parsedLen = parsedValues.size();
		}

		// Children are walked in order; null entries are logged and skipped, and the loop goes on
		// to the next one.
		while (parsedCount < parsedLen) {
			// Extract the next parsed object.
			parsedValue = parsedValues.get(parsedCount++);

			if (parsedValue == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			// Extract the tag type and check for duplicates.
			type = parsedValue.getTag();

			switch (type) {
			case 4325552:
				// Each case assigns only when writeValue approves given the field's current value,
				// which is where a repeated tag is dealt with.
				if (Utilities.writeValue(serialNumber, type)) {
					this.serialNumber = parsedValue.getDataTextString(type);
				}
				break;
			case 4325537:
				if (Utilities.writeValue(password, type)) {
					this.password = parsedValue.getDataTextString(type);
				}
				break;
			case 4325538:
				if (Utilities.writeValue(deviceIdentifier, type)) {
					this.deviceIdentifier = parsedValue.getDataTextString(type);
				}
				break;
			case 4325547:
				if (Utilities.writeValue(networkIdentifier, type)) {
					this.networkIdentifier = parsedValue.getDataTextString(type);
				}
				break;
			case 4325545:
				if (Utilities.writeValue(machineIdentifier, type)) {
					this.machineIdentifier = parsedValue.getDataTextString(type);
				}
				break;
			case 4325546:
				if (Utilities.writeValue(mediaIdentifier, type)) {
					this.mediaIdentifier = parsedValue.getDataTextString(type);
				}
				break;
			default:
				// Tags other than these six are passed to the inherited handler, which decides
				// whether they are ignored or rejected.
				handleUnrecognized(ctx, parsedValue);
				break;
			}
		}
	}

	/**
	 * Each getter returns null for a field that was never supplied, and otherwise the wrapped
	 * string.
	 */
	public String getSerialNumber() {
		return serialNumber == null ? null : serialNumber.getValue();
	}

	public String getPassword() {
		return password != null ? password.getValue() : null;
	}

	public String getDeviceIdentifier() {
		return deviceIdentifier == null ? null : deviceIdentifier.getValue();
	}

	public String getNetworkIdentifier() {
		return networkIdentifier == null ? null : networkIdentifier.getValue();
	}

	public String getMachineIdentifier() {
		return machineIdentifier == null ? null : machineIdentifier.getValue();
	}

	public String getMediaIdentifier() {
		return mediaIdentifier == null ? null : mediaIdentifier.getValue();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct kms_new = new KMIPDataStruct(4325413);

		// Fields are added in a fixed order regardless of parse order, and unset fields are passed
		// to add as null.
		kms_new.add(serialNumber);
		kms_new.add(password);
		kms_new.add(deviceIdentifier);
		kms_new.add(networkIdentifier);
		kms_new.add(machineIdentifier);
		kms_new.add(mediaIdentifier);

		return kms_new;
	}

	@Override
	public void checkParsed() throws KMIPException {
		// nothing
	}

	/**
	 * Compares two fields while allowing nulls: two absent fields are equal, an absent and a
	 * present field are not, and two present fields compare by their strings, where a null string
	 * matches only another null string. For example, (null, null) gives true and (x, null) gives
	 * false.
	 */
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

		if (object instanceof KMIPv11CredentialDevice) {
			KMIPv11CredentialDevice cred = (KMIPv11CredentialDevice)object;

			// The check stops at the first field that differs, so all six must match, with absent
			// fields matching only absent ones, for two credentials to be equal.
			if (!equals(serialNumber, cred.serialNumber)) {
				return false;
			} else if (!equals(password, cred.password)) {
				return false;
			} else if (!equals(deviceIdentifier, cred.deviceIdentifier)) {
				return false;
			} else if (!equals(networkIdentifier, cred.networkIdentifier)) {
				return false;
			} else if (!equals(machineIdentifier, cred.machineIdentifier)) {
				return false;
			} else if (!equals(mediaIdentifier, cred.mediaIdentifier)) {
				return false;
			}

			return true;
		}

		return false;
	}

	public String toOnelineString() {
		StringBuilder out = new StringBuilder();

		out.append("KMIPv11CredentialDevice");
		out.append(" { ");

		out.append(Utilities.getVariableValueAsString(4325511, serialNumber, ""));
		out.append(Utilities.getVariableValueAsString(4325537, password));
		out.append(Utilities.getVariableValueAsString(4325538, deviceIdentifier));
		out.append(Utilities.getVariableValueAsString(4325547, networkIdentifier));
		out.append(Utilities.getVariableValueAsString(4325545, machineIdentifier));
		out.append(Utilities.getVariableValueAsString(4325546, mediaIdentifier));

		out.append(" } ");

		return out.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Formats the packed structure at the given indentation level; if formatting throws, the error
	 * is logged and the one-line form is returned instead.
	 */
	public String toString(int level)  {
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
