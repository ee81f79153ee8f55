/*
 * Collects the constants added for KMIP version 1.1 on top of those inherited from KMIP: tag
 * numbers, operation codes, attribute names, enumeration values and the 1.1 version number. Any
 * implementing type sees both sets. A value is only meaningful together with the tag or
 * enumeration it belongs to, because the same number recurs across groups here.
 */
package com.ibm.tklm.kmip;

/**
 * This interface is intended to hold KMIP v1.1 specific data.
 */
public interface KMIPv11 extends KMIP
{
	/**
	 * These tags run in sequence from 0x4200A2 to 0x4200B7, with no gaps or repeats inside this
	 * block.
	 */
	public static final int TAG_DEVICE_IDENTIFIER=0x4200A2;
	public static final int TAG_ENCODING_OPTION=0x4200A3;
	public static final int TAG_EXTENSION_INFORMATION=0x4200A4;
	public static final int TAG_EXTENSION_NAME=0x4200A5;
	public static final int TAG_EXTENSION_TAG=0x4200A6;
	public static final int TAG_EXTENSION_TYPE=0x4200A7;
	public static final int TAG_FRESH=0x4200A8;
	public static final int TAG_MACHINE_IDENTIFIER=0x4200A9;
	public static final int TAG_MEDIA_IDENTIFIER=0x4200AA;
	public static final int TAG_NETWORK_IDENTIFIER=0x4200AB;
	public static final int TAG_OBJECT_GROUP_MEMBER=0x4200AC;//(“Fresh” or “Default”)
	public static final int TAG_CERTIFICATE_LENGTH=0x4200AD;
	public static final int TAG_DIGITAL_SIGNATURE_ALGORITHM=0x4200AE;
	public static final int TAG_CERTIFICATE_SERIAL_NUMBER=0x4200AF;
	public static final int TAG_DEVICE_SERIAL_NUMBER=0x4200B0;
	public static final int TAG_ISSUER_ALTERNATIVE_NAME=0x4200B1;
	public static final int TAG_ISSUER_DISTINGUISHED_NAME=0x4200B2;
	public static final int TAG_SUBJECT_ALTERNATIVE_NAME=0x4200B3;
	public static final int TAG_SUBJECT_DISTINGUISHED_NAME=0x4200B4;
	public static final int TAG_X509_CERTIFICATE_IDENTIFIER=0x4200B5;
	public static final int TAG_X509_CERTIFICATE_ISSUER=0x4200B6;
	public static final int TAG_X509_CERTIFICATE_SUBJECT=0x4200B7;
	
	public static final int REASON_ENCODING_OPTION_ERROR=18;
	
	/**
	 * VERSION_MAJOR and VERSION_MINOR are read as a pair, giving protocol version 1.1.
	 */
	public static final int VERSION_MAJOR=1;
	public static final int VERSION_MINOR=1;
	
	public static final int OPERATION_REKEY_KEY_PAIR=0x1D;
	public static final int OPERATION_DISCOVER_VERSIONS=0x1E;
	
	/**
	 * In KMIP an attribute is identified by its name string. Each value here must therefore match
	 * the name carried in messages exactly, including spaces and the "X.509" prefix.
	 */
	public static final String ATTRIBUTE_FRESH="Fresh";
    public static final String ATTRIBUTE_DIGITAL_SIGNATURE_ALGORITHM="Digital Signature Algorithm";
    public static final String ATTRIBUTE_CERTIFICATE_LENGTH="Certificate Length";
    public static final String ATTRIBUTE_X509_CERTIFICATE_ISSUER="X.509 Certificate Issuer";
	public static final String ATTRIBUTE_X509_CERTIFICATE_IDENTIFIER="X.509 Certificate Identifier";
	public static final String ATTRIBUTE_X509_CERTIFICATE_SUBJECT="X.509 Certificate Subject";
	
	/**
	 * These two values correspond, in order, to the "Fresh" and "Default" choices noted on
	 * TAG_OBJECT_GROUP_MEMBER.
	 */
	public static final int OBJECT_GROUP_MEMBER_FRESH=1;
	public static final int OBJECT_GROUP_MEMBER_DEFAULT=2;
	
	public static final int ENCODING_OPTION_NO_ENCODING=0x01;
	public static final int ENCODING_OPTION_TTLV_ENCODING=0x02;
	
	public static final int QUERY_EXTENSION_LIST=0x05;
	public static final int QUERY_EXTENSION_MAP=0x06;
	
	public static final int CREDENTIAL_DEVICE=0x02;
	
	/**
	 * Digital signature values run from 0x01 to 0x10 with no gaps. Here 0x10 is ECDSA with
	 * SHA-512, while the same number 0x10 is ALGORITHM_BLOWFISH below, so the enumeration in use
	 * decides how a value is read.
	 */
	public static final int DIGITAL_SIGNATURE_MD2_WITH_RSA_ENCRYPTION=0x01;
    public static final int DIGITAL_SIGNATURE_MD5_WITH_RSA_ENCRYPTION=0x02;
	public static final int DIGITAL_SIGNATURE_SHA1_WITH_RSA_ENCRYPTION=0x03;
	public static final int DIGITAL_SIGNATURE_SHA224_WITH_RSA_ENCRYPTION=0x04;
	public static final int DIGITAL_SIGNATURE_SHA256_WITH_RSA_ENCRYPTION=0x05;
	public static final int DIGITAL_SIGNATURE_SHA384_WITH_RSA_ENCRYPTION=0x06;
	public static final int DIGITAL_SIGNATURE_SHA512_WITH_RSA_ENCRYPTION=0x07;
	public static final int DIGITAL_SIGNATURE_RSASSA_PSS=0x08;
	public static final int DIGITAL_SIGNATURE_DSA_WITH_SHA1=0x09;
	public static final int DIGITAL_SIGNATURE_DSA_WITH_SHA224=0x0A;
	public static final int DIGITAL_SIGNATURE_DSA_WITH_SHA256=0x0B;
	public static final int DIGITAL_SIGNATURE_ECDSA_WITH_SHA1=0x0C;
	public static final int DIGITAL_SIGNATURE_ECDSA_WITH_SHA224=0x0D;
	public static final int DIGITAL_SIGNATURE_ECDSA_WITH_SHA256=0x0E;
	public static final int DIGITAL_SIGNATURE_ECDSA_WITH_SHA384=0x0F;
	public static final int DIGITAL_SIGNATURE_ECDSA_WITH_SHA512=0x10;

	/**
	 * The cryptographic algorithm values defined here run from 0x10 through 0x19 without gaps.
	 */
	public static final int ALGORITHM_BLOWFISH=0x10;
	public static final int ALGORITHM_CAMELLIA=0x11;
	public static final int ALGORITHM_CAST5=0x12;
	public static final int ALGORITHM_IDEA=0x13;
	public static final int ALGORITHM_MARS=0x14;
	public static final int ALGORITHM_RC2=0x15;
	public static final int ALGORITHM_RC4=0x16;
	public static final int ALGORITHM_RC5=0x17;
	public static final int ALGORITHM_SKIPJACK=0x18;
	public static final int ALGORITHM_TWOFISH=0x19;
	
	/*
	 * Cryptographic Parameters (Hashing Algorithm)
	 */
	public static final int HASHING_RIPEMD160=0x09;
	/**
	 * Together with HASHING_RIPEMD160 above, the hashing values here run 0x09, 0x0A and 0x0B in
	 * sequence.
	 */
	public static final int HASHING_TIGER=0x0A;
	public static final int HASHING_WHIRLPOOL=0x0B;
}
