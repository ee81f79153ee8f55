/*
 * Represents a query request as up to four independent flags, one for each enumeration value 1 to
 * 4 under a shared tag. The flag constructor sets only the flags passed as true. The parser
 * compares each incoming enumeration with four shared constants, and checkParsed demands at least
 * one flag. getKMIPDataTypeObjects and toOnelineString emit the constants for the set flags in the
 * fixed order 1, 2, 3, 4, whatever order they were parsed in.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPQueryRequest extends KMIPRequestPayload {
    
    private static Logger logger = Logger.getLogger(KMIPQueryRequest.class.getName());

	/**
	 * Shared constants serve both to recognise parsed values through equals and as the objects
	 * emitted on output, so every request's list holds these same instances.
	 */
	private static final KMIPDataEnumeration QUERY_OPERATIONS = new KMIPDataEnumeration(4325492, 1);
	private static final KMIPDataEnumeration QUERY_OBJECTS = new KMIPDataEnumeration(4325492, 2);
	private static final KMIPDataEnumeration QUERY_SERVER_INFORMATION = new KMIPDataEnumeration(4325492, 3);
	private static final KMIPDataEnumeration QUERY_APPLICATION_NAMESPACES = new KMIPDataEnumeration(4325492, 4);

	/**
	 * Null means not requested. The code here only ever stores true, so the accessors and the
	 * output treat null and false the same way.
	 */
	protected Boolean queryOperations;
	protected Boolean queryObjects;
	protected Boolean queryServerInformation;
	protected Boolean queryApplicationNamespaces;

	/**
	 * Leaves all four flags null, so checkParsed rejects the request until some flag is set.
	 */
	protected KMIPQueryRequest() {
		super();
	}

	public KMIPQueryRequest(boolean queryOperations, boolean queryObjects, boolean queryServerInformation, boolean queryApplicationNamespaces) {
		super();
		// For example, the arguments true, false, false, true set the first and last flags and
		// leave the middle two null.
		if (queryOperations) this.queryOperations = true;
		if (queryObjects) this.queryObjects = true;
		if (queryServerInformation) this.queryServerInformation = true;
		if (queryApplicationNamespaces) this.queryApplicationNamespaces = true;
	}

	public KMIPQueryRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int start, int end) throws KMIPException {
	    logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

	    while (start < end) {
	    	KMIPDataTypeObject o = objects.get(start++);
			if (o == null)
			    logger.debug(KMIPText.getParsedObjectIsNullText());
			else {
				int tag = o.getTag();
				switch(tag) {
					case 4325492:
						// Each parsed object is compared with equals against the four constants in
						// turn; one that matches none of them goes to handleUnrecognized, as does
						// any other tag.
						if (o.equals(QUERY_OPERATIONS)) {
							if (super.writeValue(this.queryOperations, tag))
								this.queryOperations = true;	
						}
						else if (o.equals(QUERY_OBJECTS)) {
							if (super.writeValue(this.queryObjects, tag))
								this.queryObjects = true;
						}
						else if (o.equals(QUERY_SERVER_INFORMATION)) {
							if (super.writeValue(this.queryServerInformation, tag))
								this.queryServerInformation = true;
						}
						else if (o.equals(QUERY_APPLICATION_NAMESPACES)) {
							if (super.writeValue(this.queryApplicationNamespaces, tag))
								this.queryApplicationNamespaces = true;
						}
						else handleUnrecognized(context, o);
						break;

					default:
						handleUnrecognized(context, o);
				}
			}
	    }
	}

	@Override
	public void checkParsed() throws KMIPException {
	    
	    // Throws code 4 only when all four flags are null; a request with just one flag, such as
	    // application namespaces, passes.
	    if (this.queryOperations == null && this.queryObjects == null && this.queryServerInformation == null && this.queryApplicationNamespaces == null)
	    	throw new KMIPException(4, "At least one Query Function must be specified");
	}
	
	/**
	 * Unboxes the flag and turns a missing one into false.
	 */
	public boolean queryOperations() {
		return (this.queryOperations == null) ? false : this.queryOperations;
	}
	
	public boolean queryObjects() {
		return (this.queryObjects == null) ? false : this.queryObjects;
	}
	
	public boolean queryServerInformation() {
		return (this.queryServerInformation == null) ? false : this.queryServerInformation;
	}
	
	public boolean queryApplicationNamespaces() {
		return (this.queryApplicationNamespaces == null) ? false : this.queryApplicationNamespaces;
	}

	@Override
	public int getOperation() {
		return 24;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		
		if (queryOperations != null && queryOperations) a.add(QUERY_OPERATIONS);
		if (queryObjects != null && queryObjects) a.add(QUERY_OBJECTS);
		if (queryServerInformation != null && queryServerInformation) a.add(QUERY_SERVER_INFORMATION);
		if (queryApplicationNamespaces != null && queryApplicationNamespaces) a.add(QUERY_APPLICATION_NAMESPACES);
		
		return a;
	}
	
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPQueryRequest");
		sb.append(" { ");
		if (queryOperations != null && queryOperations) sb.append(Utilities.getVariableValueAsString(4325492, QUERY_OPERATIONS));
		if (queryObjects != null && queryObjects) sb.append(Utilities.getVariableValueAsString(4325492, QUERY_OBJECTS));
		if (queryServerInformation != null && queryServerInformation) sb.append(Utilities.getVariableValueAsString(4325492, QUERY_SERVER_INFORMATION));
		if (queryApplicationNamespaces != null && queryApplicationNamespaces) sb.append(Utilities.getVariableValueAsString(4325492, QUERY_APPLICATION_NAMESPACES));
		sb.append(" } ");
		return sb.toString();
	}
}
