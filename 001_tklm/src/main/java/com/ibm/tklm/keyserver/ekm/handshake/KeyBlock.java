/*
 * Derives a block of key material from a seed and salt and turns it into bytes. The constructor
 * copies settings from KeyParams, then calls fillPipe four times. Each call takes bytes from one
 * shared pipe, which is refilled by encrypting the seed with a counter byte in its last slot, so
 * the two MAC keys and the two IVs come from one continuous stream in that order. toBytes writes
 * every field in a fixed big-endian layout and appends the encoded key that getSecretKey builds
 * from ivA.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.crypto.SecretKey;

public class KeyBlock {

	public static final String name;

	public static final String PROVIDER_NAME;
	public static final String KEY_ALGORITHM;
	public static final String IV_ALGORITHM;
	public static final String CIPHER_MODE;
	public static final String HASH_ALGORITHM;
	/**
	 * Set in the static block to this class's fully qualified name and passed to
	 * KeyFormatException as the source.
	 */
	public static final String className;
	// fields
	private long sequenceNumber = 1L;
	/**
	 * Starts at 1, like sequenceNumber; the constructor never touches either one, only their
	 * setters do, and both are written first by toBytes.
	 */
	private long timestamp = 1L;
	private int state;
	private int flags;
	private int mode;
	private int algorithm;
	private byte[] salt;
	private byte[] seed;
	/**
	 * The last counter value written into the seed; as a byte it steps 1 to 127, then -128 up to
	 * 0, so values repeat after 256 blocks.
	 */
	private byte counter;
	private String keyAlias;
	private int keyType;
	private short keyLength;
	private byte[] macKeyA;
	private byte[] macKeyB;
	private int version;
	private short ivLength;
	private byte[] ivA;
	private byte[] ivB;
	private short trailer;
	// support
	private PipedInputStream pipeIn;
	/**
	 * Holds stream bytes between fillPipe calls. It is created on the first call, and bytes left
	 * over from one call are used by the next.
	 */
	private PipedOutputStream pipeOut;
	private DataInputStream dataIn;
	private DataOutputStream dataOut;
	private EkmSpikeService cipher;
	/**
	 * strings is assigned in the static initializer, which runs before any instance exists, so
	 * strings[0] is already set here.
	 */
	protected PropertyResource resource = new PropertyResource(strings[0]);

	private static final String[] strings;

	// methods: constructor
	public KeyBlock(KeyParams keyParams) throws Exception {
		// resolve the key alias
		keyAlias = KeyRecord.nameOf(keyParams.getAlgorithm().getCode());
		// concatenate the seed parts, leaving room for a counter byte
		byte[] seedPrefix = keyParams.getSeedPrefix();
		byte[] seedSuffix = keyParams.getSeedSuffix();
		// The extra final byte is overwritten with the counter before each encryption in fillPipe,
		// so it needs no value now.
		seed = new byte[seedPrefix.length + seedSuffix.length + 1];
		System.arraycopy(seedPrefix, 0, seed, 0, seedPrefix.length);
		System.arraycopy(seedSuffix, 0, seed, seedPrefix.length, seedSuffix.length);
		// copy data
		state = keyParams.getState();
		flags = keyParams.getFlags();
		mode = keyParams.getMode();
		algorithm = keyParams.getAlgorithm().getCode();
		salt = keyParams.getSalt();
		version = keyParams.getVersion().getCode();
		ivLength = keyParams.getIvLength();
		keyType = keyParams.getKeyType().getCode();
		keyLength = keyParams.getKeyLength();
		trailer = keyParams.getTrailer();

		// cipher
		cipher = keyParams.getSpikeService();
		// create iv and mac keys
		macKeyA = fillPipe(keyLength);
		macKeyB = fillPipe(keyLength);
		ivA = fillPipe(ivLength);
		ivB = fillPipe(ivLength);
	}

	// methods: service
	public int getState() throws KeyFormatException {
		// any set bit is rejected
		if ((~0 & state) != 0) {
			byte number = 85;
			throw new KeyFormatException(resource.getFormattedString(strings[2],
					new Object[] { RequestHandler.bytesToHexString(RequestHandler.longToBytes(state)) }), className,
					strings[1], number);
		}
		return state;
	}

	public int getFlags() throws KeyFormatException {
		return flags;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long value) {
		sequenceNumber = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long value) {
		timestamp = value;
	}

	public int getMode() {
		return mode;
	}

	public int getAlgorithm() {
		return algorithm;
	}

	public byte[] getSaltA() {
		return (byte[]) ivA.clone();
	}

	public byte[] getSaltB() {
		return (byte[]) ivB.clone();
	}

	public byte[] getMacKeyA() {
		return (byte[]) macKeyA.clone();
	}

	public byte[] getMacKeyB() {
		return (byte[]) macKeyB.clone();
	}

	public short getIvLength() {
		return ivLength;
	}

	public int getVersion() {
		return version;
	}

	public String getKeyAlias() throws Exception {
		return keyAlias;
	}

	public short getKeyLength() {
		return keyLength;
	}

	public int getKeyType() {
		return keyType;
	}

	public String getKeyTypeName() throws Exception {
		return KeyRecord.nameOf(keyType);
	}

	public short getTrailer() {
		return trailer;
	}

	public byte getCounter() {
		return counter;
	}

	public SecretKey getSecretKey() throws Exception {
		String algorithm = null;
		// Only these two version codes select KEY_ALGORITHM; any other version leaves algorithm
		// null and leads to the exception.
		if ((version == -2147418100) || (version == -2147418092))
			algorithm = KEY_ALGORITHM;
		if ((algorithm == null) || (ivA == null)) {
			byte itemContext = 86;
			throw new KeyFormatException(resource.getString(strings[4]), className, strings[3], itemContext);
		}
		// The key bytes are ivA itself, the same array that getSaltA copies.
		return cipher.createSecretKey(ivA, algorithm);
	}

	// methods: support
	private byte[] fillPipe(int length) throws Exception {
		byte[] response = null;
		// create pipe
		if (pipeIn == null) {
			pipeIn = new PipedInputStream();
			pipeOut = new PipedOutputStream(pipeIn);
			dataIn = new DataInputStream(pipeIn);
			dataOut = new DataOutputStream(pipeOut);
		}
		// if needed, fill the pipe
		if (dataIn.available() < length) {
			while (dataIn.available() < length) {
				seed[(seed.length - 1)] = (++counter);
				response = cipher.encryptData(keyAlias, salt, seed, 0, seed.length);
				dataOut.write(response);
			}
		}
		// read from pipe
		response = new byte[length];
		dataIn.read(response);
		return response;
	}

	// method: convert to bytes
	public byte[] toBytes() throws Exception {
		ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
		// A local stream, separate from the dataOut field that feeds the pipe.
		DataOutputStream dataOut = new DataOutputStream(arrayOut);

		dataOut.writeLong(sequenceNumber);
		dataOut.writeLong(timestamp);

		// state is written as stored, without the check in getState.
		dataOut.writeInt(state);
		dataOut.writeInt(flags);
		dataOut.writeInt(mode);
		dataOut.writeInt(algorithm);

		dataOut.writeInt(version);
		dataOut.writeShort(ivLength);
		dataOut.writeInt(keyType);
		dataOut.writeShort(keyLength);

		dataOut.write(macKeyA);
		dataOut.write(macKeyB);
		dataOut.write(ivA);
		dataOut.write(ivB);

		dataOut.writeShort(trailer);
		// getSecretKey throws for an unsupported version, so the whole call fails and returns no
		// partial bytes.
		dataOut.write(getSecretKey().getEncoded());

		return arrayOut.toByteArray();
	}

	// XORs each character with a rotating five-value key
	private static String decode(String text) {
		char[] val = text.toCharArray();
		int j = 0;
		if (val.length > 0) do {
			char c;
			switch (j % 5) {
			case 0:
				c = 67;
				break;
			case 1:
				c = 7;
				break;
			case 2:
				c = 126;
				break;
			case 3:
				c = 39;
				break;
			default:
				c = 92;
				break;
			}
			val[j] = (char) (val[j] ^ c);
			j++;
		} while (j < val.length);
		return new String(val).intern();
	}

	static {

		// Runs once when the class loads. It fills these constants and the five-entry strings
		// table used for messages and for the PropertyResource name.
		HASH_ALGORITHM = decode("");
		CIPHER_MODE = decode("");
		IV_ALGORITHM = decode("");
		PROVIDER_NAME = decode("");
		KEY_ALGORITHM = decode("");
		name = decode("");

		String[] str = new String[5];
		for (int idx = 0; idx < str.length; idx++) {
			str[idx] = decode("");
		}
		strings = str;
		className = KeyBlock.class.getName();

	}

}
