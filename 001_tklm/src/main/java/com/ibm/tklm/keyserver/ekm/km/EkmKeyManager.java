/*
 * Gives a key-serving layer one entry point to key stores, key groups, keys, devices, device
 * audits, machine identities and pending device records, each held behind a service object. Most
 * methods check their arguments, convert a hex serial number to a string when given one, then hand
 * the work to a service and trace entry and exit through the shared debug object. A single
 * instance comes from getInstance; its constructor fetches the data store and the services and
 * puts most of them in static fields that every caller then shares. getNextKeyToServe walks a key
 * group's rotation under one class-wide lock. Messages, trace ids and attribute names all come
 * from a string table built when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Callers reach the methods only through getInstance, because the constructor is private.
 */
public class EkmKeyManager {

	/**
	 * Along with the other service fields below, this stays null until the first successful
	 * getInstance call, whose constructor assigns every one of them.
	 */
	static KeyStoreServiceImpl keyStoreService = null;

	static GroupService groupService = null;
	static KeyOperationService keyOperationService = null;

	static DeviceService deviceService = null;

	static MachineIdentityService machineIdentityService = null;

	static PendingAutoService pendingAutoService = null;

	static KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Holds the same value as traceClassName; the methods pass one or the other to the debug
	 * calls.
	 */
	static final String className = EkmKeyManager.class.getName();

	static EkmKeyManager instance = null;

	/**
	 * Keys that createDeviceAudit reads from its attribute map; callers must fill the map under
	 * these same strings.
	 */
	static public final String wwnKey = decode("");

	static public final String deviceSerialKey = decode("");

	static public final String volumeSerialNumberKey = decode("");

	static public final String keyAlias1Key = decode("");

	static public final String keyAlias2Key = decode("");

	static public final String timeStampKey = decode("");

	static public final String dkiKey = decode("");

	static public final String deviceTypeNameKey = decode("");

	static public final String attributesKey = decode("");

	/**
	 * Locks only the rotation loop in getNextKeyToServe, so concurrent callers step through a
	 * group's keys one call at a time.
	 */
	private static final Object syncLock = new Object();

	static final String traceClassName = EkmKeyManager.class.getName();

	// Messages, trace ids and attribute names are stored encoded and decoded
	// once when the class is loaded.
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Gives the attribute order for addDevice: slot 0 uses the same name under which addDevice
	 * looks up the certificate, so attrVals[0] holds the encoded certificate, slot 1 receives the
	 * device type, and slots 2 to 6 are copied from the caller's map under the names listed here.
	 */
	private String[] attributeNames = { strings[36],
			strings[34], strings[32],
			strings[31], strings[37],
			strings[35], strings[33] };

	/**
	 * Assigned by the constructor and used only by createDeviceAudit.
	 */
	private DataStoreLocal dataStore = null;

	/**
	 * XORs each character with one of five masks picked by its position modulo 5, so the
	 * characters at index 1 and index 6 share the case 1 mask. The output has the same length as
	 * the input, and applying the same step twice gives back the input.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 11;
				break;
			case 1:
				mask = 124;
				break;
			case 2:
				mask = 29;
				break;
			case 3:
				mask = 124;
				break;
			default:
				mask = 76;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning means equal decoded strings share one instance across the table and the public
		// key fields.
		return new String(chars).intern();
	}

	/**
	 * Synchronized, so two threads cannot both build an instance. If the constructor throws,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized EkmKeyManager getInstance()
			throws KLMException {
		if (instance == null) {
			instance = new EkmKeyManager();
		}
		return instance;
	}

	private EkmKeyManager() throws KLMException {
		// The service fields are assigned after this call, so a failure here leaves them unset and
		// no instance is kept.
		dataStore = DataStoreFactory.getDataStore();

		// Initialize the KeyStoreService for accessing the Key Store metadata
		// from the database.
		keyStoreService = new KeyStoreServiceImpl();

		// Initialize the various services
		groupService = ServiceFactory.getGroupService();
		keyOperationService = ServiceFactory.getKeyOperationService();
		deviceService = ServiceFactory.getDeviceService();

		machineIdentityService = ServiceFactory.getMachineIdentityService();
		pendingAutoService = ServiceFactory.getPendingAutoService();

	}

	/**
	 * Rejects a null name before the lookup, then turns the stored key store password into a
	 * String. The catch block rethrows the exception unchanged.
	 */
	public String getKeyStorePassword(String keyStoreName)
			throws KLMException {
		String methodName = strings[3];
		Object[] tmp = { keyStoreName };
		debug.entry(strings[5], className, methodName, tmp);
		if (keyStoreName == null) {
			throw new KLMException( strings[4] );
		}
		String keyStorePwd = null;
		KLMKeyStore keyStore = null;
		try {
			keyStore = keyStoreService.getKeyStoreByName(keyStoreName);
		} catch (KLMException e) {
			throw e;
		}
		keyStorePwd = new String(keyStore.getKeyStorePwd());
		return keyStorePwd;
	}

	/**
	 * Passes a non-null name to the key store service and returns whatever that service returns.
	 */
	public KLMKeyStore getKeyStoreByName(String keyStoreName)
			throws KLMException {
		if (keyStoreName == null) {
			throw new KLMException( strings[4] );
		}
		try {
			return keyStoreService.getKeyStoreByName(keyStoreName);
		} catch (KLMException e) {
			throw e;
		}

	}

	/**
	 * Behaves like getKeyStoreByName but takes the UUID, and a null UUID gets its own message,
	 * strings[0].
	 */
	public KLMKeyStore getKeyStoreByUuid(String keyStoreUuid)
			throws KLMException {
		if (keyStoreUuid == null) {
			throw new KLMException( strings[0] );
		}
		try {
			return keyStoreService.getKeyStoreByUuid(keyStoreUuid);
		} catch (KLMException e) {
			throw e;
		}

	}

	/**
	 * Getting the UUID for the KeyStore
	 * 
	 * @param keyStoreName
	 * @return
	 * @throws KLMException
	 */
	public String getKeyStoreUuid(String keyStoreName) throws KLMException {
		if (keyStoreName == null) {
			throw new KLMException( strings[4] );
		}
		try {
			KLMKeyStore keyStore = keyStoreService
					.getKeyStoreByName(keyStoreName);

			// Returns the key store's UUID as a new String, not the stored field itself.
			return new String(keyStore.getKeyStoreUuid());
		} catch (KLMException e) {
			throw e;
		}
	}

	/**
	 * Searches by example: a blank KLMKey carrying only the alias and the key store name is the
	 * query. The third argument takes no part in the search.
	 */
	private KLMKey findKeyByAlias(String keyStoreName, String alias, int index)
			throws KLMException {
		KLMKey searchInstance = new KLMKey();
		searchInstance.setAlias(alias);
		searchInstance.setKeyStoreName(keyStoreName);
		Collection keys = keyOperationService.searchKeys(null, searchInstance);

		if (keys == null) {
			throw new KLMException( strings[18] + alias);
		} else {
			// Exactly one match is required. For example, two keys with this alias in the store
			// throw strings[19] with the alias appended, and an empty result throws the same way.
			if (keys.size() != 1) {
				throw new KLMException( strings[19] + alias);
			}
		}

		return (KLMKey) keys.iterator().next();
	}

	public KLMKey findKey(String keyAlias) throws KLMException {
		// Passes the alias straight to the service's single-key search with no null check.
		return keyOperationService.searchKey(null, keyAlias);
	}

	public Collection getKeyGroups(String groupName) throws KLMException
	{
		// Restricts the lookup to key-type groups with this name.
		return groupService.getGroups(null, KLMGroup.GROUP_TYPE.KEY.getGroupType(),
				groupName);
	}

	/**
	 * Runs the same query as getKeyGroups but keeps only the names. Because the list is built
	 * here, the result is never null and is empty when nothing is found.
	 */
	public Collection getKeyGroupNames(String groupName) throws KLMException {
		Collection<KLMGroup> keyGroups = groupService.getGroups(null,
				KLMGroup.GROUP_TYPE.KEY.getGroupType(), groupName);

		List<String> groupNames = new ArrayList<String>();
		if (keyGroups != null) {
			for (KLMGroup keyGroup : keyGroups) {
				groupNames.add(keyGroup.getGroupName());
			}
		}
		return groupNames;
	}

	/**
	 * Returns the next active key of the group, or null when the group has no
	 * active key.
	 * 
	 * @param groupName
	 * @param deviceTypeName
	 * @return
	 */
	public KLMKey getNextKeyToServe(String groupName, String deviceTypeName)
			throws NoKeyToServeException, KLMException {
		// Before the lock is taken, a missing group, an empty key list or a null from the rotation
		// service ends in a KLMException. Null is returned only when the loop below finds no
		// active key.
		String methodName = strings[43];
		debug.entry(strings[1], traceClassName, methodName, new Object[] { groupName });

		KLMKeyGroup group = new KLMKeyGroup();
		group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		group.setGroupName(groupName);
		// Use -1 when the device type is not found.
		KLMDeviceType kdt = deviceService.lookupDeviceType(null, deviceTypeName);
		if(kdt != null){
			group.setDeviceType(kdt.getInstanceId());
		}
		else
			group.setDeviceType(-1);
		
		// The probe holding type, name and device type id is swapped for the stored group, and its
		// key id list is then used.
		group = (KLMKeyGroup) groupService.getGroup(null, group);
		if (group == null) {
			throw new KLMException( strings[41] );
		}

		// The key ids are not read one by one; their count only limits how many times the rotation
		// below may advance.
		List<String> keyIds = group.getKeyIDs();
		if (keyIds == null || keyIds.size() == 0) {
			throw new KLMException( strings[40] );
		}

		// Take the group's next keys until an active one turns up or every
		// key has been tried once.
		KLMKey key = null;
		// Counts calls to getToBeNextKey so the loop stops after keyIds.size() tries even if no
		// key is usable.
		int test = 0;
		// Holding the lock keeps one caller's loop from interleaving with another's, so each
		// caller's tries are consecutive steps of the rotation.
		synchronized (syncLock) {
			do {
				// Each call yields the key the group service picks next. For example, in a
				// three-key group where only the third key is active, the first two calls return
				// inactive keys and the third ends the loop with test equal to 3.
				key = groupService.getToBeNextKey(null, group);
				if (key == null) {
					throw new KLMException( strings[44] );
				}
				test++;
			} while (key.getState() != KeyState.ACTIVE
					&& key.getState() != KeyState.LIMITED_ACTIVE
					&& test < keyIds.size());
		}

		// If the key is not active, return null.
		if (key.getState() != KeyState.ACTIVE
				&& key.getState() != KeyState.LIMITED_ACTIVE) {
			debug.exit(strings[1], traceClassName, methodName,
					strings[42]);
			return null;
		}
		debug.exit(strings[1], traceClassName, methodName, key.getAlias());

		return key;
	}

	public boolean keyGroupExists(String groupName, String deviceTypeName)
			throws KLMException {
		// Builds the same probe as getNextKeyToServe and reports true exactly when the group
		// service finds a stored group for it.
		String methodName = strings[17];

		try {
			KLMKeyGroup keyGroup = new KLMKeyGroup();
			keyGroup.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
			keyGroup.setGroupName(groupName);
			// Use -1 when the device type name is not found.
			KLMDeviceType kdt = deviceService.lookupDeviceType(null, deviceTypeName);
			if(kdt != null){
				keyGroup.setDeviceType(kdt.getInstanceId());
			}
			else
				keyGroup.setDeviceType(-1);

			keyGroup = (KLMKeyGroup) groupService.getGroup(null, keyGroup);

			if (keyGroup != null) {
				return true;
			} else {
				return false;
			}
		} catch (KLMException ex) {
			// Traces the failure and rethrows it, so callers still see the original exception.
			debug.trace(strings[1], traceClassName, methodName, ex);
			throw ex;
		}
	}

	public KLMKeyGroup getKeyGroup(String groupName, String deviceTypeName)
			throws KLMException {
		// Returns null when no such group exists, unlike getNextKeyToServe, which throws in that
		// case.
		String methodName = strings[62];
		debug.entry(strings[1], traceClassName, methodName, new Object[] { groupName, deviceTypeName });

		try 
		{
			KLMKeyGroup keyGroup = new KLMKeyGroup();
			keyGroup.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
			keyGroup.setGroupName(groupName);
			// Use -1 when the device type name is not found.
			KLMDeviceType kdt = deviceService.lookupDeviceType(null, deviceTypeName);
			if(kdt != null){
				keyGroup.setDeviceType(kdt.getInstanceId());
			}
			else
				keyGroup.setDeviceType(-1);

			keyGroup = (KLMKeyGroup) groupService.getGroup(null, keyGroup);

			if (keyGroup != null)
				;
			else {
				return null;
			}
			// Only a found group reaches this exit trace; the not-found path returns without one.
			debug.exit(strings[1], traceClassName, methodName);
			return keyGroup;
		} catch (KLMException ex) {
			debug.trace(strings[1], traceClassName, methodName, ex);
			throw ex;
		}

	}

	public String getDeviceTypeName(int deviceTypeId) throws KLMException {
		String methodName = strings[2];
		debug.entry(strings[1], traceClassName, methodName);

		try 
		{
			// Starts from the UNKNOWN type name, so an id with no matching device type yields that
			// name instead of null.
			String devcieTypeName =KLMDeviceType.
			    DefaultDeviceType.UNKNOWN.getDeviceTypeName();//return value
			
			KLMDeviceType kdt = deviceService.lookupDeviceType(null, deviceTypeId);
			if(kdt !=null){
				devcieTypeName = kdt.getName();
			}
			debug.exit(strings[1], traceClassName, methodName);
			return devcieTypeName;
		} catch (KLMException ex) {
			debug.trace(strings[1], traceClassName, methodName, ex);
			throw ex;
		}

		
	}

	public KLMDeviceType getDeviceType(String deviceTypeName) throws KLMException
	{
		// Returns the service result as it is, which may be null for an unknown name.
		return  deviceService.lookupDeviceType(null, deviceTypeName);
	}

	/**
	 * A null group or a group without key ids gives false without any lookup. Otherwise each id is
	 * passed to searchKey, the same call findKey uses, and the loop stops at the first key that is
	 * ACTIVE or LIMITED_ACTIVE.
	 */
	public boolean hasActiveKey(KLMKeyGroup group) throws KLMException {
		String methodName = strings[11];
		debug.entry(strings[1], traceClassName, methodName);
		if (group == null) {
			debug.trace(strings[1], traceClassName, methodName, strings[9]);
			return false;
		}

		List<String> keyIds = group.getKeyIDs();
		if (keyIds == null || keyIds.size() == 0) {
			debug.trace(strings[1], traceClassName, methodName, strings[7]);
			return false;
		}

		Iterator<String> iterator = keyIds.iterator();
		while (iterator.hasNext()) {
			KLMKey key = keyOperationService.searchKey(null, iterator.next());
			debug.trace(strings[1], traceClassName, methodName,
					strings[13] + key.getUUID() + strings[12] + key.getAlias()
							+ strings[10] + key.getState());
			if (key.getState() == KeyState.ACTIVE
					|| key.getState() == KeyState.LIMITED_ACTIVE) {
				debug.trace(strings[1], traceClassName, methodName, strings[8] + group.getGroupName());
				return true;
			}
		}
		debug.exit(strings[1], traceClassName, methodName, strings[6]);
		return false;
	}

	/**
	 * Builds a group probe from the name and device type and looks the group up first. A missing
	 * group gives false instead of an exception, and the active-key test matches hasActiveKey,
	 * including its trace name strings[11].
	 */
	public boolean hasActiveKeyInGroup(String keyGroupName, String deviceTypeName)
			throws KLMException {
		String methodName = strings[11];
		debug.entry(strings[1], traceClassName, methodName);
		
		KLMKeyGroup group = new KLMKeyGroup();
		group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		group.setGroupName(keyGroupName);
		// Use -1 when the device type name is not found.
		KLMDeviceType kdt = deviceService.lookupDeviceType(null, deviceTypeName);
		if(kdt != null){
			group.setDeviceType(kdt.getInstanceId());
		}
		else
			group.setDeviceType(-1);

		group = (KLMKeyGroup) groupService.getGroup(null, group);
		if (group == null) {
			return false;
		}
		List<String> keyIds = group.getKeyIDs();
		if (keyIds == null || keyIds.size() == 0) {
			return false;
		}

		KLMKey key = null;

		for (int i = 0; i < keyIds.size(); i++) {
			key = keyOperationService.searchKey(null, keyIds.get(i));
			if (key.getState() == KeyState.ACTIVE
					|| key.getState() == KeyState.LIMITED_ACTIVE) {
				debug.trace(strings[1], traceClassName, methodName, strings[8] + keyGroupName);
				return true;
			}
		}
		debug.exit(strings[1], traceClassName, methodName, strings[6]);
		return false;

	}

	/**
	 * The hex string is turned into bytes and then into a String using the charset named by
	 * strings[20]. If that conversion throws, the platform default charset is used instead. This
	 * decoded string is the key the device service looks up.
	 */
	public KLMDevice getDevice(String serialNumberHex,
			Map<Object, Object> metaData) throws KLMException {
		KLMDevice device = null;
		if (serialNumberHex == null) {
			throw new KLMException( strings[22] );
		}
		// convert HeX to bytes
		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(serialNumberHex);
		String deviceSerialNumber = null;
		try {
			deviceSerialNumber = new String(serialNumber,
				strings[20]);
		} catch (Exception ex) {
			deviceSerialNumber = new String(serialNumber);
		}

		try {
			debug.trace(strings[5], className, strings[39], strings[38]);
			device = (KLMDevice) deviceService.getDeviceEntry(null,
					deviceSerialNumber);
		} catch (DeviceNotFoundException ex) {
			debug.trace(strings[5], className, strings[39], ex);
			device = null;
		}
		catch (KLMException ex) {
			debug.trace(strings[5], className, strings[39], ex);
			device = null;
			throw ex;
		}

		return device;
	}

	/**
	 * Unlike getDevice, the id is used as given with no hex decoding, and a missing device yields
	 * null.
	 */
	public KLMDevice findDevice(String deviceId) throws KLMException
	{
		KLMDevice device = null;
		if(deviceId == null)
		{
			throw new KLMException( strings[22] );
		}
		try {
			device = (KLMDevice) deviceService.getDeviceEntry(null,
					deviceId);
		} catch (DeviceNotFoundException ex) {
			device = null;
		}
		catch (KLMException ex) {
			device = null;
			throw ex;
		}
		return device;		
	}

	/**
	 * Decodes the serial the same way as getDevice. The device record must be fetched first
	 * because deletion is done by its UUID, not by its serial.
	 */
	public void deleteDeviceBySerial(String serialNumberHex)
			throws KLMException {
		String methodName = strings[23];
		// convert HeX to bytes
		if (serialNumberHex == null) {
			throw new KLMException( strings[22] );
		}

		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(serialNumberHex);
		String deviceSerialNumber = null;
		try {
			deviceSerialNumber = new String(serialNumber,
				strings[20]);
		} catch (Exception ex) {
			deviceSerialNumber = new String(serialNumber);
		}

		// No DeviceNotFoundException handler here, so whatever the service throws for a missing
		// device reaches the caller. A null result is turned into strings[21] with the decoded
		// serial.
		KLMDevice deviceEntry = (KLMDevice) deviceService
				.getDeviceEntry(null, deviceSerialNumber);

		if (deviceEntry == null) {
			throw new KLMException( strings[21]
					 , new Object[] { deviceSerialNumber });
		}

		try {
			boolean deleted = deviceService.deleteDevice(null, deviceEntry
					.getDeviceUuid());

			// A delete that reports false is reported with the same message as a missing device.
			if (!deleted) {
				throw new KLMException( strings[21]
						, new Object[] { deviceSerialNumber });
			}
		} catch (KLMException e) {
			throw e;
		}

	}

	/**
	 * Stores a device audit record built from the given attributes.
	 */
	public void createDeviceAudit(Map auditAttributes) throws KLMException {
		// A null map does nothing, while a map without a value under wwnKey is rejected.
		if (auditAttributes == null)
			return;
		final String deviceSerialNumberStr = (String) auditAttributes
				.get(wwnKey);
		if (deviceSerialNumberStr == null) {
			throw new KLMException( strings[22] );
		}

		// Every value is cast as it is read, so a map entry of another type fails with
		// ClassCastException. Any key may be missing except wwnKey, and missing values are stored
		// as null.
		KLMDeviceAudit deviceAudit = new KLMDeviceAudit();
		deviceAudit.setSerialNumber(deviceSerialNumberStr);
		deviceAudit.setDki((String) auditAttributes.get(dkiKey));
		deviceAudit
				.setKeyAlias1((String) auditAttributes.get(keyAlias1Key));
		deviceAudit
				.setKeyAlias2((String) auditAttributes.get(keyAlias2Key));
		deviceAudit.setAttributes((String) auditAttributes.get(attributesKey));
		deviceAudit
				.setVolumeSerialNumber((String) auditAttributes.get(volumeSerialNumberKey));

		// Sets the serial number a second time, so the stored serial comes from deviceSerialKey.
		// The wwnKey value goes into the wwn field below.
		deviceAudit
				.setSerialNumber((String) auditAttributes.get(deviceSerialKey));
		deviceAudit.setWwn((String) auditAttributes.get(wwnKey));
		deviceAudit.setTimeStamp((Timestamp) auditAttributes.get(timeStampKey));
		deviceAudit.setDeviceTypeName((String) auditAttributes.get(deviceTypeNameKey));
		try {
			dataStore.createDeviceAuditMeta(deviceAudit);
		} catch (KLMException e) {
			// Prints the stack trace and then rethrows, so the caller still gets the failure.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds a device unless a device with the same serial number already
	 * exists.
	 * 
	 * @param deviceType
	 *            Stored as the second attribute value of the new device.
	 * @param deviceSerialNumberHex
	 *            The hex encoded serial number of the device to be added.
	 * @param certAttr
	 *            Certificate and further attribute values, may be null.
	 * @param deviceTypeName
	 *            The name of the device type of the new device.
	 * @throws KLMException
	 */

	public void addDevice(String deviceType, String deviceSerialNumberHex,
			Map certAttr , String deviceTypeName) throws KLMException {

		// Turns the hex serial into a string the same way getDevice does, fills attrVals in the
		// order of attributeNames, and adds the device only if no device with that serial is
		// found.
		String methodName = strings[55];
		String[] attrNames = new String[0];
		Object[] attrVals = new Object[attributeNames.length];
		debug.entry(strings[5], className, methodName);
		if (deviceSerialNumberHex == null) {
			debug.exit(strings[5], className, methodName, strings[54]);
			throw new KLMException( strings[22] );
		}

		// convert HeX to bytes
		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(deviceSerialNumberHex);
		String deviceSerialNumber = null;
		try {
			deviceSerialNumber = new String(serialNumber,
					strings[20]);
		} catch (Exception ex) {
			deviceSerialNumber = new String(serialNumber);
		}

		debug.trace(strings[5], className, methodName, deviceSerialNumber);

		debug.trace(strings[5], className, methodName, deviceSerialNumber);
		// Set whether or not certAttr is given; without certAttr every other slot stays null.
		attrVals[1] = deviceType;
		
		if (null != certAttr ) {
			
			debug.trace(strings[5], className, methodName, certAttr.toString());
			X509Certificate certificate = (X509Certificate) certAttr.get(strings[36]);
			if (certificate != null) {
				try {
					// The certificate is stored as its encoded bytes. An encoding failure is
					// reported together with the original hex serial.
					attrVals[0] = certificate.getEncoded();
				} catch (CertificateEncodingException e) {
					throw new KLMException( strings[56] ,
							new Object[] { deviceSerialNumberHex });
				}
			}
			
			// The remaining attribute values are taken from the map as they are
			for (int i=2;i<attributeNames.length;i++){
				attrVals[i] = (String) certAttr.get(attributeNames[i]);
				
			}
			
		}
		KLMDevice device = null;
		try {
			device = (KLMDevice) deviceService.getDeviceEntry(null,
					deviceSerialNumber);
		} catch (DeviceNotFoundException ex) {
			device = null;
		}

		// An existing device is left unchanged and causes no error, so calling again with the same
		// serial adds nothing.
		if (device == null) {
			deviceService.addDevice(null, deviceSerialNumber, deviceTypeName, attributeNames, attrVals);
		}
		debug.exit(strings[5], methodName, className);		
	}
	
	
	/**
	 * Updates a single attribute of the device. A certificate value is stored
	 * in its encoded form.
	 * 
	 * @param deviceSerialNumber
	 *            The hex encoded serial number of the device.
	 * @param attributeName
	 *            String representing the attribute to be udpated.
	 * @param attributeValue
	 *            The new value of the attribute.
	 * @throws KLMException
	 */
	public void updateDeviceAttribute(String deviceSerialNumber,
			String attributeName, Object attributeValue) throws KLMException {
		// Updates one attribute of the device found by its decoded serial. Certificate values are
		// encoded to bytes and other values are passed through.
		String methodName = strings[65];
		if (deviceSerialNumber == null) {
			debug.entry(strings[5], className, methodName, new Object[] {strings[53]});
			throw new KLMException( strings[22] );
		}

		// convert HeX to bytes
		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(deviceSerialNumber);
		String deviceSerial = null;
		try {
			deviceSerial = new String(serialNumber,
					strings[20]);
		} catch (Exception ex) {
			deviceSerial = new String(serialNumber);
		}
		debug.entry(strings[5], className, methodName, new Object[] {deviceSerial, attributeName});

		// This local array hides the attributeNames field; only the single name given by the
		// caller is updated.
		String[] attributeNames = new String[1];
		Object[] attributeValues = new Object[1];
		attributeNames[0] = attributeName;
		// A non-null value under strings[52] must be an X509Certificate and is stored encoded. A
		// value under strings[50] must be a String. Null values and all other names pass through
		// untouched.
		if (attributeName.equals(strings[52])
				&& attributeValue != null) {
			X509Certificate certificate = (X509Certificate) attributeValue;
			try {
				attributeValues[0] = certificate.getEncoded();
			} catch (CertificateEncodingException e) {
				throw new KLMException( strings[51] ,
						new Object[] { deviceSerialNumber });
			}
		} else if (attributeName.equals(strings[50])
				&& attributeValue != null) {
			attributeValues[0] = (String) attributeValue;
		} else
			attributeValues[0] = attributeValue;

		// The serial only finds the device; the update itself is keyed by the device UUID.
		KLMDevice device = (KLMDevice) deviceService.getDeviceEntry(null,
				deviceSerial);

		if (device == null) {
			throw new KLMException( strings[49] ,
					new Object[] { deviceSerial });
		}

		deviceService.updateDevice(null, device.getDeviceUuid(),
				attributeNames, attributeValues);
		debug.exit(strings[5], className, methodName);

	}

	/**
	 * Updates several attributes of the device. Certificate values are stored
	 * in their encoded form.
	 * 
	 * @param deviceSerialNumber
	 *            The hex encoded serial number of the device.
	 * @param attributeNames
	 *            String[] representing the attributes to be udpated.
	 * @param attributeValues
	 *            The new values, in the same order as the names.
	 * @throws KLMException
	 */
	public void updateDeviceAttributes(String deviceSerialNumber,
			String[] attributeNames, Object[] attributeValues)
			throws KLMException {

		// The names and values are parallel arrays, with entry i of each forming one pair. Every
		// pair is converted by the same rules as in updateDeviceAttribute.
		String methodName = strings[48];
		for (int i = 0; i < attributeNames.length; i++) {
			debug.trace(strings[5], className,methodName,strings[47] + attributeNames[i] + strings[46] + attributeValues[i]);
		}
		if (deviceSerialNumber == null) {
			debug.entry(strings[5], className, methodName, new Object[] {strings[53]});
			throw new KLMException( strings[22] );
		}

		// convert HeX to bytes
		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(deviceSerialNumber);
		String deviceSerial = null;
		try {
			deviceSerial = new String(serialNumber,
					strings[20]);
		} catch (Exception ex) {
			deviceSerial = new String(serialNumber);
		}
		debug.entry(strings[5], className, methodName, new Object[] {deviceSerial, attributeNames.length});

		Object[] attrValues = new Object[attributeValues.length];
		// For example, two names with three values throw strings[45] before any device lookup.
		if (attributeNames.length != attributeValues.length) {
			throw new KLMException( strings[45] );
		}
		// Only the values are converted; the names are passed to the service exactly as given.
		for (int i = 0; i < attributeNames.length; i++) {
			if (attributeNames[i].equals(strings[52])
					&& attributeValues[i] != null) {
				X509Certificate certificate = (X509Certificate) attributeValues[i];
				try {
					attrValues[i] = certificate.getEncoded();
				} catch (CertificateEncodingException e) {
					throw new KLMException( strings[51] ,
							new Object[] { deviceSerialNumber });
				}
			} else if (attributeNames[i].equals(strings[50])
					&& attributeValues[i] != null) {

				attrValues[i] = (String) attributeValues[i];

			} else
				attrValues[i] = attributeValues[i];
		}

		// If no device is found, nothing is updated and strings[49] is thrown with the decoded
		// serial.
		KLMDevice device = (KLMDevice) deviceService.getDeviceEntry(null,
				deviceSerial);

		if (device == null) {
			throw new KLMException( strings[49] ,
					new Object[] { deviceSerial });
		}

		deviceService.updateDevice(null, device.getDeviceUuid(),
				attributeNames, attrValues);
		debug.exit(strings[5], className, methodName);

	}

	public void deleteDevice(String deviceSerialNumberHex, String deviceType)
			throws KLMException {

		// The device type is not used; the device is deleted by serial
		// number alone.
		deleteDeviceBySerial(deviceSerialNumberHex);
	}

	/**
	 * Returns null when the device type has no property set or lacks the named property.
	 */
	public String getDeviceTypeAttribute(String name, int deviceType)
			throws KLMException {
		String value = null;
		Properties pro = deviceService.getDeviceTypeAttributes(null,
				deviceType);
		if (pro != null) {
			value = pro.getProperty(name);
		}
		return value;
	}

	/**
	 * Only machineID is checked for null; machineText is passed on as given, and the service's
	 * third argument is null.
	 */
	public void addMachine(String machineID, String machineText)
			throws KLMException {
		String methodName = strings[25];
		debug.entry(strings[5], className, methodName);

		if (machineID == null) {
			debug.exit(strings[5], className, methodName, strings[24]);
			throw new KLMException( strings[22] );
		}

		debug.trace(strings[5], className, methodName, machineID);

		machineIdentityService.addMachine(null, machineID, null, machineText);
		debug.exit(strings[5], methodName, className);
	}

	/**
	 * Lists the machines for machineText, then returns the first whose machine ID equals machineID
	 * ignoring case. For example, a stored "ab12" matches a requested "AB12". Null is returned
	 * when nothing matches.
	 */
	public KLMMachineIdentifier findMachine(String machineID, String machineText)
			throws KLMException {
		String methodName = strings[59];
		debug.entry(strings[5], className, methodName);

		KLMMachineIdentifier ret = null;
		if (machineID == null) {
			debug.exit(strings[5], className, methodName, strings[24]);
			throw new KLMException( strings[22] );
		}
		debug.trace(strings[5], className, methodName, machineID);

		Collection machine = machineIdentityService.listMachines(null, machineText);
		if ((machine == null) || (machine.isEmpty())) {
			debug.exit(strings[5], methodName, className);
			return null;
		}
			
		//else we got the matching machine ID
		for (KLMMachineIdentifier mach : (Collection<KLMMachineIdentifier>) machine) {
			debug.trace(strings[5], className, methodName, strings[58] + 
					mach.getMachineID() + "" 
					+ machineID);
			if (mach.getMachineID().equalsIgnoreCase(machineID)) {
				debug.trace(strings[5], className, methodName, strings[57] + 
						mach.getMachineID() + "" + machineID);
				return mach;
			}
		}
		return null;
	}
	
	public boolean isMachineAffinity(String deviceUuid,
			String machineID, String machineText) throws KLMException {
		String methodName = strings[25];
		debug.entry(strings[5], className, methodName);

		// Requires the device UUID and at least one of the two machine identifiers. For example,
		// (uuid, null, text) passes, while (uuid, null, null) throws strings[14].
		if (deviceUuid == null ||
			(machineID == null && machineText == null)) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		debug.trace(strings[5], className, methodName, machineID);

		return machineIdentityService.isMachineAffinity(null, deviceUuid, machineID,
				machineText);
	}
	
	/**
	 * Checks its arguments with the same rule as isMachineAffinity, then asks the machine identity
	 * service instead.
	 */
	public boolean isRelationshipPending(String deviceUuid,
			String machineID, String machineText) throws KLMException {
		String methodName = strings[25];
		debug.entry(strings[5], className, methodName);

		if (deviceUuid == null ||
			(machineID == null && machineText == null)) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		debug.trace(strings[5], className, methodName, machineID);

		return machineIdentityService.isRelationshipPending(null, deviceUuid, machineID,
				machineText);
	}	

	/**
	 * The pending device list is filtered by device type in the service. The first device whose
	 * serial matches the decoded serial, ignoring case, is returned, and null is returned when
	 * none matches.
	 */
	public KLMDevice findPendingDevice(String deviceSerialNumberHex,	
										String deviceType) 
		throws KLMException {
		String methodName = strings[61];
		debug.entry(strings[5], className, methodName);

		if (deviceSerialNumberHex == null ) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		// convert HeX to bytes
		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(deviceSerialNumberHex);
		String deviceSerialNumber = null;
		try {
			deviceSerialNumber = new String(serialNumber,
					strings[20]);
		} catch (Exception ex) {
			deviceSerialNumber = new String(serialNumber);
		}	

		debug.trace(strings[5], className, methodName, deviceSerialNumber);

		Collection device = pendingAutoService.listPendingDevices(null, deviceType);

		if ( (device != null) && (!device.isEmpty())) {
			debug.trace(strings[5], className, methodName, strings[60]);
			for (KLMDevice dev : (Collection<KLMDevice>) device) {
				if (dev.getSerialNumber().equalsIgnoreCase(deviceSerialNumber))
					return dev;
			}
		}

		return null;
	}

	
	/**
	 * Scans every pending machine-device pair and returns true only for a pair that has both a
	 * device and a machine identifier and whose device serial matches the decoded serial, ignoring
	 * case.
	 */
	public boolean hasPendingMachineDevice(String deviceSerialNumberHex)
			throws KLMException {
		String methodName = strings[63];
		debug.entry(strings[5], className, methodName);

		if (deviceSerialNumberHex == null ) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		// convert HeX to bytes
		byte[] serialNumber = TKLMUtil
				.hexStringToByteArray(deviceSerialNumberHex);
		String deviceSerialNumber = null;
		try {
			deviceSerialNumber = new String(serialNumber,
					strings[20]);
		} catch (Exception ex) {
			deviceSerialNumber = new String(serialNumber);
		}	

		debug.trace(strings[5], className, methodName, deviceSerialNumber);

		Collection mdobj = pendingAutoService.listPendingMachineDevices(null);

		if ((mdobj != null) && (!mdobj.isEmpty())) {
			for (KLMMachineDevice machdev : (Collection<KLMMachineDevice>) mdobj) {
				KLMDevice device = machdev.getDevice();
				KLMMachineIdentifier mi = machdev.getMachineID();
				// the serial number identifies the device
				if (device != null && mi != null &&
						device.getSerialNumber().equalsIgnoreCase(deviceSerialNumber))
					return true;
			}
		}
		return false;
	}

	public void acceptPendingDevice(String deviceUuid) throws KLMException {
		String methodName = strings[15];
		debug.entry(strings[5], className, methodName);

		if (deviceUuid == null ) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		debug.trace(strings[5], className, methodName, deviceUuid);

		// Only the UUID is supplied; the service's last two arguments are null.
		pendingAutoService.acceptPendingDevice( null, deviceUuid, null, null );
	}

	/**
	 * Checks arguments as isMachineAffinity does, then adds the device-to-machine link only when
	 * the service does not already report an affinity for these identifiers.
	 */
	public void addDeviceToMachine(String deviceUuid, String machineID,
			String machineText, boolean deviceType)
			throws KLMException {
		String methodName = strings[25];
		debug.entry(strings[5], className, methodName);

		if (deviceUuid == null ||
			(machineID == null && machineText == null)) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		debug.trace(strings[5], className, methodName, machineID);

		boolean isAffinity = machineIdentityService.isMachineAffinity(null, deviceUuid, machineID, machineText);
		if (!isAffinity) {
			machineIdentityService.addDevice( null, deviceUuid, machineID, machineText, deviceType, true);
		}
	}

	/**
	 * Acts only when an affinity already exists and otherwise returns -1. A non-negative result
	 * comes straight from the pending service.
	 */
	public int acceptPendingMachineDevice(String deviceUuid,
			String machineID, String machineText)
			throws KLMException {
		String methodName = strings[64];
		debug.entry(strings[5], className, methodName);

		if (deviceUuid == null ||
			(machineID == null && machineText == null)) {
			debug.exit(strings[5], className, methodName, strings[16]);
			throw new KLMException( strings[14] );
		}

		debug.trace(strings[5], className, methodName, machineID);

		boolean isAffinity = machineIdentityService.isMachineAffinity(null, deviceUuid, machineID, machineText);
		if (isAffinity) {
			KLMDevice dev = new KLMDevice();
			dev.setDeviceUuid(deviceUuid);

			String id = null;
			KLMMachineIdentifier mi = new KLMMachineIdentifier();
			if (machineID != null) {
				mi.setMachineID(machineID);
				id = machineID;
			}
			// machineText is applied after machineID, so when both are given the text becomes the
			// id used in the link UUID.
			if (machineText != null) {
				mi.setMachineText(machineText);
				id = machineText;
			}

			KLMMachineDevice md = new KLMMachineDevice();
			md.setDevice(dev);
			md.setMachineID(mi);

			// The link UUID is the device UUID followed by the chosen id. For example, device "d1"
			// with machineID "m1" gives "d1m1", and adding machineText "t1" gives "d1t1".
			String uuid = deviceUuid + "" + id;
			md.setMachineDeviceUuid(uuid);

			return pendingAutoService.acceptPendingMachineDevice(null, md, uuid);
		}
		else
			return -1;
	}

	public void updateGroupLastActiveMember(String groupName, String keyAlias,
			int deviceType, String keyStorename) throws KLMException {
		String methodName = strings[26];
		debug.entry(strings[5], className, methodName);

		// Each missing argument raises the same message, strings[30], with a different argument
		// naming the missing field.
		if (groupName == null) {
			throw new KLMException( strings[30] ,
					new Object[] { strings[29] });
		}
		if (keyAlias == null) {
			throw new KLMException( strings[30],
					new Object[] { strings[28] });
		}
		if (keyStorename == null) {
			throw new KLMException( strings[30],
					new Object[] { strings[27] });
		}

		// The alias must match exactly one key in the named key store, or findKeyByAlias throws.
		KLMKey key = findKeyByAlias(keyStorename, keyAlias, deviceType);
		// The update entry carries only the group name and the key's UUID as last active member;
		// no group type or device type is set on it.
		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName(groupName);
		group.setLastActiveMember(key.getUUID());
		groupService.updateGroupEntry(null, null, group);

		debug.exit(strings[5], className, methodName);
	}

}
