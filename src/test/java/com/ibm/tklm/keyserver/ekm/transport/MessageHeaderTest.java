package com.ibm.tklm.keyserver.ekm.transport;

import static org.junit.Assert.assertEquals;

import com.ibm.tklm.common.exception.KLMException;

import org.junit.Test;

/**
 * The 5-byte header in front of every message on a drive connection.
 */
public class MessageHeaderTest {

	@Test
	public void headerWrittenIsReadBack() throws Exception {
		MessageHeader written = new MessageHeader(MessageHeader.FIRST_VERSION, MessageHeader.TAPE_DRIVE_MAJOR_TYPE,
				MessageHeader.TAPE_DRIVE_MINOR_TYPE_SPIKE);
		MessageHeader read = new MessageHeader(written.getHeader());
		assertEquals(MessageHeader.FIRST_VERSION, read.getVersion());
		assertEquals(MessageHeader.TAPE_DRIVE_MAJOR_TYPE, read.getMajorType());
		assertEquals(MessageHeader.TAPE_DRIVE_MINOR_TYPE_SPIKE, read.getMinorType());
	}

	@Test(expected = KLMException.class)
	public void unknownMajorTypeIsRejected() throws Exception {
		new MessageHeader(new MessageHeader(MessageHeader.FIRST_VERSION, (short) 0x0002, (short) 0).getHeader());
	}
}
