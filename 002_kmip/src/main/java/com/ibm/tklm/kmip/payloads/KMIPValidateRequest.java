package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Representation of a Validate request payload.
 * 
 * The Validate request payload contains OPTIONAL certificate and unique identifier objects of those objects
 * that will be validated against their certificate chains, plus an OPTIONAL date representing a point in time.
 *
 */
public class KMIPValidateRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger( KMIPValidateRequest.class.getName() );

    /**
     * Null when no certificate was given or parsed. A non-empty array that holds only null entries
     * yields an empty list instead.
     */
    private ArrayList<KMIPCertificate> certificates;

    /**
     * Null when no identifier was given or parsed. A non-empty array that holds only null entries
     * yields an empty list.
     */
    private ArrayList<KMIPDataTextString> uniqueIDs;

    /**
     * Null when no date was supplied or parsed, and getValidityDate then returns null.
     */
    private KMIPDataDateTime validityDate;

    /**
     * Creates and sets up all parameters for a Validate request
     *
     * @param certificates The optional certificates to be validated against their respective certificate chains.
     * @param uniqueIdentifiers The optional unique identifiers of any certificates to be validated against their
     *            respective certificate chains.
     * @param validityDate The optional validate date to perform the validation.
     * @throws IllegalArgumentException In case any parameter is invalid.
     */
    public KMIPValidateRequest(X509Certificate[] certificates, String[] uniqueIdentifiers, Date validityDate) {
        // Any failure while converting a certificate, checked or unchecked, is rethrown as
        // IllegalArgumentException, so this constructor declares no checked exception.
        try {
        	if (certificates != null) {
                if (certificates.length > 0) {
                    this.certificates = new ArrayList<KMIPCertificate>( certificates.length );
                    for (int i = 0; i < certificates.length; i++) {
                        // Null array entries are skipped, so the list can be shorter than the
                        // array.
                        if(certificates[i] != null) {
                            this.certificates.add( new KMIPCertificate( certificates[i] ) );
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException( MessageFormat.format(
                    Messages.getString( "KMIPValidateRequest.2" ), e.getMessage() ), e );
        }
        if (uniqueIdentifiers != null) {
            if (uniqueIdentifiers.length > 0) {
                this.uniqueIDs = new ArrayList<KMIPDataTextString>( uniqueIdentifiers.length );
                for (int j = 0; j < uniqueIdentifiers.length; j++) {
                    if(uniqueIdentifiers[j] != null) {
                        // Each identifier is wrapped with the same tag that the parsing
                        // constructor reads in its identifier case.
                        this.uniqueIDs.add( new KMIPDataTextString( 4325524, uniqueIdentifiers[j] ) );
                    }
                }
            }
        }
        if (validityDate != null) {
            try {
                // KMIPException from building the date is turned into IllegalArgumentException,
                // the same as a certificate failure.
                this.validityDate = new KMIPDataDateTime( 4325530, validityDate );
            } catch (KMIPException e) {
                throw new IllegalArgumentException(
                        MessageFormat.format( "Error constructing KMIP Date-Time object: {0}", e.getMessage() ), e );
            }
        }
    }

    /**
     * Construct a Validate request from a list of KMIPDataTypeObjects
     *
     * @param dtos The list of KMIPDataTypeObjects
     * @param startIndex Starting point for the parsing
     * @param endIndex End point for parsing
     * @throws KMIPException In case there is an error parsing the payload
     */
    public KMIPValidateRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex)
            throws KMIPException {
	logger.debug(KMIPText.getPayloadParsingLogText( getOperation(), isRequest() ));
        // Fetched on the first certificate and reused for the rest. It is set in the same branch
        // that creates the list, so it is non-null whenever a certificate is parsed below.
        KMIPManagedObjectParser parser = null;
        for (int i = startIndex; i < endIndex;) {
            KMIPDataTypeObject o = dtos.get(i++);
            // null entries are skipped
            if (o == null) {
        	logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
	        case 4325395:
        	    if (this.certificates == null) {
	                this.certificates = new ArrayList<KMIPCertificate>();
                        parser = KMIPConfig.getInstance().getManagedObjectParser( context );
	            }
	            // Certificates accumulate in tag order, and every one goes through the same parser
	            // instance.
	            this.certificates.add( (KMIPCertificate) parser.parseManagedObject( context, Integer.valueOf( 1 ), null, o.getDataStruct( tag ) ) );
	            break;
	        case 4325524:
	            // Every repeated identifier tag is kept, unlike the single-valued date.
	            if (this.uniqueIDs == null) {
        	        this.uniqueIDs = new ArrayList<KMIPDataTextString>();
	            }
	            this.uniqueIDs.add( o.getDataTextString( tag ) );
	            break;
            case 4325530:
        	// The date is assigned only when writeValue accepts it against the value already held.
        	if(writeValue( this.validityDate, tag)) {
        	    this.validityDate = o.getDataDateTime(tag);
        	}
        	break;
            default:
                handleUnrecognized( context, o );
            }
        }
    }

    /**
     * Returns an ArrayList of certificates to be validated against their certificate chains.
     * 
     * @return An ArrayList of certificates to be validated against their certificate chains or null
     *         if not set.
     * @throws KMIPException Declared for callers; not thrown by this implementation.
     */
    public ArrayList<KMIPCertificate> getCertificates() throws KMIPException {
        // Returns the held list itself, so changes made by the caller alter this request.
        return certificates;
    }

    /**
     * Returns any objects to be validated against their certificate chains.
     * 
     * @return Any objects to be validated against their certificate chains or null if not set.
     */
    public ArrayList<String> getUniqueIdentifiers() {
        // Builds a fresh list of the string values and drops null values, so it can be shorter
        // than the number of parsed identifiers.
        if (this.uniqueIDs == null) return null;
        int size = this.uniqueIDs.size();
        ArrayList<String> ids = new ArrayList<String>(size);
        for(int i = 0; i < size; i++) {
            String add = this.uniqueIDs.get( i ).getValue();
            if(add != null) {
                ids.add( add );
            }
        }
        return ids;
    }

    /**
     * Returns the validate date for when the certificate chain should be validated.
     * 
     * @return The validate date or null if not set
     */
    public Long getValidityDate() {
        // Null means no date was set. Otherwise the stored Long from getValue is returned.
        if (this.validityDate == null) return null;
        return this.validityDate.getValue();
    }

    /**
     * Returns the operation code of the Validate request.
     * 
     * @return The operation code
     */
    @Override
    public int getOperation() {
        return 23;
    }

    /**
     * Returns a list of objects for this class and subclass that represent a KMIP request or partial Response.
     * For use in constructing a KMIP Response to an alternate *request* protocol (e.g. XML and JSON).
     * 
     * @return An ArrayList of KMIPDataTypeObjects that represent the fields of this object
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // Fields are emitted as certificates, then identifiers, then the date, whatever order they
        // were parsed in.
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();
        if (this.certificates != null) {
            for (int i = 0; i < this.certificates.size(); i++) {
                list.add( this.certificates.get( i ).getKMIPDataTypeObject() );
            }
        }
        if (this.uniqueIDs != null) {
            for (int i = 0; i < this.uniqueIDs.size(); i++) {
                list.add( this.uniqueIDs.get( i ) );
            }
        }
        if(this.validityDate != null) {
            list.add(this.validityDate);
        }
        return list;
    }

    /**
     * Returns the object as a single line String.
     * 
     * @return The object as a single line String
     */
    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPValidateRequest").append(" { ");
        // The first field printed goes through the three-argument overload and every later one
        // through the two-argument form. A null or empty certificate list still prints through the
        // three-argument form.
        if(this.certificates != null && this.certificates.size() != 0) { 
            sb.append(Utilities.getVariableValueAsString( 4325395, this.certificates.get( 0 ).getKMIPDataTypeObject(), "" ));  
            for(int i = 1; i < this.certificates.size(); i++) {
                sb.append(Utilities.getVariableValueAsString( 4325395, this.certificates.get( i ).getKMIPDataTypeObject() ));
            }
        } else {
            sb.append(Utilities.getVariableValueAsString( 4325395, null, "" ));
        }
        // A null identifier list still prints one entry for the tag, while an empty list prints
        // nothing.
        if(this.uniqueIDs == null) {
            sb.append(Utilities.getVariableValueAsString( 4325524, null ));
        } else {
            for(int i = 0; i < this.uniqueIDs.size(); i++) {
                sb.append(Utilities.getVariableValueAsString( 4325524, this.uniqueIDs.get( i ) ));
            }
        }
        sb.append(Utilities.getVariableValueAsString( 4325530, this.validityDate ));
        sb.append(" } ");
        return sb.toString();
    }

}
