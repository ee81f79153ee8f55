/*
 * Handles a device's registration request and answers with one of the RESULT_ codes. It logs the
 * request and rejects one 12-byte manufacturer value. It then looks up the device and its device
 * type through EkmKeyManager and reads one attribute of that type. Comparing that attribute with
 * NO_VALUE, NO_DATA and NO_NAME, tried in that order, picks the branch. A branch may accept a
 * pending device, create a DriveTable entry or write audit events. Trace labels, message keys and
 * the resource bundle name all come from a string table that is built when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTable;

import java.util.Hashtable;

public class DeviceRegistrar {
	
	/**
	 * Lazily created by the synchronized getInstance, which is the only place in this class that
	 * assigns it.
	 */
	static DeviceRegistrar instance = null;
	
	private static KMSDebug debug = KMSDebug.getInstance();
	/**
	 * Shared by every caller, and replaced with TKLMUtil.getAudit() at the start of each
	 * registerDevice call.
	 */
	private static Audit audit = Audit.getInstance();
	private static PropertyResource messages;
	private static String logSource;
	private static final String attributeName;
	private static final String tagName;
	public static final String NO_VALUE = "";
	public static final String NO_NAME = "";
	public static final String NO_DATA = "";
	
	public static final int RESULT_OK = 0;
	public static final int RESULT_PENDING = 1;
	public static final int RESULT_FAILED = 2;
	public static final int RESULT_REJECTED = 3;
	public static final int RESULT_UNKNOWN = 4;
	
	/**
	 * Read only by position: index 31 names the message bundle, 30 is the method name for traces,
	 * and 3 is the first argument of every trace call.
	 */
	private static final String[] strings;
	
	// encoded string table, decoded when the class is loaded
	static {
		tagName = decode(toChars(""));
		attributeName = decode(toChars(""));
		strings = new String[] {
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
		};
		// This must follow the strings assignment, because strings[31] would be read before it is
		// set.
		messages = new PropertyResource(strings[31]);
		logSource = decode(toChars(""));
	}
	
	
	private DeviceRegistrar() throws KLMException
	{
		return;
	}

	/**
	 * Synchronization makes concurrent first calls share one instance.
	 */
	public static synchronized DeviceRegistrar getInstance()  throws KLMException
	{
		if (instance == null) {
			instance = new DeviceRegistrar();
		}

		return instance;
	}
	
	public int registerDevice(String model, String manufacturer, byte deviceId[], String sessionId, String firmwarUrl, String firmwareInfo)
	{
		final String METHOD_NAME = strings[30];
		debug.trace(strings[3], logSource, METHOD_NAME, strings[6] + model);
		debug.trace(strings[3], logSource, METHOD_NAME, strings[9] + manufacturer);
		
		audit = TKLMUtil.getAudit();
		// This runs before the try, so a null manufacturer or deviceId throws to the caller
		// instead of returning RESULT_FAILED. Both conversions use the platform default charset.
		byte[] sessionIdBytes = manufacturer.getBytes();
		String deviceSN = new String(deviceId);
		String identifier = deviceSN + manufacturer;
		int deviceType = DefaultDeviceType.UNKNOWN.ordinal();
		KLMDevice device = null;
		boolean isAvailable = false;
		boolean isInUse = false;
		
		try {
			// reject a 12-byte access key made only of zero bytes
			if ((sessionIdBytes.length == 12) && !isAllZero(sessionIdBytes)) {
				String nonUserAgent = deviceSN + strings[12];
				debug.trace(strings[3], logSource, strings[15], strings[19] + nonUserAgent);
				// The audit event is recorded only when auditing is on for these two keys, but the
				// method rejects either way.
				if (audit.isOn(strings[23], strings[27])) {
					Runtime_Event re = new Runtime_Event(this, strings[29], messages.getString(strings[2]) + " " + messages.getFormattedString(strings[8], new Object[]{manufacturer, deviceSN}), true);
					re.setAuditMsg(strings[15]);
					audit.record(re);
				}
				return RESULT_REJECTED;
			}
			EkmKeyManager km = EkmKeyManager.getInstance();
			device = km.findDevice(manufacturer);
			// If getDeviceType returns null, this throws NullPointerException, which the catch
			// below turns into RESULT_FAILED.
			deviceType = km.getDeviceType(model).getInstanceId();
			String useredKey = km.getDeviceTypeAttribute(attributeName, deviceType);
			// A null attribute matches none of the three branches and falls through to the failure
			// tail.
			if (useredKey != null && useredKey.equalsIgnoreCase(NO_VALUE)) {
				debug.trace(strings[3], logSource, METHOD_NAME, strings[18]);
				// check status of the device object
				if (device != null && !device.isPending()) {
					if (!device.isPending()) {
						return RESULT_OK;
					}
					return RESULT_PENDING;
				}
				debug.trace(strings[3], logSource, METHOD_NAME, strings[22]);
				TKLMUtil.writeAuditRuntimeFailEvent(this, messages.getFormattedString(strings[26], new Object[]{ manufacturer, TKLMUtil.byteArrayToHexString(deviceId)}),  null);
				return RESULT_PENDING;
			}
			else if (useredKey != null && useredKey.equalsIgnoreCase(NO_DATA)){
				debug.trace(strings[3], logSource, METHOD_NAME, strings[1]);
				isInUse = true;
				// if the device does not exist, accept an existing pending entry or create one
				if (device == null) {
					debug.trace(strings[3], logSource, METHOD_NAME, strings[5]);
					// The pending lookup is keyed by the hex form of the manufacturer bytes,
					// together with the model.
					KLMDevice pending = km.findPendingDevice(TKLMUtil.byteArrayToHexString(sessionIdBytes), model);
					if (pending != null) {
						// A pending match that is no longer pending still yields RESULT_OK,
						// without being accepted again.
						if (pending.isPending()) {
							km.acceptPendingDevice(pending.getDeviceUuid());
						}
						return RESULT_OK;
					}
					// RESULT_OK follows whether or not an entry comes back from createDeviceEntry.
					DriveTable.createDeviceEntry(deviceId, sessionIdBytes, null, model);
					TKLMUtil.writeAuditRuntimeFailEvent(this, messages.getFormattedString(strings[8], new Object[]{ manufacturer, TKLMUtil.byteArrayToHexString(deviceId)}),  null);
					return RESULT_OK;
				}
				return RESULT_OK;
			}
			else if (useredKey != null && useredKey.equalsIgnoreCase(NO_NAME)){
				debug.trace(strings[3], logSource, METHOD_NAME, strings[11]);
				// A device that is already known answers by its own state and creates nothing.
				if (device != null) {
					debug.trace(strings[3], logSource, METHOD_NAME, strings[14]);
					if (device.isPending()) {
						return RESULT_PENDING;
					}
					return RESULT_OK;
				}
				isInUse = true;
				debug.trace(strings[3], logSource, METHOD_NAME, strings[17]);
				String serialNumber = TKLMUtil.byteArrayToHexString(sessionIdBytes);
				KLMDevice candidate = km.findPendingDevice(serialNumber, model);
				if (candidate == null) {
					debug.trace(strings[3], logSource, METHOD_NAME, strings[21]);
					Hashtable<String,String> attributes = new Hashtable<String,String>();
					attributes.put(strings[25], strings[28]);
					candidate = DriveTable.createDeviceEntry(deviceId, sessionIdBytes, attributes, model);
					// If creation gives no entry, the same serial and model lookup is tried once
					// more.
					if (candidate == null) {
						candidate = km.findPendingDevice(serialNumber, model);
					}
					if (candidate != null) {
						String msg = messages.getString(strings[0]) + strings[4]
							+ manufacturer + strings[7]
							+ TKLMUtil.byteArrayToHexString(deviceId);
						debug.trace(strings[3], logSource, METHOD_NAME, strings[10]);
						TKLMUtil.writeAuditRuntimeFailEvent(this, msg, null);
					}
				}
				// With a candidate, even a newly created one, the result is RESULT_PENDING.
				// Without one, it is RESULT_FAILED.
				if (candidate == null) {
					debug.trace(strings[3], logSource, METHOD_NAME, strings[13]);
					return RESULT_FAILED;
				}
				return RESULT_PENDING;
			}
			debug.trace(strings[3], logSource, METHOD_NAME, strings[16]);
			String msg = messages.getString(strings[0]) + strings[4]
				+ manufacturer + strings[7]
				+ TKLMUtil.byteArrayToHexString(deviceId);
			debug.trace(strings[3], logSource, METHOD_NAME, strings[20]);
			TKLMUtil.writeAuditRuntimeFailEvent(this, msg, null);
			return RESULT_FAILED;
		} catch (Exception e) {
			debug.trace(strings[3], logSource, METHOD_NAME, e);
			TKLMUtil.writeAuditRuntimeFailEvent(this, strings[24], e);
			return RESULT_FAILED;
		}
	}
	
	// returns true when at least one byte is non-zero
	public static boolean isAllZero(byte val[]) {
		// Examples: {0,0,1} stops at the 1, sets result to false and returns true. {0,0} returns
		// false, and so does an empty array.
		boolean result = true;
		for (int i = 0; i < val.length; i++) {
			if (val[i]!= 0){
				result = false;
				break;
			}
		}
		return !result;
	}

	/**
	 * An array whose length is not 1, empty included, comes back unchanged. A single character is
	 * XORed with 0x6f.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x6f;
		return chars;
	}

	/**
	 * Each character is XORed with a key chosen by i % 5 from five constants. Position 5 reuses
	 * the key of position 0. An empty array is returned as an empty string.
	 */
	private static String decode(char[] chars) {
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 111;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning means equal decoded texts share one String instance.
		return new String(chars).intern();
	}

}
