package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Rekey Key Pair Request.
 * <p><code>Request Payload</code> attributes:<br/>
 * <ul>
 * <li><code>privateKeyUniqueIdentifier</code><br/>
 * <li><code>offset</code>
 * <li><code>commonTemplateName</code> (optional)
 * <li><code>commonTemplateAttribute</code> (optional)<br/>
 * <li><code>privateKeyTemplateName</code> (optional)
 * <li><code>privateKeyAttribute</code> (optional)<br/>
 * <li><code>publicKeyTemplateName</code> (optional)
 * <li><code>publicKeyAttribute</code> (optional)<br/>
 * </ul>
 */

public class KMIPv11RekeyKeyPairRequest extends KMIPRequestPayload
{
 private static Logger logger =
     Logger.getLogger( KMIPv11RekeyKeyPairRequest.class.getName() );

    // Instance Data:
    // -------------

    /** Unique identifier for the private key to rekey. */
    protected KMIPDataTextString      uniqueIdentifier              ;

    /** Offset between the initial time/dates and the desired dates */
    protected KMIPDataInterval        offset                        ;

    /** Common Template Attribute */
    protected KMIPTemplateAttribute   commonTemplateAttribute       ;

    /** Private Key Template Attribute */
    protected KMIPTemplateAttribute   privateTemplateAttribute      ;

    /** Public Key Template Attribute */
    protected KMIPTemplateAttribute   publicTemplateAttribute       ;


    // Constructors:
    // ------------

    /**
     * Sets the values for this KMIPv11RekeyKeyPairRequest from the specified fields.
     * A template attribute is only created when its names or attributes are given.
     * @param uniqueIdentifier
     * @param offset
     * @param commonTemplateNames
     * @param commonTemplateAttributes
     * @param privateTemplateNames
     * @param privateTemplateAttributes
     * @param publicTemplateNames
     * @param publicTemplateAttributes
     */
    public
    KMIPv11RekeyKeyPairRequest( String          uniqueIdentifier           ,
                                Integer         offset                     ,
                                Name[]          commonTemplateNames        ,
                                KMIPAttribute[] commonTemplateAttributes   ,
                                Name[]          privateTemplateNames       ,
                                KMIPAttribute[] privateTemplateAttributes  ,
                                Name[]          publicTemplateNames        ,
                                KMIPAttribute[] publicTemplateAttributes   )
    {
        // Every field starts null and is set only for a non-null argument. Null fields are left
        // out of the encoding and the one-line string.
        super();

        if (uniqueIdentifier != null)
            this.uniqueIdentifier =
                     new KMIPDataTextString( 4325478,
                                             uniqueIdentifier );

        // offset is unboxed only after the null check, so a null offset never reaches intValue.
        if (offset != null)
            this.offset = new KMIPDataInterval(
                                               4325464                        ,
                                               offset.intValue()
                                               );

        // A template is created when either its names or its attributes are given. A template
        // built from names alone can therefore return null attributes, which checkParsed tests
        // for. Each template has its own tag, the same one the parser switch and toOnelineString
        // use.
        if ((commonTemplateNames != null) || (commonTemplateAttributes != null))
            this.commonTemplateAttribute =
                                    new KMIPTemplateAttribute(
                                                               4325407                           ,
                                                               commonTemplateNames               ,
                                                               commonTemplateAttributes           );

        if ((privateTemplateNames != null) || (privateTemplateAttributes != null))
            this.privateTemplateAttribute =
                                new KMIPTemplateAttribute(
                                                               4325477                                  ,
                                                               privateTemplateNames                     ,
                                                               privateTemplateAttributes                 );

        if ((publicTemplateNames != null) || (publicTemplateAttributes != null))
            this.publicTemplateAttribute =
                                      new KMIPTemplateAttribute(
                                                               4325486                                ,
                                                               publicTemplateNames                    ,
                                                               publicTemplateAttributes                );

    }


    /**
     * Constructs an instance of this class by parsing the contents
     * KMIPDataTypeObjects contained in the given ArrayList for KMIP v1.1.
     * <p> This constructor should only be used by the payload parser.
     * @param pctxt the context for parsing
     * @param list a list of KMIPDataTypeObjects
     * @param offset the starting index in the list to parse
     * @param count the index at which parsing stops
     * @throws KMIPException if parsing or validating of the
     *         payload fails
     */
    public
    KMIPv11RekeyKeyPairRequest( ParsingContext               pctxt  ,
                                ArrayList<KMIPDataTypeObject>  list ,
                                int                          offset ,
                                int                          count  )
        throws KMIPException
    {
        // This class parses the list itself; the implicit super() is the no-argument form. The
        // offset parameter is the running index and count is the exclusive end index: offset 2 and
        // count 5 read entries 2, 3 and 4.
        KMIPDataStruct  ds                      ;
        int             tag                     ;

        KMIPDataTypeObject dto ;

        // getOperation returns a constant, so it can be called here before any field is set.
        logger.debug( KMIPText.getPayloadParsingLogText( getOperation(), isRequest() ));

        while (offset < count) {

            dto = list.get( offset++ );

            // Null entries are logged and skipped rather than rejected.
            if ( dto == null ) {

                logger.debug( KMIPText.getParsedObjectIsNullText() );
                continue;
            }

            tag = dto.getTag();

            switch (tag) {

            case 4325407:

                // Each known tag is written only when writeValue returns true for the current
                // field value. Structs are turned into template attributes with the parsing
                // context.
                if ( writeValue( commonTemplateAttribute, tag ) ) {

                    ds = dto.getDataStruct( tag );
                   commonTemplateAttribute = new KMIPTemplateAttribute( pctxt, ds );
                }
                break;


            case 4325464:

               // The "this." is required here. The offset parameter is the loop index and shadows
               // the field, so a bare offset would overwrite the index instead.
               if ( writeValue( this.offset , tag ) )
                    this.offset = dto.getDataInterval( tag );

               break;

            case 4325477:

               if ( writeValue( privateTemplateAttribute, tag ) ){

                    ds = dto.getDataStruct( tag );
                    privateTemplateAttribute = new KMIPTemplateAttribute( pctxt, ds );
               }
               break;

            case 4325478:

                if ( writeValue( uniqueIdentifier, tag ) )
                   uniqueIdentifier = dto.getDataTextString( tag );
                break;

            case 4325486:

                if ( writeValue( publicTemplateAttribute   , tag ) ){

                    ds = dto.getDataStruct( tag );
                    publicTemplateAttribute  = new KMIPTemplateAttribute( pctxt, ds );
                }
                 break;


            // Any other tag goes to handleUnrecognized.
            default: handleUnrecognized( pctxt, dto );

                  break;
            }
        }
    }


    /**
     * Checks the attributes of each template attribute present
     * against those allowed for the operation.
     * @throws KMIPException if the checks indicate that an
     *         attribute is inccorrect.
     */
    public void
    checkParsed()
        throws KMIPException
    {
        // The three templates are checked with the same rule, each on its own. An absent template,
        // or one without attributes, is skipped.
        if ( commonTemplateAttribute != null ) {

             KMIPAttribute[]    attrs = commonTemplateAttribute.getAttributes();

             if ( attrs != null)
                 Utilities.checkAttributes( getOperation(), isRequest(), attrs );
        }


        if ( privateTemplateAttribute != null ) {

             KMIPAttribute[]    attrs = privateTemplateAttribute.getAttributes();

             if ( attrs != null)
                  Utilities.checkAttributes( getOperation(), isRequest(), attrs );

        }

        if ( publicTemplateAttribute   != null ) {

             KMIPAttribute[]    attrs = publicTemplateAttribute.getAttributes();

             if ( attrs != null)
                  Utilities.checkAttributes( getOperation(), isRequest(), attrs );

        }

    }


    // Access Methods:
    // --------------

    /** @return the Private Key Unique identifier or  null */
    public String
    getPrivateKeyUniqueIdentifier()
    throws KMIPException
    {
        String pukid ;

        if (uniqueIdentifier == null) {
            pukid = null;
        } else {
            pukid = uniqueIdentifier.getValue() ;
        }

        return pukid ;
    }


    /** @return the Offset or null */
    public Integer
    getOffset()
    throws KMIPException
    {
        Integer inte ;

        if ( offset == null ) {
            inte = null;
        } else {
            inte = offset.getValue() ;
        }

        return inte ;
    }

    /** @return the Common Template Names or null */
    public Name[]
    getCommonTemplateNames()
    throws KMIPException
    {
        Name[] names;

        // This is null when no common template exists. A template built from attributes alone may
        // still return null names.
        if (commonTemplateAttribute == null)
            names = null;
        else
            names  = commonTemplateAttribute.getTemplateNames();

        return names;
    }

     /** @return the Common Template Attributes or null */
    public KMIPAttribute[]
    getCommonAttributes()
    throws KMIPException
    {
        KMIPAttribute[] ctas;

        if (commonTemplateAttribute == null)
            ctas = null;
        else
            ctas  = commonTemplateAttribute.getAttributes();

        return ctas;
    }

    /** @return the Private  Template Names or null */
    public Name[]
    getPrivateKeyTemplateNames()
    throws KMIPException
    {
        Name[] names;

        if (privateTemplateAttribute == null) {
            names = null;
        } else {
            names  = privateTemplateAttribute.getTemplateNames();
        }

        return names;
    }

     /** @return the Private Template Attributes or null */
    public KMIPAttribute[]
    getPrivateKeyAttributes()
    throws KMIPException
    {
        KMIPAttribute[] ptas;

        if (privateTemplateAttribute == null) {
            ptas = null;
        } else {
            ptas  = privateTemplateAttribute.getAttributes();
        }

        return ptas;
    }


     /** @return the Public Template Name or null */
    public Name[]
    getPublicKeyTemplateNames()
    throws KMIPException
    {
        Name[] names;

        if (publicTemplateAttribute == null) {
            names = null;
        } else {
            names  = publicTemplateAttribute.getTemplateNames();
        }

        return names;
    }

     /** @return the Public Template Attributes or null */
    public KMIPAttribute[]
    getPublicKeyAttributes()
    throws KMIPException
    {
        KMIPAttribute[] ptas;

        if (publicTemplateAttribute == null) {
            ptas = null;
        } else {
            ptas  = publicTemplateAttribute.getAttributes();
        }
        return ptas;
    }

    /** @return the ArrayList of KMIPDataTypeOjects */
    public ArrayList<KMIPDataTypeObject>
    getKMIPDataTypeObjects()
        throws KMIPException
    {
        // Fields are emitted in this fixed order, whatever order they arrived in when parsed, and
        // absent fields are skipped.
        ArrayList<KMIPDataTypeObject> dtoList =
            new ArrayList<KMIPDataTypeObject>() ;

        if( uniqueIdentifier != null )
            dtoList.add( uniqueIdentifier );

        if( offset != null )
            dtoList.add( offset );

        if ( commonTemplateAttribute != null )
            dtoList.add( commonTemplateAttribute.getKMIPDataTypeObject() );

        if (privateTemplateAttribute != null)
            dtoList.add( privateTemplateAttribute.getKMIPDataTypeObject() );

        if (publicTemplateAttribute != null)
            dtoList.add( publicTemplateAttribute.getKMIPDataTypeObject() );


        return dtoList;
    }

    /**
     * The value is a constant. That lets the parsing constructor call this before any field is
     * set, and lets checkParsed pass it to the attribute checks.
     */
    @Override
    public int getOperation()
    {
        return 29;
    }

    /**
     * Formats and returns a string representation of this class
     * @return the formated string
     */
    public String
    toOnelineString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append( "KMIPRekeyKeyPairRequest" );
        sb.append( " { " );

        // Every field here uses the two-argument form, with the same tag used to encode and parse
        // it.
        if( uniqueIdentifier != null )
            sb.append( Utilities.getVariableValueAsString( 4325478, uniqueIdentifier ));

        if( offset != null )
            sb.append( Utilities.getVariableValueAsString( 4325464, offset ));

        if (commonTemplateAttribute != null)
            sb.append( Utilities.getVariableValueAsString( 4325407,
                                                        commonTemplateAttribute.getKMIPDataTypeObject()));

        if (privateTemplateAttribute != null)
            sb.append( Utilities.getVariableValueAsString( 4325477,
                                                        privateTemplateAttribute.getKMIPDataTypeObject()));

        if (publicTemplateAttribute != null)
            sb.append( Utilities.getVariableValueAsString( 4325486,
                                                        publicTemplateAttribute.getKMIPDataTypeObject()) );

        sb.append( " } " );

        return sb.toString();
    }

}
