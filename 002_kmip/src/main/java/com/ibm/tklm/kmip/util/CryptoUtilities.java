/*
 * Holds process-wide default helpers: a TTLV encoder and decoder, a KMIP crypto implementation and
 * a SecureRandom. Each one is read through a static getter and replaced through a static setter.
 * Because the fields are static, any setter call changes what every later getter call returns,
 * across all callers.
 */
package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class provides the basis of a library of cryptographic functions required
 * for clients, TSE's and TKLM. 
 * </p>
 *
 */
public class CryptoUtilities {
	/**
	 * Define orders for encrypt and sign operations.
	 */
	public static final int ORDER_ENCRYPT_ONLY = 1;
	public static final int ORDER_SIGN_ONLY = 2;
	public static final int ORDER_ENCRYPT_THEN_SIGN = 3;
	public static final int ORDER_SIGN_THEN_ENCRYPT = 4;
	/**
	 * Log4j initialization
	 */
	private static final Logger logger = Logger.getLogger(CryptoUtilities.class.getName());
	/**
	 * Defaults
	 */
	protected static Encoder encoder = new TTLVEncoder();
	protected static Decoder decoder = new TTLVDecoder();
	protected static KMIPCrypto crypto = new KMIPCryptoImpl();
	/**
	 * SecureRandom is the default source, and setRandom can replace it with any Random subclass.
	 */
	protected static Random random = new SecureRandom();

	public static Decoder getDecoder() {
		return decoder;
	}

	public static Encoder getEncoder() {
		return encoder;
	}

	public static KMIPCrypto getCrypto() {
		return crypto;
	}

	public static Random getRandom() {
		return random;
	}
	public static void setDecoder(Decoder d) {
		decoder = d;
	}

	public static void setEncoder(Encoder e) {
		encoder = e;
	}

	public static void setCrypto(KMIPCrypto c) {
		crypto = c;
	}

	public static void setRandom(Random r) {
		// Only the random source is checked for null. The other setters store whatever they are
		// given, so a null passed to them is later returned by the matching getter.
		if (r == null) {
			throw new NullPointerException("Random is null");
		}
		random = r;
	}
	
}
