package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Request Header (0x420077) or Response Header (0x42007A) of a KMIP message. The kind comes from
 * the structure's tag; the fields are those of the KMIP specification, each optional here and
 * checked by checkParsed.
 */
public class KMIPHeader {

	/**
	 * Protocol version of the headers createRequestHeader builds; KMIPMessage.init sets it from
	 * KMIPVersionMajor/KMIPVersionMinor.
	 */
	static KMIPProtocolVersion defaultVersion = new KMIPProtocolVersion(1, 0);

	private boolean request;
	private KMIPProtocolVersion protocolVersion;
	private KMIPDataInteger maxResponseSize;
	private KMIPDataBoolean asynchronousIndicator;
	private KMIPCredential authenticationCredential;
	private KMIPDataEnumeration batchErrorContinuationOption;
	private KMIPDataBoolean batchOrderOption;
	private KMIPDataDateTime timeStamp;
	private KMIPDataInteger batchCount;

	private KMIPHeader(boolean request, KMIPProtocolVersion version) {
		this.request = request;
		this.protocolVersion = version;
	}

	/**
	 * Parses a header structure. Fields may come in any order; null entries are skipped, a repeated
	 * field follows Utilities.writeValue and an unknown one goes to KMIPConfig.ignoreUnknownFields.
	 */
	public KMIPHeader(KMIPDataTypeObject header) throws KMIPException {
		int headerTag = header.getTag();
		if (headerTag != 0x420077 && headerTag != 0x42007A) {
			throw new KMIPException(4, MessageFormat.format("Header tag neither REQUEST_HEADER nor RESPONSE_HEADER: {0}",
					Utilities.intToHex(headerTag)));
		}
		request = (headerTag == 0x420077);
		String fieldName = KMIPText.getFieldName(request ? "KMIPText.FIELD_REQUEST_HEADER" : "KMIPText.FIELD_RESPONSE_HEADER");
		KMIPConfig config = KMIPConfig.getInstance();
		ParsingContext context = config.getParsingContext();

		ArrayList<KMIPDataTypeObject> fields = header.getDataStruct(headerTag).getValue();
		int size = (fields == null) ? 0 : fields.size();
		for (int i = 0; i < size; i++) {
			KMIPDataTypeObject field = fields.get(i);
			if (field == null) {
				continue;
			}
			int tag = field.getTag();
			switch (tag) {
				case 0x420069: // protocol version
					if (Utilities.writeValue(protocolVersion, tag)) {
						protocolVersion = new KMIPProtocolVersion(context, field.getDataStruct(tag));
						context.setHeader(this);
					}
					break;
				case 0x420050: // maximum response size
					if (Utilities.writeValue(maxResponseSize, tag))
						maxResponseSize = field.getDataInteger(tag);
					break;
				case 0x420007: // asynchronous indicator
					if (Utilities.writeValue(asynchronousIndicator, tag))
						asynchronousIndicator = field.getDataBoolean(tag);
					break;
				case 0x42000C: // authentication
					if (Utilities.writeValue(authenticationCredential, tag))
						authenticationCredential = config.getBaseObjectParser(context).parseAuthentication(context,
								field.getDataStruct(tag));
					break;
				case 0x42000E: // batch error continuation option
					if (Utilities.writeValue(batchErrorContinuationOption, tag))
						batchErrorContinuationOption = field.getDataEnum(tag);
					break;
				case 0x420010: // batch order option
					if (Utilities.writeValue(batchOrderOption, tag))
						batchOrderOption = field.getDataBoolean(tag);
					break;
				case 0x420092: // time stamp
					if (Utilities.writeValue(timeStamp, tag))
						timeStamp = field.getDataDateTime(tag);
					break;
				case 0x42000D: // batch count
					if (Utilities.writeValue(batchCount, tag))
						batchCount = field.getDataInteger(tag);
					break;
				default:
					config.ignoreUnknownFields(context, field, fieldName);
					break;
			}
		}
	}

	/**
	 * A request header of the default protocol version, without a batch count; KMIPMessage sets
	 * the count from its batch items.
	 */
	public static KMIPHeader createRequestHeader() {
		return new KMIPHeader(true, defaultVersion);
	}

	/**
	 * A response header answering the given request header: same protocol version (the default one
	 * without a request) and the current time as time stamp.
	 */
	public static KMIPHeader createResponseHeader(KMIPHeader requestHeader) {
		KMIPProtocolVersion version = defaultVersion;
		if (requestHeader != null && requestHeader.getProtocolVersion() != null) {
			version = requestHeader.getProtocolVersion();
		}
		KMIPHeader header = new KMIPHeader(false, version);
		header.timeStamp = new KMIPDataDateTime(0x420092, System.currentTimeMillis() / 1000L);
		return header;
	}

	/**
	 * Protocol Version and Batch Count are required in both kinds of header.
	 */
	public void checkParsed() throws KMIPException {
		if (protocolVersion == null) {
			throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION"));
		}
		protocolVersion.checkParsed();
		if (batchCount == null) {
			throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_BATCH_COUNT"));
		}
	}

	public boolean isRequest() {
		return request;
	}

	public KMIPProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(KMIPProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * The Batch Count field; 0 while it is not set.
	 */
	public int getBatchCount() {
		return (batchCount == null) ? 0 : batchCount.getValue();
	}

	public void setBatchCount(int count) {
		batchCount = new KMIPDataInteger(0x42000D, count);
	}

	boolean hasBatchCount() {
		return batchCount != null;
	}

	public Integer getMaxResponseSize() {
		return (maxResponseSize == null) ? null : maxResponseSize.getValue();
	}

	public void setMaxResponseSize(Integer size) {
		maxResponseSize = (size == null) ? null : new KMIPDataInteger(0x420050, size);
	}

	public Boolean getAsynchronousIndicator() {
		return (asynchronousIndicator == null) ? null : asynchronousIndicator.getValue();
	}

	public void setAsynchronousIndicator(Boolean asynchronous) {
		asynchronousIndicator = (asynchronous == null) ? null : new KMIPDataBoolean(0x420007, asynchronous);
	}

	public KMIPCredential getAuthenticationCredential() {
		return authenticationCredential;
	}

	public void setAuthenticationCredential(KMIPCredential credential) {
		authenticationCredential = credential;
	}

	public Integer getBatchErrorContinuationOption() {
		return (batchErrorContinuationOption == null) ? null : batchErrorContinuationOption.getValue();
	}

	public void setBatchErrorContinuationOption(Integer option) {
		batchErrorContinuationOption = (option == null) ? null : new KMIPDataEnumeration(0x42000E, option);
	}

	public Boolean getBatchOrderOption() {
		return (batchOrderOption == null) ? null : batchOrderOption.getValue();
	}

	public void setBatchOrderOption(Boolean order) {
		batchOrderOption = (order == null) ? null : new KMIPDataBoolean(0x420010, order);
	}

	/**
	 * The Time Stamp in seconds since the epoch, or null.
	 */
	public Long getTimeStampLong() {
		return (timeStamp == null) ? null : timeStamp.getValue();
	}

	/**
	 * The header structure, fields in the order of the KMIP specification; unset ones are left out.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct header = new KMIPDataStruct(request ? 0x420077 : 0x42007A);
		if (protocolVersion != null) {
			header.add(protocolVersion.getKMIPDataTypeObject());
		}
		header.add(maxResponseSize);
		header.add(asynchronousIndicator);
		if (authenticationCredential != null) {
			header.add(authenticationCredential.getKMIPDataTypeObject());
		}
		header.add(batchErrorContinuationOption);
		header.add(batchOrderOption);
		header.add(timeStamp);
		header.add(batchCount);
		return header;
	}

	@Override
	public String toString() {
		return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), 0);
	}
}
