/*
 * Runs one side of a multi-step key-exchange handshake as a state machine. Each call to
 * processMessage parses the next incoming message for the current state, checks it, may build an
 * outbound message in currentMessage, and advances the state through 100, 102, 104, 106, 108, 120
 * and finally 130. Later steps use data from earlier ones: the transcript holds the messages
 * recorded in the first three steps and feeds the signed and verified data. The certificates
 * stored while checking the peer's chain are reused to build the signed final response. The
 * KeyParams engine carries negotiated values, keys and ciphers across all steps, while instance
 * ids and the SecureRandom are shared by every session under synchronization.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Random;

/**
 * Represents a single key-exchange session, driven as a state machine over incoming messages.
 */
public class KeyExchangeSession {
    /**
     * Text table of 25 entries, filled in the static block; its indices pick the message and
     * separator pieces used in exception texts and console output.
     */
    private static final String[] messages;
    /**
     * Shared across sessions and changed only inside the synchronized nextInstanceId; the static
     * block starts it at 1.
     */
    protected static int instanceCounter;
    /**
     * One SecureRandom for every session; deriveKey locks on it while drawing both the bit length
     * and the key value.
     */
    protected static final Random random;
    /**
     * Set by verifyServerCertificates and read by buildServerResponse, so the step at state 106
     * must succeed before the one at 108.
     */
    private Certificate[] peerCertificates;
    /**
     * processMessageAt uses these same numbers as literals. Most steps first move to an odd
     * in-between value, so a step that throws leaves the session in a state with no case, and
     * later messages do nothing.
     */
    private static final int STATE_START = 100;
    private static final int STATE_KEY_SENT = 101;
    private static final int STATE_KEY_ACK = 102;
    private static final int STATE_PARAMS_SENT = 103;
    private static final int STATE_PARAMS_ACK = 104;
    private static final int STATE_CERT_SENT = 105;
    private static final int STATE_CERT_ACK = 106;
    private static final int STATE_VERIFY_SENT = 107;
    private static final int STATE_VERIFY_ACK = 108;
    private static final int STATE_FINISH_SENT = 109;
    private static final int STATE_FINISH_ACK = 110;
    private static final int STATE_DONE = 120;
    private static final int STATE_CLOSED = 130;
    private static final int ERROR_CODE = 199;
    /**
     * Bytes placed in the header block of the final response built at state 108.
     */
    private static final byte[] sessionTag;
    public static final boolean verifyPeer = true;
    protected BigInteger keyValue;
    protected int sequenceNumber;
    protected int state;
    protected int sessionId;
    /**
     * Outbound message of the latest step; null after the steps at states 102 and 106, which send
     * nothing back.
     */
    protected KeyRecordBase currentMessage = null;
    /**
     * Built from the engine once the final response exists; null until the step at state 108
     * finishes.
     */
    protected KeyBlock resumeInfo;
    protected KeyParams engine;
    /**
     * Stamped at the end of the steps at states 102 and 104; isTimedOut measures from it.
     */
    protected long lastTimestamp;
    /**
     * Receives the messages recorded in the steps at states 100, 102 and 104; the certificate
     * check and the final response read them back as signing input.
     */
    protected HandshakeTranscript transcript;
    private ResponseSet settings;

    /**
     * Starts at state 100 with session id -1. Building a session advances the shared counter
     * through nextInstanceId, and lastTimestamp stays 0 until the step at state 102.
     */
    public KeyExchangeSession(EkmSpikeService main) throws Exception {
        this.sessionId = -1;
        this.state = 100;
        this.settings = ResponseSet.create();
        this.engine = new KeyParams(this.settings, main);
        this.engine.setInstanceId(nextInstanceId());
        this.transcript = new HandshakeTranscript();
    }

    public void processMessage(byte[] reqData) throws Exception {
        this.processMessageAt(reqData, 0);
    }

    /**
     * msgStart is the offset of the message inside reqData and is passed to every parser. A state
     * with no case (an in-between value, 130, or any other) makes the call return without doing
     * anything.
     */
    public void processMessageAt(byte[] reqData, int msgStart) throws Exception {
        switch (this.state) {
            case 100: {
                ClientRequest request = new ClientRequest(reqData, msgStart);
                this.state = 101;
                KeyMessage response = this.buildResponseSet(this.settings);
                // The peer's limit is read as an unsigned 32-bit value, so -1 counts as
                // 4294967295; a longer response is rejected before it is recorded or exposed.
                if (response.toBytes().length > ((long)request.getMaxLength() & 0xFFFFFFFFL)) {
                    throw new EkmException(messages[24] + response.toBytes().length + messages[22] + request.getMaxLength() + "", (byte)112, 199);
                }
                this.transcript.record(response);
                this.currentMessage = response;
                this.state = 102;
                break;
            }
            case 102: {
                ServerHello serverHello = new ServerHello(reqData, msgStart);
                this.state = 103;
                // Parameters are applied before recording, so a rejected hello never enters the
                // transcript.
                this.applyRemoteParameters(this.engine, serverHello);
                this.transcript.record(serverHello);
                this.engine.completeNegotiation();
                this.currentMessage = null;
                this.state = 104;
                this.lastTimestamp = System.currentTimeMillis();
                break;
            }
            case 104: {
                HashVerifier request = new HashVerifier(reqData, msgStart);
                this.state = 105;
                // The timeout check runs after parsing and after moving to 105, so a late message
                // leaves the session stuck at 105.
                if (this.isTimedOut()) {
                    throw new EkmException(messages[21] + (System.currentTimeMillis() - this.lastTimestamp) + messages[20] + this.state + "", (byte)114, 199);
                }
                ClientParams keyMessage = this.buildKeyMessage(this.engine);
                this.currentMessage = keyMessage;
                if (((long)request.getMaxLength() & 0xFFFFFFFFL) < this.currentMessage.toBytes().length) {
                    throw new EkmException(messages[19] + this.currentMessage.toBytes().length + messages[22] + request.getMaxLength() + "", (byte)112, 100);
                }
                // Recorded only after the size check passes.
                this.transcript.record(keyMessage);
                this.state = 106;
                this.lastTimestamp = System.currentTimeMillis();
                break;
            }
            case 106: {
                // Checked before parsing. On timeout the state stays 106, and since lastTimestamp
                // is not reset, a retry fails the same way.
                if (this.isTimedOut()) {
                    throw new EkmException(messages[21] + (System.currentTimeMillis() - this.lastTimestamp) + messages[20] + this.state + "", (byte)114, 199);
                }
                // Parsing needs the session key and inbound cipher and MAC set up during
                // negotiation.
                CertificateMessage request = new CertificateMessage(this.engine.getCertificateManager(), reqData, msgStart, this.engine.getSessionKey(), this.engine.getInboundCipher(), this.engine.getInboundMac());
                this.state = 107;
                this.verifyServerCertificates(this.engine, request, this.transcript);
                this.currentMessage = null;
                this.state = 108;
                break;
            }
            case 108: {
                KeyDescriptor request = new KeyDescriptor(reqData, msgStart);
                this.state = 109;
                // Needs peerCertificates from the previous step.
                this.currentMessage = this.buildServerResponse(this.engine, this.transcript);
                if (((long)request.getMaxLength() & 0xFFFFFFFFL) < this.currentMessage.toBytes().length) {
                    throw new EkmException(messages[19] + this.currentMessage.toBytes().length + messages[22] + request.getMaxLength() + "", (byte)112, 100);
                }
                this.state = 110;
                // Resume data is taken only after the final response has been built and its size
                // accepted.
                this.resumeInfo = new KeyBlock(this.engine);
                this.state = 120;
                break;
            }
            case 120: {
                // The last message is read with the inbound keys; if the identity check throws,
                // the state stays 120.
                VerifyMessage request = new VerifyMessage(this.engine.getCertificateManager(), reqData, msgStart, this.engine.getSessionKey(), this.engine.getInboundCipher(), this.engine.getInboundMac());
                this.verifyIdentity(this.engine, request);
                System.out.println(messages[23]);
                this.state = 130;
                break;
            }
        }
    }

    public KeyRecordBase getCurrentMessage() {
        return this.currentMessage;
    }

    public byte[] getResponseBytes() {
        try {
            // A missing message ends up as null too, because the NullPointerException is caught
            // along with any encoding failure.
            return this.currentMessage.toBytes();
        } catch (Exception e) {
            return null;
        }
    }

    public int getState() {
        return this.state;
    }

    public KeyBlock getResumeInfo() {
        return this.resumeInfo;
    }

    /**
     * Hands out instance ids; a counter still in the low byte range jumps to 256 first.
     */
    private static synchronized int nextInstanceId() throws Exception {
        // Worked example: the counter starts at 1, which has no bits above the low byte, so it is
        // set to 256 and 256 is returned, leaving 257; the next call returns 257. If the counter
        // ever reaches -1, it is reset to 1 and -1 is returned, and the following call jumps to
        // 256 again.
        if (KeyExchangeSession.instanceCounter == -1 || (KeyExchangeSession.instanceCounter & 0) != 0x0) {
            KeyExchangeSession.instanceCounter = 1;
            return -1;
        }
        if ((KeyExchangeSession.instanceCounter & 0xFFFFFF00) == 0x0) {
            KeyExchangeSession.instanceCounter = 256;
            return KeyExchangeSession.instanceCounter++;
        }
        return KeyExchangeSession.instanceCounter++;
    }

    private boolean isTimedOut() {
        // Whole seconds by integer division: with a timeout of 2, 2999 ms gives 2 and passes,
        // while 3000 ms gives 3 and times out.
        return (System.currentTimeMillis() - this.lastTimestamp) / 1000L > this.engine.getTimeoutSeconds();
    }

    private void applyKeyAgreement(KeyParams engine) throws Exception {
        // Table entry 18 is read as hex and turned into a non-negative BigInteger (signum 1)
        // before going to the engine.
        engine.setParameter(new BigInteger(1, RequestHandler.hexToBytes(KeyExchangeSession.messages[18])));
    }

    /**
     * Copies the hello's session id, config and cipher fields into the engine in a fixed order and
     * adds the key-agreement value. It then requires the peer's protocol type to equal the
     * engine's before taking the version value and key info type.
     */
    private void applyRemoteParameters(KeyParams engine, ServerHello request) throws Exception {
        engine.setNegotiatedValue(request.getHeader().getSessionId());
        ConfigBlock settings = request.getConfigBlock();
        engine.setNegotiatedType(settings.getType());
        engine.setKeyMaterial(settings.getValue());
        CipherParams ciphers = request.getCipherParams();
        engine.setParameter(ciphers.getType());
        engine.setParameter(ciphers.getValue());
        engine.setParameter(ciphers.getCipher());
        engine.setParameter(ciphers.getMac());
        engine.setParameter(ciphers.getKeyExchange());
        engine.setParameter(ciphers.getCompression());
        this.applyKeyAgreement(engine);
        ProtocolVersion protocol = request.getProtocolVersion();
        if (protocol.getType() != engine.getProtocolVersion().getType()) {
            throw new EkmException(KeyExchangeSession.messages[12] + protocol.getType() + KeyExchangeSession.messages[16] + engine.getProtocolVersion() + "", (byte)127, 199);
        }
        engine.setNegotiatedValue(request.getProtocolVersion().getValue());
        engine.setNegotiatedType(request.getKeyInfo().getType());
        // The key id size in bits is eight times half the key length, with a floor of 128. Key
        // length 40 gives 8*20 = 160, key length 20 gives 8*16 = 128, and key length 66 gives 264,
        // which the 256 cap below rejects.
        final int keyIdSize = 8 * Math.max(16, engine.getKeyLength() / 2);
        if (keyIdSize > 256) {
            throw new EkmException(KeyExchangeSession.messages[14] + keyIdSize + KeyExchangeSession.messages[13] + 256, KeyExchangeSession.messages[17], KeyExchangeSession.messages[15], (byte)86);
        }
        // deriveKey relies on this size being at most 256.
        engine.setKeyMaterial(this.deriveKey(keyIdSize));
    }

    private void verifyServerCertificates(KeyParams engine, CertificateMessage request, HandshakeTranscript transcript) throws Exception {
        // The negotiated session id must match the message header before anything else is read.
        if (engine.getSessionId() != request.getHeader().getSessionId()) {
            throw new EkmException(KeyExchangeSession.messages[7], (byte)127, 199);
        }
        final byte[] rawPub = request.getPublicKeyBlock().getValue();
        // Signed data, in this order: the first two transcript messages, the third message's
        // protocol type (write(int) keeps only its low eight bits), and a digest of the raw public
        // key made with the peer's digest algorithm.
        final ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bao.write(transcript.getFirstMessage().toBytes());
        bao.write(transcript.getSecondMessage().toBytes());
        bao.write(transcript.getThirdMessage().getProtocolVersion().getType());
        bao.write(engine.digest(engine.getPeerDigestAlgorithm(), rawPub, 0, rawPub.length));
        engine.setParameter(request.getKeyExchangeBlock().getParameters());
        final CertificateBlock[] armoredPublics = request.getCertificateBlocks();
        if (armoredPublics == null || armoredPublics.length == 0) {
            throw new EkmException(KeyExchangeSession.messages[5], (byte)89, 199);
        }
        final X509Certificate[] peerChain = new X509Certificate[armoredPublics.length];
        for (int idx = 0; idx < armoredPublics.length; ++idx) {
            // Every block must have type 4; each is decoded by a CertificateFactory whose type
            // name is table entry 3.
            if (armoredPublics[idx].getType() != 4) {
                throw new EkmException(KeyExchangeSession.messages[10] + armoredPublics[idx].getType() + "", (byte)112, 199);
            }
            peerChain[idx] = (X509Certificate)CertificateFactory.getInstance(KeyExchangeSession.messages[3]).generateCertificate(new ByteArrayInputStream(armoredPublics[idx].getValue()));
        }
        // Any non-zero result from the chain check rejects the message.
        if (engine.getCertificateManager().validateChain(peerChain) != 0) {
            throw new EkmException(KeyExchangeSession.messages[8], (byte)90, 199);
        }
        final ChainBlock[] chain = request.getChainBlocks();
        if (chain == null || chain.length == 0) {
            throw new EkmException(KeyExchangeSession.messages[6], (byte)89, 199);
        }
        // Stored for the final response; requested with a null argument.
        this.peerCertificates = engine.getCertificateManager().getCertificateChain((byte[][])null);
        final SignatureBlock endSig = request.getSignatureBlock();
        // Compared with the low byte of the algorithm code, the same way buildServerResponse
        // writes its own signature type.
        if (endSig.getType() != (byte)(engine.getPeerSignatureAlgorithm().getCode() & 0xFF)) {
            throw new EkmException(KeyExchangeSession.messages[9] + endSig.getType() + "", (byte)112, 100);
        }
        final byte[] sig = endSig.getValue();
        // The first certificate in the message supplies the verifying public key.
        final boolean matched = engine.getCertificateManager().verify(KeyRecord.nameOf(engine.getPeerSignatureAlgorithm().getCode()), bao.toByteArray(), sig, peerChain[0].getPublicKey());
        if (!matched) {
            throw new EkmException(KeyExchangeSession.messages[4], (byte)112, 100);
        }
        System.out.println(KeyExchangeSession.messages[11]);
    }

    private void verifyIdentity(KeyParams engine, VerifyMessage request) throws Exception {
        final VerifyParams params = request.getVerifyParams();
        // Both the session id and the sequence number must equal the engine's values.
        if (engine.getSessionId() != params.getSessionId() || engine.getSequenceNumber() != params.getSequenceNumber()) {
            throw new EkmException(KeyExchangeSession.messages[1], (byte)127, 120);
        }
    }

    private KeyMessage buildResponseSet(ResponseSet responses) throws Exception {
        // Adds the settings' records to one context group by group in a fixed order: the three
        // type records, the KeyRecord2 entries, then the minus-seven and minus-six records.
        KeyContext context = new KeyContext();
        KeyRecordType1[] type1 = responses.getType1Records();
        KeyRecordType2[] type2 = responses.getType2Records();
        KeyRecordType3Alt[] type3 = responses.getType3AltRecords();
        KeyRecord2[] rec2 = responses.getKeyRecord2Records();
        KeyRecordTypeMinusSeven[] typeM7 = responses.getTypeMinusSevenRecords();
        KeyRecordTypeMinusSix[] typeM6 = responses.getTypeMinusSixRecords();
        for (int idx = 0; idx < type1.length; ++idx) {
            context.add(type1[idx]);
        }
        for (int idx = 0; idx < type2.length; ++idx) {
            context.add(type2[idx]);
        }
        for (int idx = 0; idx < type3.length; ++idx) {
            context.add(type3[idx]);
        }
        for (int idx = 0; idx < rec2.length; ++idx) {
            context.add(rec2[idx]);
        }
        for (int idx = 0; idx < typeM7.length; ++idx) {
            context.add(typeM7[idx]);
        }
        for (int idx = 0; idx < typeM6.length; ++idx) {
            context.add(typeM6[idx]);
        }
        return new KeyMessage(context);
    }

    private ClientParams buildKeyMessage(KeyParams engine) throws Exception {
        ClientParams outgoing = new ClientParams();
        outgoing.set(engine.getSessionId());
        outgoing.setSequenceNumber(engine.getSequenceNumber());
        outgoing.set(engine.getCapabilities());
        ProtocolVersion proto = new ProtocolVersion();
        // Protocol version field 14 plus the engine's protocol parameters.
        proto.set((short)14);
        proto.set(engine.getProtocolParameters());
        outgoing.set(proto);
        CertificateChain bootstrap = new CertificateChain();
        bootstrap.set(engine.getCertificateInfo());
        outgoing.set(bootstrap);
        ChainBlock chain = new ChainBlock();
        chain.setType((byte)4);
        // Encoded certificates are joined back to back in list order into a single chain value of
        // type 4; a null list stops the handshake.
        ArrayList certs = engine.getCertificateManager().getEncodedChain();
        if (certs == null) {
            throw new EkmException(KeyExchangeSession.messages[0], (byte)86, 199);
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        for (int idx = 0; idx < certs.size(); ++idx) {
            bao.write((byte[])certs.get(idx));
        }
        chain.setValue(bao.toByteArray());
        outgoing.set(chain);
        return outgoing;
    }

    private LengthEncoder buildServerResponse(KeyParams engine, HandshakeTranscript transcript) throws Exception {
        // The final message is built with the outbound key, cipher and MAC. It carries the session
        // id, the sequence number, the issuer of the first stored certificate (type 9), a header
        // of type 129 with sessionTag, one type-4 block per stored certificate, and then a
        // signature.
        LengthEncoder finalMsg = new LengthEncoder(engine.getCertificateManager(), engine.getSessionKey(), engine.getOutboundCipher(), engine.getOutboundMac());
        finalMsg.set(engine.getSessionId());
        finalMsg.setSequenceNumber(engine.getSequenceNumber());
        IssuerBlock issuer = new IssuerBlock();
        issuer.setType((byte)9);
        issuer.setValue(((X509Certificate)this.peerCertificates[0]).getIssuerX500Principal().getEncoded());
        finalMsg.set(issuer);
        final byte[] issuerDer = issuer.getValue();
        HeaderBlock header = HeaderBlock.create();
        header.set((short)129);
        header.set(KeyExchangeSession.sessionTag);
        finalMsg.set(header);
        for (int idx = 0; idx < this.peerCertificates.length; ++idx) {
            CertificateBlock certBlk = new CertificateBlock();
            certBlk.setType((byte)4);
            certBlk.setValue(((X509Certificate)this.peerCertificates[idx]).getEncoded());
            finalMsg.set(certBlk);
        }
        // Signing input, in this order: the first and third transcript messages, the low byte of
        // the second message's key info type, and a digest of the issuer DER made with the local
        // digest algorithm. The first stored certificate selects the signing key.
        final ByteArrayOutputStream transcriptBytes = new ByteArrayOutputStream();
        transcriptBytes.write(transcript.getFirstMessage().toBytes());
        transcriptBytes.write(transcript.getThirdMessage().toBytes());
        transcriptBytes.write(transcript.getSecondMessage().getKeyInfo().getType());
        transcriptBytes.write(engine.digest(engine.getLocalDigestAlgorithm(), issuerDer, 0, issuerDer.length));
        SignatureBlock seal = new SignatureBlock();
        seal.setType((byte)(engine.getLocalSignatureAlgorithm().getCode() & 0xFF));
        seal.setValue(engine.getCertificateManager().sign(KeyRecord.nameOf(engine.getLocalSignatureAlgorithm().getCode()), transcriptBytes.toByteArray(), this.peerCertificates[0]));
        finalMsg.set(seal);
        return finalMsg;
    }

    private byte[] deriveKey(int keyIdSize) {
        // The bit length is drawn from keyIdSize up to 256: for keyIdSize 160, remaining is 97,
        // nextInt yields 0 to 96, and the length is 160 to 256. BigInteger(bits, rnd) gives a
        // value below 2^bits, so leading zero bits can make the key shorter.
        int remaining = 256 - keyIdSize + 1;
        synchronized (KeyExchangeSession.random) {
            return RequestHandler.toUnsignedBytes(new BigInteger(keyIdSize + KeyExchangeSession.random.nextInt(remaining), KeyExchangeSession.random));
        }
    }

    static {
        final String[] array = new String[25];
        for (int index = 0; index < array.length; index++) {
            array[index] = deobfuscateString(deobfuscateChars(""));
        }
        messages = array;
        KeyExchangeSession.instanceCounter = 1;
        random = new SecureRandom();
        sessionTag = deobfuscateString(deobfuscateChars("")).getBytes();
    }

    /**
     * First step of unmasking an embedded string: a single character is XOR-ed with '*'.
     */
    private static char[] deobfuscateChars(final String in) {
        final char[] array = in.toCharArray();
        int length;
        do {
            length = array.length;
            // Arrays of two or more characters come back untouched.
            if (length >= 2) {
                return array;
            }
        } while (length == 0);
        array[0] ^= '*';
        return array;
    }

    /**
     * Second step of unmasking: XOR each character with a five-byte repeating key.
     */
    private static String deobfuscateString(final char[] array) {
        final int length = array.length;
        int i = 0;
        do {
            int n4;
            // The key position cycles with i % 5, so characters 0, 5 and 10 share the first key
            // character, and every fifth position uses 42.
            switch (i % 5) {
                case 0: {
                    n4 = 'i';
                    break;
                }
                case 1: {
                    n4 = 'W';
                    break;
                }
                case 2: {
                    n4 = '\"';
                    break;
                }
                case 3: {
                    n4 = 'X';
                    break;
                }
                default: {
                    n4 = 42;
                    break;
                }
            }
            array[i] = (char)(array[i] ^ n4);
            ++i;
        } while (i < length);
        // The result is interned, so equal texts share one String instance.
        return new String(array).intern();
    }
}
