package com.ibm.tklm.keyserver.ekm.drivetable.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file drive table: read from its file when initialised, packs of entries merged into it or
 * replacing it, entries created, added and deleted.
 */
public class FileDriveTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Date OLDER = new Date(1500000000000L);

	private static final Date NEWER = new Date(1600000000000L);

	@Test
	public void tableReadsItsFileAndMergesAndReplacesPacks() throws Exception {
		File file = tmp.newFile("drivetable");
		FileOutputStream out = new FileOutputStream(file);
		out.write(pack(entry("SN-A", OLDER, false, false), entry("SN-B", OLDER, false, false)));
		out.close();
		FileDriveTable table = table(file);
		assertNotNull(table.findEntry(sn("SN-A"), null));
		assertNotNull(table.findEntry(sn("SN-B"), null));

		// a newer update replaces an entry, a deletion marks it, an unknown entry is added
		table.mergeEntries(pack(entry("SN-A", NEWER, true, false), entry("SN-B", NEWER, false, true),
				entry("SN-C", NEWER, false, false)));
		assertEquals(NEWER, table.findEntry(sn("SN-A"), null).getTimeStamp());
		assertTrue(table.findEntry(sn("SN-B"), null).isDeleted());
		assertNotNull(table.findEntry(sn("SN-C"), null));
		// an older update does not replace the newer entry
		table.mergeEntries(pack(entry("SN-A", OLDER, true, false)));
		assertEquals(NEWER, table.findEntry(sn("SN-A"), null).getTimeStamp());

		table.replaceEntries(pack(entry("SN-D", NEWER, false, false)));
		assertNull(table.findEntry(sn("SN-A"), null));
		assertNotNull(table.findEntry(sn("SN-D"), null));
	}

	@Test
	public void createdEntryIsAddedOnceAndReplacesOnlyADeletedOne() throws Exception {
		FileDriveTable table = table(new File(tmp.getRoot(), "none"));
		DriveTableEntry entry = table.createEntry(sn("SN-E"), null, null);
		assertEquals("SN-E", new String(entry.getSN()));
		table.addEntry(entry);
		assertTrue(table.containsEntry(sn("SN-E"), null));
		// a property equal to the stored one, under the hidden (empty) key that holds the serial number
		Map<String, Object> serial = Collections.<String, Object>singletonMap("", sn("SN-E"));
		assertNotNull(table.findEntry(sn("SN-E"), serial));
		assertTrue(table.containsEntry(sn("SN-E"), serial));
		assertTrue(entry.equalsEntry("", sn("SN-E")));
		assertFalse(entry.equalsEntry("", sn("SN-F")));
		try {
			table.addEntry(table.createEntry(sn("SN-E"), null, null));
			fail("a second active entry of a serial number is refused");
		} catch (KLMException e) {
		}
		table.deleteEntry(sn("SN-E"));
		assertTrue(table.findEntry(sn("SN-E"), null).isDeleted());
		table.addEntry(table.createEntry(sn("SN-E"), null, null));
		assertFalse(table.findEntry(sn("SN-E"), null).isDeleted());
	}

	@Test
	public void persistKeepsTheTableFile() throws Exception {
		File file = tmp.newFile("persisted");
		FileOutputStream out = new FileOutputStream(file);
		out.write(pack(entry("SN-H", OLDER, false, true)));
		out.close();
		table(file).persist();
		assertTrue(file.exists());
	}

	@Test
	public void entryWithAnAliasKeepsItsStoredStamp() throws Exception {
		KeyStoreEntry entry = new KeyStoreEntry();
		entry.init(entry("SN-G", OLDER, false, false, new DERGeneralString("drive-7")));
		assertEquals(OLDER, entry.getTimeStamp());
		assertFalse(entry.isUpdated());
	}

	/* A table initialised with a configuration that names its file under the hidden (empty) key. */
	private FileDriveTable table(File file) throws Exception {
		Config config = Config.getInstance("FileDriveTableTest." + file.getName());
		config.init(new File(tmp.getRoot(), file.getName() + ".properties").getPath());
		config.add("", file.toURI().toURL().toString());
		FileDriveTable table = new FileDriveTable();
		table.init(config, Audit.getInstance());
		return table;
	}

	private static byte[] sn(String serial) {
		return serial.getBytes();
	}

	/* An entry as KeyStoreEntry exports it: serial number, time stamp, updated, deleted. */
	private static byte[] entry(String serial, Date time, boolean updated, boolean deleted) throws Exception {
		return entry(serial, time, updated, deleted, DERNull.INSTANCE);
	}

	/* The same with the alias (or NULL) of tag 21; an alias is followed by the closing NULL. */
	private static byte[] entry(String serial, Date time, boolean updated, boolean deleted, ASN1Encodable alias)
			throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(true, 0, new DEROctetString(sn(serial))));
		v.add(new DERTaggedObject(true, 18, new DERUTCTime(time)));
		v.add(new DERTaggedObject(true, 19, ASN1Boolean.getInstance(updated)));
		v.add(new DERTaggedObject(true, 20, ASN1Boolean.getInstance(deleted)));
		v.add(new DERTaggedObject(true, 21, alias));
		if (alias != DERNull.INSTANCE)
			v.add(new DERTaggedObject(true, 22, DERNull.INSTANCE));
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}

	/* Entries each after its length, as the table's file and packs hold them. */
	private static byte[] pack(byte[]... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (byte[] entry : entries) {
			out.writeInt(entry.length);
			out.write(entry);
		}
		return bytes.toByteArray();
	}
}
