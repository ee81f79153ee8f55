/*
 * Drives a multi-step key-exchange handshake as a state machine, one step per processMessage call.
 * A null byte array asks for the next outgoing message, which is left in currentMessage. A
 * non-null array is parsed as the peer's next message and checked. Each step needs the state left
 * by the step before. The parsed and built messages are recorded in a KeyState transcript, which
 * is later signed and checked. Negotiated values, keys and the verifier live in a KeyOptions
 * instance. Failures raise EkmException, and its code decides whether the session moves to the
 * failed state, keeps its state, or still produces a final message.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.crypto.provider.ECPrivateKey;
import com.ibm.crypto.provider.ECPublicKey;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Random;

public class ProtocolSession {
	/**
	 * States 0 to 10 follow the handshake in order. STATE_RETRY means the peer's key exchange was
	 * verified and getResponse may return the key block. STATE_FAILED is set by the error handlers
	 * in processMessage.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_AWAIT_KEY = 1;
	private static final int STATE_KEY_SENT = 2;
	private static final int STATE_CERT_EXCHANGE = 3;
	private static final int STATE_CERT_CHECK = 4;
	private static final int STATE_KEY_DERIVED = 5;
	private static final int STATE_ACK_WAIT = 6;
	private static final int STATE_FINISHED = 7;
	private static final int STATE_CLOSING = 8;
	private static final int STATE_RESERVED = 9;
	private static final int STATE_LAST_VALID = 10;
	private static final int STATE_RETRY = 20;
	private static final int STATE_EXPIRED = 30;
	private static final int STATE_FAILED = 99;

	/**
	 * Session id used when the current message carries no count.
	 */
	protected static final int NO_VALUE = -1;

	/**
	 * TYPE_CODE_9 tags the issuer block, and TYPE_CODE_4 is the only certificate block type that
	 * verifyKeyExchange accepts and the one buildSignedResponse writes. TYPE_CODE_4_ALT tags the
	 * certificate-hash extension.
	 */
	private static final byte TYPE_CODE_9 = 9;
	private static final byte TYPE_CODE_4 = 4;
	private static final byte TYPE_CODE_4_ALT = 4;

	/**
	 * Prefix placed on the PeerInfo built in buildSignedResponse.
	 */
	private static final byte[] defaultBytes;
	/**
	 * When true, generateRandomBytes and generateRandomInteger return fixed hex values from the
	 * message table instead of random ones. The static block sets it to false.
	 */
	private static boolean useFixedRandom;
	/**
	 * Shared by every session and only changed inside the synchronized nextSessionCounter.
	 */
	private static int sessionCounter;
	/**
	 * One SecureRandom shared by all sessions, so each use synchronizes on it.
	 */
	private static Random random;
	/**
	 * Filled by applyResponseParams from the hash list; buildSignedResponse reads it and needs
	 * entry 0 for the issuer, signing and wrapping.
	 */
	private Certificate[] peerCertificates;
	private static String className;

	private KMSDebug debug = KMSDebug.getInstance();
	/**
	 * Current handshake step, one of the STATE_ constants.
	 */
	protected int state;
	/**
	 * Count taken from the last parsed message, or NO_VALUE after a step that only builds one.
	 */
	protected int sessionId;
	/**
	 * Outgoing message of the last step; null until the first step runs.
	 */
	protected KeyRecordBase currentMessage;
	/**
	 * Set only after a successful key-exchange check and handed out only in STATE_RETRY.
	 */
	protected KeyBlock response;
	/**
	 * Start of the timeout window checked by isTimedOut in the later steps.
	 */
	protected long stateTimestamp;
	/**
	 * Transcript of request message, handshake request and server response, read back when signing
	 * and verifying.
	 */
	protected KeyState keyContext;
	protected KeyOptions settings;
	protected KeyBlock previousResponse;
	/**
	 * Extensions of the last server response; buildSignedResponse adds certificate blocks only
	 * when this is non-empty.
	 */
	protected Extension[] extensions;
	/**
	 * PeerInfo that this session sent, compared against the one the peer returns.
	 */
	protected PeerInfo peerInfo;

	/**
	 * Instance initializers run after the static block, so the message table is already filled
	 * here.
	 */
	protected PropertyResource messages = new PropertyResource(ProtocolSession.messageTable[1]);

	/**
	 * Fixed-size table of 86 strings, read by index throughout the class for provider names, debug
	 * names and message keys.
	 */
	private static final String[] messageTable;

	static {
		// every table entry goes through both decoding steps
		String[] table = new String[86];
		// Each entry is decoded independently; no entry depends on another.
		for (int index = 0; index < table.length; index++) {
			table[index] = fromXorChars(toXorChars(""));
		}
		messageTable = table;
		// getBytes uses the platform default charset.
		defaultBytes = fromXorChars(toXorChars("")).getBytes();
		useFixedRandom = false;
		// Starting at 1 makes the first nextSessionCounter call jump to 256.
		sessionCounter = 1;
		random = new SecureRandom();
		className = ProtocolSession.class.getName();
	}

	/**
	 * Creates a fresh elliptic-curve key pair, with algorithm, provider and curve name taken from
	 * table entries 50, 49 and 48, and stores both halves in settings. An unknown algorithm,
	 * provider or curve makes the JCA calls throw. The casts need the provider to return its own
	 * EC key classes.
	 */
	private void generateRandomValue(KeyOptions settings) throws Exception {
		SecureRandom secureRandom = new SecureRandom();
		KeyPairGenerator generator = KeyPairGenerator.getInstance(messageTable[50], messageTable[49]);
		generator.initialize(new ECGenParameterSpec(messageTable[48]), secureRandom);
		KeyPair pair = generator.generateKeyPair();
		ECPrivateKey privateKey = (ECPrivateKey) pair.getPrivate();
		ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
		settings.setPrivateKey(privateKey);
		settings.setPublicKey(publicKey);
	}

	/**
	 * Draws a private value by rejection sampling. Each draw has the bit length of the curve
	 * order, and draws above the order are repeated, so the result lies between zero and the
	 * order. The attempt check runs before each redraw, so the method throws only after 102 draws
	 * all exceeded the order.
	 */
	private void generateRandomInteger(KeyOptions settings) throws Exception {
		BigInteger value;
		if (useFixedRandom) {
			value = new BigInteger(1, RequestHandler.hexToBytes(messageTable[85]));
		} else {
			synchronized (random) {
				BigInteger limit = settings.getCurveOrder();
				value = new BigInteger(limit.bitLength(), random);
				int attempts = 0;
				// draw again until the value does not exceed the limit
				while (limit.compareTo(value) < 0) {
					if (attempts > 100) {
						throw new EkmException(messageTable[84] + attempts + messageTable[83], className,
								messageTable[82], (byte) 86);
					}
					value = new BigInteger(limit.bitLength(), random);
					attempts++;
				}
			}
		}
		settings.setPrivateValue(value);
	}

	/**
	 * Copies the negotiated hashes, algorithms, key usage, nonce size and options from the parsed
	 * request's context into settings. This has to happen before the key pair and handshake
	 * request are built from those settings.
	 */
	private void writeHeaderFields(KeyOptions settings, KeyContext context) throws Exception {
		debug.entry(messageTable[2], className, messageTable[81]);
		settings.setSupportedHashes(context.getSupportedHashes());
		settings.setSignatureAlgorithm(context.getSignatureAlgorithm());
		settings.setVerifyAlgorithm(context.getVerifyAlgorithm());
		settings.setKeyUsage(context.getKeyUsage());
		settings.setNonceSize(context.getNonceSize());
		settings.setOptions(context.getOptions());
		debug.exit(messageTable[2], className, messageTable[81]);
	}

	/**
	 * Checks the server response in a fixed order: matching major version, identity block, limit
	 * block, no error block, key block, then the certificate-hash extensions. Session limit and
	 * server identity are stored before the error and key checks, so settings are changed even
	 * when a later check throws. It returns normally only when at least one certificate is loaded;
	 * otherwise every path ends in an EkmException.
	 */
	private void applyResponseParams(KeyOptions settings, ServerResponse response) throws Exception {
		debug.entry(messageTable[2], className, messageTable[29]);
		VersionInfo versionInfo = response.getVersionInfo();
		if (settings.getMajorVersion() != versionInfo.getMajorVersion()) {
			throw new EkmException(messages.getFormattedString(messageTable[28],
					new Object[] { className + messageTable[27]
							+ RequestHandler.bytesToHexString(RequestHandler.intToBytes(versionInfo.getMajorVersion())) }),
					(byte) 127, 99);
		}
		int flags = versionInfo.getFlags();
		debug.trace(messageTable[2], className, messageTable[26],
				RequestHandler.bytesToHexString(RequestHandler.intToBytes(flags)) + messageTable[25]
						+ RequestHandler.bytesToHexString(RequestHandler.intToBytes(-1)));
		if ((0 & flags) != 0) {
			throw new EkmException(messages.getFormattedString(messageTable[24],
					new Object[] { messageTable[29],
							messageTable[23] + RequestHandler.bytesToHexString(RequestHandler.intToBytes(flags)) }),
					(byte) 127, 99);
		}
		// The flags are stored only after passing the check above.
		settings.setFlags(flags);
		if (response.getIdentityBlock() == null) {
			throw new EkmException(messages.getFormattedString(messageTable[24],
					new Object[] { messageTable[22], messageTable[21] }), (byte) 93, 99);
		}
		if (response.getLimitBlock() == null) {
			throw new EkmException(messages.getFormattedString(messageTable[24],
					new Object[] { messageTable[22], messageTable[20] }), (byte) 93, 99);
		}
		// Replaces the session limit taken from the verifier in buildHandshakeRequest with the
		// value the server sent.
		settings.setSessionLimit(response.getLimitBlock().getValue());
		settings.setServerIdentity(response.getIdentityBlock().getValue());
		if (response.getErrorBlock() != null) {
			throw new EkmException(messages.getString(messageTable[34]), (byte) 116, 99);
		}
		if (response.getKeyBlock() == null) {
			throw new EkmException(messages.getFormattedString(messageTable[24],
					new Object[] { messageTable[22], messageTable[33] }), (byte) 93, 99);
		}
		extensions = response.getExtensions();
		if (extensions != null && extensions.length > 0) {
			byte[] hashBytes;
			// A single extension is used as is; several are joined in their order in the response.
			if (extensions.length == 1) {
				hashBytes = extensions[0].getValue();
			} else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				for (int index = 0; index < extensions.length; index++) {
					stream.write(extensions[index].getValue());
				}
				hashBytes = stream.toByteArray();
			}
			// the extension data is a list of 20-byte certificate hashes
			if (hashBytes.length % 20 != 0) {
				throw new EkmException(messages.getString(messageTable[34]), (byte) 85, 99);
			}
			// Example: 60 bytes of extension data give three 20-byte hashes.
			byte[][] hashes = new byte[hashBytes.length / 20][];
			ByteArrayInputStream stream = new ByteArrayInputStream(hashBytes);
			for (int index = 0; index < hashes.length; index++) {
				hashes[index] = new byte[20];
				// Each read takes the next 20 bytes; a short read raises code 80.
				if (stream.read(hashes[index]) < 20) {
					throw new EkmException(messages.getString(messageTable[32]), (byte) 80, 99);
				}
			}
			try {
				// Any loading failure becomes code 85, and the original exception is dropped.
				peerCertificates = settings.getVerifier().loadCertificates(hashes);
			} catch (Exception e) {
				throw new EkmException(messages.getString(messageTable[31]), (byte) 85, 99);
			}
			// A null or empty certificate array is treated like a loading failure and also raises
			// code 85.
			if (peerCertificates != null && peerCertificates.length != 0) {
				settings.completeResponse();
				debug.exit(messageTable[2], className, messageTable[29]);
				return;
			}
			throw new EkmException(messages.getString(messageTable[31]), (byte) 85, 99);
		}
		// Reached only when the response carries no extensions.
		throw new EkmException(messages.getString(messageTable[30]), (byte) 93, 99);
	}

	/**
	 * Rebuilds the transcript the peer signed: request message bytes, server response bytes,
	 * handshake request nonce, then the exchange value protected with the inbound key. It checks
	 * that value with the first certificate's public key after the certificates are parsed, the
	 * chain and issuer are verified and the peer info is compared. A missing certificate list ends
	 * in code 89 at the bottom.
	 */
	private void verifyKeyExchange(KeyOptions settings, LengthEncoder encoder, KeyState keyState) throws Exception {
		debug.entry(messageTable[2], className, messageTable[66]);
		KeyExchangeBlock exchangeBlock = encoder.getKeyExchangeBlock();
		if (exchangeBlock == null) {
			throw new EkmException(messages.getFormattedString(messageTable[24],
					new Object[] { messageTable[65], messageTable[64] }), (byte) 93, 99);
		}
		byte[] exchangeBytes = exchangeBlock.getValue();
		// The bytes are written in this order because the signature covers them in exactly this
		// sequence.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(keyState.getRequestMessage().getBytes());
		stream.write(keyState.getServerResponse().getBytes());
		stream.write(keyState.getHandshakeRequest().getNonceBlock().getNonce());
		stream.write(settings.protect(settings.getInboundKey(), exchangeBytes, 0, exchangeBytes.length));
		CertificateBlock[] certificateBlocks = encoder.getCertificateBlocks();
		if (certificateBlocks != null && certificateBlocks.length != 0) {
			X509Certificate[] certificates = new X509Certificate[certificateBlocks.length];
			for (int index = 0; index < certificateBlocks.length; index++) {
				try {
					// The surrounding catch takes every Exception, so both this code-112 error and
					// any parse failure leave the loop as code 89.
					if (certificateBlocks[index].getType() != TYPE_CODE_4) {
						throw new EkmException(messages.getFormattedString(messageTable[60],
								new Object[] { Integer.valueOf(certificateBlocks[index].getType()), messageTable[59] }),
								(byte) 112, 99);
					}
					// The first parsed certificate is the one used for the issuer check and the
					// signature check below.
					certificates[index] = (X509Certificate) CertificateFactory.getInstance(messageTable[62])
							.generateCertificate(new ByteArrayInputStream(certificateBlocks[index].getValue()));
					debug.trace(messageTable[2], className, messageTable[66],
							messageTable[61] + index + messageTable[41] + certificates[index].getIssuerDN().getName());
				} catch (Exception e) {
					throw new EkmException(messages.getFormattedString(messageTable[24],
							new Object[] { messageTable[65], messageTable[58] }), (byte) 89, 99);
				}
			}
			// The verifier signals a valid chain with zero; any other value raises code 90.
			if (settings.getVerifier().verifyCertificateChain(certificates) != 0) {
				throw new EkmException(messages.getString(messageTable[57]), (byte) 90, 99);
			}
			if (!settings.getVerifier().checkIssuer(exchangeBlock.getType(), exchangeBytes, certificates[0])) {
				throw new EkmException(messages.getString(messageTable[56]), (byte) 116, 99);
			}
			PeerInfo receivedPeerInfo = encoder.getPeerInfo();
			if (receivedPeerInfo == null) {
				throw new EkmException(messages.getFormattedString(messageTable[24],
						new Object[] { messageTable[65], messageTable[55] }), (byte) 93, 99);
			}
			// The comparison is skipped when this session has not yet built its own PeerInfo.
			if (peerInfo != null && !receivedPeerInfo.matches(peerInfo)) {
				throw new EkmException(messages.getString(messageTable[54]), (byte) 116, 99);
			}
			SignatureBlock signatureBlock = encoder.getSignatureBlock();
			if (signatureBlock == null) {
				throw new EkmException(messages.getFormattedString(messageTable[24],
						new Object[] { messageTable[65], messageTable[53] }), (byte) 93, 99);
			}
			// Only the low eight bits of the algorithm id are compared; for example, id 0x104
			// matches block type 0x04.
			if (signatureBlock.getType() == (byte) (settings.getVerificationAlgorithm().getId() & 0xff)) {
				byte[] signature = signatureBlock.getValue();
				try {
					// A false result throws inside the try and is caught below, so both a failed
					// and a crashing check give code 91.
					if (!settings.getVerifier().verifySignature(
							KeyRecord.nameOf(settings.getVerificationAlgorithm().getId()),
							stream.toByteArray(), signature, certificates[0].getPublicKey())) {
						throw new EkmException(messages.getString(messageTable[6]), (byte) 91, 99);
					}
					debug.trace(messageTable[2], className, messageTable[66], messageTable[52]);
				} catch (Exception e) {
					throw new EkmException(messages.getString(messageTable[6]), (byte) 91, 99);
				}
				debug.exit(messageTable[2], className, messageTable[66]);
				return;
			}
			// A signature block of another type raises code 92, and the received type goes into
			// the message.
			throw new EkmException(messages.getFormattedString(messageTable[24],
					new Object[] { messageTable[65], messageTable[51] + signatureBlock.getType() }), (byte) 92, 99);
		}
		throw new EkmException(messages.getFormattedString(messageTable[24],
				new Object[] { messageTable[65], messageTable[63] }), (byte) 89, 99);
	}

	/**
	 * Builds the handshake request from settings: version, timeout block from the verifier's
	 * timeouts, capabilities, algorithm list and a fresh nonce. The nonce is also stored as the
	 * client nonce, which buildSignedResponse later places in the PeerInfo.
	 */
	private HandshakeRequest buildHandshakeRequest(KeyOptions settings) throws Exception {
		debug.entry(messageTable[2], className, messageTable[47]);
		HandshakeRequest request = new HandshakeRequest(true);
		request.setMajorVersion(settings.getMajorVersion());
		TimeoutBlock timeoutBlock = new TimeoutBlock();
		settings.setTimeout(settings.getVerifier().getSessionTimeout());
		// Stores the verifier's retry timeout as the session limit until applyResponseParams
		// overwrites it with the server's value.
		settings.setSessionLimit(settings.getVerifier().getRetryTimeout());
		timeoutBlock.setTimeout(settings.getTimeout());
		timeoutBlock.setSessionLimit(settings.getSessionLimit());
		request.setTimeoutBlock(timeoutBlock);
		request.setCapabilities(settings.getCapabilities());
		AlgorithmList algorithmList = new AlgorithmList();
		algorithmList.setHashList(settings.getHashList().getHashes());
		algorithmList.setAlgorithms(settings.getAlgorithmList());
		request.setAlgorithmList(algorithmList);
		NonceBlock nonceBlock = new NonceBlock();
		// Nonce length in bits is eight times the larger of 16 and half the configured length.
		// Example: 40 gives 160 bits, 10 gives 128 bits, and 66 gives 264 bits, which is rejected,
		// so lengths up to 65 are accepted.
		int bits = 8 * Math.max(16, settings.getNonceLength() / 2);
		if (bits > 256) {
			throw new EkmException(messages.getFormattedString(messageTable[46],
					new Object[] { Integer.valueOf(bits), Integer.valueOf(256) }), messageTable[0], messageTable[47],
					(byte) 86);
		}
		// The argument is a bit count, and it is kept at or below 256, which generateRandomBytes
		// needs for a positive random range.
		byte[] nonce = generateRandomBytes(bits);
		settings.setClientNonce(nonce);
		nonceBlock.setNonce(nonce);
		request.setNonceBlock(nonceBlock);
		debug.exit(messageTable[2], className, messageTable[47]);
		return request;
	}

	/**
	 * Builds the signed reply to the server response. It needs peerCertificates from
	 * applyResponseParams and a transcript holding request, handshake request and server response.
	 * It adds the issuer of the first peer certificate, a new PeerInfo with the server identity
	 * and client nonce, the peer certificates re-encoded, the local certificate hashes, and a
	 * signature over the transcript made by the verifier with the first peer certificate.
	 */
	private SignedResponse buildSignedResponse(KeyOptions settings, EkmSpikeService service, KeyState keyState)
			throws Exception {
		debug.entry(messageTable[2], className, messageTable[39]);
		SignedResponse signedResponse = new SignedResponse(service, settings.getLocalId(),
				settings.getOutboundPolicy(), settings.getOutboundLimit(), true);
		signedResponse.setMajorVersion(settings.getMajorVersion());
		signedResponse.setMinorVersion(settings.getMinorVersion());
		IssuerBlock issuerBlock = new IssuerBlock();
		issuerBlock.setType(TYPE_CODE_9);
		issuerBlock.setValue(((X509Certificate) peerCertificates[0]).getIssuerX500Principal().getEncoded());
		signedResponse.setIssuerBlock(issuerBlock);
		PeerInfo localPeerInfo = new PeerInfo();
		settings.setPeerInfoId(localPeerInfo.getIdentifier());
		localPeerInfo.setPrefix(defaultBytes);
		localPeerInfo.setServerIdentity(settings.getServerIdentity());
		localPeerInfo.setClientNonce(settings.getClientNonce());
		signedResponse.setPeerInfo(localPeerInfo);
		// Kept so verifyKeyExchange can check that the peer echoes this PeerInfo.
		peerInfo = localPeerInfo;
		// In the processMessage flow this is non-empty, because applyResponseParams throws when
		// there are no extensions.
		if (extensions != null && extensions.length > 0) {
			for (int index = 0; index < peerCertificates.length; index++) {
				CertificateBlock certificateBlock = new CertificateBlock();
				certificateBlock.setType(TYPE_CODE_4);
				certificateBlock.setValue(((X509Certificate) peerCertificates[index]).getEncoded());
				debug.trace(messageTable[2], className, messageTable[39], messageTable[43] + index + messageTable[41]
						+ ((X509Certificate) peerCertificates[index]).getIssuerDN().getName());
				signedResponse.addCertificate(certificateBlock);
			}
		}
		Extension hashExtension = new Extension();
		hashExtension.setType(TYPE_CODE_4_ALT);
		// Each list element is cast to byte[] and written in list order; an empty list gives an
		// empty extension value.
		ArrayList hashList = settings.getVerifier().getKeyList();
		if (hashList == null) {
			throw new EkmException(messages.getString(messageTable[42]), (byte) 86, 99);
		}
		ByteArrayOutputStream hashStream = new ByteArrayOutputStream();
		for (int index = 0; index < hashList.size(); index++) {
			hashStream.write((byte[]) hashList.get(index));
		}
		hashExtension.setValue(hashStream.toByteArray());
		signedResponse.setCertificateHashes(hashExtension);
		SignatureBlock signatureBlock = new SignatureBlock();
		signatureBlock.setType((byte) (settings.getSigningAlgorithm().getId() & 0xff));
		// The signed bytes are the request message, the handshake request, the server's limit
		// value, and the issuer bytes protected with the outbound key, in that order.
		ByteArrayOutputStream signedStream = new ByteArrayOutputStream();
		signedStream.write(keyState.getRequestMessage().getBytes());
		signedStream.write(keyState.getHandshakeRequest().getBytes());
		signedStream.write(keyState.getServerResponse().getLimitBlock().getValue());
		byte[] issuerBytes = issuerBlock.getValue();
		signedStream.write(settings.protect(settings.getOutboundKey(), issuerBytes, 0, issuerBytes.length));
		byte[] signedBytes = signedStream.toByteArray();
		// The raw signed bytes are dumped only when tracing is on.
		if (debug.isOn(messageTable[2])) {
			debug.trace(messageTable[2], className, messageTable[39], messageTable[40]);
			debug.trace(messageTable[2], className, messageTable[39], signedBytes);
		}
		debug.trace(messageTable[2], className, messageTable[39],
				KeyRecord.nameOf(settings.getSigningAlgorithm().getId()));
		signatureBlock.setValue(settings.getVerifier().wrapKeyForCertificate(
				KeyRecord.nameOf(settings.getSigningAlgorithm().getId()), signedBytes, peerCertificates[0]));
		signedResponse.setSignature(signatureBlock);
		debug.exit(messageTable[2], className, messageTable[39]);
		return signedResponse;
	}

	/**
	 * Builds the closing message with the version in both the header and a version block. It
	 * serves both the normal last step and the error paths in processMessage.
	 */
	private FinishedMessage buildResponse(KeyOptions settings, EkmSpikeService service) throws Exception {
		debug.entry(messageTable[2], className, messageTable[45]);
		FinishedMessage finishedMessage = new FinishedMessage(service, settings.getLocalId(),
				settings.getOutboundPolicy(), settings.getOutboundLimit(), true);
		finishedMessage.setMajorVersion(settings.getMajorVersion());
		finishedMessage.setMinorVersion(settings.getMinorVersion());
		VersionBlock versionBlock = new VersionBlock();
		versionBlock.setMajorVersion(settings.getMajorVersion());
		versionBlock.setMinorVersion(settings.getMinorVersion());
		finishedMessage.setVersionBlock(versionBlock);
		debug.exit(messageTable[2], className, messageTable[45]);
		return finishedMessage;
	}

	/**
	 * Compares whole seconds since stateTimestamp with the timeout, truncating the milliseconds.
	 * Example: with a 30-second timeout, 30999 ms gives 30 and passes, while 31000 ms gives 31 and
	 * times out.
	 */
	private boolean isTimedOut(KeyOptions settings) {
		debug.entry(messageTable[2], className, messageTable[5]);
		debug.exit(messageTable[2], className, messageTable[5]);
		return (System.currentTimeMillis() - stateTimestamp) / 1000L > settings.getTimeout();
	}

	/**
	 * Starts idle with no message and no session id. The key policy comes from the counter shared
	 * by all sessions.
	 */
	public ProtocolSession(EkmSpikeService service) throws Exception {
		debug.entry(messageTable[2], className, messageTable[0]);
		currentMessage = null;
		sessionId = NO_VALUE;
		state = STATE_IDLE;
		settings = new KeyOptions(SettingsFactory.create(), service);
		settings.setKeyPolicy(nextSessionCounter());
		keyContext = new KeyState();
		debug.exit(messageTable[2], className, messageTable[0]);
	}

	/**
	 * Same as processMessage with the message starting at offset 0.
	 */
	public void process(byte[] rawBytes) throws Exception {
		debug.entry(messageTable[2], className, messageTable[19]);
		processMessage(rawBytes, 0);
		debug.exit(messageTable[2], className, messageTable[19]);
	}

	/**
	 * One call per step: IDLE null to AWAIT_KEY, AWAIT_KEY bytes to CERT_EXCHANGE, CERT_EXCHANGE
	 * null to KEY_DERIVED, KEY_DERIVED bytes to FINISHED, FINISHED null to RESERVED, RESERVED
	 * bytes to RETRY, RETRY null back to IDLE. A null or non-null input that does not fit the step
	 * raises code 0x54. The states set halfway through a step only remain if that step throws.
	 */
	public void processMessage(byte[] rawBytes, int offset) throws Exception {
		debug.entry(messageTable[2], className, messageTable[19]);

		debug.trace(messageTable[2], className, messageTable[19], messageTable[18] + this.state);

		// These checks only add trace output; a bad offset is not rejected here.
		if (debug.isOn(messageTable[2])) {
			if (rawBytes == null) {
				debug.trace(messageTable[2], className, messageTable[19], messageTable[17]);
			} else if ((rawBytes.length - offset) < 0) {
				debug.trace(messageTable[2], className, messageTable[19],
						messageTable[16] + offset + messageTable[15] + rawBytes.length);
			}
		}
		try {
			switch (this.state) {
				case STATE_IDLE:
					if (rawBytes != null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[13] }), (byte) 0x54, 99);
					}

					// The first step only builds the opening message; nothing is parsed.
					currentMessage = new ClientHello(true);
					this.state = STATE_AWAIT_KEY;
					updateSessionId(null);
					break;

				case STATE_AWAIT_KEY:
					if (rawBytes == null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[12] }), (byte) 0x54, 99);
					}

					RequestMessage requestMsg = new RequestMessage(rawBytes, offset);
					updateSessionId(requestMsg);

					currentMessage = null;
					// If a later step here throws an EkmException with an unhandled code, the
					// session stays in this intermediate state.
					this.state = STATE_KEY_SENT;

					// The transcript must record the request before the handshake request, because
					// later steps read them back by role.
					keyContext.update(requestMsg);
					KeyContext context = requestMsg.getContext();

					writeHeaderFields(settings, context);

					// A new key pair is made for each handshake before the request is built.
					generateRandomValue(settings);
					HandshakeRequest request = buildHandshakeRequest(settings);

					keyContext.update(request);
					currentMessage = request;

					this.state = STATE_CERT_EXCHANGE;
					// Starts the timeout window that the next step checks.
					this.stateTimestamp = System.currentTimeMillis();
					break;

				case STATE_CERT_EXCHANGE:
					if (isTimedOut(settings)) {
						throw new EkmException(messages.getFormattedString(messageTable[11],
								new Object[] { Long.valueOf(stateTimestamp), Long.valueOf(System.currentTimeMillis()) }),
								(byte) 0x72, 99);
					}

					if (rawBytes != null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[13] }), (byte) 0x54, 99);
					}

					// Build steps carry no incoming count, so the session id is reset to NO_VALUE.
					updateSessionId(null);

					this.state = STATE_CERT_CHECK;
					currentMessage = new HashVerifier(true);
					this.state = STATE_KEY_DERIVED;
					this.stateTimestamp = System.currentTimeMillis();
					break;

				case STATE_KEY_DERIVED:
					if (isTimedOut(settings)) {
						throw new EkmException(messages.getFormattedString(messageTable[11],
								new Object[] { Long.valueOf(stateTimestamp), Long.valueOf(System.currentTimeMillis()) }),
								(byte) 0x72, 99);
					}

					if (rawBytes == null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[10] }), (byte) 0x54, 99);
					}

					ServerResponse response = new ServerResponse(rawBytes, offset);
					updateSessionId(response);

					// Any failure while the response is checked leaves the session here unless the
					// error code maps to another state.
					this.state = STATE_ACK_WAIT;

					applyResponseParams(settings, response);
					keyContext.update(response);

					// The verifier is passed as the service for the new message.
					currentMessage = buildSignedResponse(settings, settings.getVerifier(), keyContext);
					this.state = STATE_FINISHED;
					this.stateTimestamp = System.currentTimeMillis();
					break;

				case STATE_FINISHED:
					if (isTimedOut(settings)) {
						throw new EkmException(messages.getFormattedString(messageTable[11],
								new Object[] { Long.valueOf(stateTimestamp), Long.valueOf(System.currentTimeMillis()) }),
								(byte) 0x72, 99);
					}

					if (rawBytes != null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[13] }), (byte) 0x54, 99);
					}

					updateSessionId(null);

					this.state = STATE_CLOSING;
					currentMessage = new KeyDescriptor(true);
					// The timestamp is not refreshed here, so the next step's timeout still counts
					// from the previous step.
					this.state = STATE_RESERVED;
					break;

				case STATE_RESERVED:
					if (isTimedOut(settings)) {
						throw new EkmException(messages.getFormattedString(messageTable[11],
								new Object[] { Long.valueOf(stateTimestamp), Long.valueOf(System.currentTimeMillis()) }),
								(byte) 0x72, 99);
					}

					if (rawBytes == null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[9] }), (byte) 0x54, 99);
					}

					// The peer's key-exchange message is parsed with the local id, policy and
					// limit from settings.
					LengthEncoder encoder = new LengthEncoder(settings.getVerifier(), rawBytes, offset,
							settings.getLocalId(), settings.getPolicy(), settings.getLimit());

					updateSessionId(encoder);

					// This state makes the outer catch still produce a closing message if a
					// non-EkmException escapes.
					this.state = STATE_LAST_VALID;

					// EkmExceptions pass unchanged; any other exception is traced and becomes code
					// 0x5B, which the outer handler turns into FAILED plus a closing message.
					try {
						verifyKeyExchange(settings, encoder, keyContext);
					} catch (EkmException e) {
						throw e;
					} catch (Exception ee) {
						debug.trace(messageTable[2], className, messageTable[19], ee);
						throw new EkmException(messages.getString(messageTable[6]), (byte) 0x5B, 99);
					}

					// Available through getResponse only while the state stays STATE_RETRY.
					this.response = new KeyBlock(settings);

					this.state = STATE_RETRY;
					break;

				case STATE_RETRY:
					if (rawBytes != null) {
						throw new EkmException(messages.getFormattedString(messageTable[14],
								new Object[] { stateName(this.state), messageTable[13] }), (byte) 0x54, 99);
					}

					currentMessage = buildResponse(settings, settings.getVerifier());
					// Back to idle, so getResponse returns null from now on and the next null call
					// starts a new handshake.
					this.state = STATE_IDLE;

					debug.trace(messageTable[2], className, messageTable[19], messageTable[8]);
					break;

				// Any state not listed, including STATE_FAILED, raises code 0x55, which the
				// handler below leaves without changing the state.
				default:
					throw new EkmException(messageTable[7], (byte) 0x55, 99);
			}
		} catch (EkmException ee) {
			switch (ee.getCode()) {
				case (byte) 0x5B:
					this.state = STATE_FAILED;
					currentMessage = buildResponse(settings, settings.getVerifier());
					break;

				case (byte) 0x70:
				case (byte) 0x72:
					this.state = STATE_FAILED;
					break;

				case (byte) 0x71:
					this.state = ee.getNextState();
					break;

				default:
					break;
			}

			throw ee;

		} catch (Exception e) {
			switch (this.state) {
				case STATE_RESERVED:
				case STATE_LAST_VALID:
					currentMessage = buildResponse(settings, settings.getVerifier());
					break;

				default:
					this.state = STATE_FAILED;
					break;
			}

			throw e;
		}
		debug.exit(messageTable[2], className, messageTable[19]);
	}

	/**
	 * Resets the id first, so a null argument leaves NO_VALUE and a message replaces it with its
	 * count.
	 */
	private void updateSessionId(KeyRecordBase data) throws Exception {
		debug.entry(messageTable[2], className, messageTable[38]);
		this.sessionId = NO_VALUE;

		if (data != null) {
			this.sessionId = data.getCount();
		}
		debug.trace(messageTable[2], className, messageTable[38], "" + this.sessionId);
		debug.exit(messageTable[2], className, messageTable[38]);
	}

	public int getSessionId() {
		debug.entry(messageTable[2], className, messageTable[37]);
		debug.exit(messageTable[2], className, messageTable[37]);
		return this.sessionId;
	}

	public KeyRecordBase getCurrentMessage() {
		debug.entry(messageTable[2], className, messageTable[44]);
		debug.exit(messageTable[2], className, messageTable[44]);
		return this.currentMessage;
	}

	/**
	 * A null currentMessage, as before the first step, makes this throw NullPointerException.
	 */
	public byte[] getCurrentMessageBytes() throws Exception {
		debug.entry(messageTable[2], className, messageTable[36]);
		debug.exit(messageTable[2], className, messageTable[36]);
		try {
			return this.currentMessage.getBytes();
		} catch (Exception e) {
			throw e;
		}
	}

	public int getState() {
		debug.entry(messageTable[2], className, messageTable[80]);
		debug.exit(messageTable[2], className, messageTable[80]);
		return this.state;
	}

	public KeyBlock getResponse() {
		debug.entry(messageTable[2], className, messageTable[35]);
		debug.exit(messageTable[2], className, messageTable[35]);
		// Returns null in every state except STATE_RETRY.
		return (this.state == ProtocolSession.STATE_RETRY ? this.response : null);
	}

	/**
	 * Returns -1 and restarts at 256 when the counter is -1. Values from 0 to 255, including the
	 * initial 1, are raised to 256. Example: the first call turns 1 into 256, returns 256 and
	 * leaves 257; the next call returns 257. After overflow past the largest int, negative values
	 * are handed out until -1 resets the counter.
	 */
	private static synchronized int nextSessionCounter() throws Exception {
		if (sessionCounter != -1 && (sessionCounter & 0) == 0) {
			// values below 256 are reserved, so restart the counter at 256
			if ((sessionCounter & ~0xff) == 0) {
				sessionCounter = 256;
				return sessionCounter++;
			}
			return sessionCounter++;
		}

		sessionCounter = 256;
		return -1;
	}

	/**
	 * The argument is the smallest bit size. The actual size is picked at random from that value
	 * up to 256, because range is 257 minus the argument. Example: 128 gives a range of 129 and a
	 * size between 128 and 256 bits. The random number can still have leading zero bits, so the
	 * output length varies.
	 */
	private byte[] generateRandomBytes(int number) {
		debug.entry(messageTable[2], className, messageTable[4]);

		final int range = 256 - number + 1;

		byte[] bytes;
		if (ProtocolSession.useFixedRandom) {
			// The fixed test value comes from the message table, whatever bit count is asked for.
			bytes = RequestHandler.hexToBytes(messageTable[3]);
		} else {
			synchronized (random) {
				bytes = RequestHandler.toUnsignedBytes(new BigInteger(number + random.nextInt(range), random));
			}
		}
		debug.exit(messageTable[2], className, messageTable[4]);
		return bytes;
	}

	/**
	 * Gives display text for error messages; STATE_RESERVED and STATE_LAST_VALID have no case and
	 * get the default text.
	 */
	private String stateName(int state) {
		switch (state) {
			case STATE_IDLE:
				return messageTable[79];
			case STATE_AWAIT_KEY:
				return messageTable[78];
			case STATE_KEY_SENT:
				return messageTable[77];
			case STATE_CERT_EXCHANGE:
				return messageTable[76];
			case STATE_CERT_CHECK:
				return messageTable[75];
			case STATE_KEY_DERIVED:
				return messageTable[74];
			case STATE_ACK_WAIT:
				return messageTable[73];
			case STATE_FINISHED:
				return messageTable[72];
			case STATE_CLOSING:
				return messageTable[71];
			case STATE_RETRY:
				return messageTable[70];
			case STATE_EXPIRED:
				return messageTable[69];
			case STATE_FAILED:
				return messageTable[68];
			default:
				return messageTable[67];
		}
	}

	/**
	 * Flips the only character with 0x16 when the string has exactly one character; longer and
	 * empty strings are returned unchanged. toCharArray returns a new array, so the input string
	 * is not touched.
	 */
	private static char[] toXorChars(String value) {
		char[] chars = value.toCharArray();
		// single-character strings get an extra mask on their only character
		if (chars.length < 2 && chars.length != 0) {
			chars[0] ^= 0x16;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a mask picked by its position modulo 5: 88, 10, 74, 68,
	 * then 22. For example, index 7 uses 74. The result is interned, so equal entries share one
	 * String instance.
	 */
	private static String fromXorChars(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 10;
					break;
				case 2:
					mask = 74;
					break;
				case 3:
					mask = 68;
					break;
				default:
					mask = 22;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
}
