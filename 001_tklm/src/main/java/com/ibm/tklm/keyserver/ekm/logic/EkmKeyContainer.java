package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;

public class EkmKeyContainer {
	/* Variant type flags. */
	public final static int TYPE_NONE = 0x00;
	public final static int TYPE_SYMMETRIC = 0x01;
	public final static int TYPE_PRIVATE = 0x02;
	/* Wrap type flags. */
	public final static int WRAP_TYPE_ONE = 0x01;
	public final static int WRAP_TYPE_TWO = 0x02;
	/* DER tags. */
	private static final byte TAG_SEQUENCE = 0x30;
	private static final byte TAG_OID = 0x06;
	private static final byte TAG_INTEGER = 0x02;
	private static final byte TAG_OCTET_STRING = 0x04;
	private static final byte TAG_IA5_STRING = 0x16;
	/* OID component arrays. */
	private static final int[] OID_ARRAY_A;
	private static final int[] OID_ARRAY_B;
	private static final int[] OID_ARRAY_C;
	private static final int[] OID_ARRAY_D;
	private static final int[] OID_ARRAY_E;
	/* Object identifier definitions. */
	private static ObjectIdentifier WRAP_OID_A;
	private static ObjectIdentifier WRAP_OID_B;
	private static ObjectIdentifier SECRET_KEY_OID;
	private static ObjectIdentifier KEY_OID_VARIANT_A;
	private static ObjectIdentifier KEY_OID_VARIANT_B;
	/* Object identifier byte (input/output) definitions. */
	private byte[] WRAP_OID_BYTES;
	private byte[] WRAP_DATA;
	/* Expected version value. */
	private int VERSION = 0;
	private byte[] INNER_OID_BYTES;
	private byte[] OID_BYTES;
	private byte[] ENCRYPTED_KEY;
	/* byte tag for inline secret key. */
	private byte TAG_CONTEXT_0 = (byte) 0xA0;
	/* Inline key material. */
	private byte[] KEY_MATERIAL;
	/* byte tag for key label. */
	private byte TAG_CONTEXT_2 = (byte) 0xA2;
	/* Container state. */
	private String LABEL;
	private int VARIANT;
	private int WRAP_TYPE;
	private boolean INLINE_KEY;
	private boolean OMIT_WRAP;
	private PrivateKey PRIVATE_KEY;
	/* Class constants. */
	private static final String[] MESSAGES;
	private static final String CLASS_NAME;
	private static KMSDebug debug;

	static {
		CLASS_NAME = decode("");
		MESSAGES = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };
		OID_ARRAY_A = new int[] {};
		OID_ARRAY_B = new int[] {};
		OID_ARRAY_C = new int[] {};
		OID_ARRAY_D = new int[] {};
		OID_ARRAY_E = new int[] {};

		try {
			WRAP_OID_A = new ObjectIdentifier(OID_ARRAY_E);
			WRAP_OID_B = new ObjectIdentifier(OID_ARRAY_A);
			SECRET_KEY_OID = new ObjectIdentifier(OID_ARRAY_D);
			KEY_OID_VARIANT_A = new ObjectIdentifier(OID_ARRAY_C);
			KEY_OID_VARIANT_B = new ObjectIdentifier(OID_ARRAY_B);
		} catch (Exception e) {
		}
		debug = KMSDebug.getInstance();
	}

	/* Strings are stored XOR-scrambled and decoded once at class load. */
	private static String decode(String scrambled) {
		char[] chars = scrambled.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 29;
				break;
			case 1:
				mask = 21;
				break;
			case 2:
				mask = 23;
				break;
			case 3:
				mask = 22;
				break;
			default:
				mask = 121;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Create Key Cryptogram(Container) class from byte array.
	 * 
	 * @param bytes
	 *            the DER encoded object.
	 * @exception KLMException
	 *                Thrown if there is an error in the data passed in.
	 */
	public EkmKeyContainer(byte[] bytes, int offset, int length)
			throws KLMException {
		if (bytes == null) {
			throw new KLMException(2, 7, MESSAGES[17]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[19]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[19]);
		}
		parseDer(bytes, offset, length);
	}

	/**
	 * Create a key cryptogram(container) holding inline key material.
	 * 
	 * @param encryptedKey byte array containing the symmetric key in opaque encrypted form.
	 * @param keyType TYPE_SYMMETRIC or TYPE_PRIVATE.
	 * @param wrapType TYPE_NONE, WRAP_TYPE_ONE or WRAP_TYPE_TWO.
	 * @param managerKey The private key, required unless wrapType is TYPE_NONE.
	 * @param secret_key_bytes byte array containing the raw key material.
	 * @exception KLMException
	 *                Thrown if there is an error in the data passed in.
	 */
	public EkmKeyContainer(byte[] encryptedKey, int keyType, int wrapType, PrivateKey managerKey, byte[] secret_key_bytes)
			throws KLMException {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[19]);
		}
		if (encryptedKey != null && secret_key_bytes != null) {
			if (wrapType == TYPE_NONE) {
				/* Null is allowed when wrapping is omitted. */
				OMIT_WRAP = true;
			} else {
				/* A private key is required when wrapping. */
				if (managerKey == null)
					throw new KLMException(2, 7, MESSAGES[18]);
			}
			PRIVATE_KEY = managerKey;
			try {
				/* Builds a copy of the encrypted user key. */
				ENCRYPTED_KEY = new byte[encryptedKey.length];
				System.arraycopy(encryptedKey, 0, ENCRYPTED_KEY, 0, encryptedKey.length);
				/* Builds a copy of the raw key material. */
				KEY_MATERIAL = new byte[secret_key_bytes.length];
				System.arraycopy(secret_key_bytes, 0, KEY_MATERIAL, 0, secret_key_bytes.length);
			} catch (Exception error) {
				throw new KLMException(2, 99, error.getMessage());
			}
			if (keyType == TYPE_SYMMETRIC || keyType == TYPE_PRIVATE) {
				VARIANT = keyType;
			} else {
				throw new KLMException(2, 5, MESSAGES[16]);
			}
			if (wrapType <= WRAP_TYPE_TWO) {
				WRAP_TYPE = wrapType;
			} else {
				throw new KLMException(2, 5, MESSAGES[20]);
			}
			/* This constructor indicates the key material is inline. */
			INLINE_KEY = true;
			/* Trace this method. */
			if (debug.isOn(MESSAGES[0])) {
				debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[19]);
			}
			return;
		}
		/* Throw a usage exception to the caller. */
		throw new KLMException(2, 7, MESSAGES[17]);
	}

	/**
	 * Create a key cryptogram(container) referencing a key by label.
	 * 
	 * @param encryptedKey byte array containing the symmetric key in opaque encrypted form.
	 * @param keyType TYPE_SYMMETRIC or TYPE_PRIVATE.
	 * @param wrapType TYPE_NONE, WRAP_TYPE_ONE or WRAP_TYPE_TWO.
	 * @param managerKey The private key, required unless wrapType is TYPE_NONE.
	 * @param key_label The key label.
	 * @exception KLMException
	 *                Thrown if there is an error in the data passed in.
	 */
	public EkmKeyContainer(byte[] encryptedKey, int keyType, int wrapType, PrivateKey managerKey, String key_label)
			throws KLMException {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[19]);
		}
		if (encryptedKey != null && key_label != null) {
			if (wrapType == TYPE_NONE) {
				/* null is allowed if we are not wrapping. */
				OMIT_WRAP = true;
			} else {
				/* A private key is required when wrapping. */
				if (managerKey == null)
					throw new KLMException(2, 7, MESSAGES[18]);
			}
			// Store reference to the private key.
			PRIVATE_KEY = managerKey;
			try {
				/* Builds a copy of the encrypted user key. */
				ENCRYPTED_KEY = new byte[encryptedKey.length];
				System.arraycopy(encryptedKey, 0, ENCRYPTED_KEY, 0, encryptedKey.length);
				/* Stores the key label. */
				LABEL = key_label;
			} catch (Exception error) {
				throw new KLMException(2, 99, error.getMessage());
			}
			if (keyType == TYPE_SYMMETRIC || keyType == TYPE_PRIVATE) {
				VARIANT = keyType;
			} else {
				throw new KLMException(2, 5, MESSAGES[16]);
			}
			if (wrapType <= WRAP_TYPE_TWO) {
				WRAP_TYPE = wrapType;
			} else {
				throw new KLMException(2, 5, MESSAGES[20]);
			}
			/* This constructor (label) indicates the key is not inline. */
			INLINE_KEY = false;
			/* Trace this method. */
			if (debug.isOn(MESSAGES[0])) {
				debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[19]);
			}
			return;
		}
		/* Throw a usage exception to the caller. */
		throw new KLMException(2, 7, MESSAGES[17]);
	}

	/**
	 * Parses the DER encoded cryptogram from a byte array and sets the class private data items.
	 * 
	 * @param der_encoded_data The encoded object parsed for class data members.
	 * @exception KLMException
	 *                Thrown if there is an error in the data passed in.
	 */
	private void parseDer(byte[] der_encoded_data, int offset, int length) throws KLMException {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[30]);
		}
		/* Input stream used to parse the DER encoded data. */
		ByteArrayInputStream bais = new ByteArrayInputStream(der_encoded_data,offset,length);
		 
		/*****************************************************************
		 **** Start Root sequence
		 ****************************************************************/
		if (debug.isOn(MESSAGES[0])) {
			debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[38]);
		}
		byte nextByte = (byte) bais.read();
		if (nextByte != TAG_SEQUENCE)
			throw new KLMException(2, 8, MESSAGES[42]);

		/* Read the length byte. */
		byte lengthByte = (byte) bais.read();
		/* Read and throw it away, this makes skipping these length easier. */
		readLength(lengthByte, bais);
		
		/*****************************************************************
		 **** Context [0]
		 ****************************************************************/
		if (debug.isOn(MESSAGES[0])) {
			debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[45]);
		}
		nextByte = (byte) bais.read();
		if (nextByte != TAG_CONTEXT_0)
			throw new KLMException(2, 9, MESSAGES[48]);

		/* Read and throw it away, this makes skipping these length easier. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);

		/*****************************************************************
		 **** Inner sequence.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_SEQUENCE)
			throw new KLMException(2, 8, MESSAGES[42]);

		/* Read the length byte. */
		lengthByte = (byte) bais.read();
		/* Read and throw it away, this makes skipping these length easier. */
		readLength(lengthByte, bais);
		
		/*****************************************************************
		 **** Context [0] holding the version.
		 ****************************************************************/
		if (debug.isOn(MESSAGES[0])) {
			debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[45]);
		}
		nextByte = (byte) bais.read();
		if (nextByte != TAG_CONTEXT_0) {
			throw new KLMException(2, 9, MESSAGES[48]);
		}

		/* Read and throw it away, this makes skipping these length easier. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);

		/*****************************************************************
		 **** Version integer.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_INTEGER)
			throw new KLMException(2, 8, MESSAGES[51]);

		/* Get the version length byte. */
		byte versionOne = (byte) bais.read();

		/* Get the version byte (& mask verify). */
		int secondVer = 0xFF & (byte) bais.read();
		if (secondVer != VERSION)
			throw new KLMException(2, 8, MESSAGES[54]);

		/*****************************************************************
		 **** Context [1].
		 ****************************************************************/
		if (debug.isOn(MESSAGES[0])) {
			debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[26]);
		}
		nextByte = (byte) bais.read();
		if (nextByte != ((byte) 0xA1))
			throw new KLMException(2, 9, MESSAGES[29]);
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Context [0].
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_CONTEXT_0)
			throw new KLMException(2, 9, MESSAGES[48]);
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Start another Sequence.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_SEQUENCE)
			throw new KLMException(2, 8, MESSAGES[42]);
		/* Pick up the length and throw it away. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Context [0] holding the inner version.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_CONTEXT_0)
			throw new KLMException(2, 9, MESSAGES[48]);
		
		/* Eat the next bytes that provide a length. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Inner version integer.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_INTEGER)
			throw new KLMException(2, 8, MESSAGES[51]);
		
		byte enhancedVersionOne = (byte) bais.read();
		int enhancedVersionTwo = 0xFF & (byte) bais.read();
		if (enhancedVersionTwo != VERSION)
			throw new KLMException(2, 8, MESSAGES[54]);
		/* Context [1] holding the key or label. */
		nextByte = (byte) bais.read();
		if (nextByte != ((byte) 0xA1))
			throw new KLMException(2, 9, MESSAGES[29]);
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		
		/* This tag decides between inline key and label. */
		nextByte = (byte) bais.read();
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		
		if (nextByte == TAG_CONTEXT_0) { // inline key
			/* This should be a sequence. */
			nextByte = (byte) bais.read();
			if (nextByte != TAG_SEQUENCE)
				throw new KLMException(2, 8, MESSAGES[42]);
			/* Eat the next bytes that provide a length. */
			lengthByte = (byte) bais.read();
			readLength(lengthByte, bais);
			/*****************************************************************
			 **** Context [0] holding the OID.
			 ****************************************************************/
			nextByte = (byte) bais.read();
			if (nextByte != TAG_CONTEXT_0)
				throw new KLMException(2, 9, MESSAGES[48]);
			lengthByte = (byte) bais.read();
			readLength(lengthByte,bais);
			/*****************************************************************
			 **** Identify the OID.
			 ****************************************************************/
			nextByte = (byte) bais.read();
			if (nextByte != TAG_OID) {
				throw new KLMException(2, 9, MESSAGES[33]);
			}
			/* Get the length of the OID. */
			int optionalLength = 0xFF & (byte) bais.read();
			INNER_OID_BYTES = new byte[optionalLength + 2];
			/* Rebuild the tag and length in front of the contents. */
			INNER_OID_BYTES[0] = nextByte;
			INNER_OID_BYTES[1] = (byte) optionalLength;
			/* Read inside the ObjectIdentifier. */
			bais.read(INNER_OID_BYTES, 2, optionalLength);
			DerInputStream din = null;
			try {
				din = new DerInputStream(INNER_OID_BYTES);
			} catch (Exception e) {}
			ObjectIdentifier tempObject;
			try {
				/* Turn the byte arrays back into object identifier. */
				tempObject = new ObjectIdentifier(din);
			} catch (Exception error) {
				throw new KLMException(2, 9, MESSAGES[37]);
			}
			/* Match a secret key OID. */
			if (!tempObject.equals(SECRET_KEY_OID)) {
				throw new KLMException(2, 10, MESSAGES[44]);
			}
			/*****************************************************************
			 **** Eat 2 bytes
			 ****************************************************************/
			nextByte = (byte) bais.read();
			lengthByte = (byte) bais.read();
			nextByte = (byte) bais.read();
			if (nextByte != ((byte) 0xA1))
				throw new KLMException(2, 9, MESSAGES[29]);
			lengthByte = (byte) bais.read();
			readLength(lengthByte,bais);
			/*****************************************************************
			 **** Get the key material.
			 ****************************************************************/
			nextByte = (byte) bais.read();
			if (nextByte != TAG_OCTET_STRING)
				throw new KLMException(2, 9, MESSAGES[41]);
			/* Get the next byte. */
			lengthByte = (byte) bais.read();
			length = readLength(lengthByte, bais);
			/* Short form length. */
			if (length == 0) {
				KEY_MATERIAL = new byte[lengthByte & 0xFF];
				bais.read(KEY_MATERIAL, 0, lengthByte & 0xFF);
			} else {
				checkContentLength(length, bais);
				KEY_MATERIAL = new byte[length];
				bais.read(KEY_MATERIAL, 0, length);
			}
			INLINE_KEY = true;
		} else if (nextByte == TAG_CONTEXT_2) { // label

		if (debug.isOn(MESSAGES[0])) {
		 debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[47]);
		}
		/* Get the string tag. */
		nextByte = (byte) bais.read();
		if (nextByte != TAG_IA5_STRING)
		 throw new KLMException(2, 11, MESSAGES[50]);
		/* Get the length of the following string. */
		int string_length = 0xFF & (byte) bais.read();
		/* Build the label string. */
		StringBuffer sb = new StringBuffer(string_length);
		try {
		 while (string_length-- > 0) {
		 sb.append((char) bais.read());
		 }
		 /* Sets the label reference to the new string object. */
		 LABEL = new String(sb);
		} catch (Exception error) {
		 throw new KLMException(2, 11, MESSAGES[53]);
		}
		} else {
			throw new KLMException(2, 12, MESSAGES[25]);
		}
		
		/*****************************************************************
		 **** Context [2] holding the key OID.
		 ****************************************************************/
		if (debug.isOn(MESSAGES[0])) {
			debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[28]);
		}
		nextByte = (byte) bais.read();
		if (nextByte != TAG_CONTEXT_2) {
			throw new KLMException(2, 9, MESSAGES[32]);
		}
		/* Eat the next bytes that provide a length. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/* This should be a sequence. */
		nextByte = (byte) bais.read();
		if (nextByte != TAG_SEQUENCE)
			throw new KLMException(2, 8, MESSAGES[42]);

		/* Eat the next bytes that provide a length. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Keep going.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_CONTEXT_0)
			throw new KLMException(2, 9, MESSAGES[48]);
		/* Eat the next bytes that provide a length. */
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Get the OID.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_OID)
			throw new KLMException(2, 12, MESSAGES[33]);
		/* Get the length of the OID. */
		int internal_length = 0xFF & (byte) bais.read();
		OID_BYTES = new byte[internal_length + 2];
		/* Rebuild the tag and length in front of the contents. */
		OID_BYTES[0] = nextByte;
		OID_BYTES[1] = (byte) internal_length;
		/* Read inside the ObjectIdentifier. */
		bais.read(OID_BYTES, 2, internal_length);
		DerInputStream din = null;
		try {
		 din = new DerInputStream(OID_BYTES);
		} catch (Exception e) {
		}
		ObjectIdentifier tempObject;
		try {
			/* Turn the byte arrays back into object identifier. */
		 tempObject = new ObjectIdentifier(din);
		} catch (Exception error) {
		 throw new KLMException(2, 13, MESSAGES[36]);
		}
		/* Match either key variant OID. */
		if (!tempObject.equals(KEY_OID_VARIANT_A) && !tempObject.equals(KEY_OID_VARIANT_B)) {
		 throw new KLMException(2, 13, MESSAGES[49]);
		}
		/*****************************************************************
		 **** Context [1].
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != ((byte) 0xA1))
			throw new KLMException(2, 9, MESSAGES[29]);
		lengthByte = (byte) bais.read();
		readLength(lengthByte,bais);
		
		 nextByte = (byte) bais.read();
		 
		 nextByte = (byte) bais.read();
		
		nextByte = (byte) bais.read();
		
		if (tempObject.equals(KEY_OID_VARIANT_A))
			VARIANT = TYPE_PRIVATE;
		else
			VARIANT = TYPE_SYMMETRIC;
		if (debug.isOn(MESSAGES[0])) {
			debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[40]);
		}
		if (nextByte != ((byte) 0xA3))
			throw new KLMException(2, 9, MESSAGES[43]);
		lengthByte = (byte) bais.read();
		readLength(lengthByte, bais);
		/*****************************************************************
		 **** Encrypted key.
		 ****************************************************************/
		nextByte = (byte) bais.read();
		if (nextByte != TAG_OCTET_STRING)
		 throw new KLMException(2, 13, MESSAGES[46]);
		
		 lengthByte = (byte) bais.read();
		 length = readLength(lengthByte, bais);
		
		if (length == 0) {
		 ENCRYPTED_KEY = new byte[lengthByte & 0xFF];
		 bais.read(ENCRYPTED_KEY, 0, lengthByte & 0xFF);
		} else {
		 checkContentLength(length, bais);
		 ENCRYPTED_KEY = new byte[length];
		 bais.read(ENCRYPTED_KEY, 0, length);
		}
		/*****************************************************************
		 **** Optional wrap section.
		 ****************************************************************/
		if (bais.available() != 0) {
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[52]);
			}
			nextByte = (byte) bais.read();
			if (nextByte != TAG_SEQUENCE)
			 throw new KLMException(2, 8, MESSAGES[24]);
			/* Eat the next bytes that provide a length. */
			lengthByte = (byte) bais.read();
			readLength(lengthByte, bais);
			/*****************************************************************
			 **** Get the WRAP OID.
			 ****************************************************************/
			nextByte = (byte) bais.read();
			if (nextByte != TAG_OID)
				throw new KLMException(2, 8, MESSAGES[27]);
			/* Get the length of the OID. */
			internal_length = 0xFF & (byte) bais.read();
			WRAP_OID_BYTES = new byte[internal_length + 2];
			/* Rebuild the tag and length in front of the contents. */
			WRAP_OID_BYTES[0] = nextByte;
			WRAP_OID_BYTES[1] = (byte) internal_length;
			/* Read inside the ObjectIdentifier. */
			bais.read(WRAP_OID_BYTES, 2, internal_length);
			ObjectIdentifier wrapType;
			try {
				din = new DerInputStream(WRAP_OID_BYTES);
				wrapType = new ObjectIdentifier(din);
			} catch (Exception error) {
				throw new KLMException(2, 8, MESSAGES[31]);
			}
			if (!wrapType.equals(WRAP_OID_A) && !wrapType.equals(WRAP_OID_B)) {
				throw new KLMException(2, 13, MESSAGES[49]);
			}
			nextByte = (byte) bais.read();
			nextByte = (byte) bais.read();
			nextByte = (byte) bais.read();
			if (wrapType.equals(WRAP_OID_A))
				WRAP_TYPE = WRAP_TYPE_ONE;
			else
				WRAP_TYPE = WRAP_TYPE_TWO;
			/*****************************************************************
			 **** Wrap data.
			 ****************************************************************/
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[34], MESSAGES[35]);
			}
			if (nextByte != TAG_OCTET_STRING)
				throw new KLMException(2, 2, MESSAGES[39]);
			/* Get the length that follows. */
			lengthByte = (byte) bais.read();
			length = readLength(lengthByte, bais);
			if (length == 0) {
				/* Short form length. */
				WRAP_DATA = new byte[lengthByte & 0xFF];
				bais.read(WRAP_DATA, 0, lengthByte & 0xFF);
			} else {
				checkContentLength(length, bais);
				WRAP_DATA = new byte[length];
				bais.read(WRAP_DATA, 0, length);
			}
		} else {
			/* No wrap section present. */
			WRAP_TYPE = TYPE_NONE;
			OMIT_WRAP = true;
		}
		/*****************************************************************
		 **** End the Root
		 ****************************************************************/
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[30]);
		}
	}

	/**
	 * Method used to get the type of key that is stored in the container.
	 */
	public int getVariant() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[23]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[22]);
		}
		return VARIANT;
	}

	/**
	 * Method used to get the wrap type of the container.
	 */
	public int getWrapType() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[60]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[61]);
		}
		return WRAP_TYPE;
	}

	/**
	 * Method used to get the wrap data from the container.
	 */
	public byte[] getWrapData() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[56]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[55]);
		}
		return WRAP_DATA;
	}

	/**
	 * Method used to get the key label from the container.
	 */
	public String getLabel() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[1]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[1]);
		}
		return LABEL;
	}

	/**
	 * Method used to get the key material from the container.
	 */
	public byte[] getKeyMaterial() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[59]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[59]);
		}
		return KEY_MATERIAL;
	}

	/**
	 * Accessor to get the encrypted key stored within the container.
	 * 
	 * @return The encrypted user key.
	 */
	public byte[] getEncryptedKey() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[21]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[21]);
		}
		return ENCRYPTED_KEY;
	}

	/**
	 * Method used to determine if a Key was stored inline in the cryptogram container.
	 * 
	 * @return true if inline or false if not.
	 */
	public boolean isInlineKey() {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[58]);
		}
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[57]);
		}
		return INLINE_KEY;
	}

	/**
	 * Method used to encode the cryptogram container as a byte array.
	 * 
	 * @exception KLMException
	 *                Thrown if unable to encode.
	 */
	public byte[] encode() throws KLMException {
		/* Trace this method. */
		if (debug.isOn(MESSAGES[0])) {
			debug.entry(MESSAGES[0], CLASS_NAME, MESSAGES[15]);
		}
		try {
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[13]);
			}
			/* Build the output stream. */
			DerOutputStream outerOut = new DerOutputStream();
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[12]);
			}
			/* Building proprietary content for cryptogram stream. */
			DerOutputStream out = new DerOutputStream();
			/* Adds Version Information to proprietary data. */
			DerOutputStream derOne = new DerOutputStream();
			derOne.putInteger(0);
			/* This is the context tag. */
			out.write(DerValue.createTag((byte) 0x80, true, (byte) 0), derOne);
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[11]);
			}
			DerOutputStream derTwo = new DerOutputStream();
			/* Check to see if the key is inline. */
			if (INLINE_KEY) {
				if (debug.isOn(MESSAGES[0])) {
					debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[10]);
				}
				/* This object is used to build the reference. */
				DerOutputStream derOpt = new DerOutputStream();
				/* Build the output stream. */
				DerOutputStream derThree = new DerOutputStream();
				derThree.putOID(SECRET_KEY_OID);
				derThree.putNull();
				derOpt.write(DerValue.createTag((byte) 0x80, true, (byte) 0xA0),
						derThree);
				/* Build a string output stream. */
				derThree = new DerOutputStream();
				/* Append the Key Material. */
				derThree.putOctetString(KEY_MATERIAL);
				/* Add the reference to the byte array. */
				derOpt.write(DerValue.createTag((byte) 0x80, true, (byte) 0xA1),
						derThree);
				/* Start the next object. */
				derThree = new DerOutputStream();
				/* Build the object by adding the sequence. */
				derThree.write((byte) 0x30, derOpt);
				/* This is the context tag. */
				derTwo.write(DerValue.createTag((byte) 0x80, true, (byte) 0xA0),
						derThree);
			} else {
				if (debug.isOn(MESSAGES[0])) {
					debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[9]);
				}
				/* Adds the label to the container. */
				DerOutputStream derThree = new DerOutputStream();
				derThree.putIA5String(LABEL);
				/* This is the context tag. */
				derTwo.write(DerValue.createTag((byte) 0x80, true, (byte) 0xA2),
						derThree);
			}
			/* This is the context tag. */
			out.write(DerValue.createTag((byte) 0x80, true, (byte) 1), derTwo);
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[8]);
			}
			derTwo = new DerOutputStream();
			if (VARIANT == TYPE_PRIVATE) {
				derTwo.putOID(KEY_OID_VARIANT_A);
			} else {
				derTwo.putOID(KEY_OID_VARIANT_B);
			}
			DerOutputStream derThree = new DerOutputStream();
			derThree.write(DerValue.createTag((byte) 0x80, true, (byte) 0),
					derTwo);
			/* This stream will have the null. */
			derTwo = new DerOutputStream();
			derTwo.putNull();
			derThree.write(DerValue.createTag((byte) 0x80, true, (byte) 1),
					derTwo);
			/* This is the sequence tag. */
			derTwo = new DerOutputStream();
			derTwo.write((byte) 0x30, derThree);
			out.write(DerValue.createTag((byte) 0x80, true, (byte) 2), derTwo);
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[7]);
			}
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[6], MESSAGES[5]);
			}
			/* Build the next input item. */
			derThree = new DerOutputStream();
			/* Encode the key as an octet string. */
			derThree.putOctetString(ENCRYPTED_KEY);
			/* This is the context tag. */
			out.write(DerValue.createTag((byte) 0x80, true, (byte) 3),
					derThree);
			/* Wrap the content in a sequence, then in context [0]. */
			DerOutputStream keySequence = new DerOutputStream();
			keySequence.write((byte) 0x30, out);
			outerOut.write(DerValue.createTag((byte) 0x80, true, (byte) 0xA0), keySequence);
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[4]);
			}
			/* Build the outer sequence. */
			out = new DerOutputStream();
			/* Adds Version Information to proprietary data. */
			DerOutputStream derFour = new DerOutputStream();
			derFour.putInteger(0);
			/* This is the context tag. */
			out.write(DerValue.createTag((byte) 0x80, true, (byte) 0x00), derFour);
			/* Write the inner content to the stream. */
			out.write(DerValue.createTag((byte) 0x80, true, (byte) 0x01), outerOut);
			outerOut = new DerOutputStream();
			outerOut.write((byte) 0x30, out);
			/* Wrap algorithm sequence, if any. */
			DerOutputStream derFive = null;
			if (debug.isOn(MESSAGES[0])) {
				debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[3]);
			}
			/* Building the wrap data. */
			DerOutputStream derSix = null;
			/* Should the wrap be omitted. */
			if (!OMIT_WRAP) {
				/* This stream will have the OID and the null, untagged, as parseDer reads them. */
				DerOutputStream derFour2 = new DerOutputStream();
				/* Add the OID. */
				if (WRAP_TYPE == WRAP_TYPE_ONE) {
					derFour2.putOID(WRAP_OID_A);
				} else {
					derFour2.putOID(WRAP_OID_B);
				}
				derFour2.putNull();
				/* This is the sequence tag. */
				derFive = new DerOutputStream();
				derFive.write((byte) 0x30, derFour2);
				if (debug.isOn(MESSAGES[0])) {
					debug.trace(MESSAGES[0], CLASS_NAME, MESSAGES[14], MESSAGES[2]);
				}
				/* This stream will have the wrap data. */
				derSix = new DerOutputStream();
				/* Add the wrapped key data as an octet string. */
				derSix.putOctetString(WRAP_DATA);
			}
			/* Start the compile of material. */
			DerOutputStream derSeven = new DerOutputStream();
			/* Build the reference. */
			derSeven.write(
					DerValue.createTag((byte) 0x80, true, (byte) 0),
					outerOut);
			if (!OMIT_WRAP) {
				/* Write the wrap algorithm. */
				derSeven.write(derFive.toByteArray());
				/* Write the wrap data. */
				derSeven.write(derSix.toByteArray());
			}
			/* Write the final sequence. */
			outerOut = new DerOutputStream();
			outerOut.write((byte) 0x30, derSeven);
			/* Trace this method. */
			if (debug.isOn(MESSAGES[0])) {
				debug.exit(MESSAGES[0], CLASS_NAME, MESSAGES[15]);
			}
			return outerOut.toByteArray();
		} catch (Exception error) {
			throw new KLMException(2, 99,
					error.getMessage());
		}
	}

	/**
	 * This method reads in a value based on the number of length bytes specified.
	 * 
	 * @param first_byte
	 *            the first length byte to read.
	 * @param in_stream
	 *            the stream to read the length from.
	 * @return the value read in, or 0 for a short form length.
	 */
	static int readLength(byte first_byte, InputStream in_stream) throws KLMException {
		/*
		 * Casts the bit integer as an unsigned byte since sign extension could occur.
		 */
		int first_byte_value = first_byte & 0x000000FF;
		/*
		 * Short form: the length is the byte itself, signalled by returning 0.
		 */
		if ((first_byte_value & 0x00000080) == 0x0)
			return 0;
		/* Get the byte count of bytes to read. */
		int byte_count = first_byte_value & 0x0000007F;
		if (byte_count < 0 || byte_count > 4) {
			throw new KLMException(2, 8, MESSAGES[42]);
		}
		/* Define the length bytes. */
		int bytes_in = 0;
		/*
		 * Process each byte by shifting left then adding the 8 bit field as a non-sign extension integer.
		 */
		try {
			while (byte_count-- > 0)
				bytes_in = (bytes_in << 8) + (0x000000FF & in_stream.read());
		} catch (Exception error) {
			/* Throw this error. */
			throw new KLMException(2, 8, MESSAGES[42]);
		}
		if (bytes_in < 0) {
			throw new KLMException(2, 8, MESSAGES[42]);
		}
		/* Return the value. */
		return bytes_in;
	}

	/**
	 * Verifies that a content length fits within the bytes remaining in the stream.
	 */
	private static void checkContentLength(int length, ByteArrayInputStream in_stream) throws KLMException {
		if (length < 0 || length > in_stream.available()) {
			throw new KLMException(2, 8, MESSAGES[42]);
		}
	}
}
