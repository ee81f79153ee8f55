/*
 * Extends the 1.1 configuration so that a context reporting version 1.2 or later gets 1.2 parsers
 * and utilities, while lower versions go to the KMIPv11Config getters through super. Its fields
 * reuse the names of KMIPv11Config's fields and so hide them: this class keeps its own caches and
 * its own threshold. getCurrentParserVersion is overridden so that it reads the 1.2 threshold. The
 * getter flow mirrors the parent: a version check, then a cached or new 1.2 object, or else
 * delegation upward.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPHeaderParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPv12AttributeParser;
import com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv12DefaultPayloadParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilitiesv12;

/**
 * KMIP v1.2 Config
 *
 */
public class KMIPv12Config extends KMIPv11Config {
	public final static String PAYLOAD_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv12DefaultPayloadParser";
    public final static String BASE_OBJECT_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser";
    
    /**
     * These hide the same-named fields of KMIPv11Config, so an object cached here never replaces
     * or reads the one cached by the parent's code.
     */
    protected KMIPHeaderParser headerParserv2;
    protected KMIPBatchItemParser batchItemParserv2;
    protected KMIPPayloadParserInterface payloadParserv2;
    protected KMIPAttributeParser attributeValueParserv2;
    protected Utilitiesv12 utilitiesv2;
    
    /**
     * Threshold 1.2. A context at 1.2 or 1.3 takes the 1.2 branch, while one at 1.1 fails the
     * check and the getter delegates to super.
     */
    protected KMIPProtocolVersion protocolVersionv2 = new KMIPProtocolVersion(Integer.valueOf(1),Integer.valueOf(2));
    
 

    @Override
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
                this.attributeValueParserv2 = new KMIPv12AttributeParser();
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
            	this.payloadParserv2 = new KMIPv12DefaultPayloadParser();
            }
            // Returns a new KMIPv12DefaultPayloadParser on each call, as the parent does.
            return new KMIPv12DefaultPayloadParser();
        }else {
            return super.getPayloadParser(ctx);
        }
    }

    @Override
    public KMIPBaseObjectParser getBaseObjectParser(ParsingContext ctx) throws KMIPException {
        if (ctx != null && getCurrentParserVersion(ctx)) {
            return new KMIPv12BaseObjectParser();
        }else {
            return super.getBaseObjectParser(ctx);
        }
        
    }
    
    @Override
    public Utilitiesv12 getUtilitiesInstance(ParsingContext ctx) throws KMIPException {
    	if (this.utilitiesv2 == null) {
    		this.utilitiesv2 = new Utilitiesv12();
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
