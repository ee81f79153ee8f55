/*
 * Holds the last request, handshake request and server response seen, one slot each. Each update
 * overload replaces its own slot, so a later message of the same kind overwrites the earlier one,
 * and each getter gives null until its slot is set.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The messages of the handshake so far that the signatures cover.
 */
public class KeyState {

	private RequestMessage requestMessage;

	private HandshakeRequest handshakeRequest;

	private ServerResponse serverResponse;

	public void update(RequestMessage message) {
		requestMessage = message;
	}

	public void update(HandshakeRequest message) {
		handshakeRequest = message;
	}

	public void update(ServerResponse message) {
		serverResponse = message;
	}

	public RequestMessage getRequestMessage() {
		return requestMessage;
	}

	public HandshakeRequest getHandshakeRequest() {
		return handshakeRequest;
	}

	public ServerResponse getServerResponse() {
		return serverResponse;
	}
}
