/*
 * Holds the request payload for operation 19: the identifier to revoke, a revocation reason with
 * an optional message, and an optional compromise date. Two value constructors differ only in
 * whether the date arrives as a Date or a Long. Both go through setCommonFields and turn any
 * KMIPException into an IllegalArgumentException. The parsing constructor fills the same fields
 * from tagged children. checkParsed requires the reason and, for reason codes 2 and 3, the
 * compromise date.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class KMIPRevokeRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPRevokeRequest.class.getName());
	private KMIPDataTextString uniqueIdentifier;
	private RevocationReason revocationReason;
	private KMIPDataDateTime compromiseOccurrenceDate;
	
	/**
	 * A Date that cannot be wrapped fails at once with IllegalArgumentException, before any field
	 * is set. A null Date leaves the compromise date unset.
	 */
	public KMIPRevokeRequest(String uid,Integer reason,String message,Date compromiseDate) {
		super();
		KMIPDataDateTime compromise = null;
		if (compromiseDate != null) {
			try {
				compromise = new KMIPDataDateTime(4325409,compromiseDate);
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format("Error constructing KMIP Date-Time object: {0}",e.getMessage()),e);
			}
		}
		try {
			setCommonFields(uid, reason, message, compromise);
		} catch (KMIPException e) {
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPRevokeRequest.4"),e.getMessage()),e); //$NON-NLS-1$
		}
	}

	public KMIPRevokeRequest(String uid,Integer reason,String message,Long compromiseDate) {
		super();
		KMIPDataDateTime compromise = null;
		if (compromiseDate != null) {			
			// The Long path builds the date-time object straight from the primitive value, with no
			// step here that throws a checked exception.
			compromise = new KMIPDataDateTime(4325409,compromiseDate.longValue());
		}
		try {
			setCommonFields(uid, reason, message, compromise);
		} catch (KMIPException e) {
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPRevokeRequest.4"),e.getMessage()),e); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the fields shared by both convenience constructors.
	 * @throws KMIPException 
	 */
	private void setCommonFields(String uid, Integer reason, String message,
			KMIPDataDateTime compromise) throws KMIPException {
		// The message is kept only inside the RevocationReason, so it is dropped when reason is
		// null. The compromise date is stored as given, including null.
		if (uid != null){
			this.uniqueIdentifier = new KMIPDataTextString(4325524,uid);
		}
		if (reason != null) {
			this.revocationReason = new RevocationReason(4325505, reason, message);
		}
		this.compromiseOccurrenceDate = compromise;
	}

	@SuppressWarnings("unchecked")
	public KMIPRevokeRequest(ParsingContext context,ArrayList<KMIPDataTypeObject> children,int start,int end)throws KMIPException{
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Reads children from start to end, end excluded; null entries are logged and skipped.
		for (int i = start; i < end;) {
			KMIPDataTypeObject child = children.get(i++);
			if (child == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = child.getTag();
			switch (tag) {
			case 4325524:
				if (writeValue(this.uniqueIdentifier,tag))
				this.uniqueIdentifier = child.getDataTextString(tag);
				break;
			case 4325505:
				if (writeValue(this.revocationReason,tag))
					this.revocationReason = new RevocationReason(context, child.getDataStruct(tag));
				break;
			case 4325409:
				if (writeValue(this.compromiseOccurrenceDate,tag))
					this.compromiseOccurrenceDate = child.getDataDateTime(tag);
				break;
			default:
				handleUnrecognized(context,child);
				break;
			}
		}
	}

	/**
	 * The order matters: the null check guards the reason-code reads below, and checkAllFields
	 * runs before the code is compared. For example, reason 2 with no compromise date throws code
	 * 7, while reason 2 with a date passes.
	 */
	public void checkParsed() throws KMIPException {
		//It is mandatory 
		if(this.revocationReason == null)
		{
			throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REVOCATION_REASON"));
		}
		this.revocationReason.checkAllFields();
		
		//It is mandatory if  Revocation Reason is Compromised.		
		if((2 == this.revocationReason.getReasonCode().intValue() ||
				3 == this.revocationReason.getReasonCode().intValue()) && this.compromiseOccurrenceDate == null ){
			throw new KMIPException(7,"If Revocation Reason is Compromised, Compromise Occurence Date must be specified");
		}

	}

	/**
	 * @return the uniqueIdentifier
	 */
	public String getUniqueIdentifier() {
		return this.uniqueIdentifier == null ? null : this.uniqueIdentifier.getValue();
	}
	
	public RevocationReason getRevocationReason(){
		return this.revocationReason;
	}
	
	/**
	 * @return the revocationReasonCode
	 */
	public Integer getRevocationReasonCode() {
		// Returns null when no reason was supplied or parsed, instead of failing on the missing
		// object.
		return this.revocationReason == null ? null : this.revocationReason.getReasonCode();
	}
	
	/**
	 * @return the revocationReasonMessage
	 */
	public String getRevocationReasonMessage() {
		return this.revocationReason == null ? null : this.revocationReason.getMessage();
	}
	
	/**
	 * @return the compromiseOccurrenceDate
	 */
	public Long getCompromiseOccurrenceDate() {
		// Returns the stored date-time value as a Long, or null when no compromise date is set.
		return this.compromiseOccurrenceDate == null ? null : this.compromiseOccurrenceDate.getValue();
	}
	
	public int getOperation() {
		return 19;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Children are emitted as identifier, reason structure and compromise date, and absent
		// fields are skipped.
		ArrayList childs = new ArrayList();
		if (this.uniqueIdentifier != null){
			childs.add(this.uniqueIdentifier);
		}
		if (this.revocationReason != null){
			childs.add(this.revocationReason.getKMIPData());
		}
		if (this.compromiseOccurrenceDate != null){
			childs.add(this.compromiseOccurrenceDate);
		}
		return childs;
	}
	public String toOnelineString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("KMIPRevokeRequest").append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier,"")); 
		// When revocationReason is null the call throws, and the catch renders the tag with a null
		// value instead, so the string is still produced.
		try {
			sb.append(Utilities.getVariableValueAsString(4325505, this.revocationReason.getKMIPData()));
		} catch (Exception e) {
			sb.append(Utilities.getVariableValueAsString(4325505, null));
		}
		sb.append(Utilities.getVariableValueAsString(4325409,this.compromiseOccurrenceDate));
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}	
}
