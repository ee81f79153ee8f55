/*
 * A Thread tied to one Transport: run() executes a RunAsAction under the server subject, and
 * handleRequest reads the first request, checks its algorithm, finds or registers its device and
 * asks validateDevice whether it may proceed. Accepted requests are appended to the queue of an
 * EkmLogicThread stored under a key made from the request's prefix and serial, and later requests
 * are read in a loop until shutdown() clears running or a receive fails. Refusals go out through
 * sendError and sendMessage. Static helpers convert bytes, hex text and numbers, and a static
 * block fills the shared string table.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTable;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.keyserver.ekm.transport.MessageHeader;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.keyserver.ekm.transport.TransportMessage;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.security.auth.Subject;

/* Handles the requests arriving on one transport connection. */
public class RequestHandler extends Thread {

    /**
     * Audit facility set in the constructor. Each event in this class is built only after
     * audit.isOn(strings[30], ...) agrees, and every event created with a false success flag is
     * guarded by strings[36] as the second argument. Events marking progress use strings[50]
     * instead.
     */
    Audit audit = null;
    
    /**
     * The connection this handler reads with receive(), answers through sendMessage and closes on
     * refusal or failure. The same object is handed to every EkmLogicThread started here, and
     * sendMessage locks on it while sending, so all senders sharing this transport use one
     * monitor.
     */
    Transport transport;

    /**
     * Passed to KeyCrypto in the constructor and to each EkmLogicThread this handler starts. The
     * algorithm policy checked in handleRequest is read through the static EkmService.logic, not
     * through this field.
     */
    EkmService keyServer;

    /* one handling thread per device key */
    Hashtable sessions = new Hashtable(10);

    /**
     * Cleared by shutdown(). The receive loop in handleRequest tests it only before each receive,
     * so a handler blocked inside transport.receive() leaves the loop only after that call returns
     * or throws.
     */
    boolean running = true;

    /**
     * Built from keyServer in the constructor and left null if that fails. While it is null,
     * handleRequest answers the first request with error -18/15 and returns. It is also passed to
     * every EkmMessage parse and every KeyFileBuilder response built in this class.
     */
    KeyCrypto translator = null;

    /**
     * Shared KMSDebug instance. Every call in this class passes strings[2] as the first argument
     * and logSource as the second, and the bulk trace of a received message body is guarded by
     * isOn(strings[2]).
     */
    private KMSDebug debugLog = KMSDebug.getInstance();

    /**
     * Not final, unlike the other decoded values, but the shown code assigns it only once, in the
     * static block, before any instance can log.
     */
    private static String logSource;
    
    
	/**
	 * Digit alphabet for the hex helpers. bytesToHex reads the characters at positions 0 to 15
	 * from it, and hexToBytes maps a character back to its position, so the table needs at least
	 * 16 characters and both directions depend on the same order.
	 */
	private static final String HEX_DIGITS;
	
	private static final int HIGH_NIBBLE_MASK = 0xF0;

	private static final int LOW_NIBBLE_MASK = 0x0F;
	private static final int NIBBLE_SHIFT = 0x10; 
	
	/* the OEM information is audited only once */
	private static boolean oemInfoAudited;
	
	/**
	 * Resource opened in the static block from the name in strings[89]. It supplies only the OEM
	 * text, through getOemString(strings[48]), for the one-time policy audit in handleRequest's
	 * loop.
	 */
	private static PropertyResource oemResource;
	
	/**
	 * Resource opened in the static block from the name in strings[88]. Its getString and
	 * getFormattedString calls supply the texts of the Runtime_Event records and of their audit
	 * messages throughout handleRequest.
	 */
	private static PropertyResource messageResource;

	/**
	 * Attribute name passed to EkmKeyManager.getDeviceTypeAttribute together with a device family
	 * number. The value returned decides which isForceAdd and isAutoAccept flags handleRequest
	 * passes to validateDevice, and checkDeviceStatus turns it into its status result.
	 */
	private static final String DEVICE_FAMILY_KEY;

	/**
	 * Attribute name read in validateDevice for the device's instance number. A null value, or one
	 * equal to strings[6] ignoring case, selects the branch that links the device to its machine
	 * and never refuses it.
	 */
	private static final String INSTANCE_KEY;

	/**
	 * Table of 90 decoded strings, filled by the static block before any instance exists. Code
	 * refers to entries only by index, so inserting or reordering entries changes every log text,
	 * audit category, charset name and resource name that uses them.
	 */
	private static final String[] strings;
	
    /**
     * Stores its inputs and prepares the KeyCrypto translator; nothing is read from the transport
     * until the thread runs, and a failed KeyCrypto does not make construction fail.
     */
    public RequestHandler( Transport transport, EkmService keyServer) {

        this.audit = Audit.getInstance();
        
        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[74]);

        this.transport = transport;
        this.keyServer = keyServer;

        debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[73], RequestHandler.strings[72]
                + transport.getInetAddress());
        debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[73], RequestHandler.strings[71]
                + transport.getPort());

        // Any exception from KeyCrypto is traced and swallowed, leaving translator null. The
        // handler is still usable as a thread, but handleRequest then refuses its first request
        // instead of parsing it.
        try {
            translator = new KeyCrypto( keyServer);
        } catch (Exception e) {
            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[74], e);
            translator = null;
        }

        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[74]);

    } /* end constructor() */

    /* Runs the request handling as the server subject. */
    @Override
    public void run() {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[85] + getName());

        Subject cs = null;

        try {
            Subject s = null;
            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[84], RequestHandler.strings[83] + s);

            // The server subject is fetched and a RunAsAction built on this handler runs under it.
            // An exception from either call is only traced, after which run() returns and the
            // thread ends without any further cleanup here.
            cs = ContextManagerFactory.getInstance().getServerSubject();
            ContextManagerFactory.getInstance().runAsSpecified( cs,  new RunAsAction(this));
        } catch (Exception e) {
            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[84], e);
        }

        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[85] + getName());

    } /* end run() */

    /* Stops all handling threads and the receive loop. */
    public void shutdown() {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[86]);

        // Asks each EkmLogicThread in sessions to stop. Entries stay in the table and the
        // transport is not closed here, so a caller that needs the connection closed closes it
        // itself, as handleRequest does after an algorithm refusal inside its loop.
        Enumeration e = sessions.elements();
        while (e.hasMoreElements()) {
            EkmLogicThread t = (EkmLogicThread) e.nextElement();
            
            t.shutdown();
        }
        // stops the receive loop in handleRequest()
        running = false;

        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[86]);

    } /* end shutdown() */

    /* Checks the device of the first request, then passes this and all following requests to the device's handling thread. */
    void handleRequest() {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[45]);

        try {

            // A progress event is recorded before anything is received, so a connection that fails
            // on its first receive still leaves a start record followed by the failure record from
            // the catch blocks.
            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
            {
                Runtime_Event event = new Runtime_Event(this, RequestHandler.strings[53], RequestHandler.messageResource.getString(RequestHandler.strings[57]), true);
                audit.record(event);
            }

            // Blocks for the first message. A KLMException or IOException thrown here goes to the
            // catch blocks at the end of this method, which stop the session threads, audit the
            // failure, close the transport and return.
            byte[] message = ((transport.receive()).getMessageBody());

            if (debugLog.isOn( RequestHandler.strings[2])) {
                debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], message);
            }

            ByteReader rdr = new ByteReader( message);

            /* no request can be handled without a translator */
            if (translator == null) {

                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36])) {
                    Runtime_Event event = new Runtime_Event(
                        this,
                        RequestHandler.strings[35],
                        RequestHandler.messageResource.getString(RequestHandler.strings[66]),
                        false);

                    event.setAuditMsg(RequestHandler.messageResource.getString(RequestHandler.strings[66]));

                    audit.record( event);
                } /* endif */

                // Error -18/15 is sent through sendError, which uses the null translator for its
                // response; unlike the algorithm refusal below, the transport is not closed before
                // returning.
                sendError(
                    message,
                    (byte) -18,
                    (byte) 15);
                return;

            } /* endif */

            // The key block supplies the prefix, the IV bytes that the rest of this method treats
            // as the device serial, and the algorithm code checked below.
            KeyMaterialBlock kb = rdr.readKeyBlock();

            byte[] prefixBytes = kb.getPrefix();

            byte[] serialBytes = kb.getIv();

            // The session key joins both byte arrays decoded with the strings[70] charset, so two
            // requests share an EkmLogicThread only when both their prefix and serial decode to
            // the same text.
            String key =
                new String( prefixBytes, RequestHandler.strings[70])
                    + new String( serialBytes, RequestHandler.strings[70]);

            String aliasName = null;

            // The alias is the serial decoded with the strings[26] charset; if that charset name
            // is rejected, the platform default charset is used instead. It is used only inside
            // audit and trace texts, never as a lookup key.
            try {
                aliasName = new String( ((byte[]) serialBytes), RequestHandler.strings[26]);
            } catch (Exception e) {
                aliasName = new String( ((byte[]) serialBytes));
            }

            // check for approved algorithm
            if (! EkmService.logic.isAllowed( kb.getAlgorithmCode(), null) )
            {
                // algorithm is not approved
                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                {
                    // audit the error
                    Runtime_Event event = new Runtime_Event(
                        this,
                        RequestHandler.strings[35],
                        RequestHandler.messageResource.getString(RequestHandler.strings[57]),
                        false);
                    event.setAuditMsg( RequestHandler.messageResource.getFormattedString(RequestHandler.strings[47],  new Object[] {kb.getAlgorithmCode()}));
                    audit.record( event);
                } /* endif */
                
                // send the error to the client
                sendError(message, (byte) -18, (byte) 2);
                
                // close the connection
                transport.close();
                // The first request returns here without calling shutdown(), since no session
                // thread has been started on this connection yet.
                return;
            } /* endif */

            // DriveTable is searched by the raw serial bytes. A null result leads into
            // registration, which is steered by the status from checkDeviceStatus and by the
            // device type parsed from the request.
            KLMDevice d = (KLMDevice) DriveTable.getDeviceEntry( serialBytes, null);

            boolean isAuthorized = false;

            if (d == null) {

                // checkDeviceStatus, lookupDeviceName and lookupDeviceCode each parse the whole
                // message again. If parsing fails, an error reply has already been sent and the
                // KLMException ends handleRequest through the outer catch, which closes the
                // transport.
                int dFound = checkDeviceStatus(
                    message,
                    aliasName,
                    bytesToHexString(prefixBytes));

                String archType = lookupDeviceName( message, aliasName, bytesToHexString(prefixBytes));
                int archTypeCode = lookupDeviceCode( message, aliasName, bytesToHexString(prefixBytes));

                // Status 1 registers the device: a pending entry found for the hex serial and
                // device type is accepted and reloaded, otherwise a new DriveTable entry is
                // created, and validateDevice then runs with isForceAdd false and isAutoAccept
                // true.
                if (dFound == 1) {

                    try {

                        // A 12-byte serial of zeros carries no device identity here: no entry is
                        // created or validated, isAuthorized stays false, and the session key is
                        // rebuilt from the prefix and strings[49], so all such requests with the
                        // same prefix share one thread.
                        if (((serialBytes.length == 12))
                            && ! hasNonZeroByte(serialBytes) ) {

                            // an all-zero serial: the device key is built from the prefix only
                            key = new String( prefixBytes, RequestHandler.strings[70]) + RequestHandler.strings[49];

                            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[52], RequestHandler.strings[56] + key);

                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    true);
                                event.setAuditMsg( RequestHandler.strings[52]);

                                audit.record( event);
                            } /* endif */
                        } else {

                            // getTargetName returns the request's trailer as hex, or null if the
                            // byte layout cannot be walked; validateDevice appends it to the hex
                            // prefix to name the machine.
                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);

                            // EkmKeyManager and validateDevice take the serial and prefix as hex
                            // text from TKLMUtil, while DriveTable calls take the raw byte arrays.
                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                            String suffix = TKLMUtil.byteArrayToHexString( serialBytes);

                            // look for a pending device
                            EkmKeyManager keyMgr = EkmKeyManager.getInstance();
                            d = keyMgr.findPendingDevice( suffix, archType);
                            // not pending: create a new device entry
                            if (d == null) {
                                d = DriveTable.createDeviceEntry( prefixBytes, serialBytes, null, archType);
                            } 
                            // pending: accept it and reload the entry
                            else { 
                                // After acceptance the record is read again from DriveTable, so
                                // the object tested below for pending state and WWN comes from the
                                // drive table rather than from the pending list.
                                keyMgr.acceptPendingDevice( d.getDeviceUuid());
                                d = (KLMDevice) DriveTable.getDeviceEntry( serialBytes, null);
                            }
                            
                            // authorize the device type
                            isAuthorized = validateDevice(
                                message,
                                archType,
                                archTypeCode,
                                suffix,
                                prefix,
                                targetName,
                                false,
                                true);

                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    true);

                                audit.record( event);
                            } /* endif */
                        } /* endif */
                    } catch (KLMException e) {
                        // A KLMException anywhere in this registration is only traced.
                        // isAuthorized stays false unless validateDevice had already returned, and
                        // the request then falls through to the refusal test below.
                        debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[65]);
                    } /* end try() */

                } else if (dFound == 2) {

                    // Status 2 differs from status 1: a new entry is created with one extra
                    // argument, strings[69] mapped to strings[44]; a pending entry found for the
                    // serial is kept without being accepted; a second pending lookup runs if
                    // creation returned null; and validateDevice gets isForceAdd true and
                    // isAutoAccept true.
                    try {

                        if (((serialBytes.length == 12))
                            && ! hasNonZeroByte(serialBytes) ) {

                            key = new String( prefixBytes, RequestHandler.strings[70]) + RequestHandler.strings[49];

                            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[52], RequestHandler.strings[56] + key);

                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    true);
                                event.setAuditMsg( RequestHandler.strings[52]);

                                audit.record( event);
                            } /* endif */
                        } else {

                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);

                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                            String suffix = TKLMUtil.byteArrayToHexString( serialBytes);

                            // look for a pending device
                            EkmKeyManager keyMgr = EkmKeyManager.getInstance();
                            d = keyMgr.findPendingDevice( suffix, archType);
                            // not pending: create a new device entry
                            if (d == null) {
                                Hashtable<String, Object> args = new Hashtable<String, Object>();
                                args.put( RequestHandler.strings[69], RequestHandler.strings[44]);
                                d = DriveTable.createDeviceEntry(prefixBytes, serialBytes, args, archType);
                            } 
                            
                            // If creation returned nothing, the pending list is searched once
                            // more, so the record tested below can still be the pending entry.
                            if (d == null) {
                                d = keyMgr.findPendingDevice( suffix, archType);
                            } /* endif */
                            
                            // authorize the device type
                            isAuthorized = validateDevice(
                                message,
                                archType,
                                archTypeCode,
                                suffix,
                                prefix,
                                targetName,
                                true,
                                true);
                            
                            
                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    true);

                                audit.record( event);
                            } /* endif */
                        } /* endif */
                    } catch (KLMException e) {
                        debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[65]);
                    } /* end try() */
                } else if (archType.equalsIgnoreCase( DefaultDeviceType.UNKNOWN.getDeviceTypeName())){

                    // Reached when the status is neither 1 nor 2 and the parsed type name equals
                    // DefaultDeviceType.UNKNOWN's name ignoring case. A non-zero serial gets its
                    // entry created directly, with no pending lookup, and is validated with
                    // isForceAdd false and isAutoAccept true.
                    try {

                        if (((serialBytes.length == 12))
                            && ! hasNonZeroByte(serialBytes) ) {

                            key = new String( prefixBytes, RequestHandler.strings[70]) + RequestHandler.strings[49];

                            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[52], RequestHandler.strings[56] + key);

                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    true);
                                event.setAuditMsg( RequestHandler.strings[52]);

                                audit.record( event);
                            } /* endif */
                        } else {

                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);

                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                            String suffix = TKLMUtil.byteArrayToHexString( serialBytes);

                            // create the device entry
                            d = DriveTable.createDeviceEntry( prefixBytes, serialBytes, null, archType);

                            // authorize the device type
                            isAuthorized = validateDevice(
                                message,
                                archType,
                                archTypeCode,
                                suffix,
                                prefix,
                                targetName,
                                false,
                                true);
                            
                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    true);

                                audit.record( event);
                            } /* endif */
                        } /* endif */
                    } catch (KLMException e) {
                        debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[65]);
                    } /* end try() */
                } else
                {
                    // Any other status and type creates no entry. validateDevice still runs with
                    // isForceAdd true and isAutoAccept false and can add machine records for DS5K
                    // devices, but since no record exists here the test below refuses the request
                    // unless its serial holds only zero bytes.
                    String targetName = getTargetName(
                        message,
                        (byte) -17,
                        (byte) 1);

                    String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                    
                    // authorize the device to continue
                    isAuthorized = validateDevice(
                        message,
                        archType,
                        archTypeCode,
                        TKLMUtil.byteArrayToHexString( serialBytes),
                        prefix,
                        targetName,
                        true,
                        false);
                } /*end if*/
            } else {
            	
                // For a device DriveTable already knows, the flags come from the DEVICE_FAMILY_KEY
                // attribute of its type's base family, found through the type name and
                // KLMDeviceType, rather than from parsing the request.
                EkmKeyManager keyMgr = EkmKeyManager.getInstance();
                int deviceType = d.getDeviceType();
                String deviceTypeName = keyMgr.getDeviceTypeName( deviceType);
                KLMDeviceType deviceTypeObject = keyMgr.getDeviceType( deviceTypeName);
                int deviceTypeValue = deviceTypeObject.getBaseDeviceFamily();
            	String unsharedKey =
                    keyMgr.getDeviceTypeAttribute( RequestHandler.DEVICE_FAMILY_KEY, deviceTypeValue);

                // When the family attribute passes the first comparison, the device is validated
                // with isForceAdd false and isAutoAccept true. When no comparison matches,
                // including a null attribute, it gets isForceAdd true and isAutoAccept false, so
                // in validateDevice's strict instance branch a DS5K device without machine
                // affinity is refused.
                if (unsharedKey != null && unsharedKey.equalsIgnoreCase("")) {

                    String targetName = getTargetName(
                        message,
                        (byte) -17,
                        (byte) 1);
                    String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);

                    // authorize the device to continue
                    isAuthorized = validateDevice(
                        message,
                        deviceTypeName,
                        deviceType,
                        TKLMUtil.byteArrayToHexString( serialBytes),
                        prefix,
                        targetName,
                        false,
                        true);
                }
                else if (unsharedKey != null && unsharedKey.equalsIgnoreCase("")) {

                    String targetName = getTargetName(
                        message,
                        (byte) -17,
                        (byte) 1);
                    String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                    
                    // authorize the device to continue
                    isAuthorized = validateDevice(
                        message,
                        deviceTypeName,
                        deviceType,
                        TKLMUtil.byteArrayToHexString( serialBytes),
                        prefix,
                        targetName,
                        true,
                        true);
                } else
                {
                    String targetName = getTargetName(
                        message,
                        (byte) -17,
                        (byte) 1);
                    String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                    
                    // authorize the device to continue
                    isAuthorized = validateDevice(
                        message,
                        deviceTypeName,
                        deviceType,
                        TKLMUtil.byteArrayToHexString( serialBytes),
                        prefix,
                        targetName,
                        true,
                        false);
                } /* endif */
            } /* end if() */

			/* no device record and an all-zero serial: the key is built from the prefix only */
			if (((d == null) && ((serialBytes.length == 12))
					&& ! hasNonZeroByte(serialBytes) )) {
				// The final branch above has no zero check of its own, so this gives a missing
				// record with a 12-byte zero serial the same prefix-based key on every path.
				key = new String( prefixBytes, RequestHandler.strings[70]) + RequestHandler.strings[49];
				
				debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[52], RequestHandler.strings[56] + key);
            }


            // A request is refused when there is no record, the record is pending, or validation
            // failed, but only if its serial holds a non-zero byte; an all-zero serial of any
            // length, or an empty one, is forwarded. Example: 12 zero bytes, no record,
            // isAuthorized false: hasNonZeroByte is false, the test fails, and the message goes to
            // the thread keyed by prefix plus strings[49].
            if (!((d != null) && !d.isPending() && isAuthorized) && hasNonZeroByte(serialBytes)) {

                if (d != null) {
                    debugLog
                        .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[55]
                            + d.getDeviceType());
                }
                debugLog
                    .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[59]);

                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                {
                    Runtime_Event event = new Runtime_Event(
                        this,
                        RequestHandler.strings[35],
                        RequestHandler.messageResource.getString(RequestHandler.strings[57])
                            + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[61],  new Object[]
                        {
                            aliasName, bytesToHexString(prefixBytes) 
                        }),
                        false);
                    audit.record( event);
                } /* endif */

                // After error -17/1 and the close, the method skips the else branch and reaches
                // the exit trace at its end, so no receive loop runs for this connection.
                sendError(
                    message,
                    (byte) -17,
                    (byte) 1);
                try {
                    transport.close();
                } catch (IOException e) {
                    debugLog
                        .trace(
                            RequestHandler.strings[2],
                            logSource,
                            RequestHandler.strings[45],
                            RequestHandler.strings[64] + e.getMessage());
                } /* end try() */

            } else {

                try {

                    // The WWN is written only for an existing record, and an exception from the
                    // update is traced without stopping the request from being forwarded.
                    if (d != null && prefixBytes != null) {

                        String wwn = d.getWwn();

                        // The stored WWN is compared with the prefix as hex text from
                        // bytesToHexString. A null or different value updates both the record
                        // object and the strings[68] object of the DriveTable entry for this
                        // serial, each from the prefix bytes.
                        if (wwn == null
                            || !wwn.equals( RequestHandler.bytesToHexString( prefixBytes))) {

                            d.setWwn( new String( prefixBytes));
                            DriveTable.setObject( serialBytes, RequestHandler.strings[68], prefixBytes);

                        } /* endif */
                    } /* endif */

                } catch (Exception ee) {
                    debugLog
                        .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[43] + ee.getMessage());
                } /* end try() */

                /* get or start the handling thread of this device */
                EkmLogicThread handler = (EkmLogicThread) sessions.get( key);
                // The first request with a given key starts a new EkmLogicThread on the shared
                // transport and stores it in sessions; later requests with the same key, including
                // those read in the loop below, reuse that thread.
                if (handler == null) {

                    handler = new EkmLogicThread( transport, keyServer, this);
                    sessions.put( key, handler);
                    handler.start();
                } /* endif */

                LinkedList qu = handler.getQueue();
                // The list belongs to a thread that has already been started, so the append holds
                // the list's monitor; messages are added at the tail, keeping their arrival order.
                synchronized (qu) {
                    qu.addLast( message);
                } /* end sync(qu) */

                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50])) {
                    Runtime_Event event = new Runtime_Event(
                        this,
                        RequestHandler.strings[35],
                        RequestHandler.messageResource.getString(RequestHandler.strings[57]),
                        true);
                    audit.record( event);
                } /* endif */

                // Each later message is handled here. The checks resemble the first request's but
                // differ: the OEM policy audit runs once per class load, an algorithm refusal also
                // calls shutdown(), unknown devices skip checkDeviceStatus, and a refused request
                // gets an error while the connection stays open.
                while (running) {

                    try {

                        /* wait for the next request on this connection */
                        message = ((transport.receive()).getMessageBody());
                    } catch (KLMException intssEx) {

                        // A failed receive ends the handler: every session thread is asked to stop
                        // and the transport is closed before returning. An IOException thrown in
                        // the loop is not caught here and reaches the outer IOException catch
                        // instead.
                        Enumeration e = sessions.elements();
                        while (e.hasMoreElements()) {
                            EkmLogicThread t = (EkmLogicThread) e.nextElement();
                            
                            t.shutdown();
                        }

                        try {
                            transport.close();
                        } catch (IOException closeException) {
                            debugLog
                                .exit( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[64]
                                    + closeException.getMessage());
                        } /* end closeException.. */

                        debugLog
                            .exit( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[46]
                                + intssEx.getMessage());
                        return;

                    } /* end try() */

                    // A fresh ByteReader is used for each message, and the prefix, serial, session
                    // key and alias are all recomputed from it.
                    kb = (new ByteReader( message)).readKeyBlock();

                    prefixBytes = kb.getPrefix();

                    serialBytes = kb.getIv();

                    key =
                        new String( prefixBytes, RequestHandler.strings[70])
                            + new String( serialBytes, RequestHandler.strings[70]);

                    try {
                        aliasName = new String( ((byte[]) serialBytes), RequestHandler.strings[26]);
                    } catch (Exception e) {
                        aliasName = new String( ((byte[]) serialBytes));
                    } /* end try() */

                    // oemInfoAudited is static, so the policy audit runs for the first looped
                    // message handled by any instance, never for a first request. The flag is set
                    // even when neither allow-all nor the custom list applies, and a failing audit
                    // is ignored.
                    if (!oemInfoAudited) {
                        if (EkmService.logic.isAllowAll()) {
                            try {

                                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                                {
                                    Runtime_Event event = new Runtime_Event(
                                        this,
                                        RequestHandler.strings[35],
                                        RequestHandler.oemResource.getOemString( RequestHandler.strings[48])
                                            + RequestHandler.messageResource
                                                .getString(RequestHandler.strings[51]),
                                        true);
                                    audit.record( event);
                                } /* endif */

                            } catch (KLMException ex) {
                                // a failed audit does not stop the request
                            } /* end ex.. */

                        } else if (EkmService.logic.isCustomList()) {
                            try {

                                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                                {
                                    // The custom-list text joins the OEM string, the strings[54]
                                    // message and CharWhitelist.allowedList into one audit
                                    // message.
                                    Runtime_Event event = new Runtime_Event(
                                        this,
                                        RequestHandler.strings[35],
                                        new String(
                                            RequestHandler.oemResource
                                                .getOemString( RequestHandler.strings[48])
                                                + RequestHandler.messageResource
                                                    .getString(RequestHandler.strings[54])
                                                + CharWhitelist.allowedList),
                                        true);
                                    audit.record( event);
                                } /* endif */

                            } catch (KLMException ex) {
                                // a failed audit does not stop the request
                            } /* end ex.. */
                        } /* endif */

                        oemInfoAudited = true;
                    } /* endif */

                    /* reject an unapproved algorithm */
                    if (! EkmService.logic.isAllowed( kb.getAlgorithmCode(), null) )
                    {
                        if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                        {
                            // audit the error
                            Runtime_Event event = new Runtime_Event(
                                this,
                                RequestHandler.strings[35],
                                RequestHandler.messageResource.getString(RequestHandler.strings[57]),
                                false);
                            event.setAuditMsg( RequestHandler.messageResource.getFormattedString(RequestHandler.strings[47],  new Object[] {kb.getAlgorithmCode()}));
                            audit.record( event);
                        } /* endif */
                        
                        // send the error to the client
                        sendError(message, (byte) -18, (byte) 2);
                        
                        // close the connection and stop the handling threads
                        shutdown();
                        transport.close();
                        return;
                    } /* endif */

                    // The record is looked up again for each message, because each message carries
                    // its own serial and may name a different device than the one before.
                    d = (KLMDevice) DriveTable.getDeviceEntry( serialBytes, null);

                    if (d == null) {
                    	EkmKeyManager keyMgr = EkmKeyManager.getInstance();
                        String archType = lookupDeviceName( message, aliasName, bytesToHexString(prefixBytes));
                        int archTypeCode = lookupDeviceCode( message, aliasName, bytesToHexString(prefixBytes));
                        // For a device without a record, the family attribute is read with the
                        // type code parsed from the request, as checkDeviceStatus does for the
                        // first request, but no strings[76] check or error -18/3 happens here.
                        String unsharedKey =
                            keyMgr.getDeviceTypeAttribute( RequestHandler.DEVICE_FAMILY_KEY, archTypeCode);

                        // When the attribute passes the first comparison, the device is registered
                        // as in status 1 of the first request: pending entries are accepted and
                        // reloaded, others created. Unlike that path, there is no zero-serial
                        // shortcut in this branch.
                        if (unsharedKey != null && unsharedKey.equalsIgnoreCase("")) {

                            debugLog
                                .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[58]
                                    + unsharedKey);

                            try {

                                String targetName = getTargetName(
                                    message,
                                    (byte) -17,
                                    (byte) 1);
                                String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                                String suffix = TKLMUtil.byteArrayToHexString( serialBytes);

                                // look for a pending device
                                d = keyMgr.findPendingDevice( suffix, archType);
                                // not pending: create a new device entry
                                if (d == null) {
                                    d = DriveTable.createDeviceEntry( prefixBytes, serialBytes, null, archType);
                                } 
                                // pending: accept it and reload the entry
                                else { 
                                    keyMgr.acceptPendingDevice( d.getDeviceUuid());
                                    d = (KLMDevice) DriveTable.getDeviceEntry( serialBytes, null);
                                }

                                // authorize the device type
                                isAuthorized = validateDevice(
                                    message,
                                    archType,
                                    archTypeCode,
                                    suffix,
                                    prefix,
                                    targetName,
                                    false,
                                    true);

                                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                                {
                                    Runtime_Event event = new Runtime_Event(
                                        this,
                                        RequestHandler.strings[35],
                                        RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                            + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                        {
                                            aliasName, bytesToHexString(prefixBytes) 
                                        }),
                                        true);

                                    audit.record( event);
                                } /* endif */
                            } catch (KLMException e) {
                                debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[65]);
                            } /* end try() */
                            
                        } else if (unsharedKey != null && unsharedKey.equalsIgnoreCase("")) {

                            debugLog
                                .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[58]
                                    + unsharedKey);

                            try {

                                String targetName = getTargetName(
                                    message,
                                    (byte) -17,
                                    (byte) 1);
                                String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                                String suffix = TKLMUtil.byteArrayToHexString( serialBytes);
                                
                                // look for a pending device
                                d = keyMgr.findPendingDevice( suffix, archType);
                                // not pending: create a new device entry
                                if (d == null) {
                                    Hashtable<String,Object> args = new Hashtable<String,Object>();
                                    args.put( RequestHandler.strings[69], RequestHandler.strings[44]);
                                    d = DriveTable.createDeviceEntry(
                                        prefixBytes,
                                        serialBytes,
                                        args,
                                        archType);
                                } 
                                
                                if (d == null) {
                                    d = keyMgr.findPendingDevice( suffix, archType);
                                } /* endif */

                                // authorize the device type
                                isAuthorized = validateDevice(
                                    message,
                                    archType,
                                    archTypeCode,
                                    suffix,
                                    prefix,
                                    targetName,
                                    true,
                                    true);

                                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                                {
                                    Runtime_Event event = new Runtime_Event(
                                        this,
                                        RequestHandler.strings[35],
                                        RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                            + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                        {
                                            aliasName, bytesToHexString(prefixBytes) 
                                        }),
                                        true);

                                    audit.record( event);
                                } /* endif */
                            } catch (KLMException e) {
                                debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[65]);
                            } /* end try() */
                        } else if (archType.equalsIgnoreCase( DefaultDeviceType.UNKNOWN.getDeviceTypeName())){
                            // The UNKNOWN branch matches the first request's: a 12-byte zero
                            // serial only rebuilds the key, while any other serial gets a new
                            // entry and validation with isForceAdd false and isAutoAccept true.
                            try {

                                if (((serialBytes.length == 12))
                                    && ! hasNonZeroByte(serialBytes) ) {

                                    key = new String( prefixBytes, RequestHandler.strings[70]) + RequestHandler.strings[49];

                                    debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[52], RequestHandler.strings[56] + key);

                                    if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                                    {
                                        Runtime_Event event = new Runtime_Event(
                                            this,
                                            RequestHandler.strings[35],
                                            RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                                + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                            {
                                                aliasName, bytesToHexString(prefixBytes) 
                                            }),
                                            true);
                                        event.setAuditMsg( RequestHandler.strings[52]);

                                        audit.record( event);
                                    } /* endif */
                                } else {

                                    String targetName = getTargetName(
                                        message,
                                        (byte) -17,
                                        (byte) 1);

                                    String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                                    String suffix = TKLMUtil.byteArrayToHexString( serialBytes);

                                    // create the device entry
                                    d = DriveTable.createDeviceEntry( prefixBytes, serialBytes, null, archType);

                                    // authorize the device type
                                    isAuthorized = validateDevice(
                                        message,
                                        archType,
                                        archTypeCode,
                                        suffix,
                                        prefix,
                                        targetName,
                                        false,
                                        true);
                                    
                                    if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50]))
                                    {
                                        Runtime_Event event = new Runtime_Event(
                                            this,
                                            RequestHandler.strings[35],
                                            RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                                + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[62],  new Object[]
                                            {
                                                aliasName, bytesToHexString(prefixBytes) 
                                            }),
                                            true);

                                        audit.record( event);
                                    } /* endif */
                                } /* endif */
                            } catch (KLMException e) {
                                debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[65]);
                            } /* end try() */
                        } else
                        {
                            // Other types create nothing. validateDevice runs with isForceAdd true
                            // and isAutoAccept false, but without a record the test below refuses
                            // the request whatever it returns.
                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);
                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);

                            // authorize the device to continue
                            isAuthorized = validateDevice(
                                message,
                                archType,
                                archTypeCode,
                                TKLMUtil.byteArrayToHexString( serialBytes),
                                prefix,
                                targetName,
                                true,
                                false);
                        } /*end if*/
                    } else {
                        // Known devices in the loop choose their validateDevice flags exactly as
                        // on the first request, from the base family's DEVICE_FAMILY_KEY
                        // attribute.
                        EkmKeyManager kmgr = EkmKeyManager.getInstance();

                        int deviceType = d.getDeviceType();
                        String deviceTypeName = kmgr.getDeviceTypeName( deviceType);
                        KLMDeviceType deviceTypeObject = kmgr.getDeviceType( deviceTypeName);
                        int deviceTypeValue = deviceTypeObject.getBaseDeviceFamily();
                        String unsharedKey =
                            kmgr.getDeviceTypeAttribute( RequestHandler.DEVICE_FAMILY_KEY, deviceTypeValue);

                        if (unsharedKey != null && unsharedKey.equalsIgnoreCase("")) {

                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);
                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);

                            // authorize the device to continue
                            isAuthorized = validateDevice(
                                message,
                                deviceTypeName,
                                deviceType,
                                TKLMUtil.byteArrayToHexString( serialBytes),
                                prefix,
                                targetName,
                                false,
                                true);

                        } else if (unsharedKey != null && unsharedKey.equalsIgnoreCase("")) {

                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);
                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                            
                            // authorize the device to continue
                            isAuthorized = validateDevice(
                                message,
                                deviceTypeName,
                                deviceType,
                                TKLMUtil.byteArrayToHexString( serialBytes),
                                prefix,
                                targetName,
                                true,
                                true);
                        }else
                        {
                            String targetName = getTargetName(
                                message,
                                (byte) -17,
                                (byte) 1);
                            String prefix = TKLMUtil.byteArrayToHexString( prefixBytes);
                            
                            // authorize the device to continue
                            isAuthorized = validateDevice(
                                message,
                                deviceTypeName,
                                deviceType,
                                TKLMUtil.byteArrayToHexString( serialBytes),
                                prefix,
                                targetName,
                                true,
                                false);
                        } /* endif */
                    } /* endif */

                    // Inside the loop the refusal does not depend on the serial: a missing record,
                    // a pending record or a failed validation gets error -17/1. The transport
                    // stays open and the loop goes on to the next receive.
                    if (!((d != null) && !d.isPending() && isAuthorized)) {
                        if (d != null) {
                            debugLog
                                .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[55]
                                    + d.getDeviceType());
                        }
                        debugLog
                            .trace( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[59]);

                        try {

                            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                            {
                                Runtime_Event event = new Runtime_Event(
                                    this,
                                    RequestHandler.strings[35],
                                    RequestHandler.messageResource.getString(RequestHandler.strings[57])
                                        + " " + RequestHandler.messageResource.getFormattedString(RequestHandler.strings[61],  new Object[]
                                    {
                                        aliasName, bytesToHexString(prefixBytes) 
                                    }),
                                    false);
                                audit.record( event);
                            } /* endif */
                        } catch (KLMException ex1) {
                        }

                        sendError(
                            message,
                            (byte) -17,
                            (byte) 1);
                    } else {
                        try {

                            // Inside the loop the WWN is filled only when the record has none; an
                            // existing value is not compared with the prefix as it is for the
                            // first request, and DriveTable is not updated.
                            if (d.getWwn() == null) {
                                d.setWwn( new String( prefixBytes));
                            } /* endif */

                        } catch (Exception ee) {
                            debugLog
                                .trace(
                                    RequestHandler.strings[2],
                                    logSource,
                                    RequestHandler.strings[45],
                                    RequestHandler.strings[43] + ee.getMessage());
                        } /* end try() */

                        // Same lookup as for the first request. Since the key can differ per
                        // message, one connection can feed several EkmLogicThreads, and all of
                        // them are stopped together by shutdown() or by the failure paths.
                        handler = (EkmLogicThread) sessions.get( key);
                        if (handler == null) {

                            handler =
                                new EkmLogicThread( transport, keyServer, this);
                            sessions.put( key, handler);
                            handler.start();
                        } /* endif */

                        qu = handler.getQueue();
                        synchronized (qu) {
                            qu.addLast( message);
                        } /* end sync(qu) */

                        if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[50])) {
                            Runtime_Event event = new Runtime_Event(
                                this,
                                RequestHandler.strings[35],
                                RequestHandler.messageResource.getString(RequestHandler.strings[57]),
                                true);
                            audit.record( event);
                        } /* endif */
                    } /* endif */
                } /* end while (running) */
            } /* endif */

        } catch (KLMException klmEx) {

            // Any KLMException escaping the steps above ends the handler, including a failed first
            // receive, a parse failure rethrown by lookupDeviceName or lookupDeviceCode, and a
            // validateDevice failure outside a registration try. Session threads are stopped, the
            // failure is audited and the transport closed.
            Enumeration e = sessions.elements();
            while (e.hasMoreElements()) {
                EkmLogicThread t = (EkmLogicThread) e.nextElement();

                t.shutdown();
            }
            try {

                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                {
                    // A BadConnectionException is audited with its data source name through the
                    // strings[60] text; any other KLMException gets the strings[63] text.
                    if (((Object) klmEx) instanceof BadConnectionException) {
                        BadConnectionException badConnection = (BadConnectionException) (Object) klmEx;
                        Runtime_Event event = new Runtime_Event(
                            this,
                            RequestHandler.strings[35],
                            RequestHandler.messageResource.getFormattedString(RequestHandler.strings[60], new Object[]
                            {
                                badConnection.getDataSourceName()
                            }),
                            false);
                        audit.record( event);
                    } else {
                        Runtime_Event event = new Runtime_Event(
                            this,
                            RequestHandler.strings[35],
                            RequestHandler.messageResource.getString(RequestHandler.strings[63]),
                            false);
                        audit.record( event);
                    } /* endif */
                } /* endif */
            } catch (KLMException auditExc) {
                // a failed audit does not stop the shutdown
            } /* end auditExc.. */
            try {
                transport.close();
            } catch (IOException closeException) {
                debugLog
                    .exit( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[64]
                        + closeException.getMessage());
            } /* end closeException.. */

            debugLog
                .exit( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[46]
                    + klmEx.getMessage());
            return;

        } catch (IOException intEx) {

            // An IOException, for example from a close after an algorithm refusal, takes the same
            // route as a KLMException, but its event uses category strings[53] and the strings[63]
            // text.
            Enumeration e = sessions.elements();
            while (e.hasMoreElements()) {
                EkmLogicThread t = (EkmLogicThread) e.nextElement();

                t.shutdown();
            }
            try {

                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                {
                    Runtime_Event event = new Runtime_Event(
                        this,
                        RequestHandler.strings[53],
                        RequestHandler.messageResource.getString(RequestHandler.strings[63]),
                        true);
                    audit.record( event);
                } /* endif */
            } catch (KLMException auditExc) {
                // a failed audit does not stop the shutdown
            } /* end auditExc.. */
            try {
                transport.close();
            } catch (IOException closeException) {
                debugLog
                    .trace(
                        RequestHandler.strings[2],
                        logSource,
                        RequestHandler.strings[45],
                        RequestHandler.strings[64]
                            + closeException.getMessage());
            } /* end try() */

            debugLog
                .exit( RequestHandler.strings[2], logSource, RequestHandler.strings[45], RequestHandler.strings[67]
                    + intEx.getMessage());
            return;

        } /* end try() */

        // Reached after a refused first request or when the loop ends because running was cleared;
        // on the latter path the transport is left open, so whoever calls shutdown() closes it.
        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[45]);

    } /* end handleRequest() */

    /* Builds an error response for the given request and sends it. */
    void sendError(byte[] request, byte majorCode, byte minorCode) {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[82]);

        KeyMaterialBlock kb = null;

        KeyDescriptor d = null;

        EkmPacket2 pkt = null;

        try {

            // The request is parsed again from its start; the key block, the descriptor and the
            // packet found here are the three parts the response is built from.
            ByteReader rdr = new ByteReader( request);

            kb = rdr.readKeyBlock();

            /* skip the optional sections that may follow the key block */
            int pos = rdr.getPosition();
            // After the key block, bytes 33,0 mark a 12-byte section, then 33,-2 a 4-byte one,
            // then 32,32 a 32-byte one, and 12 more bytes follow in every case. Example: key block
            // ends at 40, bytes 33,0 → 52, bytes 33,-2 there → 56, no 32,32 → 56, plus 12 →
            // descriptor at 68; a descriptor length of 20 puts the packet at 88.
            if ((request[pos] == 33)
                & (request[pos + 1] == 0)) {

                pos = pos + 12;
            } /* endif */

            // The non-short-circuit & reads both bytes, so a request ending within two bytes of
            // pos throws ArrayIndexOutOfBoundsException, which the catch below turns into a trace
            // and a return without any reply.
            if ((request[pos] == 33) & (request[pos + 1] == (byte) 254)) {

                pos = pos + 4;
            } /* endif */

            if ((request[pos] == 32) & (request[pos + 1] == 32)) {

                pos = pos + 32;
            } /* endif */

            pos = pos + 12;

            // KeyDescriptor reads from pos, and its getLengthInt tells where EkmPacket2 begins.
            d = new KeyDescriptor( request, pos);

            pkt = new EkmPacket2( request, pos + d.getLengthInt());

        } catch (Exception e) {

            // A request whose layout cannot be walked gets no reply at all, and sendError returns
            // nothing, so its caller cannot tell that no error was sent.
            debugLog
                .trace(
                    RequestHandler.strings[2],
                    logSource,
                    RequestHandler.strings[82],
                    RequestHandler.strings[37] + e.getMessage());
            debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[82], RequestHandler.strings[81]);
            return;

        } /* end try() */

        KeyFileBuilder response = null;

        try {

            // The response reuses the request's key block, descriptor and packet, adds the fixed
            // bytes -2, 112 and 5 and the two codes, and takes the translator, which is null when
            // called from handleRequest's translator check.
            response =
                new KeyFileBuilder(
                    kb,
                    d,
                    pkt,
                    (byte) -2,
                    (byte) 112,
                    (byte) 5,
                    majorCode,
                    minorCode,
                    translator);

        } catch (KLMException cfxMex) {
            debugLog
                .trace(
                    RequestHandler.strings[2],
                    logSource,
                    RequestHandler.strings[82],
                    RequestHandler.strings[37] + cfxMex.getMessage());
            debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[82], RequestHandler.strings[81]);
            return;

        } /* end try() */

        // The encoded response goes out through sendMessage, which also swallows a failed send.
        sendMessage( (response.getEncoded()));

        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[82]);

    } /* end sendError() */

    /* Returns the trailer of the request as a hex string, or null if the request can not be parsed. */
    String getTargetName(byte[] request, byte majorCode, byte minorCode) {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[39]);

        try {

            // The offset rules below are the same as in sendError, so a change to the request
            // layout has to be made in both methods.
            ByteReader rdr = new ByteReader( request);

            rdr.readKeyBlock();

            /* skip the optional sections that may follow the key block */
            int pos = rdr.getPosition();
            if ((request[pos] == 33)
                & (request[pos + 1] == 0)) {

                pos = pos + 12;
            } /* endif */

            if ((request[pos] == 33) & (request[pos + 1] == (byte) 254)) {

                pos = pos + 4;
            } /* endif */

            if ((request[pos] == 32) & (request[pos + 1] == 32)) {

                pos = pos + 32;
            } /* endif */

            pos = pos + 12;

            KeyDescriptor d = new KeyDescriptor( request, pos);

            EkmPacket2 pkt = new EkmPacket2( request, pos + d.getLengthInt());

            // The trailer is returned as hex; for example trailer bytes 0x01, 0xAB give the
            // HEX_DIGITS characters at positions 0 and 1, then 10 and 11.
            String s = bytesToHexString( pkt.getTrailer());

            debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[39]);
            return s;

        } catch (Exception e) {

            debugLog
                .trace(
                    RequestHandler.strings[2],
                    logSource,
                    RequestHandler.strings[39],
                    RequestHandler.strings[37] + e.getMessage());
            debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[39], RequestHandler.strings[38]);

            // A malformed request is signalled by null, not by an exception, and handleRequest
            // passes the value straight on to validateDevice.
            return null;

        } /* end try() */

    } /* end getTargetName() */

    /* Sends the given bytes over the transport. */
    void sendMessage(byte[] msg) {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[41]);

        // Every reply of this class goes through here with the same header values 1, 1 and 0; only
        // the body differs.
        MessageHeader hdr =
            new MessageHeader((byte) 1, (short) 1, (short) 0);

        TransportMessage tmsg = new TransportMessage( hdr, msg);

        // A failed send is traced at exit and the method returns as if it had succeeded, so
        // callers cannot react to a lost reply.
        synchronized (transport) {

            try {
                transport.send( tmsg);
            } catch (IOException ioEx) {
                debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[41], ioEx.getMessage());
                return;
            } /* end ioEx.. */

        } /* end sync(transport) */

        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[41]);

    } /* end sendMessage() */

    /**
     * Hex of the whole array through bytesToHex; a null array throws NullPointerException at
     * bytes.length, before bytesToHex's own null test is reached.
     */
    public static String bytesToHexString(byte[] bytes) {

        return bytesToHex( bytes, 0, bytes.length);

    } /* end bytesToHexString() */

    /* true if at least one byte is not zero */
    public static boolean hasNonZeroByte(byte[] bytes) {

        // An empty array gives false. Example: {0, 0, 5} stops at index 2 and returns true, while
        // twelve zero bytes return false, which handleRequest treats as a serial with no identity.
        boolean zero = true;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != ((byte) 0) ) {
                zero = false;
                break;
            } /* endif */
        } /* endfor */
        if (zero) {
            return false;
        } /* endif */

        return true;

    } /* end hasNonZeroByte() */

    /**
     * Returns null for a null buffer. With i = 0 and j = buf.length, as bytesToHexString passes,
     * every byte becomes two characters, high nibble first; a j larger than buf.length - i is cut
     * down to that value.
     */
    public static String bytesToHex(byte[] buf, int i, int j) {

        if (buf == null)
            return null;

        String hexArray = HEX_DIGITS;

        StringBuffer sb = new StringBuffer();

        if (j > buf.length - i)
            j = buf.length - i;

        for (int x = i; x < j; x++) {

            // Masking with 0xFF maps a negative byte into 128..255. Example: (byte) 0xAB gives k =
            // 171, so the characters at positions 171 / 16 = 10 and 171 % 16 = 11 of HEX_DIGITS
            // are appended.
            int k = (buf[x]) & 0xFF;
            char l = hexArray.charAt( (k / 16));
            char r = hexArray.charAt( (k % 16));
            sb.append( l);
            sb.append( r);
        } /* endfor */

        return sb.toString();

    } /* end bytesToHex() */

    /* Writes the number right aligned into a byte array of the given size. */
    public static byte[] hexToFixedBytes(int i, int size) throws KLMException {

        // Integer.toHexString gives lowercase digits without leading zeros, which Character.digit
        // reads back. Example: i = 0x1A2B, size 4 → "1a2b", 2 bytes needed, outIndex 2, result {0,
        // 0, 0x1A, 0x2B}; a negative int needs all 4 bytes.
        byte[] outBytes = new byte[size];

        String hexstr = Integer.toHexString( i);
        if ((hexstr.length() % 2) == 1) {
            hexstr = "" + hexstr;
        } /* endif */
        // KLMException 2/99 with strings[79] is thrown when the number needs more bytes than size,
        // for example 0x1A2B with size 1.
        if ((hexstr.length() / 2) > size) {
            throw new KLMException(2, 99, RequestHandler.strings[79]);
        }

        int outIndex = outBytes.length - (hexstr.length() / 2);
        // Each pass reads two characters, the second through ++index, and writes one byte; the
        // leading bytes before outIndex stay zero.
        for (int index = 0; index < hexstr.length(); index++) {
            outBytes[(outIndex + (index / 2))] =
                (byte) ((Character.digit( hexstr.charAt( index), 16)) << 4 | (Character.digit(
                    hexstr.charAt( ++index), 16)));
        } /* endfor */

        return outBytes;

    } /* end hexToFixedBytes() */

    /* Converts a hex string into bytes; null gives an empty array. */
    public static byte[] hexToBytes(String hexString) {

        byte[] outBytes;
        if (hexString != null) {

            // An odd-length string throws IllegalArgumentException before any byte is written.
            if ((hexString.length() % 2) != 0) {
                throw new IllegalArgumentException();
            } /* endif */
            outBytes = new byte[(hexString.length() / 2)];

            int outIndex = 0;
            for (int index = 0; index < hexString.length();) {

                // Each character maps to its position in HEX_DIGITS, so which digits and which
                // letter case are accepted follows that table. Example: positions 1 and 10 give (1
                // << 4) | 10 = 26, stored as byte 0x1A.
                int tmp = HEX_DIGITS.indexOf( hexString.charAt( index++)) << 4;

                tmp = tmp | HEX_DIGITS.indexOf( hexString.charAt( index++));

                // byteValue keeps the low 8 bits, so positions 15 and 15 give 255, stored as -1.
                outBytes[outIndex] = (new Integer( tmp)).byteValue();
                outIndex++;
            } /* endfor */
        } else {
            outBytes = new byte[0];
        } /* endif */

        return outBytes;

    } /* end hexToBytes() */

    /* Converts a name into 12 bytes: the first 3 characters as they are, the hex rest as a 9 byte number. */
    public static byte[] wwnToBytes(String uuid) throws KLMException {

        // Names of at most 12 characters are handed to padToBytes; a null name throws
        // NullPointerException here, before padToBytes' own null check.
        if (uuid.length() <= 12) {
            return RequestHandler.padToBytes(uuid);
        }
        byte[] outBytes = new byte[12];

        // If the strings[26] charset is rejected, the stack trace is printed and the three zero
        // bytes the array was created with are copied instead.
        byte[] firstBytes = new byte[3];
        String firstletters = uuid.substring( 0, 3);
        try {
            firstBytes = firstletters.getBytes( RequestHandler.strings[26]);
        } catch (Exception e) {
            e.printStackTrace();
        } /* end try() */
        System.arraycopy( firstBytes, 0, outBytes, 0, firstBytes.length);

        long l = 0;
        try {
            // The text after the first three characters is parsed as hex and reduced with
            // longValue, which keeps only the low 64 bits of a larger value.
            BigInteger decimalRep = RequestHandler.parseHexSuffix( uuid);
            l = decimalRep.longValue();
        } catch (Exception e) {
            e.printStackTrace();
            throw new KLMException(e);
        } /* end try() */

        byte[] remainingBytes;
        try {
            long next = l + 1;
            // A long needs at most 8 bytes, so the size check against 9 cannot fail, and the value
            // lands right aligned. Example: "ABC00000000000FF" gives the bytes of "ABC", eight
            // zero bytes and 0xFF.
            remainingBytes = RequestHandler.longToPaddedBytes( l, 9);
        } catch (Exception e) {
            e.printStackTrace();
            throw new KLMException(e);
        } /* end try() */

        System.arraycopy( remainingBytes, 0, outBytes, 3, remainingBytes.length);

        // The stream hands back a new array holding the same 12 bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write( outBytes, 0, outBytes.length);

        return baos.toByteArray();

    } /* end wwnToBytes() */

    /* Converts a name of up to 12 characters into 12 bytes, right justified with spaces. */
    public static byte[] padToBytes(String aliasname) throws KLMException {

        // The initial empty array is what a name longer than 12 characters gets back.
        byte[] outBytes = new byte[0];
        if (aliasname == null) {
            throw new KLMException(RequestHandler.strings[80]);
        }
        // Example: "DRV1" becomes eight spaces followed by "DRV1". The result has 12 bytes when
        // every character encodes to one byte in the strings[26] charset, and the platform default
        // charset is used if that name is rejected.
        if (aliasname.length() < 12) {
            StringBuffer alias = new StringBuffer();
            for (int index = 0; index < (12 - aliasname.length()); index++) {
                alias.append( ' ');
            } /* endfor */
            alias.append( aliasname);
            try {
                outBytes = (alias.toString()).getBytes( RequestHandler.strings[26]);
            } catch (Exception e) {
                outBytes = (alias.toString()).getBytes();
            } /* end try() */
        } else if (aliasname.length() == 12) {
            try {
                outBytes = aliasname.getBytes( RequestHandler.strings[26]);
            } catch (Exception e) {
                outBytes = aliasname.getBytes();
            } /* end try() */
        } /* endif */

        return outBytes;

    } /* end padToBytes() */

    /* Parses the characters after the first three as a hex number. */
    public static BigInteger parseHexSuffix(String uuid) throws KLMException {

        BigInteger value = null;
        try {
            // A name of 3 characters or fewer, or non-hex text after them, fails; the exception is
            // printed and wrapped in a KLMException. BigInteger accepts a leading minus sign, so
            // the result can be negative.
            String value1 = uuid.substring( 3, uuid.length());
            value = new BigInteger( value1, 16);
        } catch (Exception e) {
            e.printStackTrace();
            throw new KLMException(e);
        } /* end try() */

        return value;

    } /* end parseHexSuffix() */

    /* Writes the number right aligned into a byte array of the given size. */
    public static byte[] longToPaddedBytes(long l, int size) throws Exception {

        // Same scheme as hexToFixedBytes for a long, but an overflow throws a plain Exception with
        // strings[87]. Example: l = 0x1234, size 4 → "1234", bytesIndex 2, result {0, 0, 0x12,
        // 0x34}; a negative long needs all 8 bytes.
        byte[] bytes = new byte[size];

        String hexstr = Long.toHexString( l);
        if ((hexstr.length() % 2) == 1) {
            hexstr = "" + hexstr;
        } /* endif */
        if ((hexstr.length() / 2) > size) {
            throw new Exception(RequestHandler.strings[87]);
        }

        int bytesIndex = bytes.length - (hexstr.length() / 2);

        for (int index = 0; index < hexstr.length(); index++) {
            bytes[(bytesIndex + (index / 2))] =
                (byte) ((Character.digit( hexstr.charAt( index), 16)) << 4 | Character
                    .digit( hexstr.charAt( ++index), 16));
        } /* endfor */

        return bytes;

    } /* end longToPaddedBytes() */

    /* Returns the 12 byte name as trimmed text if printable, else the first 3 characters followed by the rest in hex. */
    public static String bytesToAsciiName(byte[] name) throws KLMException {

        // Any length other than 12 throws a KLMException whose text ends with that length.
        if (name.length != 12) {
            throw new KLMException(RequestHandler.strings[40] + name.length);
        }

        boolean nonalpha = false;
        // The bytes are decoded with the platform default charset, and the printable test below
        // runs on the decoded characters rather than on the raw bytes.
        String nameString = new String( name);

		String s = nameString;
		for (int i = 0; i < s.length(); i++) {
			final int lower =  0x20;
			final int upper = 0x7E;

			char c = s.charAt( i);

			// A character outside 0x20..0x7E, space to tilde, switches the result to the mixed
			// form.
			if ((c < lower) || (c > upper)) {
				nonalpha = true;
				break;
			} /* endif */
		} /* endfor */

        if (nonalpha == false) {
            // Printable names are trimmed, which removes the leading spaces padToBytes adds: eight
            // spaces and "DRV1" come back as "DRV1".
            nameString = nameString.trim();
        } else {
            // The mixed form keeps the first three decoded characters and appends the hex of bytes
            // 3 to 11, 18 characters, giving 21 characters when the first three bytes decode to
            // three characters.
            String prefix = nameString.substring( 0, 3);
            byte restOfTheName[] = new byte[name.length - 3];
            for (int i = 0; i < restOfTheName.length; i++)
                restOfTheName[i] = name[i + 3];
            String restOfTheNameHex = bytesToHexString( restOfTheName);
            nameString = prefix + restOfTheNameHex;
        } /* endif */

        return nameString;

    } /* end bytesToAsciiName() */

    
    //===============================================================
	//
	// method to check for unknown device.
	//
	//===============================================================
	public int checkDeviceStatus( byte[] message, String aliasName, String prefixHex) throws KLMException {
		String l = RequestHandler.strings[78];
		// The request is parsed twice more, once for the type code and once for the type name; a
		// parse failure has already sent an error reply and is thrown on to handleRequest.
		int familyKey = lookupDeviceCode (message, aliasName, prefixHex);
		String familyName = lookupDeviceName( message, aliasName, prefixHex);
		debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[11] + familyName);
		debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[15] + familyKey);
		EkmKeyManager eKeyMgr = EkmKeyManager.getInstance();
		// The DEVICE_FAMILY_KEY attribute is read for the type code parsed from the request, not
		// for a base family as with known devices.
		String pending =  eKeyMgr.getDeviceTypeAttribute( DEVICE_FAMILY_KEY, familyKey);
		debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[77] + pending);
		int status = 0;
		// A family name equal to strings[76], ignoring case, is audited and answered with error
		// -18/3, but the method goes on and still returns a status, so handleRequest keeps
		// processing the same request after that error was sent.
		if( familyName.equalsIgnoreCase(RequestHandler.strings[76])){
			if ( this.audit.isOn(RequestHandler.strings[30], RequestHandler.strings[36])) { 
				Runtime_Event event = new Runtime_Event( this, RequestHandler.strings[35], RequestHandler.strings[34] + aliasName + RequestHandler.strings[32] + prefixHex, false); 
				event.setAuditMsg(RequestHandler.strings[31] + EkmLogicThread.toHexByte((byte) 3)); 
				this.audit.record(event);
			} 
			debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[28] + EkmLogicThread.toHexByte((byte) 3)); 
			sendError(message, (byte) -18, (byte) 3); 
		} /* end if() */

		if( pending != null && pending.equalsIgnoreCase( "" )){
			status = 1;
		} /* endif */
		if( pending != null && pending.equalsIgnoreCase( "" )){
			status = 2;
		} /* endif */
			
		// The result is 0 when the attribute is null or fails the comparisons, and handleRequest
		// then chooses its branch by the parsed device type name instead.
		return status;
	}


    // ===============================================================
    // 
    // method to verify that the current device is allowed to interact
    // with TKLM.
    // 
    // ===============================================================
    public boolean validateDevice(
        byte[] message,
        String archType,
        int archTypeCode,
        String suffix,
        String prefix,
        String targetName,
        boolean isForceAdd,
        boolean isAutoAccept) throws KLMException {
        
        // Starts as true and is changed only inside the DS5K branch, so a device of any other
        // family is accepted without any machine lookup.
        boolean isDeviceValid = true;
        
        String l = RequestHandler.strings[7];
        
        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[11] + archType);
        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[15] + archTypeCode);
        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[10] + suffix);
        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[14] + isForceAdd);
        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[18] + isAutoAccept);

        // a request with a reserved section is traced; the authorization below applies to it too
        ByteReader byteReader = new ByteReader( message);
        int pos = byteReader.getPosition();
        // The two bytes at the reader's starting position are read only for the trace below; a
        // message shorter than that throws ArrayIndexOutOfBoundsException before any check.
        boolean isReserved = (message[pos] == 33);
        boolean isReservedByte = (message[pos+1] == -2);
        
        
        if (isReserved)
        {
            if (isReservedByte)
            {
                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[21] + message[pos+1]);
            }
            else
            {
                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[24] + message[pos+1]);
            }
        }
        else
        {
            debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[24] + message[pos] + message[pos+1]);
        }
        
		EkmKeyManager eKeyMgr = EkmKeyManager.getInstance();
		
		// The device is looked up by its hex serial. When found, the family and instance numbers
		// come from the type named archType; otherwise both are set to archTypeCode.
		KLMDevice kmdev = eKeyMgr.getDevice( suffix, (Map)null);

		int deviceFamilyNumber = -1;
        int deviceInstanceNumber = -1;
		
		if( kmdev != null){
			kmdev.getDeviceType();
			KLMDeviceType dType = eKeyMgr.getDeviceType( archType);
    		deviceFamilyNumber = dType.getBaseDeviceFamily();
    		deviceInstanceNumber = dType.getInstanceId();
		} else {
		    deviceFamilyNumber = archTypeCode;
		    deviceInstanceNumber = archTypeCode;
		}
		
        // only DS5K devices need an authorization
        if (deviceFamilyNumber == DefaultDeviceType.DS5K.ordinal())
        {
            try
            {
                // Only the DS5K family reaches this point, and the instance attribute splits it
                // into a lenient branch and a strict one.
                String instanceState = eKeyMgr.getDeviceTypeAttribute(RequestHandler.INSTANCE_KEY, deviceInstanceNumber);                
                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[1] + instanceState);

                // The machine is named by the hex prefix followed by the target name; for example
                // prefix "0A1B" and trailer "FF" give "0A1BFF".
                String machinePrefixAndIdentifier = prefix + targetName;
                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[4] + machinePrefixAndIdentifier);
                
                // Every path through this branch leaves the result true; what it changes are the
                // stored relations. A missing machine is added, an existing device without
                // affinity is added to the machine when isAutoAccept is true, and a pending device
                // is added when no pending machine device exists for the serial.
                if (instanceState == null || instanceState.equalsIgnoreCase( RequestHandler.strings[6]))
                {
                    debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[9] + deviceInstanceNumber);
                    
                    KLMMachineIdentifier kmachine = null;
                    kmachine = eKeyMgr.findMachine( machinePrefixAndIdentifier, DefaultDeviceType.DS5K.getDeviceTypeName());
                    if( kmachine == null){
                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[13]);
                        eKeyMgr.addMachine( machinePrefixAndIdentifier, DefaultDeviceType.DS5K.getDeviceTypeName());
                        kmachine = eKeyMgr.findMachine( machinePrefixAndIdentifier, DefaultDeviceType.DS5K.getDeviceTypeName());
                    }

                    kmdev = eKeyMgr.getDevice( suffix, (Map)null);
                    
                    if( kmdev != null){
                        boolean isMachineAffinity =
                            eKeyMgr.isMachineAffinity(kmdev.getDeviceUuid(), kmachine.getMachineID(), null);                        
                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[17] + isMachineAffinity);

                        if (isMachineAffinity == false && isAutoAccept == true)
                        {
                            // add the device to the machine
                            debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[20]);
                            eKeyMgr.addDeviceToMachine( kmdev.getDeviceUuid(), kmachine.getMachineID(), null, isForceAdd);
                        } /* endif */
                        isDeviceValid = true;
                    } else {
                        if( eKeyMgr.hasPendingMachineDevice( suffix)){
                            KLMDevice pNodes = eKeyMgr.findPendingDevice( suffix, archType);
                            if( null != pNodes){
                                boolean isMachineAffinity =
                                    eKeyMgr.isMachineAffinity(pNodes.getDeviceUuid(), kmachine.getMachineID(), null);
                                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[17] + isMachineAffinity);
                                if (isMachineAffinity == false && isAutoAccept == true){
                                    debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[23] + suffix);
                                    isDeviceValid = true;
                                } 
                            } else 
                                isDeviceValid = true;
                        } else {
                            KLMDevice p3Node = eKeyMgr.findPendingDevice( suffix, archType);
                            if( null != p3Node){
                                eKeyMgr.addDeviceToMachine( p3Node.getDeviceUuid(), kmachine.getMachineID(), null, isForceAdd);
                            } 
                            isDeviceValid = true;
                        } /* end if() */
                    } /* endif */
                } else
                {
                    // In the strict branch an existing device must end up linked and not pending.
                    // Example with isAutoAccept true and isForceAdd false: no affinity leads to
                    // addDeviceToMachine, a pending relation then leads to
                    // acceptPendingMachineDevice, and any status but -1 returns true.
                    debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[25] + deviceInstanceNumber);
                    KLMMachineIdentifier kmachine = null;
                    kmachine = eKeyMgr.findMachine(machinePrefixAndIdentifier, DefaultDeviceType.DS5K.getDeviceTypeName());
                    if( kmachine == null){
                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[13]);
                        eKeyMgr.addMachine( machinePrefixAndIdentifier, DefaultDeviceType.DS5K.getDeviceTypeName());
                        kmachine = eKeyMgr.findMachine( machinePrefixAndIdentifier, DefaultDeviceType.DS5K.getDeviceTypeName());
                    }
                    kmdev = eKeyMgr.getDevice( suffix, (Map)null);
                    if( kmdev != null){

                        // check machine affinity
                        boolean isMachineAffinity =
                            eKeyMgr.isMachineAffinity(kmdev.getDeviceUuid(), kmachine.getMachineID(), null);
                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[17] + isMachineAffinity);

                        // With isAutoAccept false, as handleRequest passes in its fallback
                        // branches, a missing affinity returns false at once without touching the
                        // relations.
                        if (isMachineAffinity == false && isAutoAccept == true)
                        {
                            // add the device to the machine
                            debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[20]);
                            eKeyMgr.addDeviceToMachine( kmdev.getDeviceUuid(), kmachine.getMachineID(), null, isForceAdd);
                            
                        }
                        else if( isMachineAffinity == false)
                        {
                            // no affinity and no auto accept
                            return false;
                        }
                        
                        // the relationship exists, or has just been added
                        boolean isRelationshipPending =
                            eKeyMgr.isRelationshipPending(kmdev.getDeviceUuid(), kmachine.getMachineID(), null);                        
                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[0] + isRelationshipPending);

                        // With isAutoAccept true the relation is checked a second time, and only
                        // if it is still pending with isForceAdd false is
                        // acceptPendingMachineDevice called; every other outcome of that second
                        // check returns false. A pending relation with isAutoAccept false is
                        // refused, and a relation that is not pending is accepted.
                        if (isRelationshipPending == true && isAutoAccept == true)
                        {
                            debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[3]);
                            isRelationshipPending =
                                eKeyMgr.isRelationshipPending(kmdev.getDeviceUuid(), kmachine.getMachineID(), null);
                            debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[5] + isRelationshipPending + RequestHandler.strings[8] + isForceAdd);

                            if (isRelationshipPending == true && isForceAdd == false)
                            {
                                // accept
                                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[12]);
                                int archOpStatus = eKeyMgr.acceptPendingMachineDevice(
                                    kmdev.getDeviceUuid(),
                                    kmachine.getMachineID(),
                                    null);
                                debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[16] + archOpStatus);

                                if (archOpStatus != -1)
                                {
                                    isDeviceValid = true;
                                }
                                else
                                {
                                    isDeviceValid = false;
                                }
                            }
                            else
                            {
                                isDeviceValid = false;
                            } /* endif */
                        }
                        else if( isRelationshipPending == true && isAutoAccept == false)
                        {
                            isDeviceValid = false;
                        }
                        else
                        {
                            isDeviceValid = true;
                        } /* end if() */
                    } else
                    if( eKeyMgr.hasPendingMachineDevice( suffix)){
                        KLMDevice p3Node = eKeyMgr.findPendingDevice( suffix, archType);
                        if( p3Node == null){
                            // no pending object found
                            isDeviceValid = false;
                        } else {
                            // check machine affinity
                            boolean isMachineAffinity =
                                eKeyMgr.isMachineAffinity(p3Node.getDeviceUuid(), kmachine.getMachineID(), null);
                            debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[17] + isMachineAffinity);
                            if (isMachineAffinity == false && isAutoAccept == true){
                                boolean isRelationshipPending =
                                    eKeyMgr.isRelationshipPending(p3Node.getDeviceUuid(), kmachine.getMachineID(), null);
                                if( isRelationshipPending == true && isForceAdd == false){
                                    eKeyMgr.addDeviceToMachine( p3Node.getDeviceUuid(), kmachine.getMachineID(), null, isForceAdd);
                                    isDeviceValid = true;
                                } else {
                                    debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[23] + suffix);
                                    isDeviceValid = false;
                                }
                            } else {
                                if ( isMachineAffinity == true && isAutoAccept == true){
                                    debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[3]);
                                    
                                    boolean isRelationshipPending =
                                        eKeyMgr.isRelationshipPending(p3Node.getDeviceUuid(), kmachine.getMachineID(), null);
                                    debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[5] + isRelationshipPending + RequestHandler.strings[8] + isForceAdd);
                                    if (isRelationshipPending == true && isForceAdd == false)
                                    {
                                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[12]);
                                        int archOpStatus = eKeyMgr.acceptPendingMachineDevice(
                                            p3Node.getDeviceUuid(),
                                            kmachine.getMachineID(),
                                            null);
                                        if (archOpStatus != -1)
                                        {
                                            isDeviceValid = true;
                                        }
                                        else
                                        {
                                            isDeviceValid = false;
                                        } /* end if() */
                                    } else {
                                        isDeviceValid = true;
                                    } /* end if() */
                                } else {
                                    isDeviceValid = true;
                                } /* end if() */
                            } /* end if() */
                        } /* end if() */
                    } else {
                        // With neither a record nor a pending machine device, a pending device
                        // found for the serial and type is added to the machine and counted valid;
                        // finding none returns false.
                        debugLog.trace(RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[19] + suffix);
                        KLMDevice p4Node = eKeyMgr.findPendingDevice( suffix, archType);
                        if( p4Node == null){
                            isDeviceValid = false;
                        } else {
                            eKeyMgr.addDeviceToMachine( p4Node.getDeviceUuid(), kmachine.getMachineID(), null, isForceAdd);
                            isDeviceValid = true;
                        } /* endif */
                    } /* end if() */
                } /* end if() */
            } catch (KLMException e)
            {
                // The stack trace is printed and the exception rethrown unchanged; handleRequest
                // catches it only where the call sits inside a registration try, and elsewhere it
                // ends the connection.
                e.printStackTrace();
                debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, l, RequestHandler.strings[22] + e.getMessage());
                throw e;
            } /* end try() */
        }  /* endif */

        return isDeviceValid;

    } /* end validateDevice() */

    /* Parses the request and returns the key name of its payload; a parse error is audited, answered with an error message and thrown. */
    public String lookupDeviceName( byte[] request, String deviceType, String checkNumber)
        throws KLMException {

        debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[33], new Object[]
        {
            deviceType, checkNumber
        });
        
        EkmMessage parser = null;
        try {

            // Parsing uses the translator; from handleRequest this is reached only after
            // translator was found to be non-null.
            parser = new EkmMessage( request, translator);

        } catch (KLMException e) {

            debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[33], e);

            int majorState = 15;
            int minorState = 35;

            // The parser's minor code picks the minor byte of the reply: 1 → 45, 2 → 41, 20 → 46,
            // 22 → 3, anything else → 35. For example a minor of 20 sends error -18 with minor 46.
            if (e.getMinor() == 1) {
                minorState = 45;
            } else if (e.getMinor() == 2) {
                minorState = 41;
            } else if (e.getMinor() == 20) {
                minorState = 46;
            } else if (e.getMinor() == 22) {
                minorState = 3;
            } else {
                minorState = 35;
            } /* endif */

            if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
            {
                Runtime_Event event = new Runtime_Event(this, RequestHandler.strings[35], RequestHandler.strings[34] + deviceType + RequestHandler.strings[32] + checkNumber, false);
                event.setAuditMsg( RequestHandler.strings[31] + EkmLogicThread.toHexByte((byte) minorState));
                audit.record( event);
            }

            String m = RequestHandler.strings[28] + EkmLogicThread.toHexByte((byte) minorState);
            debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, RequestHandler.strings[33], m);

            sendError(
                request,
                (byte) -18,
                (byte) minorState);
            // The same exception is rethrown after the reply, and handleRequest's catch does not
            // send a second error for it.
            throw e;

        } /* end try() */

        debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, RequestHandler.strings[33],
        		RequestHandler.strings[29] + parser.getInfo().getHeader().getMajorVersion()
                        + RequestHandler.strings[27] + parser.getInfo().getHeader().getMinorVersion());

        debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[33]);
        
        // The result is the device type name from the parsed header, which handleRequest compares
        // with DefaultDeviceType.UNKNOWN and passes on as archType.
        return parser.getInfo().getHeader().getDeviceTypeName();

    } /* end lookupDeviceName() */

    /* Parses the request and returns the key type of its payload; a parse error is audited, answered with an error message and thrown. */
    public int lookupDeviceCode( byte[] request, String deviceType, String checkNumber)
            throws KLMException {

            debugLog.entry( RequestHandler.strings[2], logSource, RequestHandler.strings[75], new Object[]
            {
                deviceType, checkNumber
            });
            
            EkmMessage parser = null;
            try {

                // Identical to lookupDeviceName up to its result, so each call parses the request
                // again; the two minor-code mappings have to be kept alike.
                parser = new EkmMessage( request, translator);

            } catch (KLMException e) {

                debugLog.trace( RequestHandler.strings[2], logSource, RequestHandler.strings[75], e);

                int majorState = 15;
                int minorState = 35;

                if (e.getMinor() == 1) {
                    minorState = 45;
                } else if (e.getMinor() == 2) {
                    minorState = 41;
                } else if (e.getMinor() == 20) {
                    minorState = 46;
                } else if (e.getMinor() == 22) {
                    minorState = 3;
                } else {
                    minorState = 35;
                } /* endif */

                if (audit.isOn( RequestHandler.strings[30], RequestHandler.strings[36]))
                {
                    Runtime_Event event = new Runtime_Event(this, RequestHandler.strings[35], RequestHandler.strings[34] + deviceType + RequestHandler.strings[32] + checkNumber, false);
                    event.setAuditMsg( RequestHandler.strings[31] + EkmLogicThread.toHexByte((byte) minorState));
                    audit.record( event);
                }

                String m = RequestHandler.strings[28] + EkmLogicThread.toHexByte((byte) minorState);
                debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, RequestHandler.strings[75], m);

                sendError(
                    request,
                    (byte) -18,
                    (byte) minorState);
                throw e;

            } /* end try() */

            debugLog.trace( RequestHandler.strings[2], RequestHandler.logSource, RequestHandler.strings[75],
            		RequestHandler.strings[29] + parser.getInfo().getHeader().getMajorVersion()
                            + RequestHandler.strings[27] + parser.getInfo().getHeader().getMinorVersion());

            debugLog.exit( RequestHandler.strings[2], logSource, RequestHandler.strings[75]);
            
            // The header's device type ordinal is what validateDevice compares with
            // DefaultDeviceType.DS5K.ordinal() when the device has no record.
            return parser.getInfo().getHeader().getDeviceTypeOrdinal();

        } /* end lookupDeviceCode() */

    /* Unsigned bytes of the value, left padded to byteLength; null if too long, unpadded if byteLength is negative. */
    public static byte[] toUnsignedBytes(BigInteger value, int byteLength) {

        // For a non-negative value, toByteArray adds a zero sign byte exactly when bitLength is a
        // multiple of 8, and that byte is dropped here. Example: 255 → {0x00, 0xFF}, bitLength 8 →
        // {0xFF}; 256 → {0x01, 0x00}, bitLength 9, kept.
        byte retVal[] = value.toByteArray();

        // Zero has bitLength 0, so its single byte is dropped and it becomes an empty array, which
        // the padding below turns into byteLength zero bytes.
        if ((value.bitLength() % 8) == 0) {
            byte[] tmp = new byte[value.bitLength() / 8];
            System.arraycopy( retVal, 1, tmp, 0, tmp.length);
            retVal = tmp;
        } /* endif */

        if (byteLength < 0) {
            return retVal;
        } /* endif */

        // Example: 255 with byteLength 4 gives {0, 0, 0, 0xFF}, while 65536 needs 3 bytes, so
        // byteLength 2 returns null.
        if (retVal.length > byteLength) {
            return null;
        } /* endif */

        if (retVal.length == byteLength) {
            return retVal;
        } /* endif */

        byte[] out = new byte[byteLength];
        System.arraycopy( retVal, 0, out, (out.length - retVal.length), retVal.length);

        return out;

    } /* end toUnsignedBytes() */

    /* Drops the sign byte of the value's two's complement form. */
    public static byte[] toUnsignedBytes(BigInteger value) {

        // Same sign-byte removal without padding, matching the two-argument form called with a
        // negative byteLength.
        byte retVal[] = value.toByteArray();

        if ((value.bitLength() % 8) == 0) {
            byte[] tmp = new byte[value.bitLength() / 8];
            System.arraycopy( retVal, 1, tmp, 0, tmp.length);
            retVal = tmp;
        } /* endif */

        return retVal;

    } /* end toUnsignedBytes() */

    /* Converts up to 4 big endian bytes to an int. */
    public static int bytesToInt(byte[] bytes) throws Exception {

        // More than 4 bytes throws, and an empty array gives 0. Example: {0x01, 0x02} → 258;
        // {0xFF, 0xFF, 0xFF, 0xFF} → -1, because the fourth byte fills the sign bit.
        if (bytes.length > 4) {
            throw new Exception(RequestHandler.strings[42] + bytes.length + "");
        }
        int i = 0;

        for (int x = 0; x < bytes.length; x++) {
            // The & 0xff stops a negative byte from being sign-extended over the bits already
            // collected.
            i = (i << 8) | (int) (bytes[x] & 0xff);
        } /* endfor */

        return i;

    } /* end bytesToInt() */

    /* Big endian bytes of an int. */
    public static byte[] intToBytes(int i) {

        byte[] bytes = new byte[4];
        int tmp = i;

        for (int val = 0; val < 4; val++) {
            // The lowest byte goes into the last slot first: 258 → {0, 0, 1, 2}. The arithmetic
            // shift of a negative value does not matter, since only four bytes are kept.
            bytes[(3 - val)] = (byte) (tmp & 0xFF);
            tmp = tmp >> 8;
        } /* endfor */

        return bytes;

    } /* end intToBytes() */

    /* Converts up to 8 big endian bytes to a long. */
    public static long bytesToLong(byte[] bytes) throws Exception {

        // Same as bytesToInt with an 8-byte limit; for example {0x01, 0x00, 0x00} → 65536.
        if (bytes.length > 8) {
            throw new Exception(RequestHandler.strings[42] + bytes.length + "");
        }
        long i = 0;

        for (int x = 0; x < bytes.length; x++) {
            i = (i << 8) | (long) (bytes[x] & 0xff);
        } /* endfor */

        return i;

    } /* end bytesToLong() */

    /* Big endian bytes of a long. */
    public static byte[] longToBytes(long l) {

        byte[] bytes = new byte[8];
        long tmp = l;

        // Example: 65536 → {0, 0, 0, 0, 0, 1, 0, 0}; for 8-byte input this is the inverse of
        // bytesToLong.
        for (int val = 0; val < 8; val++) {
            bytes[(7 - val)] = (byte) (tmp & 0xFF);
            tmp = tmp >> 8;
        } /* endfor */

        return bytes;

    } /* end longToBytes() */

    static {
    	// Runs once when the class loads; the final fields, the table and logSource are each
    	// produced by the same two steps, decodeChars first, then decodeString.
    	HEX_DIGITS = decodeString(decodeChars(""));
    	DEVICE_FAMILY_KEY = decodeString(decodeChars(""));
    	INSTANCE_KEY = decodeString(decodeChars(""));

    	String[] decoded = new String[90];
    	for (int index = 0; index < decoded.length; index++) {
    		decoded[index] = decodeString(decodeChars(""));
    	}
    	// The table has to be assigned before the two PropertyResource objects below are created,
    	// since their names come from entries 89 and 88; reading them earlier would hit a null
    	// table.
    	strings = decoded;

    	logSource = decodeString(decodeChars(""));
    	// Setting the flag here ties the one-time OEM policy audit to each load of this class.
    	RequestHandler.oemInfoAudited = false;
    	RequestHandler.oemResource = new PropertyResource(RequestHandler.strings[89]);
    	RequestHandler.messageResource = new PropertyResource(RequestHandler.strings[88]);
    }

	/* first step of the string decoding: a single character is masked with 0x25 */
	private static char[] decodeChars(String string) {
		char[] chars = string.toCharArray();
		int length;
		do {
			length = chars.length;
			// The loop body runs once: any length other than 1, including 0, returns the array
			// unchanged, and with length 1 the condition length == 0 is false, so control reaches
			// the mask.
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		// toCharArray returns a new array, so the mask changes only that copy and leaves the input
		// string untouched.
		chars[0] ^= 0x25;
		return chars;
	}
	
	/* second step of the string decoding: each character is masked with a key repeating every 5 characters */
	private static String decodeString(char[] chars) {
		int index = 0;
		// The guard keeps an array of length 0 out of the do-while, whose body would otherwise
		// index position 0.
		if (chars.length > 0) do {
			int mask;
			// Position i uses the value for i % 5, so positions 0, 5 and 10 share 54, positions 1,
			// 6 and 11 share 32, and so on; since XOR undoes itself, applying the same step twice
			// restores the input.
			switch (index % 5) {
				case 0:
					mask = 54;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 95;
					break;
				default:
					mask = 37;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		// intern returns the canonical String instance, so equal decoded texts share one object.
		return new String(chars).intern();
	}

} /* end class RequestHandler */
