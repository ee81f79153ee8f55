/*
 * Models a response payload in two shapes. A success carries only an identifier. A failure is
 * built from a KMIPCheckException and carries the count, usage mask and lease time together with a
 * result message. getResultStatus and getResultReason derive the outcome from whether any of those
 * three fields is set, and checkParsed rejects a payload that mixes the two shapes or has neither.
 * Parsing fills the same fields by tag from a slice of items and only logs a mixed payload.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCheckResponse extends KMIPResponsePayload {
    private static Logger logger = Logger.getLogger(KMIPCheckResponse.class.getName());

    private KMIPDataTextString uniqueIdentifier;
    private KMIPDataLongInteger count;
    private KMIPDataInteger usageMask;
    private KMIPDataInterval leaseTime;

    /**
     * Set only by the exception constructor, so getResultMessage returns null for payloads built
     * any other way, including parsed ones.
     */
    private String resultMessage;

    /**
     * Wraps the identifier without a null test and produces the success shape, for which
     * getResultStatus returns 0.
     */
    public KMIPCheckResponse(String uniqueIdentifier) throws KMIPException {
        this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
    }

    /**
     * Copies the three values and the message from the exception and wraps each non-null value,
     * leaving the identifier null. If all three values are null, getResultStatus returns 0 and
     * checkParsed throws code 7 for the missing identifier.
     */
    public KMIPCheckResponse(KMIPCheckException ex) {
        Long count = ex.getCount();
        Integer usageMask = ex.getUsageMask();
        Integer leaseTime = ex.getLeaseTime();
        this.resultMessage = ex.getResultMessage();

        if (count != null) {
            this.count = new KMIPDataLongInteger(4325526, count);
        }

        if (usageMask != null) {
            this.usageMask = new KMIPDataInteger(4325420, usageMask);
        }

        if (leaseTime != null) {
            this.leaseTime = new KMIPDataInterval(4325449, leaseTime);
        }
    }

    /**
     * Scans items from startIndex up to but not including endIndex, logging and skipping null
     * entries.
     */
    public KMIPCheckResponse(ParsingContext parsingContext, ArrayList<KMIPDataTypeObject> items, int startIndex, int endIndex) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), this.isRequest()));
        int currIndex = startIndex;

        while (currIndex < endIndex) {
            KMIPDataTypeObject dataObject = items.get(currIndex++);
            if (dataObject == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int datatag = dataObject.getTag();
            switch (datatag) {
                case 4325524: {
                    // writeValue gets the current field, null before the first match, and gates
                    // the assignment; the other three cases follow the same pattern.
                    if (writeValue(this.uniqueIdentifier, datatag)) {
                        this.uniqueIdentifier = dataObject.getDataTextString(datatag);
                    }
                    break;
                }
                case 4325526: {
                    if (writeValue(this.count, datatag)) {
                        this.count = dataObject.getDataLongInteger(datatag);
                    }
                    break;
                }
                case 4325420: {
                    if (writeValue(this.usageMask, datatag)) {
                        this.usageMask = dataObject.getDataInteger(datatag);
                    }
                    break;
                }
                case 4325449: {
                    if (writeValue(this.leaseTime, datatag)) {
                        this.leaseTime = dataObject.getDataInterval(datatag);
                    }
                    break;
                }
                default: {
                    handleUnrecognized(parsingContext, dataObject);
                    // Here continue has the same effect as break, because the switch is the last
                    // statement in the loop body.
                    continue;
                }
            }
        }//end while

        // A payload holding both an identifier and any failure field is only logged here;
        // checkParsed is where it gets rejected, with code 4.
        boolean otherFieldsExist = (this.count != null || this.usageMask != null || this.leaseTime != null);
        if (otherFieldsExist && this.uniqueIdentifier != null) {
            logger.error(Messages.getString("KMIPCheckResponse.0")); //$NON-NLS-1$
        }
    }

    /**
     * Worked cases: count set and no identifier returns normally; count set together with an
     * identifier throws code 4; nothing set throws code 7; identifier alone passes. The
     * three-field test comes first, so a failure payload never needs an identifier.
     */
    @Override
    public void checkParsed() throws KMIPException {

        boolean otherFieldsExist = (this.count != null || this.usageMask != null || this.leaseTime != null);
        if (otherFieldsExist) {
            if (uniqueIdentifier == null) {
                return;
            }
            throw new KMIPException(4, Messages.getString("KMIPCheckResponse.0")); //$NON-NLS-1$
        }

        if (this.uniqueIdentifier == null) {
            throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }
    }

    /**
     * The status is 1 whenever any of count, usage mask or lease time is set, even if an
     * identifier is also present, and 0 otherwise; the identifier itself plays no part.
     */
    @Override
    public int getResultStatus() {
        boolean otherFieldsExist = (this.count != null || this.usageMask != null || this.leaseTime != null);
        if (otherFieldsExist) {
            return 1;
        }
        return 0;
    }

    @Override
    public Integer getResultReason() {
        // Reason 12 goes only with status 1; for status 0 the method returns null.
        if (this.getResultStatus() == 1) {
            return 12;
        }
        return null;
    }

    @Override
    public String getResultMessage() {
        return this.resultMessage;
    }

    public String getUniqueIdentifier() {
        if (this.uniqueIdentifier != null) {
            return this.uniqueIdentifier.getValue();
        }
        return null;
    }

    public Integer getLeaseTime() {
        if (this.leaseTime == null) {
            return null;
        }
        return this.leaseTime.getValue();
    }

    public Integer getCryptographicUsageMask() {
        if (this.usageMask == null) {
            return null;
        }
        return this.usageMask.getValue();
    }

    /**
     * Delegates to getUsageLimitsCount and returns the same value.
     */
    public Long getUsageLimitsCurrentCount() {
        return this.getUsageLimitsCount();
    }

    public Long getUsageLimitsCount() {
        if (this.count != null) {
            return this.count.getValue();
        }
        return null;
    }

    /**
     * Emits only the present fields, in the order identifier, count, mask, lease time; a failure
     * payload built from an exception therefore has no identifier entry.
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>();

        // Optional fields
        if (this.uniqueIdentifier != null) {
            items.add(this.uniqueIdentifier);
        }
        if (this.count != null) {
            items.add(this.count);
        }
        if (this.usageMask != null) {
            items.add(this.usageMask);
        }
        if (this.leaseTime != null) {
            items.add(this.leaseTime);
        }
        return items;
    }

    @Override
    public int getOperation() {
        return 9;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPCheckResponse");
        sb.append(" { ");
        // The identifier is always appended, with an empty-string third argument, while the other
        // three are added only when set.
        sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier, ""));
        if (count != null) {
            sb.append(Utilities.getVariableValueAsString(4325526, this.count));
        }
        if (usageMask != null) {
            sb.append(Utilities.getVariableValueAsString(4325420, this.usageMask));
        }
        if (leaseTime != null) {
            sb.append(Utilities.getVariableValueAsString(4325449, this.leaseTime));
        }
        sb.append(" } ");

        return sb.toString();
    }
}
