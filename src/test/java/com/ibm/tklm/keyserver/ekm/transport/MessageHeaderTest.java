package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

import org.junit.Test;

/**
 * The 5-byte header in front of every message on a drive connection.
 */
public class MessageHeaderTest {

	@Test(expected = KLMException.class)
	public void unknownMajorTypeIsRejected() throws Exception {
		new MessageHeader(new MessageHeader(MessageHeader.FIRST_VERSION, (short) 0x0002, (short) 0).getHeader());
	}
}
