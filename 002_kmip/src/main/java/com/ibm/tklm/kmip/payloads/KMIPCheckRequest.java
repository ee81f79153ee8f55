/*
 * Represents a request payload made of four optional fields: an identifier, a long count, an
 * integer usage mask and an interval lease time. Values arrive either as Java objects, each
 * wrapped only when non-null, or from a slice of parsed items matched by tag.
 * getKMIPDataTypeObjects emits the present fields in a fixed order. The getters unwrap them and
 * return null for any absent field.
 */
package com.ibm.tklm.kmip.payloads;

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

public class KMIPCheckRequest extends KMIPRequestPayload {
    private static Logger logger = Logger.getLogger(KMIPCheckRequest.class.getName());

    /**
     * Each field is null when absent; nothing here requires any of them.
     */
    private KMIPDataTextString uniqueIdentifier;
    private KMIPDataLongInteger count;
    private KMIPDataInteger usageMask;
    private KMIPDataInterval leaseTime;

    /**
     * No check runs after wrapping, so a request with all four arguments null is accepted and
     * encodes to an empty list.
     */
    public KMIPCheckRequest(String uniqueIdentifier, Long count, Integer usageMask, Integer leaseTime) {
        if (uniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
        }

        if (count != null) {
            this.count = new KMIPDataLongInteger(4325526, count);
        }

        if (usageMask != null) {
            this.usageMask = new KMIPDataInteger(4325420, usageMask);
        }

        if (leaseTime != null) {
            // The lease time is passed in as an Integer but stored as an interval object under its
            // own tag.
            this.leaseTime = new KMIPDataInterval(4325449, leaseTime);
        }
    }

    /**
     * Scans items from startIndex up to but not including endIndex. Null entries are logged and
     * skipped, and an endIndex beyond items.size() makes ArrayList.get throw.
     */
    public KMIPCheckRequest(ParsingContext parsingContext, ArrayList<KMIPDataTypeObject> items, int startIndex, int endIndex) throws KMIPException {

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
                    // writeValue receives the current field, null until the tag is first matched,
                    // and the assignment happens only when it returns true; the other three cases
                    // do the same.
                    if (writeValue(uniqueIdentifier, datatag)) {
                        this.uniqueIdentifier = dataObject.getDataTextString(datatag);
                    }
                    break;
                }
                case 4325526: {
                    if (writeValue(count, datatag)) {
                        this.count = dataObject.getDataLongInteger(datatag);
                    }
                    break;
                }
                case 4325420: {
                    if (writeValue(usageMask, datatag)) {
                        this.usageMask = dataObject.getDataInteger(datatag);
                    }
                    break;
                }
                case 4325449: {
                    if (writeValue(leaseTime, datatag)) {
                        this.leaseTime = dataObject.getDataInterval(datatag);
                    }
                    break;
                }
                default: {
                    // Tags other than the four above are handed to handleUnrecognized with the
                    // parsing context.
                    handleUnrecognized(parsingContext, dataObject);
                }
            }
        }
    }

    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    /**
     * Returns the same value as getUsageLimitsCount by delegating to it.
     */
    public Long getCurrentCount() {
        return this.getUsageLimitsCount();
    }

    public Long getUsageLimitsCount() {
        if (count == null) {
            return null;
        }
        return this.count.getValue();
    }

    /**
     * Returns the same value as getCryptographicUsageMask by delegating to it.
     */
    public Integer getUsageMask() {
        return this.getCryptographicUsageMask();
    }

    public Integer getCryptographicUsageMask() {
        if (usageMask == null) {
            return null;
        }
        return this.usageMask.getValue();
    }

    public Integer getLeaseTime() {
        if (this.leaseTime == null) {
            return null;
        }
        return this.leaseTime.getValue();
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // The initial capacity of 1 only sizes the backing array; the list grows as up to four
        // fields are added in the order identifier, count, mask, lease time.
        ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>(1);

        // Optional fields
        if (this.uniqueIdentifier != null) {
            items.add(this.uniqueIdentifier);
        }
        if (count != null) {
            items.add(this.count);
        }
        if (usageMask != null) {
            items.add(this.usageMask);
        }
        if (leaseTime != null) {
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
        sb.append("KMIPCheckRequest");
        sb.append(" { ");
        // Only the identifier is appended unconditionally, with an empty-string third argument;
        // the other three appear only when set.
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
