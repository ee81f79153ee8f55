package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTable;
import com.ibm.tklm.keyserver.ekm.keygroups.KeyElement;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.PublicKey;
import java.util.LinkedList;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;

/* Handles the requests of one device: RequestHandler queues them, QueueDrainer answers them one by one. */
public class EkmLogicThread extends Thread {

	private static final String COMPONENT = "ekm";

	private static final String className = EkmLogicThread.class.getName();

	private KMSDebug debug = KMSDebug.getInstance();

	boolean running = true;

	/* requests of the device waiting for an answer */
	LinkedList pendingQueue = new LinkedList();

	/* the operation code of the last request answered */
	byte currentFlags = 0;

	/* sends the answers on the device's connection */
	RequestHandler keyUtil;

	EkmService keyServer;

	KeyCrypto crypto;

	public EkmLogicThread(Transport transport, EkmService keyServer, RequestHandler handler) {
		debug.entry(COMPONENT, className, "EkmLogicThread");
		this.keyServer = keyServer;
		this.keyUtil = handler;
		this.crypto = handler.translator;
		debug.exit(COMPONENT, className, "EkmLogicThread");
	}

	/* Drains the queue as the server subject. */
	@Override
	public void run() {
		debug.entry(COMPONENT, className, "run " + getName());
		try {
			Subject cs = ContextManagerFactory.getInstance().getServerSubject();
			ContextManagerFactory.getInstance().runAsSpecified(cs, new QueueDrainer(this));
		} catch (Exception e) {
			debug.trace(COMPONENT, className, "run", e);
		}
		debug.exit(COMPONENT, className, "run " + getName());
	}

	public void shutdown() {
		running = false;
	}

	public LinkedList getQueue() {
		return pendingQueue;
	}

	/*
	 * Answers one request of the device. The request is parsed and its signature checked; the key group
	 * of the device gives the key to serve, which KeyCrypto wraps with the public key of the key's
	 * certificate, and the key reply carries it. A request that cannot be answered gets a status reply
	 * through the handler and no key reply.
	 */
	byte[] processQuery(byte flags, byte[] query) {
		debug.entry(COMPONENT, className, "processQuery", new Object[] { toHexByte(flags) });
		EkmMessage request = null;
		try {
			request = new EkmMessage(query, crypto);
		} catch (KLMException e) {
			debug.trace(COMPONENT, className, "processQuery", e);
			int reason = 35;
			if (e.getMinor() == 1) {
				reason = 45;
			} else if (e.getMinor() == 2) {
				reason = 41;
			} else if (e.getMinor() == 20) {
				reason = 46;
			} else if (e.getMinor() == 22) {
				reason = 3;
			}
			keyUtil.sendError(query, (byte) -18, (byte) reason);
			debug.exit(COMPONENT, className, "processQuery", toHexByte((byte) reason));
			return null;
		}
		try {
			KeyMaterialBlock kb = request.getBuffer().getKeyBlock();
			EkmMessage2 info = request.getInfo();
			currentFlags = kb.getTypeCode();
			KLMDevice device = (KLMDevice) DriveTable.getDeviceEntry(kb.getIv(), null);
			KeyElement key = keyServer.getKeyGroupManager().getKey(device.getSymAlias(), keyServer.getPassword(),
					TKLMUtil.byteArrayToHexString(kb.getIv()), device);
			if (key == null) {
				keyUtil.sendError(query, (byte) -18, (byte) 35);
				debug.exit(COMPONENT, className, "processQuery", toHexByte((byte) 35));
				return null;
			}
			byte[] wrapped = crypto.wrapKeys(new PublicKey[] { key.getCertificate().getPublicKey() },
					(SecretKey) key.getKey())[0];
			byte[] id = key.getAlias().getBytes();
			EkmMessage reply = new EkmMessage(kb, info.getHeader(), info.getKeyBlock(), (byte) 0xe0, null, null, null,
					null, (byte) 0, id, kb.getAlgorithmCode(), wrapped, id, request.getPayload(), crypto);
			debug.exit(COMPONENT, className, "processQuery");
			return reply.getEncoded();
		} catch (Exception e) {
			debug.trace(COMPONENT, className, "processQuery", e);
			keyUtil.sendError(query, (byte) -18, (byte) 35);
			debug.exit(COMPONENT, className, "processQuery", toHexByte((byte) 35));
			return null;
		}
	}

	/* The byte as two hex digits. */
	public static String toHexByte(byte b) {
		return Integer.toHexString((b & 0xFF) | 0x100).substring(1).toUpperCase();
	}

	static KMSDebug getDebug(EkmLogicThread thread) {
		return thread.debug;
	}

	static String getClassName() {
		return className;
	}
}
