package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.transport.listener.SocketConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The message layer over one connection. A message is its 5-byte header, the length of its body
 * (4 bytes, most significant first) and the body.
 *
 * The first message received after open is read by the routing handler, which picks the handler
 * that serves the connection; that handler's first receive gets the same message again.
 */
public class Transport {

	private static final String COMPONENT = "transport";

	private static final String CLASS_NAME = Transport.class.getName();

	private SocketConnection connection;

	private DataInputStream in;

	private DataOutputStream out;

	/** Whether the next message received is kept for the handler that serves the connection. */
	private boolean keepNext;

	private TransportMessage kept;

	private KMSDebug debug = KMSDebug.getInstance();

	private Transport(SocketConnection connection) {
		this.connection = connection;
	}

	public static Transport getInstance(SocketConnection connection) {
		return new Transport(connection);
	}

	public void open() throws IOException {
		in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
		keepNext = true;
	}

	public TransportMessage receive() throws KLMException {
		TransportMessage message = kept;
		if (message != null) {
			kept = null;
			return message;
		}
		try {
			byte[] header = new byte[MessageHeader.HEADER_SIZE];
			in.readFully(header);
			byte[] body = readBody(in.readInt());
			message = new TransportMessage(new MessageHeader(header), body);
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			debug.trace(COMPONENT, CLASS_NAME, "receive", e);
			throw new KLMException(e);
		}
		if (keepNext) {
			keepNext = false;
			kept = message;
		}
		return message;
	}

	/** Reads a body of the given length, growing the buffer only as bytes arrive. */
	private byte[] readBody(int length) throws IOException {
		byte[] body = new byte[Math.min(length, 8192)];
		int filled = 0;
		while (filled < length) {
			if (filled == body.length) {
				body = Arrays.copyOf(body, (int) Math.min(length, body.length * 2L));
			}
			in.readFully(body, filled, body.length - filled);
			filled = body.length;
		}
		return body;
	}

	public void send(TransportMessage message) throws IOException {
		byte[] body = message.getMessageBody();
		out.write(message.getMessageHeader().getHeader());
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	public void close() throws IOException {
		connection.close();
	}

	public int getPort() {
		return connection.getPort();
	}

	public InetAddress getInetAddress() {
		return connection.getInetAddress();
	}
}
