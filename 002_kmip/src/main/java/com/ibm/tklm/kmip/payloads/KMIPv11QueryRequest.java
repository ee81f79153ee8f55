package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.util.ArrayList;

/**
 * KMIPv1.1 Query Request.
 * <p><code>Request Payload</code> attributes:<br/>
 * <ul>
 * <li><code>queryOperatons</code> (optional)
 * <li><code>queryObjects</code> (optional)
 * <li><code>queryServerInformation</code> (optional)
 * <li><code>queryApplicationNamespaces</code> (optional)
 * <li><code>queryExtensionList</code> (optional)
 * <li><code>queryExtensionMap</code> (optional)
 * </ul>
 */
public class KMIPv11QueryRequest extends KMIPQueryRequest
{
    /** Boolean indicating the Extension List is to be retrieved */
    protected boolean extensionList ;

    /** Boolean indicating the Extension Map is to be retrieved */
    protected boolean extensionMap  ;


    /**
     * Constructs an uninitialized instance of the KMIPQueryRequest
     * <p>This constructor should only be called from a subclass.
     */
    protected
    KMIPv11QueryRequest()
    {
    }

    /**
     * Constructs an instance of the KMIPQueryRequest using the specified
     * values for the <code>queryOperatons</code>,
     * <code>queryObjects</code>, <code>queryServerInformation</code>,
     * <code>queryApplicationNamespaces</code>,
     * <code>queryExtensionList</code>,
     * and <code>queryExtensionMap</code>.
     * <p>Note that specifying an unsupported value may cause the server
     * to return an error.
     * @param queryOperations
     * @param queryObjects
     * @param queryServerInformation
     * @param queryApplicationNamespaces
     * @param queryExtensionList
     * @param queryExtensionMap
     */
    public
    KMIPv11QueryRequest( boolean queryOperations             ,
                         boolean queryObjects                ,
                         boolean queryServerInformation      ,
                         boolean queryApplicationNamespaces  ,
                         boolean queryExtensionList          ,
                         boolean queryExtensionMap           )
    {
        // A request with all six flags false is rejected at once, so a built request always asks
        // for at least one function. checkParsed makes the matching check for parsed requests.
        if (
              ( ( ( ( ( ( queryOperations              == false ) &&
                        ( queryObjects                 == false ) ) &&
                          ( queryServerInformation     == false ) ) &&
                            ( queryApplicationNamespaces == false ) ) &&
                              ( queryExtensionList     == false ) ) &&
                                ( queryExtensionMap    == false )   )
           )
        {
            throw new IllegalArgumentException( "At least one Query" +
                    " function must be specified" );
        }

        // The four shared flags are stored in superclass fields; only the two extension flags live
        // in this class.
        this.queryOperations             = queryOperations            ;
        this.queryObjects                = queryObjects               ;
        this.queryServerInformation      = queryServerInformation     ;
        this.queryApplicationNamespaces  = queryApplicationNamespaces ;
        this.extensionList               = queryExtensionList         ;
        this.extensionMap                = queryExtensionMap          ;

    }

    /**
     * Constructs an instance of this class by parsing the contents
     * KMIPDataTypeObjects contained in the given ArrayList for KMIP v1.1.
     * <p> This constructor should only be used by the payload parser.
     * @param pctxt the context for parsing
     * @param list a list of KMIPDataTypeObjects
     * @param offset the starting index in the list to parse
     * @param count the number of items in the list
     * @throws KMIPException if parsing or validating of the
     *         payload fails
     */
    public
    KMIPv11QueryRequest( ParsingContext          pctxt  ,
                         ArrayList<KMIPDataTypeObject> list,
                         int                     offset ,
                         int                     count   )
        throws KMIPException
    {
        // The extension flags are set through handleUnrecognized during the superclass parse. They
        // keep those values only because the fields have no initializer; an initializer would run
        // after super() returns and reset them to false.
        super( pctxt, list, offset, count );
    }


    @Override
    public
    void checkParsed()
        throws KMIPException
    {
       // The superclass flags count as absent when null, and the extension flags when false. A
       // parsed payload with none of them set is rejected.
       if ( ( (       queryOperations                        == null ) &&
                ( ( ( queryObjects                           == null ) &&
                      (  queryServerInformation             == null ) ) &&
                            ( queryApplicationNamespaces    == null ) ) &&
                                 ( ( extensionList            == false ) &&
                                      ( extensionMap         == false ) )   ) )
        {
            throw
                new KMIPException( 4,
                                   "No Query functions specified" );
        }
    }

    /** Report whether the Extension List query is requested */
    public
    boolean
    queryExtensionList()
    {
        return extensionList;
    }


    /**  Report whether the Extension Map query is requested*/
    public
    boolean
    queryExtensionMap()
    {
        return extensionMap;
    }


    /**
     *
     * @return the ArrayList of KMIPDataTypeObjects (Enumerations)
     *         for each of the Query functions.
     */
    public ArrayList<KMIPDataTypeObject>
    getKMIPDataTypeObjects()
    {
        ArrayList<KMIPDataTypeObject>  dtoList      = super.getKMIPDataTypeObjects();

        // Extension requests are appended after the superclass entries, List before Map. They use
        // the same tag and the values 5 and 6 that handleUnrecognized reads back.
        if (extensionList)
            dtoList.add( new KMIPDataEnumeration(4325492,
                                                 5));
        if (extensionMap)
            dtoList.add( new KMIPDataEnumeration(4325492,
                                                 6));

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
    protected void
    handleUnrecognized( ParsingContext      pctxt ,
                        KMIPDataTypeObject  dto   )
        throws KMIPException
    {

        int                  tag   = dto.getTag();
        KMIPDataEnumeration  dtem  ;
        int                  value ;

        switch (tag) /* The assignments are safe with the writeValue tests; */
                     /* removes unnecessary exceptions */
        {

        // This tag carries one enumeration per requested function, and this class handles only
        // values 5 and 6.
        case 4325492                : dtem = dto.getDataEnum( tag );

                                      value= dtem.getValue();

                                      switch ( value )
                                      {

                                       // The ternary turns a false flag into null and a true one
                                       // into Boolean.TRUE. That way writeValue sees a repeated
                                       // value 5 the same way it sees a repeated nullable field.
                                       // The flag is set only when writeValue returns true.
                                       case  5                                     : if ( writeValue
                                                                                          ( ( extensionList    ? true:null) ,
                                                                                              tag  ) )
                                                                                       extensionList    = true;
                                                                                     break;

                                       // This uses the same pattern as value 5, for the extension
                                       // map flag.
                                       case  6                                     : if ( writeValue
                                                                                          ( ( extensionMap     ? true:null) ,
                                                                                              tag  ) )
                                                                                       extensionMap     = true;
                                                                                     break;

                                      // Any other value of this tag is left to the superclass.
                                      default                                      : super.handleUnrecognized
                                                                                          ( pctxt   ,
                                                                                              dto  );
                                                                                     break;
                                      }
                                      // Without this break, control falls into the outer default,
                                      // and the superclass would also handle values 5 and 6.
                                      break;

           default                    : super.handleUnrecognized( pctxt,
                                                                  dto  );
                                        break;
        }
    }
}
