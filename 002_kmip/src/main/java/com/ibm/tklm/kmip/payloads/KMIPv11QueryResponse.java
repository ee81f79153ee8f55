package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv11BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * KMIP v1.1 Query Response.
 * <p><code>Response Payload</code> attributes:<br/>
 * <ul>
 * <li><code>operations</code>
 * <li><code>objectOperations</code>
 * <li><code>vendorIdentification</code> (optional)
 * <li><code>serverObjects</code> (optional)
 * <li><code>applicationNamespace</code> (optional)
 * <li><code>extensionInformation</code> (optional) multiple allowed
 * </ul>
 */

public class KMIPv11QueryResponse extends KMIPQueryResponse
{
    /**
     * This stays null until the first extension information entry is given or parsed. It holds
     * entries in the order received.
     */
    protected ArrayList<KMIPv11ExtensionInformation> extensionInfo ;


    /**
     * Sets the values for this KMIPQueryResponse from the specified fields.
     * @param operations
     * @param objectOperations
     * @param vendorIdentification
     * @param serverObjects
     * @param applicationNamespaces
     * @param extensionInfo
     * @throws KMIPException
     */
    public
    KMIPv11QueryResponse(
        int[]                                     operations              ,
        int[]                                     objectOperations        ,
        String                                    vendorIdentification    ,
        KMIPDataStruct                            serverObjects           ,
        String[]                                  applicationNamespaces   ,
        ArrayList<KMIPv11ExtensionInformation>    extensionInfo           )
    throws KMIPException
    {

        super( operations             ,
               objectOperations       ,
               vendorIdentification   ,
               serverObjects          ,
               applicationNamespaces  );

        // The caller's list is kept as is, not copied, and getExtensionInformation returns this
        // same list.
        this.extensionInfo = extensionInfo ;

    }

    /**
     * Constructs an instance of this class  from a list of KMIP Data Type
     * @param PCtxt
     * @param list   Array List of KMIPDataTypeObjects
     * @param offset First item in the ArrayList
     * @param count  Last item in the ArrayList - First Item
     * @throws KMIPException
     */
    public
    KMIPv11QueryResponse( ParsingContext          PCtxt  ,
                          ArrayList<KMIPDataTypeObject> list   ,
                          int                     offset ,
                          int                     count   )
                            throws KMIPException
    {
        // Entries are added by handleUnrecognized during the superclass parse. extensionInfo has
        // no initializer, so those additions survive super() returning.
        super( PCtxt, list, offset, count );
    }

    /** @return the Extension Information list ( KMIP v 1.1) */
    public ArrayList<KMIPv11ExtensionInformation>
    getExtensionInformation()
    {
        return extensionInfo;
    }


    // Overriden methods --------------------------------

    /**
     * @return the ArrayList of KMIPDataTypeObjects (Enumerations)
     *         for each of the Query functions.
     */
    @Override
    public
    ArrayList<KMIPDataTypeObject>
    getKMIPDataTypeObjects()
    throws KMIPException
    {
        ArrayList<KMIPDataTypeObject>  dtoList = super.getKMIPDataTypeObjects();


        // Each entry is appended after the superclass fields, in list order. A null or empty list
        // adds nothing.
        if (extensionInfo != null) {
            for (int i=0; i<extensionInfo.size(); i++)
            {
             KMIPDataTypeObject Data = extensionInfo.get(i).getKMIPDataTypeObject();
             dtoList.add(Data);
            }
        } // Extension Info -- Handle zero or many

        return dtoList;
    }

    /**
     * This method is called by parseFields to parse the next field.
     * This method may be overridden by its subclasses to parse
     * version specific fields.
     * <p>The subclass should terminate its code with a call to
     * <code>super.handleUnrecognized(pctxt, dto)</code>
     * to call the superclass to check
     * the tag. In particular,
     * if this is an unsupported optional field (which is not required),
     * then, the payload parser will ignore the tag and this will not
     * throw an exception.
     * @param pctxt - the context for using the parser
     * @param dto - the next KMIPDataTypeObject to parse
     * @throws KMIPExeption if the field is an unsupported tag that's required
     *         or if the field is not correctly parsed.
     */
    @Override
    protected
    void handleUnrecognized( ParsingContext     pctxt ,
                             KMIPDataTypeObject dto   )
        throws KMIPException
    {

        int tag = dto.getTag();

        switch (tag)
        {

        case 4325540:

            // The list is created on the first occurrence because the tag may repeat. Each
            // occurrence adds one entry.
            if ( extensionInfo == null  )
            {
                extensionInfo =  new ArrayList<KMIPv11ExtensionInformation>();
            }



            // Only the v1.1 base object parser can build extension information.
            KMIPBaseObjectParser kbop = KMIPConfig.getInstance().getBaseObjectParser( pctxt );

            if ( kbop instanceof KMIPv11BaseObjectParser ) {
                KMIPv11BaseObjectParser kbop_v11 = ( KMIPv11BaseObjectParser) kbop;
                extensionInfo.add( kbop_v11.parseExtensionInformation( pctxt, dto.getDataStruct( tag ) ) );
            } else {
                // The message reads "... KMIP v1,1". The list was already created, so in this case
                // it stays empty rather than null.
                logger.error( MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}",
                                                   Integer.valueOf(1), Integer.valueOf(1) ));
                super.handleUnrecognized( pctxt, dto );
            }
            break;

        default: super.handleUnrecognized( pctxt, dto );
                 break;
        }
    }
}
