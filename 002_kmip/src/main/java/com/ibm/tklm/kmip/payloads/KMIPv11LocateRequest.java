package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * KMIP v1.1 Locate Request.
 * <p><code>Request Payload</code> attributes:<br/>
 * <ul>
 * <li><code>maximumItems</code> (optional)
 * <li><code>storageStatusMask</code> (optional)
 * <li><code>objectGroupMember</code> (optional)
 * <li><code>attributes</code> (optional)
 * </ul>
 */
public class KMIPv11LocateRequest extends KMIPLocateRequest
{
    private static Logger logger =
        Logger.getLogger(KMIPv11LocateRequest.class.getName());

   /** Object Group Member Attribute */
   protected KMIPDataEnumeration  objectGroupMember  ;


    /**
     * Sets the values for this KMIPLocateRequest from the specified fields.
     * @param maximumItems
     * @param storageStatusMask
     * @param objectGroupMember
     * @param attributes
     */
    public
    KMIPv11LocateRequest(
        Integer               maximumItems        ,
        Integer               storageStatusMask   ,
        Integer               objectGroupMember   ,
        KMIPAttribute[]       attributes          )
    {

        // The superclass keeps maximumItems, storageStatusMask and attributes; only
        // objectGroupMember is held in this class.
        super( maximumItems, storageStatusMask, attributes ) ;

        // Save the Object Group Member attribute:
        if ( objectGroupMember != null )
          {
            // This is the same tag that handleUnrecognized matches when parsing and that
            // toOnelineString prints, so built and parsed requests hold the field alike. A null
            // argument leaves the field null, and it is then left out of the encoding.
            this.objectGroupMember = new KMIPDataEnumeration( 4325548                        ,
                                                              objectGroupMember              );
          }
    }


    /**
     * Constructs an instance of this class by parsing the contents
     * KMIPDataTypeObjects contained in the given ArrayList.
     * <p> This constructor should only be used by the payload parser.
     * @param pctxt the context for parsing
     * @param list a list of KMIPDataTypeObjects
     * @param offset the starting index in the list to parse
     * @param count the number of items in the list
     * @throws KMIPException if parsing or validating of the
     *         payload fails
     */
    public
    KMIPv11LocateRequest(
        ParsingContext               pctxt  ,
        ArrayList<KMIPDataTypeObject>  list ,
        int                          offset ,
        int                          count  )
        throws KMIPException
    {
        // The superclass parse reaches objectGroupMember through handleUnrecognized. The value
        // survives only because the field has no initializer; an initializer would run after
        // super() returns and reset it to null.
        super( pctxt, list, offset, count );
    }


    /** @return the Object Group Member or null */
    public Integer
    getObjectGroupMember()
    {
        // Null means the field was neither given nor parsed.
        if (objectGroupMember == null)
            return null;

        return objectGroupMember.getValue() ;
    }


    public ArrayList<KMIPDataTypeObject>
    getKMIPDataTypeObjects()
        throws KMIPException
    {
        ArrayList<KMIPDataTypeObject> dtoList =
            new ArrayList<KMIPDataTypeObject>() ;

        // Fields are emitted in this fixed order whatever order they were parsed in, and each
        // absent one is skipped. Attributes come last, one struct per entry.
        if (maximumItems != null)
            dtoList.add( maximumItems );

        if (storageStatusMask != null)
            dtoList.add( storageStatusMask );

        if (objectGroupMember != null)
            dtoList.add( objectGroupMember );

        if (attributes != null)
            for (int i = 0; i < attributes.length; i++)
                dtoList.add(attributes[i].getAttributeStruct() );

        return dtoList;
    }


    /**
     * Formats and returns a string representation of this class
     * @return the formated string
     */
    public String
    toOnelineString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append( "KMIPLocateRequest" );
        sb.append( " { " );

        if ( maximumItems != null )
            {
             // The three-argument form with an empty string is used only for the first field
             // printed. Each later field checks whether any earlier field was present before
             // choosing a form.
             sb.append( Utilities.getVariableValueAsString( 4325455,
                                                         maximumItems,
                                                         "" ) );
            }
        if ( storageStatusMask != null )
            {
             if ( maximumItems == null )
                  {
                   sb.append( Utilities.getVariableValueAsString( 4325518,
                                                               storageStatusMask,
                                                               "" ) );
                  }
             else {
                   sb.append( Utilities.getVariableValueAsString( 4325518,
                                                               storageStatusMask ));
                  }

            }

        if  ( objectGroupMember != null )
            {
             if ( (maximumItems == null) && (storageStatusMask == null) )
                    {
                      sb.append( Utilities.getVariableValueAsString( 4325548,
                                                                  objectGroupMember,
                                                               "" ) );
                    }
             else
                {
                    sb.append( Utilities.getVariableValueAsString( 4325548,
                                                                objectGroupMember));
                }
            }

        // A null array prints a marker, while an empty array prints nothing for the attributes.
        if (attributes == null)
            {
             sb.append( " " );
             sb.append( "No Attributes" );
            }
        else
            {
             // The try covers one attribute at a time. An attribute whose struct cannot be built
             // prints as a null value, and the loop goes on.
             for (int i = 0; i < attributes.length; i++) try
                 {
                  // Only the first attribute, and only when no earlier field was printed, gets the
                  // three-argument form.
                  if ( ( i == 0) && ( maximumItems == null ) && ( storageStatusMask == null )
                       && ( objectGroupMember == null ) )
                      sb.append( Utilities.getVariableValueAsString(
                                                                 4325384 ,
                                                                 attributes[i].getAttributeStruct(),
                                                                 ""                                 ));
                  else
                      sb.append( Utilities.getVariableValueAsString(
                                                                 4325384 ,
                                                                 attributes[i].getAttributeStruct()));

                 }
                 catch ( Exception e )
                     {
                      sb.append( Utilities.getVariableValueAsString( 4325384 ,
                                                                  null));
                     }
            }

        sb.append( " } " );

        return sb.toString();
    }

    /**
     * This method is called by parseFields to parse the next field.
     * This method should be overridden byr its subclasses to parse
     * version specific fields.
     * <p>The subclass should terminate its code with a call to
     * <code>super.handleUnrecognized(pctxt, dto)</code>
     * to call the superclass to check
     * the tag. In particular,
     * if this field (an unsupported optional) is not required, then,
     * the payload parser will ignore the tag.
     * @param pctxt - the context for using the parser
     * @param dto - the next KMIPDataTypeObject to parse
     * @throws KMIPExeption if the field is not correctly parsed.
     */
    protected void
   handleUnrecognized( ParsingContext     pctxt ,
                       KMIPDataTypeObject  dto   )
        throws KMIPException
    {
                          logger.debug( "Parsing KMIP v1.1 Locate fields" );


        int tag = dto.getTag();

        // Only objectGroupMember is handled at this level; every other tag goes to the superclass
        // handler.
        switch (tag) /* The assignments are safe with the writeValue tests; */
                     /* removes unnecessary exceptions */
        {
        case 4325548:
             // writeValue is given the current value, and the field is set only when it returns
             // true.
             if ( writeValue( objectGroupMember, tag ) )
                  objectGroupMember = dto.getDataEnum( tag );
             break;

         default: super.handleUnrecognized( pctxt, dto );
                  break;
        }
    }

}
