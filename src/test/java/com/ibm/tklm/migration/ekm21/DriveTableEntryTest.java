/*
 * Checks that DriveTableEntry.init reads a DER record built with Bouncy Castle: the serial number
 * as an octet string under tag 0, a UTC time under tag 18, two booleans under tags 19 and 20 that
 * map to updated and deleted, and a null under tag 22. MigrateTest writes the bytes of record()
 * into its drive table.
 */
package com.ibm.tklm.migration.ekm21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.common.exception.KLMException;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.junit.Test;

/**
 * A drive-table record read by DriveTableEntry.
 */
public class DriveTableEntryTest {
	/**
	 * getBytes uses the platform charset, but the assertions compare against this same array, so
	 * the charset does not change the outcome.
	 */
	static final byte[] SERIAL = "0000078A1234".getBytes();
	/**
	 * A UTC time keeps whole seconds only; 1700000000000 ms divides by 1000 with no remainder, so
	 * the parsed time equals this Date exactly.
	 */
	static final Date STAMP = new Date(1700000000000L);

	/** A record: serial number, time stamp, not updated, deleted, and the closing null. */
	static byte[] record() throws Exception {
		return new DERSequence(new ASN1Encodable[] {new DERTaggedObject(0, new DEROctetString(SERIAL)),
			new DERTaggedObject(18, new DERUTCTime(STAMP)), new DERTaggedObject(19, ASN1Boolean.FALSE),
			new DERTaggedObject(20, ASN1Boolean.TRUE), new DERTaggedObject(22, DERNull.INSTANCE)}).getEncoded();
	}

	@Test
	public void readsRecord() throws Exception {
		DriveTableEntry entry = new DriveTableEntry();
		entry.init(record());
		assertArrayEquals(SERIAL, entry.getSN());
		assertEquals(STAMP, entry.TimeStamp);
		assertFalse(entry.updated);
		assertTrue(entry.deleted);

		// a certificate element that holds NULL is no certificate
		entry = new DriveTableEntry();
		// The second record has no tags 18 to 20 and puts NULL under tag 6; only the serial number
		// is checked.
		entry.init(new DERSequence(new ASN1Encodable[] {new DERTaggedObject(0, new DEROctetString(SERIAL)),
			new DERTaggedObject(6, DERNull.INSTANCE), new DERTaggedObject(22, DERNull.INSTANCE)}).getEncoded());
		assertArrayEquals(SERIAL, entry.getSN());
	}

	@Test(expected = KLMException.class)
	public void refusesRecordThatIsNoSequence() throws Exception {
		// A bare octet string is not a sequence, so init must throw KLMException.
		new DriveTableEntry().init(new DEROctetString(SERIAL).getEncoded());
	}
}
