package com.ibm.tklm.keyserver.ekm.logic.spike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The newer protocol's records: an attribute message of a key blob and the 40-byte record body.
 */
public class SpikeRecordTest {

	@Test
	public void attributeMessageBuiltIsParsedBack() throws Exception {
		byte[] data = new byte[16];
		data[15] = 7;
		SpikeMessage built = new SpikeMessage((byte) 3, (byte) 1, data);
		SpikeMessage parsed = new SpikeMessage(built.getEncoded(), 0);
		assertEquals(20, parsed.getTotalLength());
		assertArrayEquals(data, parsed.getData());
	}

	@Test
	public void bitFieldGivesTypeVersionAndFlag() throws Exception {
		byte[] raw = new byte[44];
		raw[0] = 13;
		raw[1] = 1;
		raw[3] = 40;
		raw[11] = (byte) 0x90; // type 2, version 0, flag 1
		raw[12] = 'A';
		SpikeRecord2 record = new SpikeRecord2(raw, 0);
		assertEquals(2, record.getType());
		assertEquals(0, record.getVersion());
		assertEquals(1, record.getFlag());
	}
}
