package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Adds an optional encoding option to the base key wrapping data.
 */
public class KMIPv11KeyWrappingData extends KMIPKeyWrappingData {
	private static Logger logger = Logger.getLogger(KMIPv11KeyWrappingData.class.getName());
	
	protected KMIPDataEnumeration encodingOption;
	
	public KMIPv11KeyWrappingData( int wrappingMethod,
			String encryptionKeyIdentifier,
			CryptographicParameters encryptionKeyParms,
			String macSignatureKeyIdentifier,
			CryptographicParameters macSignatureParms,
			byte[] macSignature,
			byte[] ivCounterNonce,
			Integer encodingOption ) {
		super( wrappingMethod, 
				encryptionKeyIdentifier, encryptionKeyParms,
				macSignatureKeyIdentifier, macSignatureParms,
				macSignature, ivCounterNonce);

		if( encodingOption != null ) {
			// Extract the enumeration value.
			this.encodingOption = new KMIPDataEnumeration(4325539, encodingOption );
		}
	}
	
	/**
	 * The encoding option is filled only through the handleUnrecognized override, during the
	 * superclass constructor. The field must therefore keep no initializer, because an initializer
	 * would run after super() and overwrite the parsed value.
	 */
	public KMIPv11KeyWrappingData(ParsingContext ctx, KMIPDataStruct struct ) throws KMIPException {
		super(ctx, struct);
		
		logger.debug("Parsing KMIPv11KeyWrappingData");
	}

	public Integer getEncodingOption() {
		return (encodingOption == null) ? null : encodingOption.getValue();
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData#getKMIPDataTypeObject()
	 */
	@Override
	public KMIPDataStruct getKMIPDataTypeObject() {
		// Use our (Superclass) method to start things off
        KMIPDataStruct rv = super.getKMIPDataTypeObject();
		
		// Appended after all superclass members, and only when set.
		if( encodingOption != null ) {
			rv.add(encodingOption);
		}
		
		return rv;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData#toString()
	 */
	@Override
	public String toString() {
		// Use our (Superclass) method to start things off
		String super_s = super.toString();
		
		// Superclass string ends with " } " 
		// remove it and re-add later
		StringBuilder out = new StringBuilder( super_s.substring( 0, super_s.length()-3 ));
		
		// Append any fields specific to this class
		if( encodingOption != null ) {
			out.append(Utilities.getVariableValueAsString(4325539, encodingOption,""));
		}
		

		// The closing " } " removed from the superclass text is restored here. For example, "X { a
		// } " is cut to "X { a", the field is appended, and then " } " is added back.
		out.append(" } ");
		
		return out.toString();
	}

	/**
	 * Handle non-supported fields.
	 * 
	 * @param data
	 *            - The parsed unsupported object.
	 */
	@Override
	protected void handleUnrecognized(ParsingContext ctx, KMIPDataTypeObject data) throws KMIPException {
		// Only the encoding option tag is handled here. Every other tag goes to the superclass
		// handler unchanged.
		int type = data.getTag();
		switch( type ) {
		case 4325539:
			if( Utilities.writeValue( encodingOption, type ) ) {
				this.encodingOption = data.getDataEnum(type);
			}
			break;

		default:
			// We didn't handle, let our parent go for it.
			super.handleUnrecognized(ctx, data);
			break;
		}
	}


}
