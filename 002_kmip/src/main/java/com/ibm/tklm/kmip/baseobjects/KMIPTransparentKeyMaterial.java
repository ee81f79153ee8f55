/*
 * Base type for the transparent key material classes. Its parse method picks the concrete subclass
 * for a key-material type number, and that subclass parses the struct itself. Subclasses report
 * their own type number and algorithm and build their outgoing struct. checkInput and
 * handleUnrecognized give all of them the same validation and unknown-tag handling.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public abstract class KMIPTransparentKeyMaterial implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPTransparentKeyMaterial.class.getName());

	/**
	 * The class is chosen from keyMatType alone, so keyMatType 15 builds
	 * KMIPTransparentECDSAPublicKey whatever the struct holds. The struct's tag is used only in
	 * error text, and struct must be non-null because that tag is read before dispatch.
	 */
	protected static KMIPTransparentKeyMaterial parse(ParsingContext ctx, KMIPDataStruct struct, int keyMatType, Integer cryptoAlg) throws KMIPException {
		KMIPTransparentKeyMaterial ret_value = null;
		logger.debug(Messages.getString("KMIPTransparentKeyMaterial.0"));
		int k = struct.getTag();

		switch (keyMatType) {
		case 7: {
			ret_value = new KMIPTransparentSymmetricKey(ctx, struct);
			break;
		}
		case 8: {
			ret_value = new KMIPTransparentDSAPrivateKey(ctx, struct);
			break;
		}
		case 9: {
			ret_value = new KMIPTransparentDSAPublicKey(ctx, struct);
			break;
		}
		case 10: {
			ret_value = new KMIPTransparentRSAPrivateKey(ctx, struct);
			break;
		}
		case 11: {
			ret_value = new KMIPTransparentRSAPublicKey(ctx, struct);
			break;
		}
		case 12: {
			ret_value = new KMIPTransparentDHPrivateKey(ctx, struct);
			break;
		}
		case 13: {
			ret_value = new KMIPTransparentDHPublicKey(ctx, struct);
			break;
		}
		case 14: {
			ret_value = new KMIPTransparentECDSAPrivateKey(ctx, struct);
			break;
		}
		case 15: {
			ret_value = new KMIPTransparentECDSAPublicKey(ctx, struct);
			break;
		}
		case 16: {
			ret_value = new KMIPTransparentECDHPrivateKey(ctx, struct);
			break;
		}
		case 17: {
			ret_value = new KMIPTransparentECDHPublicKey(ctx, struct);
			break;
		}
		case 18: {
			ret_value = new KMIPTransparentECMQVPrivateKey(ctx, struct);
			break;
		}
		case 19: {
			ret_value = new KMIPTransparentECMQVPublicKey(ctx, struct);
			break;
		}
		default: {
			// For a type number with no case, code 8 is raised when Utilities.isExtension accepts
			// the struct tag with these two values, and code 7 otherwise; both messages carry the
			// tag in hex.
			if (Utilities.isExtension(k, 5505024, 16711680)) {
				String field = MessageFormat.format(Messages.getString("KMIPTransparentKeyMaterial.1"), Utilities.intToHex(k));
				throw new KMIPException(8, field);
			} else {
				String field = MessageFormat.format(Messages.getString("KMIPTransparentKeyMaterial.2"), Utilities.intToHex(k));
				throw new KMIPException(7, field);
			}
		}
		}
		return ret_value;
	}
	
	public abstract Integer getCryptographicAlgorithm();

	public abstract int getTransparentKeyType();

	public abstract KMIPDataTypeObject getKMIPDataTypeObject();

	/**
	 * A KMIPException from checkParsed is rethrown as an IllegalArgumentException with the same
	 * message.
	 */
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Each subclass sends unknown item tags here, so KMIPConfig decides for all of them whether
	 * such a field is ignored or fails.
	 */
	public void handleUnrecognized(ParsingContext ctx, KMIPDataTypeObject item, String errorStruct) throws KMIPException {
		KMIPConfig.getInstance().ignoreUnknownFields(ctx, item, errorStruct);
	}
}
