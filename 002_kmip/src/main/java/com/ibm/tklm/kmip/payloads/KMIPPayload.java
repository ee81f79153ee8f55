package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Base for request and response payloads. Subclasses supply the operation code and the field list,
 * and parsing constructors use writeValue and handleUnrecognized.
 */
public abstract class KMIPPayload implements KMIPProtocolObject{

	private static Logger logger = Logger.getLogger(KMIPPayload.class.getName());

	protected ArrayList<KMIPMessageExtension> messageExtension;

	public KMIPPayload(){}


	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
	 *
	 * This should be overridden if there are requirements for payload content that need to be checked.
	 *
	 */
	@Override
	public void checkParsed() throws KMIPException {}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() throws IllegalArgumentException{
		// Reports validation failures unchecked. Only the message is carried over, and the
		// KMIPException is not attached as the cause.
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Helper method to distinguish Request and Response payloads in validations.
	 * @return True if Request, else False if Response
	 */
	public abstract boolean isRequest();

	public abstract ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException;

	public abstract int getOperation();


	/**
	 * Returns true on null before the tag is formatted, so tag formatting only happens when a
	 * duplicate value is found.
	 */
	protected static boolean writeValue(Object obj, int tag) throws KMIPException{
		if(obj == null)	return true;
		return writeValue(obj, Utilities.getTagAsString(tag));
	}

	/**
	 * Convenience method, if there exists a value which shouldn't be overwritten.
	 * Returns TRUE if there is no value yet. Otherwise throws an exception unless parsing is forgiving,
	 * in which case it logs an error and returns whether old values may be overwritten.
	 *
	 */
	protected static boolean writeValue(Object obj, String tagAsString) throws KMIPException{
		// A strict parse throws with code 7. A forgiving parse logs an error and returns the
		// overwrite flag: with the flag off the first value wins, and with it on the last value
		// wins.
		if(obj == null) return true;

		// Cannot overwrite value that has already been set
		if(KMIPMessage.isForgivingParse() == false){
			throw new KMIPException(7, MessageFormat.format(Messages.getString("KMIPPayload.5"), tagAsString));
		}

		if(KMIPMessage.isOverwriteOldValue() == true)
			logger.error(MessageFormat.format(Messages.getString("KMIPPayload.6"), tagAsString));
		else
			logger.error(MessageFormat.format(Messages.getString("KMIPPayload.7"), tagAsString));
		return KMIPMessage.isOverwriteOldValue();

	}

	@Override
	public void handleUnrecognized(ParsingContext ctx, KMIPDataTypeObject obj, String problemField) throws KMIPException{
		KMIPConfig.getInstance().ignoreUnknownFields(ctx, obj, problemField);
	}

	/**
	 * Submits an object to the KMIPConfig.ignoreUnknownFields(ctx, obj, problemField) method, where problemField
	 * is the operation name followed by "request" or "response".
	 * @param ctx
	 * @param obj
	 * @throws KMIPException
	 */
	protected void handleUnrecognized(ParsingContext ctx, KMIPDataTypeObject obj) throws KMIPException{
		// Builds the problem field as the operation name followed by "request" or "response", for
		// example "<name> response".
		String append = "request";
		if(isRequest() == false) append = "response";
		String procedure = Utilities.getEnumerationAsString(4325468, getOperation());
		String problemField = MessageFormat.format("{0} {1}", procedure , append);
		handleUnrecognized(ctx, obj, problemField);
	}

	@Override
	public String toString(){
		return this.toString(0);
	}

	public String toString(int indentUsed){
		try{
			// If an empty list is returned, the result is an empty string. Any exception falls
			// back to toOnelineString.
			final ArrayList<KMIPDataTypeObject> objects = getKMIPDataTypeObjects();
			if(objects == null || objects.size() <= 0)	return "";
			StringBuilder sb = new StringBuilder();

			for(int i=0; i<objects.size(); i++){
				sb.append(Utilities.formatKMIPDataTypeObjectOutput(objects.get(i), indentUsed));
			}
			return sb.toString();
		}catch(Exception e){
			/* Cannot assume getKMIPDataTypeObjects() is still functional when exceptions are thrown elsewhere so using catch-all here */
			return toOnelineString();
		}
	}

	public abstract String toOnelineString();
}
