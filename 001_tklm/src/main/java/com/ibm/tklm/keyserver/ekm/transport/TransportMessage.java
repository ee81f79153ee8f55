package com.ibm.tklm.keyserver.ekm.transport;

/**
 * One message of a transport connection: its 5-byte header and its body.
 */
public class TransportMessage {

	private MessageHeader header;

	private byte[] body;

	public TransportMessage(MessageHeader header, byte[] body) {
		this.header = header;
		this.body = body;
	}

	public MessageHeader getMessageHeader() {
		return header;
	}

	public byte[] getMessageBody() {
		return body;
	}

	/**
	 * The name of the message's type, for the trace.
	 */
	public String getMessage() {
		return MessageHeader.typeToString(header.getMinorType());
	}
}
