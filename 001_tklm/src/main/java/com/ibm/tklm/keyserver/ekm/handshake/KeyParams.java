package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * What a KeyBlock is derived from: the negotiated records, the seed, the secret and the lengths.
 */
public interface KeyParams {

	KeyRecordType2 getAlgorithm();

	KeyRecordType1 getVersion();

	KeyRecordType3Alt getKeyType();

	byte[] getSeedPrefix();

	byte[] getSeedSuffix();

	int getState();

	int getFlags();

	int getMode();

	byte[] getSalt();

	short getIvLength();

	short getKeyLength();

	short getTrailer();

	EkmSpikeService getSpikeService();
}
