/*
 * Holds one tape drive's record as a map of named attributes. The map is filled by parsing a DER
 * SEQUENCE in which a serial number must come first and the later context-tagged fields are
 * optional. init must run first: it gets the debug tracer and passes the bytes to importData,
 * which fills entryMap through setSN, setWWName and setObject. Those three setters share one rule:
 * reject null, store the value, then stamp TimeStamp and set updated. getObject and
 * isValidEntryType check keys against the TAPEDRIVE_* names, which a static block builds through
 * decode.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

public class DriveTableEntry {

    /**
     * Keyed by the TAPEDRIVE_* names; importData stores byte arrays, strings or an X509Certificate
     * depending on the field. Only importData creates the map, once a serial number is read, so it
     * stays null until then.
     */
    public HashMap entryMap;

    /**
     * Reset to the current time by each successful setter; importData may then replace it with the
     * encoded UTC time from tag 18.
     */
    public Date TimeStamp;
    /**
     * deleted is assigned only from tag 20 of imported data, while updated is set true by every
     * successful setter and may then be replaced by the encoded boolean of tag 19.
     */
    public boolean deleted;
    public boolean updated;

    /**
     * Assigned once in the static block; these fourteen names are the ones isValidEntryType
     * accepts.
     */
    public static final String TAPEDRIVE_SN;
    public static final String TAPEDRIVE_WWN;
    public static final String TAPEDRIVE_CALIAS;
    public static final String TAPEDRIVE_ADDR;
    public static final String TAPEDRIVE_ALIAS1;
    public static final String TAPEDRIVE_ALIAS2;
    public static final String TAPEDRIVE_DRIVECERT;
    public static final String TAPEDRIVE_SYMALIAS;
    public static final String TAPEDRIVE_DEVICE_TYPE_NAME;
    public static final String TAPEDRIVE_DAK;
    public static final String TAPEDRIVE_DSK;
    public static final String TAPEDRIVE_HMAC;
    public static final String TAPEDRIVE_HMAC_SECRET;
    public static final String TAPEDRIVE_EXTRA_INFO;

    public static final int TAPEDRIVE_SIZE = 12;

    /**
     * Reading strings here works because the static block has filled the array before any instance
     * can be created.
     */
    private String className = strings[19];
    private KMSDebug debug;
    /**
     * Trace labels and exception messages, looked up by index 0 to 23 throughout the class.
     */
    private static final String[] strings;

    /**
     * Must be called before any other method, because it is the only place debug is assigned and
     * importData is what creates entryMap. Null input throws before any parsing.
     */
    public void init(byte[] importData) throws KLMException {
        debug = KMSDebug.getInstance();

        if (importData != null) {
            importData(importData);
        } else {
            throw new KLMException(strings[18]);
        }
    }

    /**
     * Returns the bytes stored under TAPEDRIVE_WWN, or null when the import met no tag 1 and
     * setWWName was never called.
     */
    public byte[] getWWName() throws KLMException {
        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[2]);
        
        // Checking with containsKey first lets the exit trace be written on both return paths.
        if (entryMap.containsKey(TAPEDRIVE_WWN)) {
            if (debug.isOn(strings[1]))
                debug.exit(strings[1], className, strings[2]);
            return (byte[]) entryMap.get(TAPEDRIVE_WWN);
        }
        
        if (debug.isOn(strings[1]))
            debug.exit(strings[1], className, strings[2]);
        return null;
    }

    /**
     * A null argument throws before anything changes, so TimeStamp and updated move only when a
     * value is actually stored.
     */
    public void setWWName(byte[] wwn) throws KLMException {
        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[4]);

        if (wwn != null) {
            entryMap.put(TAPEDRIVE_WWN, wwn);
            TimeStamp = new java.util.Date();
            updated = true;
        } else {
            throw new KLMException(strings[3]);
        }
        if (debug.isOn(strings[1]))
            debug.exit(strings[1], className, strings[4]);
    }

    /**
     * After a successful init this is non-null, because importData rejects input whose first
     * element is not a serial number.
     */
    public byte[] getSN() throws KLMException {
        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[13]);

        if (entryMap.containsKey(TAPEDRIVE_SN)) {
            if (debug.isOn(strings[1]))
                debug.exit(strings[1], className, strings[13]);
            return (byte[]) entryMap.get(TAPEDRIVE_SN);
        }
        if (debug.isOn(strings[1]))
            debug.exit(strings[1], className, strings[13]);
        return null;
    }

    /**
     * importData calls this first, so a fresh entry already has TimeStamp set and updated true
     * before the optional fields are read.
     */
    public void setSN(byte[] SN) throws KLMException {
        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[12]);

        if (SN != null) {
            entryMap.put(TAPEDRIVE_SN, SN);
            TimeStamp = new java.util.Date();
            updated = true;
        } else {
            throw new KLMException(strings[11]);
        }
        if (debug.isOn(strings[1]))
            debug.exit(strings[1], className, strings[12]);
    }

    /**
     * Walks the sequence once, in fixed tag order 0 to 9, then 16 to 22. Each optional block reads
     * the next element only after consuming the current one. When a field is absent, the same
     * element is simply compared against the next tag in the ladder.
     */
    private void importData(byte[] importData) throws KLMException {
        int objectTag = -1;

        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[9]);

        if (importData != null) {
            try {
                // The outer element must be a SEQUENCE; anything else ends in the strings[7]
                // exception.
                DerValue derValue = new DerValue(importData);
                if (derValue.getTag() == DerValue.tag_Sequence) {
                    // getData gives the sequence's content stream, and each getDerValue call reads
                    // the next element from it.
                    DerValue inSeq = derValue.getData().getDerValue();
                    // The low five bits of the identifier octet are the tag number: for example,
                    // 0xA0 gives 0 and 0xA1 gives 1.
                    objectTag = inSeq.getTag() & 0x1f;
                    if (objectTag == 0) {

                        byte[] serialNumValue = inSeq.getData().getOctetString();
                        if (serialNumValue != null) {
                            // Created only after the first element proves to be tag 0, so input
                            // that fails earlier leaves entryMap null.
                            entryMap = new HashMap(12);
                            setSN(serialNumValue);
                        } else {
                            throw new KLMException(strings[6]);
                        }
                    } else {
                        throw new KLMException(strings[5]);
                    }

                    // The remaining elements are optional and appear in ascending tag order.
                    inSeq = derValue.getData().getDerValue();
                    // The raw tag is kept, and each check below masks it again.
                    objectTag =  inSeq.getTag();
                    if ((objectTag & 0x1f) == 1) {
                        byte[] wwnValue = inSeq.getData().getOctetString();
                        if (wwnValue != null) {
                            setWWName(wwnValue);
                        }
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 2) {
                        String alias = inSeq.getData().getGeneralString();
                        if (alias != null)
                            setObject(TAPEDRIVE_CALIAS, alias);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 3) {
                        String address = inSeq.getData().getGeneralString();
                        if (address != null)
                            setObject(TAPEDRIVE_ADDR, address);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 4) {
                        String alias1 = inSeq.getData().getGeneralString();
                        if (alias1 != null)
                            setObject(TAPEDRIVE_ALIAS1, alias1);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 5) {
                        String alias2 = inSeq.getData().getGeneralString();
                        if (alias2 != null)
                            setObject(TAPEDRIVE_ALIAS2, alias2);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }
                    if ((objectTag & 0x1f) == 6) {

                        byte[] driveCert = null;
                        X509Certificate cert = null;
                        // This field may hold an explicit NULL instead of certificate bytes.
                        // peekByte inspects the identifier without consuming it, and getNull
                        // consumes the NULL so that no certificate is stored.
                        if (inSeq.getData().peekByte() == DerValue.tag_Null) {
                            inSeq.getData().getNull();
                            driveCert = null;
                        } else {
                            driveCert = inSeq.getData().getOctetString();
                        }

                        if (driveCert != null) {
                            CertificateFactory cf = null;
                            // The factory type comes from strings[10] and the result is cast to
                            // X509Certificate. Any parse or cast failure reaches the catch below
                            // and is rethrown as a KLMException.
                            cf = CertificateFactory.getInstance(strings[10]);
                            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(driveCert));
                            setObject(TAPEDRIVE_DRIVECERT, cert);
                        }
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }
                    if ((objectTag & 0x1f) == 7) {
                        // The DAK and DSK values are stored as raw byte arrays, unlike the alias
                        // fields, which are read as general strings.
                        byte[] dakValue = inSeq.getData().getOctetString();
                        if (dakValue != null)
                            setObject(TAPEDRIVE_DAK, dakValue);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }
                    if ((objectTag & 0x1f) == 8) {
                        byte[] dskValue = inSeq.getData().getOctetString();
                        if (dskValue != null)
                            setObject(TAPEDRIVE_DSK, dskValue);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 9) {
                        String hmac = inSeq.getData().getGeneralString();
                        if (hmac != null)
                            setObject(TAPEDRIVE_HMAC, hmac);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    // Tag numbers jump from 9 to 16 here; no block handles tags 10 to 15.
                    if ((objectTag & 0x1f) == 16) {
                        byte[] hmacSecretValue = inSeq.getData().getOctetString();
                        if (hmacSecretValue != null)
                            setObject(TAPEDRIVE_HMAC_SECRET, hmacSecretValue);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 17) {
                        byte[] extraInfoValue = inSeq.getData().getOctetString();
                        if (extraInfoValue != null)
                            setObject(TAPEDRIVE_EXTRA_INFO, extraInfoValue);
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 18) {
                        // Because tags 18 to 20 come after every setter call, the encoded
                        // timestamp and flags override the values those setters left.
                        TimeStamp = inSeq.getData().getUTCTime();
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 19) {
                        // The field's content wraps a nested BOOLEAN element, hence the extra
                        // getDerValue before getBoolean.
                        updated = inSeq.getData().getDerValue().getBoolean();
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }

                    if ((objectTag & 0x1f) == 20) {
                        deleted = inSeq.getData().getDerValue().getBoolean();
                        inSeq = derValue.getData().getDerValue();
                        objectTag =  inSeq.getTag();
                    }
                    // Only the string branch reads the next element for the tag 22 check; the NULL
                    // branch consumes its content and leaves objectTag unchanged.
                    if ((objectTag & 0x1f) == 21) {
                        String symAlias = null;
                        DerInputStream in = inSeq.getData();
                        if (in.peekByte() == DerValue.tag_Null) {
                            in.getNull();
                        } else {
                            symAlias = in.getGeneralString();
                            inSeq = derValue.getData().getDerValue();
                            objectTag =  inSeq.getTag();
                            if (symAlias != null)
                                setObject(TAPEDRIVE_SYMALIAS, symAlias);
                        }
                    }
                    // Tag 22 carries NULL content, which is consumed and not stored.
                    if ((objectTag & 0x1f) == 22) {
                        inSeq.getData().getNull();
                    }
                } else {
                    throw new KLMException(strings[7]);
                }
            } catch (Throwable throwable) {
                // The catch also covers the KLMExceptions thrown above, so every parse failure,
                // including this method's own, is printed and then rethrown wrapped in a new
                // KLMException.
                throwable.printStackTrace();
                throw new KLMException(throwable);
            }
        } else {
            throw new KLMException(strings[8]);
        }

        if (debug.isOn(strings[1]))
            debug.exit(strings[1], className, strings[9]);
    }

    /**
     * A null type returns null. A valid type returns the stored value, or null if none is stored,
     * and any other type throws strings[23]. Validation ignores case but the map lookup uses the
     * string as given, so a name that differs only in case passes the check and finds nothing.
     */
    public Object getObject(String entryType) throws KLMException {
        debug.entry(strings[1], className, strings[22] + entryType);

        if (entryType == null) {
            return null;
        } else if (isValidEntryType(entryType)) {
            if (entryMap.containsKey(entryType)) {
                debug.exit(strings[1], className, strings[21]);
                return entryMap.get(entryType);
            }
            debug.exit(strings[1], className, strings[20]);
            return null;
        }
        throw new KLMException(strings[23]);
    }

    /**
     * The checks run in a fixed order: a null type throws strings[16], an unknown type throws
     * strings[14], and null data throws strings[15]. Only a store that passes all three touches
     * TimeStamp and updated.
     */
    public void setObject(String entryType, Object entryData) throws KLMException {
        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[17]);

        if (entryType == null) {
            throw new KLMException(strings[16]);
        }

        // importData stores every field after WWN through this path. Its keys are the TAPEDRIVE_*
        // constants themselves, so they always pass this check.
        if (isValidEntryType(entryType)) {
            if (entryData != null) {
                entryMap.put(entryType, entryData);
                TimeStamp = new java.util.Date();
                updated = true;
            } else {
                throw new KLMException(strings[15]);
            }
            if (debug.isOn(strings[1]))
                debug.exit(strings[1], className, strings[17]);
        } else {
            throw new KLMException(strings[14]);
        }
    }

    /**
     * A null name gives false; any other name is compared, ignoring case, against the fourteen
     * TAPEDRIVE_* names.
     */
    public boolean isValidEntryType(String entryType) {
        boolean validEntry = false;

        if (debug.isOn(strings[1]))
            debug.entry(strings[1], className, strings[0]);

        if (entryType != null) {
            validEntry = entryType.equalsIgnoreCase(TAPEDRIVE_SN) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_WWN) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_CALIAS) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_ADDR) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_ALIAS1) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_ALIAS2) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_SYMALIAS) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_DRIVECERT) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_DAK) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_DSK) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_HMAC) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_HMAC_SECRET) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_EXTRA_INFO) ||
                    entryType.equalsIgnoreCase(TAPEDRIVE_DEVICE_TYPE_NAME);
        }
        if (debug.isOn(strings[1]))
            debug.exit(strings[1], className, strings[0]);
        return validEntry;
    }

    // Strings are stored XOR-masked with a five-value repeating key.
    private static String decode(String s) {
        // Each character is XORed with a key picked by its index modulo 5; index 7, for example,
        // gives 7 % 5 = 2 and key 15. Applying the same pass twice restores the input.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 60;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(cs).intern();
    }

    static {
        // Runs once at class load, before any instance exists; the final static fields must be
        // assigned here.
        TAPEDRIVE_HMAC = decode("");
        TAPEDRIVE_HMAC_SECRET = decode("");
        TAPEDRIVE_EXTRA_INFO = decode("");
        TAPEDRIVE_SYMALIAS = decode("");
        TAPEDRIVE_DSK = decode("");
        TAPEDRIVE_DAK = decode("");
        TAPEDRIVE_ADDR = decode("");
        TAPEDRIVE_ALIAS1 = decode("");
        TAPEDRIVE_SN = decode("");
        TAPEDRIVE_DEVICE_TYPE_NAME = decode("");
        TAPEDRIVE_WWN = decode("");
        TAPEDRIVE_CALIAS = decode("");
        TAPEDRIVE_ALIAS2 = decode("");
        TAPEDRIVE_DRIVECERT = decode("");

        // The array is filled locally and assigned to the final field only once all 24 entries are
        // set.
        String[] v = new String[24];
        v[0] = decode("");
        v[1] = decode("");
        v[2] = decode("");
        v[3] = decode("");
        v[4] = decode("");
        v[5] = decode("");
        v[6] = decode("");
        v[7] = decode("");
        v[8] = decode("");
        v[9] = decode("");
        v[10] = decode("");
        v[11] = decode("");
        v[12] = decode("");
        v[13] = decode("");
        v[14] = decode("");
        v[15] = decode("");
        v[16] = decode("");
        v[17] = decode("");
        v[18] = decode("");
        v[19] = decode("");
        v[20] = decode("");
        v[21] = decode("");
        v[22] = decode("");
        v[23] = decode("");
        strings = v;
    }
}
