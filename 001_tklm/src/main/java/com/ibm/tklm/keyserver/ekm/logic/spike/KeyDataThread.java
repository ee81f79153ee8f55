package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.handshake.EkmException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.EkmLogicThread;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.util.LinkedList;

import javax.security.auth.Subject;

/*
 * Handles the messages of one device of the newer protocol: SpikeLogic queues them, DispatchLoop
 * answers them one by one through the device's own key exchange session.
 */
public class KeyDataThread extends Thread {

	private static final String COMPONENT = "ekm";

	private static final String logTag = KeyDataThread.class.getName();

	private KMSDebug debug = KMSDebug.getInstance();

	boolean running = true;

	/* messages of the device waiting for an answer */
	LinkedList pending = new LinkedList();

	/* the name of the device, from its last message */
	String keyName;

	/* sends the answers and status messages on the device's connection */
	SpikeLogic connection;

	KeyCrypto crypto;

	ProtocolSession session;

	public KeyDataThread(Transport transport, EkmService service, SpikeLogic connection) throws KLMException {
		debug.entry(COMPONENT, logTag, "KeyDataThread");
		this.connection = connection;
		this.crypto = connection.crypto;
		try {
			session = new ProtocolSession(new KeyContext(crypto, service));
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			throw new KLMException(e);
		}
		debug.exit(COMPONENT, logTag, "KeyDataThread");
	}

	/* Drains the queue as the server subject. */
	@Override
	public void run() {
		debug.entry(COMPONENT, logTag, "run " + getName());
		try {
			Subject subject = ContextManagerFactory.getInstance().getServerSubject();
			ContextManagerFactory.getInstance().runAsSpecified(subject, new DispatchLoop(this));
		} catch (Exception e) {
			debug.trace(COMPONENT, logTag, "run", e);
		}
		debug.exit(COMPONENT, logTag, "run " + getName());
	}

	public void shutdown() {
		running = false;
	}

	public LinkedList getQueue() {
		return pending;
	}

	/*
	 * Answers one message of the device: the session takes the key exchange message the block carries,
	 * and its answer goes back in a key block reply. A message that cannot be answered gets a status
	 * message and no reply.
	 */
	byte[] processBytes(String name, byte[] message) {
		debug.entry(COMPONENT, logTag, "processBytes", new Object[] { name });
		byte reason;
		try {
			SpikePacket packet = new SpikePacket(message);
			keyName = SpikeLogic.convertDkiToAlias(packet.getBlob().getIv());
			new KeyBlockDecoder(message, crypto, session, packet.getBlob().getStatus());
			byte[] reply = new KeyBlockEncoder(packet, session.getCurrentMessageBytes(), crypto).getBytes();
			debug.exit(COMPONENT, logTag, "processBytes");
			return reply;
		} catch (EkmException e) {
			debug.trace(COMPONENT, logTag, "processBytes", e);
			reason = e.getCode();
		} catch (KLMException e) {
			debug.trace(COMPONENT, logTag, "processBytes", e);
			if (e.getMinor() == 1) {
				reason = 45;
			} else if (e.getMinor() == 2) {
				reason = 41;
			} else if (e.getMinor() == 20) {
				reason = 46;
			} else if (e.getMinor() == 3) {
				reason = 3;
			} else {
				reason = 35;
			}
		} catch (Exception e) {
			debug.trace(COMPONENT, logTag, "processBytes", e);
			reason = 35;
		}
		connection.statusMessage(message, (byte) 5, (byte) 0xEE, reason);
		debug.exit(COMPONENT, logTag, "processBytes", getReasonText(reason));
		return null;
	}

	/* The message of a reason code, looked up by the code in hex. */
	static String getReasonText(byte reason) {
		return getMessages().getString(EkmLogicThread.toHexByte(reason));
	}

	static PropertyResource getMessages() {
		return ErrorMessages.getBundle();
	}

	static KMSDebug getDebug(KeyDataThread thread) {
		return thread.debug;
	}

	static String getLogTag() {
		return logTag;
	}
}
