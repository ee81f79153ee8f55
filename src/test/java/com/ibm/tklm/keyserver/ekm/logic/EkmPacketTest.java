/*
 * Builds a record from a 12-byte and a 16-byte payload with flag and type bytes, then parses its
 * encoding back both at the start of an array and at an offset inside a larger one. It also checks
 * that a first payload one byte short is refused.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.tklm.common.exception.KLMException;

import org.junit.Test;

/**
 * The 0x1A 0x00 header record of a key block's attribute set.
 */
public class EkmPacketTest {

	@Test
	public void recordBuiltIsParsedBack() throws Exception {
		byte[] first = new byte[12];
		byte[] second = new byte[16];
		first[0] = 5;
		second[15] = 9;
		// Arguments three to five come back as flags 1, 0, 1 and the last as type 7; the 0 before
		// the type is not checked.
		EkmPacket built = new EkmPacket(first, second, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 7);
		EkmPacket parsed = new EkmPacket(built.getEncoded(), 0, built.getEncodedLength());
		assertArrayEquals(built.getEncoded(), parsed.getEncoded());
		assertEquals(7, parsed.getType());
		assertEquals(1, parsed.getFlag1());
		assertEquals(0, parsed.getFlag2());
		assertEquals(1, parsed.getFlag3());
		assertArrayEquals(first, parsed.getFirstPayload());
		assertArrayEquals(second, parsed.getSecondPayload());

		// the same record inside a larger buffer
		byte[] larger = new byte[2 * built.getEncodedLength()];
		// The record is copied into the second half, after as many zero bytes, and parsed from
		// that offset.
		System.arraycopy(built.getEncoded(), 0, larger, built.getEncodedLength(), built.getEncodedLength());
		parsed = new EkmPacket(larger, built.getEncodedLength(), built.getEncodedLength());
		assertArrayEquals(second, parsed.getSecondPayload());
	}

	@Test
	public void firstPayloadMustHave12Bytes() throws Exception {
		try {
			new EkmPacket(new byte[11], null, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		} catch (KLMException e) {
			assertEquals(3, e.getMinor());
			return;
		}
		throw new AssertionError("an 11-byte first payload was accepted");
	}
}
