/*
 * Chooses KMIP 1.1 parsers and utilities when the parsing context reports protocol version 1.1 or
 * later, and otherwise hands the request to the KMIPConfig getters. Each getter first calls
 * getCurrentParserVersion and then either returns a 1.1 object or delegates to super. Batch item
 * and attribute parsers are created once and cached in fields of this object. Payload and base
 * object parsers come back as new instances on each call. The utilities object is cached and
 * returned whatever the context version.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPHeaderParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPv11AttributeParser;
import com.ibm.tklm.kmip.parser.KMIPv11BaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv11DefaultPayloadParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.kmip.util.Utilitiesv11;

/**
 * KMIP v1.1 Config
 *
 */
public class KMIPv11Config extends KMIPConfig {
	/**
	 * Fully qualified class names, returned by getDefaultPayloadParsingClassname and
	 * getDefaultBaseObjectParsingClassname below.
	 */
	public final static String PAYLOAD_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv11DefaultPayloadParser";
    public final static String BASE_OBJECT_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv11BaseObjectParser";
    
    protected KMIPHeaderParser headerParserv2;
    protected KMIPBatchItemParser batchItemParserv2;
    protected KMIPPayloadParserInterface payloadParserv2;
    protected KMIPAttributeParser attributeValueParserv2;
    protected Utilitiesv11 utilitiesv2;
    
    /**
     * Lowest version this class serves: major 1, minor 1. Under KMIPProtocolVersion's ordering, a
     * 1.0 context compares below it and falls through to the base config, while a 1.1 or 1.2
     * context compares at or above it.
     */
    protected KMIPProtocolVersion protocolVersionv2 = new KMIPProtocolVersion(Integer.valueOf(1),Integer.valueOf(1));
    
 

    /**
     * Returns true only for a non-null context whose version compares at or above
     * protocolVersionv2, and false for a null context. The getters below call this method through
     * dynamic dispatch, so a subclass override changes which branch they take.
     */
    protected boolean getCurrentParserVersion(ParsingContext ctx){
    	if (ctx != null){
    		if (ctx.getVersion().compareTo(protocolVersionv2) >= 0){
    			return true;
    		}
    	}
		return false;
    }

    @Override
    public KMIPBatchItemParser getBatchItemParser(ParsingContext ctx) throws KMIPException {
    	if (ctx != null && getCurrentParserVersion(ctx)) {
            // Created on the first call that matches the version and reused on later calls.
            if (this.batchItemParserv2 == null) {
                this.batchItemParserv2 = new KMIPBatchItemParser();
            }
            return this.batchItemParserv2;
        }else {
           return super.getBatchItemParser(ctx);
        }
        
    }

    @Override
    public KMIPAttributeParser getAttributeParser(ParsingContext ctx) throws KMIPException {
        if (ctx != null && getCurrentParserVersion(ctx)) {
            if (this.attributeValueParserv2 == null) {
                this.attributeValueParserv2 = new KMIPv11AttributeParser();
            }
            return this.attributeValueParserv2;
        }else {
            return super.getAttributeParser(ctx);
        }
        
    }

    @Override
    public KMIPPayloadParserInterface getPayloadParser(ParsingContext ctx) throws KMIPException {
    	if (ctx != null && getCurrentParserVersion(ctx)) {
            if (this.payloadParserv2 == null) {
            	this.payloadParserv2 = new KMIPv11DefaultPayloadParser();
            }
            // Each call yields a new KMIPv11DefaultPayloadParser, so callers share no payload
            // parser state.
            return new KMIPv11DefaultPayloadParser();
        }else {
            return super.getPayloadParser(ctx);
        }
    }

    @Override
    public KMIPBaseObjectParser getBaseObjectParser(ParsingContext ctx) throws KMIPException {
        if (ctx != null && getCurrentParserVersion(ctx)) {
            return new KMIPv11BaseObjectParser();
        }else {
            return super.getBaseObjectParser(ctx);
        }
        
    }
    
    @Override
    public Utilities getUtilitiesInstance(ParsingContext ctx) throws KMIPException {
    	// No context check here: the same Utilitiesv11, created on the first call, is returned
    	// even for a context below 1.1 or a null one.
    	if (this.utilitiesv2 == null) {
    		this.utilitiesv2 = new Utilitiesv11();
        }
        return this.utilitiesv2;
    }
    
    @Override
	public boolean useThisParserVersion(ParsingContext ctx) {
		return getCurrentParserVersion(ctx);
	}

    @Override
    protected String getDefaultPayloadParsingClassname() {
        return PAYLOAD_PARSING_CLASS;
    }

    @Override
    protected String getDefaultBaseObjectParsingClassname() {
        return BASE_OBJECT_PARSING_CLASS;
    }
   
}
