/*
 * Exercises KMIP messages end to end. Create requests built from the same five template attributes
 * are encoded and decoded through TTLV, XML and JSON; the decoded tree must equal the original
 * before it is parsed back into a message, and its fields are checked. A response built from a
 * parsed request's header is round-tripped the same way. Malformed input must fail in the decoder
 * or the parser, and the per-version utilities must name what their version knows and report the
 * rest as unknown.
 */
package com.ibm.tklm.kmip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.decoder.JSONDecoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.decoder.XMLDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.JSONEncoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.encoder.XMLEncoder;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.util.Dialects;
import com.ibm.tklm.kmip.util.Dialects.BigIntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.BooleanFormat;
import com.ibm.tklm.kmip.util.Dialects.DateTimeFormat;
import com.ibm.tklm.kmip.util.Dialects.EnumerationFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.IntegerMaskFormat;
import com.ibm.tklm.kmip.util.Dialects.IntervalFormat;
import com.ibm.tklm.kmip.util.Dialects.LongIntegerFormat;
import com.ibm.tklm.kmip.util.Dialects.NameFormat;
import com.ibm.tklm.kmip.util.Dialects.StructureFormat;
import com.ibm.tklm.kmip.util.Dialects.TagFormat;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.kmip.util.Utilitiesv11;
import com.ibm.tklm.kmip.util.Utilitiesv12;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class KMIPMessageTest {

	/**
	 * Passed into the Activation Date attribute and expected back unchanged after every encoding.
	 */
	private static final long ACTIVATION = 1700000000L;

	/** Names as tags, enumerations and masks as names, numbers in decimal, structures untyped. */
	private static final Dialects CAMELCASE = new Dialects(BigIntegerFormat.HEXSTRING, BooleanFormat.TF,
			DateTimeFormat.ISO8601, EnumerationFormat.CAMELCASE, IntegerFormat.NUMBER, IntegerMaskFormat.CAMELCASE,
			IntervalFormat.NUMBER, LongIntegerFormat.NUMBER, NameFormat.INCLUDE, TagFormat.CAMELCASE,
			StructureFormat.OMIT);

	/** Template attributes of an AES-256 key for encryption and decryption, named name. */
	private static KMIPAttribute[] aes256(String name) throws KMIPException {
		// The assertions read the attributes by position, so this order must stay.
		return new KMIPAttribute[] { new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(0, 3)),
				new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(0, 256)),
				new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(0, 12)),
				new KMIPAttribute("Activation Date", null, new KMIPDataDateTime(0, ACTIVATION)),
				new KMIPAttribute("Name", null, new Name(name, 1)) };
	}

	/** Encodes the message, decodes the bytes to the same tree and parses it. */
	private static KMIPMessage roundTrip(KMIPMessage message, Encoder encoder, Decoder decoder) throws Exception {
		KMIPDataStruct struct = message.getKMIPStruct();
		// The decoded tree is compared with equals, so every encoding must keep each value and
		// type; only then is it parsed.
		KMIPDataTypeObject decoded = decoder.decode(new ByteArrayInputStream(encoder.encode(struct)));
		assertEquals(struct, decoded);
		return KMIPConfig.getInstance().getParser().parseMessage(decoded);
	}

	@Test
	public void createRequestBatchRoundTripsInTtlvXmlAndJson() throws Exception {
		KMIPMessage request = KMIPMessage.emptyRequestMessage();
		// addRequest returns the unique message ID of each batch item; the IDs are compared with
		// the parsed items.
		byte[][] ids = { request.addRequest(KMIPMessage.create(2, null, aes256("key-1"))),
				request.addRequest(KMIPMessage.create(2, null, aes256("key-2"))) };

		// Encoders and decoders are paired by index; the XML and JSON decoders take no dialect and
		// must read both the default output and the CAMELCASE one.
		Encoder[] encoders = { new TTLVEncoder(), new XMLEncoder(), new XMLEncoder(CAMELCASE), new JSONEncoder(),
				new JSONEncoder(CAMELCASE) };
		Decoder[] decoders = { new TTLVDecoder(), new XMLDecoder(), new XMLDecoder(), new JSONDecoder(),
				new JSONDecoder() };
		for (int e = 0; e < encoders.length; e++) {
			KMIPMessage parsed = roundTrip(request, encoders[e], decoders[e]);
			parsed.checkParsed();
			assertTrue(parsed.isRequest());
			assertEquals(2, parsed.getHeader().getBatchCount());
			for (int i = 0; i < 2; i++) {
				KMIPBatchItem item = parsed.getBatchItems().get(i);
				// Each item keeps operation 1 and its own message ID from the request.
				assertEquals(Integer.valueOf(1), item.getOperation());
				assertArrayEquals(ids[i], item.getUniqueMessageID());
				KMIPCreateRequest payload = (KMIPCreateRequest) item.getPayload();
				assertEquals(Integer.valueOf(2), payload.getObjectType());
				KMIPAttribute[] attributes = payload.getAttributes();
				// The attribute values come back in the order aes256 built them, with each item's
				// own name.
				assertEquals(3, attributes[0].getValueDataEnumeration().getValue());
				assertEquals(256, attributes[1].getValueDataInteger().getValue());
				assertEquals(12, attributes[2].getValueDataInteger().getValue());
				assertEquals(ACTIVATION, attributes[3].getValueDataDateTime().getValue());
				assertEquals("key-" + (i + 1), ((Name) attributes[4].getValue()).getName());
			}
		}
		// The XML decoder reports the forms it read, for the answer to be written alike.
		XMLDecoder xml = (XMLDecoder) decoders[2];
		// decoders[2] read the output of encoders[2], the CAMELCASE XML encoder, so it reports
		// camel-case tags and enumerations.
		assertEquals(TagFormat.CAMELCASE, xml.getDialects().getTagFormat());
		assertEquals(EnumerationFormat.CAMELCASE, xml.getDialects().getEnumerationFormat());
	}

	@Test
	public void serverResponseRoundTrips() throws Exception {
		// The request is round-tripped first so the response header is built from a parsed header.
		KMIPMessage request = roundTrip(KMIPMessage.create(2, null, aes256("key-1")), new TTLVEncoder(),
				new TTLVDecoder());
		ArrayList<KMIPBatchItem> items = new ArrayList<KMIPBatchItem>();
		items.add(new KMIPBatchItem(1, null, new KMIPCreateResponse(2, "KEY-1", null)));
		// createResponseHeader takes the request header; the checks below find the protocol
		// version copied and a time stamp set.
		KMIPMessage response = new KMIPMessage(KMIPHeader.createResponseHeader(request.getHeader()), items);

		KMIPMessage parsed = roundTrip(response, new TTLVEncoder(), new TTLVDecoder());
		parsed.checkParsed();
		assertFalse(parsed.isRequest());
		assertEquals(request.getHeader().getProtocolVersion(), parsed.getHeader().getProtocolVersion());
		assertNotNull(parsed.getHeader().getTimeStampLong());
		assertEquals(Integer.valueOf(0), parsed.getBatchItems().get(0).getResultStatus());
		KMIPCreateResponse payload = (KMIPCreateResponse) Utilities.getSingleBatchItemPayload(parsed, 1);
		assertEquals("KEY-1", payload.getUniqueIdentifier());
	}

	@Test
	public void malformedMessagesGiveTheParserReason() throws Exception {
		KMIPDataStruct good = KMIPMessage.create(2, null, aes256("key-1")).getKMIPStruct();
		// Truncated TTLV: the stream ends inside the message.
		byte[] ttlv = new TTLVEncoder().encode(good);
		try {
			// Cutting the last 8 bytes leaves the message shorter than its encoded lengths
			// declare, and the decoder throws DecoderException.
			new TTLVDecoder().decode(new ByteArrayInputStream(Arrays.copyOf(ttlv, ttlv.length - 8)));
			fail();
		} catch (DecoderException e) {
			// expected
		}
		// A header cut short of its Batch Count.
		KMIPDataStruct header = (KMIPDataStruct) good.getValue().get(0);
		// The first element of the message structure is the header; its last element is dropped in
		// place, so good itself becomes malformed.
		header.getValue().remove(header.getValue().size() - 1);
		try {
			KMIPConfig.getInstance().getParser().parseMessage(good);
			fail();
		} catch (KMIPException e) {
			// The parser reports the failure through the exception's result reason, here 4.
			assertEquals(4, e.getResultReason());
		}
	}

	@Test
	public void tagAndEnumerationNamesPerVersion() {
		assertEquals("Unique Identifier", Utilitiesv11.getTagAsString(0x420094));
		assertEquals("Symmetric Key", Utilitiesv11.getEnumerationAsString(0x420057, 2));
		// Key Value Present and the PGP Key object type came with KMIP 1.2.
		assertEquals("Key Value Present", Utilitiesv12.getTagAsString(0x4200BB));
		// Tag 0x420057 with value 9 is named by the 1.2 table.
		assertEquals("PGP Key", Utilitiesv12.getEnumerationAsString(0x420057, 9));
		// The 1.1 utilities return text containing unknown, rather than failing, for a tag or
		// value their version lacks.
		assertTrue(Utilitiesv11.getTagAsString(0x4200BB).contains("unknown"));
		assertTrue(Utilitiesv11.getEnumerationAsString(0x420057, 9).contains("enumeration value unknown"));
		// An unknown value is reported the same way by the 1.2 utilities.
		assertTrue(Utilitiesv12.getEnumerationAsString(0x420028, 0x7777).contains("enumeration value unknown"));
	}
}
