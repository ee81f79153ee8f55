/*
 * Wraps one accepted Socket: each stream getter, address getter, port getter and close passes
 * straight to that socket, and configure only attaches the listener's Config to the connection.
 */
package com.ibm.tklm.keyserver.ekm.transport.listener;

import com.ibm.tklm.common.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connection accepted by the socket listener.
 */
public class SocketConnection {

	private Socket socket;

	private Config config;

	public SocketConnection(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Keeps the listener's configuration with the connection.
	 */
	public void configure(Config config) {
		this.config = config;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	/**
	 * The peer's remote port, as Socket.getPort gives it, not the local port the listener accepted
	 * on.
	 */
	public int getPort() {
		return socket.getPort();
	}

	public void close() throws IOException {
		socket.close();
	}
}
