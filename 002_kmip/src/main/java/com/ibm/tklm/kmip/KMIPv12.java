/*
 * Adds the KMIP 1.2 enumeration values, reason codes, attribute names and tags on top of KMIPv11,
 * so any class implementing this interface sees both sets. Every member is an int or String
 * compile-time constant, which Java inlines into the classes that use it, so callers must be
 * recompiled after a value here changes.
 */
package com.ibm.tklm.kmip;

/**
 * Constants that encapsulate KMIPv1.2 values and associated object constants.
 */
public interface KMIPv12 extends KMIPv11 {


	/**
	 * Algorithm enumeration value for elliptic curve. Values only need to be unique within one
	 * enumeration: 0x1A is also CURVES_SECT113R1 below, so code must know which field it is
	 * reading before it interprets a number.
	 */
	public final static int ALGORITHM_EC = 0x0000001A; 
	
	/**
	 * The curve values run without gaps from 0x10 to 0x44, that is 16 to 68, giving 53 named
	 * curves in this interface.
	 */
	public final static int CURVES_SECP112R1 = 0x00000010; 
	public final static int CURVES_SECP112R2 = 0x00000011; 
	public final static int CURVES_SECP128R1 = 0x00000012; 
	public final static int CURVES_SECP128R2 = 0x00000013; 
	public final static int CURVES_SECP160K1 = 0x00000014; 
	public final static int CURVES_SECP160R1 = 0x00000015; 
	public final static int CURVES_SECP160R2 = 0x00000016; 
	public final static int CURVES_SECP192K1 = 0x00000017; 
	public final static int CURVES_SECP224K1 = 0x00000018; 
	public final static int CURVES_SECP256K1 = 0x00000019; 
	public final static int CURVES_SECT113R1 = 0x0000001A; 
	public final static int CURVES_SECT113R2 = 0x0000001B; 
	public final static int CURVES_SECT131R1 = 0x0000001C; 
	public final static int CURVES_SECT131R2 = 0x0000001D; 
	public final static int CURVES_SECT163R1 = 0x0000001E; 
	public final static int CURVES_SECT193R1 = 0x0000001F; 
	public final static int CURVES_SECT193R2 = 0x00000020; 
	public final static int CURVES_SECT239K1 = 0x00000021; 
	public final static int CURVES_ANSIX9P192V2 = 0x00000022;
	public final static int CURVES_ANSIX9P192V3 = 0x00000023; 
	public final static int CURVES_ANSIX9P239V1 = 0x00000024; 
	public final static int CURVES_ANSIX9P239V2 = 0x00000025; 
	public final static int CURVES_ANSIX9P239V3 = 0x00000026; 
	public final static int CURVES_ANSIX9C2PNB163V1 = 0x00000027; 
	public final static int CURVES_ANSIX9C2PNB163V2 = 0x00000028; 
	public final static int CURVES_ANSIX9C2PNB163V3 = 0x00000029; 
	public final static int CURVES_ANSIX9C2PNB176V1 = 0x0000002A; 
	public final static int CURVES_ANSIX9C2TNB191V1 = 0x0000002B; 
	public final static int CURVES_ANSIX9C2TNB191V2 = 0x0000002C; 
	public final static int CURVES_ANSIX9C2TNB191V3 = 0x0000002D; 
	public final static int CURVES_ANSIX9C2PNB208W1 = 0x0000002E; 
	public final static int CURVES_ANSIX9C2TNB239V1 = 0x0000002F; 
	public final static int CURVES_ANSIX9C2TNB239V2 = 0x00000030; 
	public final static int CURVES_ANSIX9C2TNB239V3 = 0x00000031; 
	public final static int CURVES_ANSIX9C2PNB272W1 = 0x00000032; 
	public final static int CURVES_ANSIX9C2PNB304W1 = 0x00000033; 
	public final static int CURVES_ANSIX9C2TNB359V1 = 0x00000034; 
	public final static int CURVES_ANSIX9C2PNB368W1 = 0x00000035; 
	public final static int CURVES_ANSIX9C2TNB431R1 = 0x00000036; 
	public final static int CURVES_BRAINPOOL_P160R1 = 0x00000037;
	public final static int CURVES_BRAINPOOL_P160T1 = 0x00000038;
	public final static int CURVES_BRAINPOOL_P192R1 = 0x00000039; 
	public final static int CURVES_BRAINPOOL_P192T1 = 0x0000003A; 
	public final static int CURVES_BRAINPOOL_P224R1 = 0x0000003B; 
	public final static int CURVES_BRAINPOOL_P224T1 = 0x0000003C; 
	public final static int CURVES_BRAINPOOL_P256R1 = 0x0000003D; 
	public final static int CURVES_BRAINPOOL_P256T1 = 0x0000003E; 
	public final static int CURVES_BRAINPOOL_P320R1 = 0x0000003F; 
	public final static int CURVES_BRAINPOOL_P320T1 = 0x00000040; 
	public final static int CURVES_BRAINPOOL_P384R1 = 0x00000041; 
	public final static int CURVES_BRAINPOOL_P384T1 = 0x00000042; 
	public final static int CURVES_BRAINPOOL_P512R1 = 0x00000043; 
	public final static int CURVES_BRAINPOOL_P512T1 = 0x00000044; 
	
	
	/**
	 * Key value location types. The values 1 and 2 are reused with other meanings by ALT_NAME_TYPE
	 * and ATTESTATION_TYPE.
	 */
	public final static int KEY_VALUE_LOCATION_UNINTERPRETED_TEXT_STRING = 0x00000001;
	public final static int KEY_VALUE_LOCATION_URI = 0x00000002;

	
	/**
	 * Alternative name types, numbered 1 through 7 in the order declared.
	 */
	public final static int ALT_NAME_TYPE_UNINTERPRETED_TEXT_STRING = 0x00000001;
	public final static int ALT_NAME_TYPE_URI = 0x00000002;
	public final static int ALT_NAME_TYPE_OBJECT_SERIAL_NUMBER = 0x00000003;
	public final static int ALT_NAME_TYPE_EMAIL_ADDRESS = 0x00000004;
	public final static int ALT_NAME_TYPE_DNS_NAME = 0x00000005;
	public final static int ALT_NAME_TYPE_X500_DISTINGUISHED_NAME = 0x00000006;
	public final static int ALT_NAME_TYPE_IP_ADDRESS = 0x00000007;

	/**
	 * Object type value for a PGP key, alongside TAG_PGP_KEY and TAG_PGP_KEY_VERSION below.
	 */
	public final static int OBJECT_TYPE_PGP_KEY = 0x00000009;
	
	/**
	 * Operation codes run consecutively from 0x1F to 0x27 (31 to 39), nine in all.
	 */
	public final static int OPERATION_ENCRYPT = 0x0000001f;
	public final static int OPERATION_DECRYPT = 0x00000020;
	public final static int OPERATION_SIGN = 0x00000021;
	public final static int OPERATION_SIGNATURE_VERIFY = 0x00000022;
	public final static int OPERATION_MAC = 0x00000023;
	public final static int OPERATION_MAC_VERIFY = 0x00000024;
	public final static int OPERATION_RNG_RETRIEVE = 0x00000025;
	public final static int OPERATION_RNG_SEED = 0x00000026;
	public final static int OPERATION_HASH = 0x00000027;

	public final static int ATTESTATION_TYPE_TPM_QUOTE = 0x00000001;
	public final static int ATTESTATION_TYPE_TCG_INTEGRITY_REPORT = 0x00000002;
	public final static int ATTESTATION_TYPE_SAML_ASSERTION = 0x00000003;

	/**
	 * Credential type value for attestation.
	 */
	public final static int CREDENTIAL_ATTESTATION = 0x00000003;
	
	
	public final static int QUERY_ATTESTATION_TYPES = 0x00000007;
	
	/**
	 * Together these give protocol version 1.2, the same major and minor pair that KMIPv12Config
	 * builds as its threshold. If KMIPv11 declares fields with these names, references made
	 * through KMIPv12 see these values instead.
	 */
	final static public int VERSION_MAJOR = 0x00000001;
	final static public int VERSION_MINOR = 0x00000002;
	
	//Error Codes
	final public static int REASON_KEY_VALUE_NOT_PRESENT = 0x00000013;
    /**
     * These follow 0x13 in sequence: 0x14 is 20 and 0x15 is 21.
     */
    final public static int REASON_ATTESTATION_REQUIRED = 0x00000014;
    final public static int REASON_ATTESTATION_FAILED = 0x00000015;
	
    /**
     * Link type values from 0x108 to 0x10B, that is 264 to 267.
     */
    final public static int LINK_PARENT = 0x00000108;
    final public static int LINK_CHILD = 0x00000109;
    final public static int LINK_PREVIOUS = 0x0000010A;
    final public static int LINK_NEXT = 0x0000010B;
    
    //Attributes
    final public static String ATTRIBUTE_KEY_VALUE_PRESENT = "Key Value Present";
    /**
     * Attribute names are held as strings rather than as enumeration numbers.
     */
    final public static String ATTRIBUTE_KEY_VALUE_LOCATION = "Key Value Location";
    final public static String ATTRIBUTE_ORIGINAL_CREATION_DATE = "Original Creation Date";
    final public static String ATTRIBUTE_ALTERNATIVE_NAME = "Alternative Name";
    
    //Tags     
    final public static int TAG_KEY_VALUE_LOCATION = 0x4200B8;
    /**
     * Each tag is three bytes with 0x42 in the top byte. The tags in this interface run
     * consecutively from 0x4200B8 to 0x4200CC, 21 in all, and are grouped by blank lines.
     */
    final public static int TAG_KEY_VALUE_LOCATION_VALUE = 0x4200B9;
    final public static int TAG_KEY_VALUE_LOCATION_TYPE = 0x4200BA;
    final public static int TAG_KEY_VALUE_PRESENT = 0x4200BB;
    final public static int TAG_ORIGINAL_CREATION_DATE = 0x4200BC;
    
    /**
     * PGP key object and its version field.
     */
    final public static int TAG_PGP_KEY = 0x4200BD;
    final public static int TAG_PGP_KEY_VERSION = 0x4200BE;
    final public static int TAG_ALTERNATIVE_NAME = 0x4200BF;
    final public static int TAG_ALTERNATIVE_NAME_VALUE = 0x4200C0;
    final public static int TAG_ALTERNATIVE_NAME_TYPE = 0x4200C1;
    
    final public static int TAG_DATA = 0x4200C2;
    final public static int TAG_SIGNATURE_DATA = 0x4200C3;
    final public static int TAG_DATA_LENGTH = 0x4200C4;
    final public static int TAG_RANDOM_IV = 0x4200C5;
    final public static int TAG_MAC_DATA = 0x4200C6;
    
    final public static int TAG_ATTESTATION_TYPE = 0x4200C7;
    final public static int TAG_NONCE = 0x4200C8;
    final public static int TAG_NONCE_ID = 0x4200C9;
    final public static int TAG_NONCE_VALUE = 0x4200CA;
    final public static int TAG_ATTESTATION_MEASUREMENT = 0x4200CB;
    final public static int TAG_ATTESTATION_ASSERTION = 0x4200CC;

}
