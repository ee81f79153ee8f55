package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

/**
 * KMIP v1.1 Recertify Request.
 * <p><code>Request Payload</code> attributes:<br/>
 * <ul>
 * <li><code>uniqueIdentifier</code> (optional)<br/>
 * <li><code>offset</code> (optional)<br/>
 * <li><code>certificateRequest</code> (optional)<br/>
 * <li><code>requestType</code> (optional)
 * <li><code>templateName</code> (optional)
 * <li><code>templateAttribute</code> (optional)<br/>
 * </ul>
 */
public class KMIPv11RecertifyRequest extends KMIPRecertifyRequest
{

    /**
     * Sets the values for this KMIPv11RecertifyRequest from the specified fields.
     * @param uniqueIdentifier
     * @param offset
     * @param certificateRequest
     * @param requestType
     * @param templateName
     * @param templateAttributes
     */
    public
    KMIPv11RecertifyRequest(
        String               uniqueIdentifier        ,
        Integer              offset                  ,
        byte[]               certificateRequest      ,
        Integer              requestType             ,
        Name[]               templateName            ,
        KMIPAttribute[]      templateAttributes      )
    {

        // All fields are kept by the superclass; this class adds no payload fields.
        super( uniqueIdentifier   ,
               offset             ,
               certificateRequest ,
               requestType        ,
               templateName       ,
               templateAttributes );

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
    KMIPv11RecertifyRequest( ParsingContext PCtxt ,
                           ArrayList<KMIPDataTypeObject> list , int offset , int count )
                               throws KMIPException
    {
        super( PCtxt, list, offset, count );

    }

    //  Override Methods

  @Override
  public
  void checkParsed()
      throws KMIPException
  {
     // This override does not call the superclass check. Only the template attribute's attributes
     // are validated against the operation. No template, or one without attributes, passes.
     if (templateAttribute != null)
     {

         KMIPAttribute[]               attributes    = templateAttribute.getAttributes() ;

         if (attributes != null)
             Utilities.checkAttributes( getOperation(), isRequest(), attributes );

     }
 }
}
