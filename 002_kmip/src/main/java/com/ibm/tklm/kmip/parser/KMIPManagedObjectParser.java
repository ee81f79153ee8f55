/*
 * Builds the managed-object class that matches a KMIP object type code, passing the identifier,
 * parsing context and structure to its constructor. When the caller gives no type code, it is
 * derived from the structure's tag through Utilities.getObjectTypeFromTag. Codes 2, 3 and 4 share
 * KMIPKey, while codes 1 and 5 to 8 each have their own class. Any other code goes to
 * parseUnrecognized, which always throws.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.managedobjects.KMIPOpaqueObject;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.managedobjects.KMIPSplitKey;
import com.ibm.tklm.kmip.managedobjects.KMIPTemplate;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.Properties;

public class KMIPManagedObjectParser {

    public KMIPManagedObjectParser() {
        super();
    }

    /**
     * Takes configuration properties but reads none of them, so parsing here is not affected by
     * configuration.
     */
    public void init(Properties properties) {

    }

    public KMIPManagedObject parseManagedObject(ParsingContext parsingContext,
            Integer objectType, String id, KMIPDataStruct managedObjectStruct)
            throws KMIPException {
        // Checked first because the type lookup below reads this structure's tag and needs a
        // non-null structure.
        if (managedObjectStruct == null) {
            throw new KMIPException(7,
                    KMIPText.getErrorStructureIsNull("KMIPText.FIELD_MANAGED_OBJECT"));
        }
        // A type supplied by the caller takes priority over the tag; only a null value triggers
        // the lookup.
        if (objectType == null) {
            objectType = Utilities.getObjectTypeFromTag(managedObjectStruct
                    .getTag());
        }

        KMIPManagedObject rv = null;

        // objectType is the KMIP object type code
        switch (objectType) {
            case 1: // certificate
                rv = new KMIPCertificate(id, parsingContext,
                        managedObjectStruct);
                break;
            // Three codes fall through to one KMIPKey constructor. It receives the same arguments
            // whatever the code was, because the code itself is not passed on.
            case 2: // symmetric key
            case 3: // public key
            case 4: // private key
                rv = new KMIPKey(id, parsingContext,
                		managedObjectStruct);
                break;
            case 5: // split key
                rv = new KMIPSplitKey(id,
                        parsingContext, managedObjectStruct);
                break;
            case 6: // template
                rv = new KMIPTemplate(id, parsingContext,
                        managedObjectStruct);
                break;
            case 7: // secret data
                rv = new KMIPSecretData(id,
                        parsingContext, managedObjectStruct);
                break;
            case 8: // opaque object
                rv = new KMIPOpaqueObject(id,
                        parsingContext, managedObjectStruct);
                break;
            // Codes outside 1 to 8 fail here, since parseUnrecognized never returns normally.
            default:
            	rv = parseUnrecognized(objectType, id, parsingContext, managedObjectStruct) ;
                break;
        }

        return rv;
    }

    /****
     * Called for object types without a parser; always fails.
     */
    protected static KMIPManagedObject parseUnrecognized(Integer objectType, String id,
            ParsingContext parsingContext, KMIPDataStruct managedObjectStruct) 
            throws KMIPException {
    	// Fails with code 256 and a fixed English text, unlike the null-structure case, which uses
    	// code 7 and KMIPText. Because the method is static, the call in parseManagedObject always
    	// binds to this version. A subclass that needs more types must therefore override
    	// parseManagedObject itself.
    	throw new KMIPException(256,
    			"Could not create object");
    }
}
