/*
 * Abstract base for migration components: each one supplies init, migrate, dumpStat and rollback,
 * and shares a set of string constants built at class load. Shared static state is alternateProps,
 * CURRENT_OS, MIG_LOG and DEFAULT_KS_NAME. Each instance also keeps device counters and
 * currentKeyStoreDefaultName for use by subclasses.
 */
package com.ibm.tklm.migration.ekm21;

import java.util.Properties;

public abstract class MigrateComp {

    /**
     * Each constant is built during class initialization by passing a literal through
     * toMaskedChars and then fromMaskedChars. Static fields are set in textual order, and the
     * helpers are static methods, so they can run before any field below exists.
     */
    public static final String TAPE_KS_PROVIDER = fromMaskedChars(toMaskedChars(""));

    public static final String TAPE_KS_TYPE = fromMaskedChars(toMaskedChars(""));

    public static final String TAPE_KS_FILE = fromMaskedChars(toMaskedChars(""));

    public static final String TAPE_KS_PASSWORD = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_KS_PASSWORD = fromMaskedChars(toMaskedChars(""));

    public static final String TAPE_KS_CLEAR_PASSWORD = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_KS_CLEAR_PASSWORD = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_TCP_PORT = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_SSL_PORT = fromMaskedChars(toMaskedChars(""));

    public static final String TYPE_PKCS11 = fromMaskedChars(toMaskedChars(""));

    public static final String DRIVETABLE_FILE = fromMaskedChars(toMaskedChars(""));

    public static final String KG_XML_FILE = fromMaskedChars(toMaskedChars(""));

    static final String METADATA_XML_FILE = fromMaskedChars(toMaskedChars(""));

    public static final String TYPE_DB2 = fromMaskedChars(toMaskedChars(""));

    /**
     * Not final, unlike the constants around it, so code in this package can reassign it at
     * runtime.
     */
    static String DEFAULT_KS_NAME = fromMaskedChars(toMaskedChars(""));

    public static final String KEYSTORE_ALIAS_DEFAULT = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_TS_NAME = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_TS_TYPE = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_KS_NAME = fromMaskedChars(toMaskedChars(""));

    public static final String TRANSPORT_KS_TYPE = fromMaskedChars(toMaskedChars(""));

    public static final String CONF_DEBUG = fromMaskedChars(toMaskedChars(""));

    public static final String CONF_DEBUG_OUTPUT_FILE = fromMaskedChars(toMaskedChars(""));

    public static final String STATUS_CHECK_KEYSTORE = fromMaskedChars(toMaskedChars(""));

    public static final String STATUS_SUCCESS = fromMaskedChars(toMaskedChars(""));

    public static final String SYMMETRIC_KEYSET = fromMaskedChars(toMaskedChars(""));

    public static final String DEFAULT_MIGRATE_GROUP = fromMaskedChars(toMaskedChars(""));

    public static final String OS_NAME_ZOS = fromMaskedChars(toMaskedChars(""));

    public static final String OS_NAME_OS390 = fromMaskedChars(toMaskedChars(""));

    /**
     * Has no initializer, so it stays null until some code assigns it.
     */
    public static String CURRENT_OS;

    public static final String EKM_WKG_DIR = fromMaskedChars(toMaskedChars(""));

    /**
     * One Properties object shared by every component; only the reference is final, so its entries
     * can still be added or changed.
     */
    public static final Properties alternateProps = new Properties();

    public static final String OLD_EKM_PROPERTIES_FILE = fromMaskedChars(toMaskedChars(""));

    public static final String ACCEPT_UNKNOWN_DRIVES = fromMaskedChars(toMaskedChars(""));

    public static final String DEFAULT_PRIMARY_CERTIFICATE = fromMaskedChars(toMaskedChars(""));

    public static final String DEFAULT_SECONDARY_CERTIFICATE = fromMaskedChars(toMaskedChars(""));

    public static final String CONFIG_KEYGROUP_XML_FILE = fromMaskedChars(toMaskedChars(""));

    public static final String AUDIT_METADATA_FILE_NAME = fromMaskedChars(toMaskedChars(""));

    /**
     * Per-instance device tallies that start at zero; they are protected so subclasses can update
     * them, and nothing in this class changes them.
     */
    protected int countDevicesUnknown = 0;

    protected int countDevicesJag = 0;

    protected int countDevicesLTO = 0;

    protected int countDevicesConflicted = 0;

    protected String currentKeyStoreDefaultName;

    /**
     * Stays null until assigned.
     */
    public static String MIG_LOG = null; 
    
    /**
     * Every concrete component must implement these four steps; each may throw any Exception, so
     * callers have to handle failure of any step.
     */
    public abstract void init() throws Exception;

    public abstract void migrate() throws Exception;

    public abstract void dumpStat() throws Exception;

    public abstract void rollback() throws Exception;

    // First decoding step: single-character strings get their only char xor-ed
    private static char[] toMaskedChars(String s) {
        // toCharArray returns a fresh array, so the xor below never alters the literal. Only a
        // length-one input is changed; with key 0x4D, a char 0x41 becomes 0x0C.
        char[] jChars = s.toCharArray();
        if (jChars.length != 1)
            return jChars;
        char key = (char) 0x4D;
        jChars[0] ^= key;

        return jChars;
    }

    // Second decoding step: xor every char with a five-char rolling key
    private static String fromMaskedChars(char[] chars) {
        // masked is the same array as chars, so it is changed in place rather than copied.
        char[] masked = chars;
        for (int i = 0; i < chars.length; ++i)
            switch (i % 5) {
            case 0:
                masked[i] ^= '9';
                break;

            case 1:
                masked[i] ^= 'e';
                break;

            case 2:
                masked[i] ^= 'J';
                break;

            case 3:
                masked[i] ^= 'u';
                break;

            default:
                masked[i] ^= 'M';
                break;
            }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(masked).intern();
    }

}
