/*
 * Answers status queries for a key server. For each of four device families it combines that
 * family's device-type attributes with the devices registered through the device service into a
 * set of boolean flags. It also reports engine startup states, transport and feature settings read
 * from configuration, and a KMIP flag fetched through reflection. Every property key, the config
 * instance name and the reflective class and method names come from a string table that the static
 * initializer builds once. The constructor's init call fills the static debug, config and
 * device-service fields that most methods read, so an instance must exist before those methods are
 * called, and each new instance reassigns the shared fields.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSStatusInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.keyserver.ekm.EKMServer;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class KSStatusInterfaceImpl extends KSStatusInterface {

    /**
     * Shared tracer set by init; only getKMIPStatus uses it, to trace a reflective failure before
     * rethrowing.
     */
    static KMSDebug debug = null;
    /**
     * Shared configuration set by init and read by the transport, SPIKE and KMIP property methods;
     * until a constructor has run it is null and those methods fail.
     */
    static Config config = null;

    /**
     * Assigned exactly once by the static initializer, before the table slots are filled, and
     * passed to the tracer as the class argument.
     */
    static final String CLASSNAME;
    /**
     * Device service that the four family-status methods use for type attributes, the device list
     * and type lookups; it is null until init has run.
     */
    static DeviceService devService = null;

    /**
     * Twenty-one strings filled by the static initializer: slots 0 to 2 are transport config keys,
     * slot 3 names the config instance, slots 13 and 16 name the reflectively invoked class and
     * method, and the rest are attribute, result and config keys.
     */
    private static final String[] lookupTable;

    // decodes the class name first, then the lookup table entries 0..20
    static {
        // Every decoded string is written into this array, which becomes lookupTable once the loop
        // ends at slot 20.
        String[] table = new String[21];
        String[] target = table;
        int index = 0;
        // Holds the encoded form of the current entry; each state transition resets it before the
        // next entry is decoded.
        String encoded = "";
        // The step value picks where the next decoded string goes: 20 means the class name, -1
        // falls to the default branch, and 0 to 19 each write one table slot.
        int step = 20;
        String className = null;
        // Each pass of this labelled loop decodes one entry; the switch below either continues it
        // with a new step or leaves it after the last slot.
        decode: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // The inner loop alternates between transforming one character when check is false and
            // testing whether every character is done when check is true; a one-character entry
            // starts by transforming, and longer ones start with the test.
            boolean check = length != 1;
            while (true) {
                if (!check) {
                    int at = pos;
                    while (true) {
                        char c = chars[at];
                        int key;
                        // The key cycles through five values by character position, so characters
                        // 0 and 5 share a key, as do 1 and 6, and so on.
                        switch (pos % 5) {
                            case 0:
                                key = 47;
                                break;
                            case 1:
                                key = 94;
                                break;
                            case 2:
                                key = 126;
                                break;
                            case 3:
                                key = 73;
                                break;
                            default:
                                key = 35;
                                break;
                        }
                        // XOR is its own inverse, so applying the same position-based key once
                        // restores each character; each character is transformed exactly once
                        // because pos advances after every change.
                        chars[at] = (char) (c ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    check = true;
                    continue;
                }
                // When pos reaches the length, every character has been transformed and the entry
                // is complete; an empty entry reaches this point at once with nothing transformed.
                if (length <= pos) {
                    // Interning makes each table string share the JVM's canonical instance for
                    // equal text.
                    String decoded = new String(chars).intern();
                    // Order traced from the starting step of 20: the class name comes first, then
                    // the default branch fills slot 0, and case k fills slot k+1, so case 0 fills
                    // slot 1 and case 19 fills slot 20 and ends.
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            target = table;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[index] = decoded;
                            target = table;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            target[index] = decoded;
                            target = table;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            target[index] = decoded;
                            target = table;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            target[index] = decoded;
                            target = table;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue decode;
                        case 14:
                            target[index] = decoded;
                            target = table;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue decode;
                        case 15:
                            target[index] = decoded;
                            target = table;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue decode;
                        case 16:
                            target[index] = decoded;
                            target = table;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue decode;
                        case 17:
                            target[index] = decoded;
                            target = table;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue decode;
                        case 18:
                            target[index] = decoded;
                            target = table;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue decode;
                        case 19:
                            target[index] = decoded;
                            // Leaving the outer loop here is the only exit, so all 21 slots and
                            // the class name are set before the finals below are assigned.
                            break decode;
                        case 20:
                            className = decoded;
                            encoded = "";
                            step = -1;
                            continue decode;
                        // Reached only with step -1, right after the class name; index is still 0
                        // here, so this writes slot 0 and moves on to slot 1.
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                check = false;
            }
        }
        CLASSNAME = className;
        lookupTable = table;
    }

    public KSStatusInterfaceImpl() throws KLMException {
        // Construction fails with KLMException if any shared dependency cannot be set up, so a
        // successfully built instance always has config and devService assigned.
        init();
    }

    private void init() throws KLMException {
        // initialize Config , DeviceService and debug

        try {
            debug = KMSDebug.getInstance();
            // The config instance must be fetched by name before init loads the file into it;
            // reversing the two calls would load into an object that does not exist yet.
            config = Config.getInstance(lookupTable[3]);
            config.init(TKLMUtil.getConfigFile());
            devService = ServiceFactory.getDeviceService();
        } catch (Exception e) {
            // Only the localized message survives; the original exception type and stack trace are
            // not passed on.
            throw new KLMException(e.getLocalizedMessage());
        }
    }

    /**
     * SSL and LDAP flags count as enabled whenever their attribute exists, even if it is empty,
     * while the mode attribute is numeric: value 1 sets the ISKLM flag, value 2 sets the SP flag,
     * and a missing value counts as 0 and sets neither. A non-numeric mode makes Integer.parseInt
     * throw NumberFormatException, which escapes unwrapped.
     */
    public Properties getJagStatus(KLMUserSession ksess) throws KLMException {
        KLMDevice dev;
        Properties devTypeAttributes = devService.getDeviceTypeAttributes(ksess, KLMDeviceType.DefaultDeviceType.TS3592.ordinal());

        String isSSLEnabledStr = (String) devTypeAttributes.getProperty(lookupTable[8]);
        String isLdapEnabledStr = (String) devTypeAttributes.getProperty(lookupTable[6]);
        boolean isSSLEnabled = isSSLEnabledStr != null ? true : false;
        boolean isLdapEnabled = isLdapEnabledStr != null ? true : false;

        String isSKLMStr = (String) devTypeAttributes.getProperty(lookupTable[4]);
        int isSKLM = (isSKLMStr != null) ? Integer.parseInt(isSKLMStr) : 0;
        boolean isISKLM = (isSKLM == 1) ? true : false;
        boolean isSPEnabled = (isSKLM == 2) ? true : false;
        boolean isJagEnabled = false;
        Hashtable<String,Object> ht = new Hashtable<String,Object>();
        ht.put(lookupTable[11],KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName());
        // get the devices for the session
        Collection<KLMDevice> devices= devService.listDevices(ksess, (String) null);

        if ( devices != null && !devices.isEmpty())
        {

            // Every registered device is checked, with no early exit; one device whose type
            // resolves to the TS3592 base family is enough to set the flag, and devices whose type
            // lookup returns null are skipped.
            Iterator iter = devices.iterator();

            while (iter.hasNext()) {

                dev = (KLMDevice) (iter.next());
                int type = dev.getDeviceType();
                KLMDeviceType devType = devService.lookupDeviceType(ksess, type);
                if ( devType != null)
                {
                    int family = devType.getBaseDeviceFamily();
                    if ( family == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal())
                    {
                        isJagEnabled = true;
                    }
                }

            }
        }
        // The result holds Boolean values rather than strings, so callers must use get rather than
        // getProperty, which returns null for non-string values.
        Properties props = new Properties();
        props.put(lookupTable[9], isSSLEnabled);
        props.put(lookupTable[7], isLdapEnabled);
        props.put(lookupTable[5], isISKLM);
        props.put(lookupTable[12], isSPEnabled);
        props.put(lookupTable[10], isJagEnabled);
        return props;
    }

    /**
     * Same flow as getJagStatus, but for the DS8K device type and base family; for example, a mode
     * attribute of 1 yields ISKLM true and SP false.
     */
    public Properties getDs8kStatus(KLMUserSession ksess) throws KLMException {
        KLMDevice dev;

        Properties devTypeAttributes = devService.getDeviceTypeAttributes(ksess, KLMDeviceType.DefaultDeviceType.DS8K.ordinal());
        String isSSLEnabledStr = (String) devTypeAttributes.getProperty(lookupTable[8]);
        String isLdapEnabledStr = (String) devTypeAttributes.getProperty(lookupTable[6]);
        boolean isSSLEnabled = isSSLEnabledStr != null ? true : false;
        boolean isLdapEnabled = isLdapEnabledStr != null ? true : false;

        String isSKLMStr = (String) devTypeAttributes.getProperty(lookupTable[4]);
        int isSKLM = (isSKLMStr != null) ? Integer.parseInt(isSKLMStr) : 0;
        boolean isISKLM = (isSKLM == 1) ? true : false;
        boolean isSPEnabled = (isSKLM == 2) ? true : false;
        boolean isDSEnabled = false;
        Hashtable<String,Object> ht = new Hashtable<String,Object>();
        ht.put(lookupTable[11],KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName());
        // get the devices for the session
        Collection<KLMDevice> devices= devService.listDevices(ksess, (String) null);
        // A null or empty device list leaves the DS8K flag false, and so does a list in which no
        // device's type resolves to the DS8K family.
        if ( devices != null && !devices.isEmpty())
        {
            Iterator iter = devices.iterator();

            while (iter.hasNext()) {

                dev = (KLMDevice) (iter.next());
                int type = dev.getDeviceType();
                KLMDeviceType devType = devService.lookupDeviceType(ksess, type);
                if ( devType != null)
                {
                    int family = devType.getBaseDeviceFamily();
                    if ( family == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal())
                    {
                        isDSEnabled = true;
                    }
                }

            }
        }
        Properties props = new Properties();
        props.put(lookupTable[9], isSSLEnabled);
        props.put(lookupTable[7], isLdapEnabled);
        props.put(lookupTable[5], isISKLM);
        props.put(lookupTable[12], isSPEnabled);
        props.put(lookupTable[10], isDSEnabled);
        return props;
    }

    /**
     * Unlike the SSL and LDAP flags above, the PD flag needs a non-empty value: a missing or empty
     * attribute leaves it false. The result has four entries and no SSL or LDAP flags.
     */
    public Properties getLTOStatus(KLMUserSession ksess) throws KLMException {
        KLMDevice dev;
        Properties devTypeAttributes = devService.getDeviceTypeAttributes(ksess, KLMDeviceType.DefaultDeviceType.LTO.ordinal());
        
        String LTOPDFlag = (String) devTypeAttributes.getProperty(lookupTable[18]);
        boolean isLTOPDEnabled = false;
        if (LTOPDFlag != null && LTOPDFlag.toString().length() > 0) {
            isLTOPDEnabled = true;
        } 
        String s_isSKLM = (String) devTypeAttributes.getProperty(lookupTable[4]);
        int i_isSKLM = (s_isSKLM != null) ? Integer.parseInt(s_isSKLM) : 0;
        boolean isISKLM = (i_isSKLM == 1) ? true : false;
        boolean isSPEnabled = (i_isSKLM == 2) ? true : false;
        boolean isLTOEnabled = false;
        // get the devices for the session
        Collection<KLMDevice> devices= devService.listDevices(ksess, (String) null);
        // The family scan matches LTO devices only; for example, a list holding one DS8K and one
        // LTO device sets the flag because of the LTO entry.
        if ( devices != null && !devices.isEmpty())
        {
            Iterator iter = devices.iterator();

            while (iter.hasNext()) {

                dev = (KLMDevice) (iter.next());
                int type = dev.getDeviceType();
                KLMDeviceType devType = devService.lookupDeviceType(ksess, type);
                if ( devType != null)
                {
                    int family = devType.getBaseDeviceFamily();
                    if ( family == KLMDeviceType.BaseDeviceFamily.LTO.ordinal())
                    {
                        isLTOEnabled = true;
                    }
                }
            }
        }
        Properties props = new Properties();
        props.put(lookupTable[17], isLTOPDEnabled);
        props.put(lookupTable[5], isISKLM);
        props.put(lookupTable[12], isSPEnabled);
        props.put(lookupTable[10], isLTOEnabled);
        return props;
    }

    /**
     * Mirrors getLTOStatus for the DS5K device type and base family, with the same non-empty rule
     * for the PD flag and the same numeric mode handling.
     */
    public Properties getDS5KStatus(KLMUserSession ksess) throws KLMException {
        KLMDevice dev;
        Properties devTypeAttributes = devService.getDeviceTypeAttributes(ksess, KLMDeviceType.DefaultDeviceType.DS5K.ordinal());
        String DS5KPDFlag = (String) devTypeAttributes.getProperty(lookupTable[18]);
        boolean isDS5KPDEnabled = false;
        if (DS5KPDFlag != null && DS5KPDFlag.toString().length() > 0) {
            isDS5KPDEnabled = true;
        }
        String s_isSKLM = (String) devTypeAttributes.getProperty(lookupTable[4]);
        int i_isSKLM = (s_isSKLM != null) ? Integer.parseInt(s_isSKLM) : 0;
        boolean isISKLM = (i_isSKLM == 1) ? true : false;
        boolean isSPEnabled = (i_isSKLM == 2) ? true : false;
        boolean isDS5KEnabled = false;
        // get the devices for the session
        Collection<KLMDevice> devices= devService.listDevices(ksess, (String) null);
        // A null or empty device list leaves the DS5K flag false, and so does a list in which no
        // device's type resolves to the DS5K family.
        if ( devices != null && !devices.isEmpty())
        {
            Iterator iter = devices.iterator();

            while (iter.hasNext()) {

                dev = (KLMDevice) (iter.next());
                int type = dev.getDeviceType();
                KLMDeviceType devType = devService.lookupDeviceType(ksess, type);
                if ( devType != null)
                {
                    int family = devType.getBaseDeviceFamily();
                    if ( family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
                    {
                        isDS5KEnabled = true;
                    }
                }
            }
        }
        Properties props = new Properties();
        props.put(lookupTable[17], isDS5KPDEnabled);
        props.put(lookupTable[5], isISKLM);
        props.put(lookupTable[12], isSPEnabled);
        props.put(lookupTable[10], isDS5KEnabled);
        return props;
    }

    /**
     * The engine reports an int state, and only exactly 1 maps to true; 0 or any other value
     * returns false. It does not use the shared fields, so init is not required here.
     */
    public boolean getKeyStoresInitializedState() throws KLMException {
        int keyStoresInitialized = EKMServer.getInstance().getEKMKeyStoresInitd();
        if ( keyStoresInitialized == 1 )
            return true;
        return false;
    }

    /**
     * Only a state of exactly 1 counts as started; any other value, including 2, returns false.
     */
    public boolean getSSLTransportsInitializedState() throws KLMException {
        int sslTransportsInitialized = EKMServer.getInstance().getSslTransportStarted();
        if ( sslTransportsInitialized == 1 )
            return true;
        return false;
    }

    /**
     * Same mapping as the SSL check: the engine's TCP state must equal 1 to return true.
     */
    public boolean getTCPTransportsInitializedState() throws KLMException {
        int tcpTransportsInitialized = EKMServer.getInstance().getTcpTransportStarted();
        if ( tcpTransportsInitialized == 1 )
            return true;
        return false;
    }

    /**
     * Each transport setting is copied under its own config key only when present, because
     * Properties is a Hashtable and rejects null values; with nothing configured, the result is
     * empty rather than holding nulls.
     */
    public Properties getTransportProperties() throws KLMException {
        String portNumberStr = (String) config.get(lookupTable[2]);
        String tcpListenAddress = (String) config.get(lookupTable[1]);
        String sslListenAddress = (String) config.get(lookupTable[0]);
        Properties props = new Properties();
        if (portNumberStr != null)
            props.put(lookupTable[2], portNumberStr);
        if (tcpListenAddress != null)
            props.put(lookupTable[1], tcpListenAddress);
        if (sslListenAddress != null)
            props.put(lookupTable[0], sslListenAddress);
        return props;
    }
    
    /**
     * Returns at most one entry, the raw configured string under its config key, and an empty
     * Properties when the setting is absent.
     */
    public Properties getSPIKEStatus() throws KLMException {
        String s_isSPIKEEnabled = (String) config.get(lookupTable[19]);
        Properties props = new Properties();
        if (s_isSPIKEEnabled != null) {
            props.put(lookupTable[19], s_isSPIKEEnabled);
        }
        return props;
    }
    
    /**
     * Builds exactly the same result as getSPIKEStatus, from the same key and with the same rule
     * for an absent setting.
     */
    public Properties getSPIKEProperties() throws KLMException {
        String s_isSPIKEEnabled = (String) config.get(lookupTable[19]);
        Properties props = new Properties();
        if (s_isSPIKEEnabled != null) {
            props.put(lookupTable[19], s_isSPIKEEnabled);
        }
        return props;
    }

    /**
     * The class is loaded by name and a public no-argument method is invoked with a null target,
     * so it must be static. A missing class or method, an instance method, a non-Boolean result or
     * a null result all land in the catch and are rethrown as KLMException.
     */
    public boolean getKMIPStatus() throws KLMException {
        boolean status = false;

        try {
            Class<?> clazz = Class.forName(lookupTable[13]);
            Method m = clazz.getMethod(lookupTable[16]);
            Boolean ret = (Boolean) m.invoke(null);
            status = ret.booleanValue();
        } catch (Exception e) {
            // The failure is traced through the shared debug instance before being rethrown, so a
            // trace of the cause survives even though only the message is passed on.
            debug.trace(lookupTable[15], CLASSNAME,lookupTable[14], e);
            throw new KLMException(e.getMessage());
        }

        return status;
    }
    
    /**
     * Like the SPIKE methods, it returns the raw configured value under its key, or nothing when
     * the setting is absent.
     */
    public Properties getKMIPProperties() throws KLMException {
        String s_isKMIPEnabled = (String) config.get(lookupTable[20]);
        Properties props = new Properties();
        if (s_isKMIPEnabled != null) {
            props.put(lookupTable[20], s_isKMIPEnabled);
        }
        return props;
    }

    @Override
    public Properties getJagStatus() throws KLMException {
        // Passes a null session to the session-taking variant, so the device-service calls receive
        // null in place of a user session.
        return getJagStatus(null);
    }

    @Override
    public Properties getLTOStatus() throws KLMException {
        // Delegates with a null session, like the other no-argument overrides.
        return getLTOStatus(null);
    }

    @Override
    public Properties getDS5KStatus() throws KLMException {
        // Delegates with a null session; the result keys and values are the same as for the
        // session-taking call.
        return getDS5KStatus(null);
    }

    @Override
    public Properties getDs8kStatus() throws KLMException {
        // Delegates with a null session; the method name keeps the Ds8k spelling used by the
        // session-taking variant.
        return getDs8kStatus(null);
    }
}
