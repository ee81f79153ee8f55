/*
 * Migrates settings from a supplied Properties set into the running server. It copies a fixed list
 * of properties into the server config file, turns one key-set property into a key group holding
 * the matching keys, and writes extended properties for device types 1 to 3 into the database. The
 * constructor stores the properties and runs init, which loads the server Config from its file.
 * migrate then runs the key-set step before the device-type step, because that step stores its
 * result in the symKeySet field and the device-type step reads it. getJAGStatus and getLTOStatus
 * are separate checks that combine given properties with device counters inherited from
 * MigrateComp.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.keyserver.ekm.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.tklm.server.db.dao.DeviceTypeCache;
import com.ibm.tklm.server.db.dao.DeviceTypeEntity;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

public class ConfigPropertiesMigrate extends MigrateComp {
    /**
     * Source of every value migrated; when it is null or empty, migrate does nothing, including
     * the statistics dump.
     */
    private Properties ekmProperties        = null;
    private Connection dbCon                = null;

    private KMSDebug debug                  = KMSDebug.getInstance();

    // Strings are stored masked and unmasked when the class is loaded.
    final static private String[] stringTable = {
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))
    };

    /**
     * Passed as the class name in every debug entry, exit and trace call below.
     */
    private final static String CLASS       = ConfigPropertiesMigrate.class.getName();
    /**
     * Static fields initialize in declaration order, so stringTable must stay declared above this
     * line and above keysToMigrate, which also index into it. The bundle supplies the localized
     * messages used by migrateSymmetricKeySetProeprty.
     */
    private static PropertyResource pr      = new PropertyResource(ConfigPropertiesMigrate.stringTable[51]);
    
    /**
     * Property names that migrate copies into the config file when present in the source; the two
     * entries taken from stringTable[49] and stringTable[48] are clamped to the range 1..120
     * instead of copied as they are.
     */
    private static String[] keysToMigrate   = {unmask(toChars("")), unmask(toChars("")),
                                               unmask(toChars("")), unmask(toChars("")),
                                               unmask(toChars("")), unmask(toChars("")),
                                               unmask(toChars("")), unmask(toChars("")),
                                               unmask(toChars("")),
                                               ConfigPropertiesMigrate.stringTable[49],
                                               ConfigPropertiesMigrate.stringTable[48],
                                               unmask(toChars("")), unmask(toChars("")),
                                               unmask(toChars("")), unmask(toChars("")),
                                               unmask(toChars(""))};

    private static String[] keysToMigrateToDb = {ConfigPropertiesMigrate.stringTable[9],
        ConfigPropertiesMigrate.stringTable[7], ConfigPropertiesMigrate.stringTable[10]};

    /**
     * Key under which the unknown-drive value is stored in the extended properties of device types
     * 1 and 2.
     */
    String ACCEPT_UNKNOWN_DRIVES_IN_DB      = ConfigPropertiesMigrate.stringTable[11];

    /**
     * Group name returned by migrateSymmetricKeySetProeprty, or null when no group was found or
     * kept; migrateDeviceTypeAttributes reads it for device type 2, so it must be set before that
     * method runs.
     */
    String symKeySet                        = null;
    
	/**
	 * init runs here, so Config is already loaded when migrate is called; any failure from init
	 * propagates out of the constructor.
	 */
	public ConfigPropertiesMigrate(Connection dbCon, Properties prop) throws Exception {
        ekmProperties = prop;
        this.dbCon = dbCon;
        init();
	}
	
    @Override
    public void init() throws KLMException {
        final String METHOD = ConfigPropertiesMigrate.stringTable[2];

        debug.entry(METHOD, CLASS, ConfigPropertiesMigrate.stringTable[1]);
        
        try {
            // Any failure while getting or loading the config, such as a missing file, is printed
            // and rethrown wrapped in KLMException, which aborts construction.
            Config config = Config.getInstance(ConfigPropertiesMigrate.stringTable[0]);
            String configFile = TKLMUtil.getConfigFile();
            config.init(configFile);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new KLMException(e);
        }

        
        debug.exit(METHOD, CLASS, ConfigPropertiesMigrate.stringTable[1]);
    }

    @Override
    public void migrate() throws KLMException {
        final String METHOD = stringTable[2];
        debug.entry(METHOD, CLASS, METHOD);
        
        try {
            // A null or empty source skips every step below, so no config file write, key group or
            // device type update happens.
            if ((ekmProperties != null) && (ekmProperties.size() > 0)){
                Properties propToWriteToFile = new Properties();
                             
                //migrate symmetric key property to key groups
                symKeySet = migrateSymmetricKeySetProeprty(ekmProperties.getProperty(stringTable[14]));
                
                // symKeySet is null when the property is absent, when an existing group blocked
                // the step, or when no key could be added.
                if (symKeySet != null) {
                    debug.trace(METHOD, CLASS, METHOD, stringTable[50] + symKeySet);
                }
                
                // Only names present in the source are handled; an absent name is skipped rather
                // than written with an empty value.
                for (int i = 0; i < keysToMigrate.length; i++) {
                	if (ekmProperties.getProperty(keysToMigrate[i]) != null ) {
                		// Clamps the two limit properties: "45" stays 45, "0" or "300" becomes
                		// 120, and "abc" or " 45" becomes 120 because Integer.valueOf does not
                		// trim and throws NumberFormatException.
                		if ((keysToMigrate[i].equals(stringTable[49])) || (keysToMigrate[i].equals(stringTable[48]))){
                        	int tempMaxValInt = 120;
                        	try {
                        		tempMaxValInt = Integer.valueOf(ekmProperties.getProperty(keysToMigrate[i]));
                        		if ((tempMaxValInt > 120) || (tempMaxValInt <= 0 )) {
                        			tempMaxValInt = 120;
                        		}
                        	} catch (NumberFormatException nfe){
                        		tempMaxValInt = 120;
                        	}
                        	propToWriteToFile.setProperty(keysToMigrate[i], String.valueOf(tempMaxValInt));			
                        } else {
                        	propToWriteToFile.setProperty(keysToMigrate[i], ekmProperties.getProperty(keysToMigrate[i]));			
                        }
                	}

                }
                
                debug.trace(METHOD, CLASS, METHOD, stringTable[47] + propToWriteToFile);
                // All collected properties are written in one call after the loop.
                MigrateUtil.writeToTKLMConfigFile(propToWriteToFile);
                
                // Must run after symKeySet was assigned above, since device type 2 receives that
                // value.
                migrateDeviceTypeAttributes();
                
                dumpStat();
            }
        } catch (Exception e) {            
            // Any failure from the steps above is traced and rethrown wrapped, so a failure in the
            // device-type step comes after the config file has already been written.
            debug.trace(METHOD, CLASS, METHOD, e);
            throw new KLMException(e);
        }        
    }

    /**
     * Returns true only when the properties at stringTable[7] and stringTable[10] are both present
     * (any value, even empty, since only null is tested), and in addition either the default
     * device type equals stringTable[8] ignoring case, or the inherited countDevicesJag or
     * countDevicesUnknown counter is non-zero.
     */
    public boolean getJAGStatus(Properties prop) {
        boolean status = false;
        Object jagDeviceList = prop.get(ConfigPropertiesMigrate.stringTable[7]);
        Object jagDrivePort = prop.get(ConfigPropertiesMigrate.stringTable[10]);
        boolean jagDeviceListNotNull = (jagDeviceList != null);
        boolean jagDrivePortNotNull = (jagDrivePort != null);
        // The casts assume String values; a non-String value under this key throws
        // ClassCastException.
        String defaultDeviceType = (String) prop.get(ConfigPropertiesMigrate.stringTable[9]);
        boolean defaultDeviceTypeIsJag = ((defaultDeviceType != null) &&
         ConfigPropertiesMigrate.stringTable[8].equalsIgnoreCase(defaultDeviceType));
        
        if (jagDeviceListNotNull && jagDrivePortNotNull && 
                (defaultDeviceTypeIsJag || (countDevicesJag != 0) || (countDevicesUnknown != 0))) {
            status = true;
        }
        
        return status;
    }

    /**
     * Returns true only when the property at stringTable[14] is non-null and non-empty, and either
     * the default device type equals stringTable[8] ignoring case or the inherited countDevicesLTO
     * or countDevicesUnknown counter is non-zero.
     */
    public boolean getLTOStatus(Properties prop) {
        boolean status = false;
        String ltoDeviceList = (String) prop.get(ConfigPropertiesMigrate.stringTable[14]);
        boolean ltoDeviceListNotNull = (ltoDeviceList != null) && (ltoDeviceList.toString().length()>0);
        String defaultDeviceType = (String) prop.get(ConfigPropertiesMigrate.stringTable[9]);
        boolean defaultDeviceTypeIsLTO = ((defaultDeviceType != null) &&
         ConfigPropertiesMigrate.stringTable[8].equalsIgnoreCase(defaultDeviceType));

        if (ltoDeviceListNotNull && 
         (defaultDeviceTypeIsLTO || (countDevicesLTO != 0) || (countDevicesUnknown != 0))) {
            status = true;
        }
        
        return status;
    }
    
    /**
     * Builds a key group from the entries of the given key-set value and returns its name, or
     * returns null. With several entries, an existing group whose name matches the first entry
     * ignoring case stops the step with null. With one entry, a matching existing group's name is
     * returned as the caller wrote it. Otherwise a new group is created, the keys found for each
     * entry are added, and the group is deleted again if none were added.
     */
    public String migrateSymmetricKeySetProeprty(String symKeySet)
     throws KLMException {

        final String METHOD = ConfigPropertiesMigrate.stringTable[40];
        String prefix = null, suffix = null;
        debug.entry(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, new Object[]{symKeySet});

        try {
            // An absent property returns null before any database access.
            if (symKeySet == null) {
                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                        ConfigPropertiesMigrate.stringTable[45]);
                return null;
            }
            // Symmetric key set property is available.
            String[] symKeySet_temp = symKeySet.split("");
            // check if symmetrickeyset is already present as key group name
            GroupEntity gEntity = GroupEntity.getInstance();
            // An empty KLMKeyGroup is used as the search template; a null result skips both
            // existence checks, so a new group is always created.
            Collection<KLMGroup> keyGroupList = gEntity
                    .searchByTemplate(new KLMKeyGroup());
            
            if (keyGroupList != null) {
                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                        ConfigPropertiesMigrate.stringTable[33] + keyGroupList.size());
            } else {
                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                        ConfigPropertiesMigrate.stringTable[36]);
            }
            
            // Each pass of the outer loop compares only the first entry, so the result is the same
            // as a single pass.
            if ((symKeySet_temp.length > 1) && (keyGroupList != null)) {
            	// check if the key group name is already configured in database
                for (int index_temp = 0; index_temp < symKeySet_temp.length; index_temp++) {
                    for (KLMGroup keyGroup : keyGroupList) {
                        if ((keyGroup.getGroupName() != null)
                                && (keyGroup.getGroupName()
                                        .equalsIgnoreCase(symKeySet_temp[0]))) {
                            debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                                    ConfigPropertiesMigrate.stringTable[38]);
                            return null;
                        }
                    }
                }
            } else if (keyGroupList != null) {
            	// check if key group is already configured in DB
                for (KLMGroup keyGroup : keyGroupList) {
                    if ((keyGroup.getGroupName() != null)
                            && (keyGroup.getGroupName().equalsIgnoreCase(symKeySet_temp[0]))) {
                    	return symKeySet_temp[0];
                    }
                }
            }
            // One timestamp is used for both the initialization date and the activation date.
            Date migrationDate = new Date();
            // key group is not configured in DB, so need to create group.
            KLMKeyGroup keyGroup = new KLMKeyGroup();
            keyGroup.setGroupName(stringTable[43]);
            keyGroup.setDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal());
            keyGroup.setInitializationDate(migrationDate);
            keyGroup.setActivationDate(migrationDate);
            
            KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
            debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                    ConfigPropertiesMigrate.stringTable[32] + keyGroup.toString());
            // The group is created before any key lookup, so it exists while keys are collected
            // and can be deleted at the end if nothing was added.
            KLMKeyGroup newKG = (KLMKeyGroup) gEntity.create(keyGroup);        	
            debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                    ConfigPropertiesMigrate.stringTable[35]);
            ArrayList<String> uuids = new ArrayList<String>();
            ArrayList<String> aliases = new ArrayList<String>();
            for (int index_temp = 0; index_temp < symKeySet_temp.length; index_temp++) {
                // Entries are trimmed in place, so every later lookup and substring works on the
                // trimmed text.
                symKeySet_temp[index_temp] = symKeySet_temp[index_temp].trim();
                // aliasLength is the length of the first part of the split entry, not of the whole
                // entry.
                int aliasLength = symKeySet_temp[index_temp].split("")[0]
                        .length();
                // Entries whose first part is longer than 12 are skipped unless it is exactly 21:
                // a length of 12 or 21 is processed, 13 or 20 is skipped with a trace.
                if (aliasLength > 12 && (aliasLength != 21)){
                    debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, pr
                            .getString(ConfigPropertiesMigrate.stringTable[42]));
                    continue;
                }
                try {
                    // prefix is at most the first three characters; suffix runs from index 3 to
                    // the end of the whole entry. For example, aliasLength 2 gives a 2-character
                    // prefix and an empty suffix, 4 gives an empty suffix, and 10 gives prefix
                    // characters 0..2 and suffix the rest.
                    if (aliasLength <= 3) {
                        prefix = symKeySet_temp[index_temp].substring(0, aliasLength);
                        suffix = "";
                    } else {
                        prefix = symKeySet_temp[index_temp].substring(0, 3);
                        suffix = (aliasLength <= 4) ? "" : symKeySet_temp[index_temp]
                                .substring(3, symKeySet_temp[index_temp].length());
                    }
                } catch (Exception e) {
                    debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, pr
                            .getFormattedString(ConfigPropertiesMigrate.stringTable[22], new Object[]{symKeySet_temp[index_temp]}));
                }
                // The pattern at stringTable[25] decides the branch: a matching suffix is expanded
                // as a hex range, otherwise the whole trimmed entry is looked up as one alias.
                boolean isOnlyRangeAvailable = Pattern.compile(
                        ConfigPropertiesMigrate.stringTable[25]).matcher(
                        suffix).matches();
                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[28]
                        + isOnlyRangeAvailable);
                if (isOnlyRangeAvailable) {
                	byte bytearray[] = null;
                	
                    // The first two split parts of the suffix are read as base-16 lower and upper
                    // bounds.
                    String[] alias_hexString = suffix.split("");
                    BigInteger lastByte = new BigInteger(
                            alias_hexString[1], 16);
                    BigInteger firstByte = new BigInteger(
                            alias_hexString[0], 16);
                    // An empty or reversed range, such as lower 0A and upper 05 (10 and 5),
                    // returns null at once, ending the processing of all remaining entries.
                    if (lastByte.longValue() <= firstByte.longValue()) {
                        debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, pr
                                .getString(ConfigPropertiesMigrate.stringTable[29]));
                        return null;
                    }
                    String hexString = prefix + alias_hexString[0];
                    // Each value in the inclusive range becomes one alias: it is converted by
                    // LongToByteArray with length 9, hex-encoded and given the prefix. A range
                    // from 0A to 0C gives three lookups.
                    for (long i = firstByte.longValue(); i <= lastByte
                            .longValue(); i++) {
                        try {
                            bytearray = EKMKeyStoreInfoProvider.LongToByteArray(i, 9);
                        } catch (Exception exc) {
                            
                        }
                        String alias = prefix + TKLMUtil.byteArrayToHexString(bytearray);
                        boolean isValidAlias = true;
                        // This test depends only on the suffix, so for an 18-character suffix
                        // either every alias in the range is looked up or none is.
                        if (suffix.length() == 18
                                && (!suffix.substring(3, 5).equals(ConfigPropertiesMigrate.stringTable[41]))) {
                            isValidAlias = false;
                        }
                        if (isValidAlias) {
                            // check if alias is already present in DB
                            KLMKey[] keyList1 = kmde.lookupKeyByAlias(alias,
                                    DEFAULT_KS_NAME);
                            if (keyList1 == null) {
                                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[20]+alias+ConfigPropertiesMigrate.stringTable[23]);
                            } else if (keyList1.length > 1) {
                                throw new KLMException(pr.getFormattedString(
                                        ConfigPropertiesMigrate.stringTable[26], new Object[]{alias}));
                            }
                            if (keyList1 != null) {
                                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                                        ConfigPropertiesMigrate.stringTable[34] + keyList1[0].getUUID()
                                                + ConfigPropertiesMigrate.stringTable[37] + newKG.getGroupName());
                                uuids.add(keyList1[0].getUUID());
                                aliases.add(keyList1[0].getAlias());
                            }
                        }
                    }
                } else {
                    // The trimmed entry is used unchanged as the alias, with the same rules as the
                    // range case: not found is traced, duplicates throw.
                    KLMKey[] keyList1 = kmde.lookupKeyByAlias(
                            symKeySet_temp[index_temp], DEFAULT_KS_NAME);
                    if (keyList1 == null) {
                        debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[20]+symKeySet_temp[index_temp]+ConfigPropertiesMigrate.stringTable[23]);
                    } else if (keyList1.length > 1) {
                        throw new KLMException(pr.getFormattedString(
                                ConfigPropertiesMigrate.stringTable[26], new Object[]{symKeySet_temp[index_temp]}));
                    }
                    if (keyList1 != null) {
                        debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                                ConfigPropertiesMigrate.stringTable[34] + keyList1[0].getUUID()
                                        + ConfigPropertiesMigrate.stringTable[37] + newKG.getGroupName());
                        uuids.add(keyList1[0].getUUID());
                        aliases.add(keyList1[0].getAlias());
                    }
                }
            }
            debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                    ConfigPropertiesMigrate.stringTable[34] + uuids.size() + ConfigPropertiesMigrate.stringTable[46]);
            // Counts keys actually added; a key skipped because it belongs to another group does
            // not count.
            int commits = 0;
            // A one-element list is refilled for each key, so each key is added in its own
            // addMembers call and one key already held by another group does not block the rest.
            ArrayList<String> tempuuids = new ArrayList<String>(1);
            for (int index = 0; index < uuids.size(); index++) {
                tempuuids.clear();
                tempuuids.add(uuids.get(index));
                try {
                    gEntity.addMembers(tempuuids, newKG.getUuid(),
                            KLMGroup.MEMBER_TYPE.KEY.getMemberType());
                    commits++;
                    debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                            ConfigPropertiesMigrate.stringTable[30] + aliases.get(index) + ConfigPropertiesMigrate.stringTable[39]);
                } catch (EntityExistsInOtherGroupsException e) {
                    debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, e);
                    debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                            ConfigPropertiesMigrate.stringTable[44] + aliases.get(index) + ConfigPropertiesMigrate.stringTable[21]);
                } catch (Exception e1) {
                	e1.printStackTrace();
                    debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, e1);
                    throw new KLMException(e1.getLocalizedMessage());
                }
            }
            debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                    ConfigPropertiesMigrate.stringTable[24] + commits + ConfigPropertiesMigrate.stringTable[46]);
            // When no key was added, the new group is deleted and null is returned, so device type
            // 2 gets no key-set value.
            if (commits == 0){
                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                        ConfigPropertiesMigrate.stringTable[27]);
                debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD,
                        ConfigPropertiesMigrate.stringTable[31] + newKG.getUuid());
                gEntity.delete(newKG.getUuid());
                return null;
            }
    		// Returns the name set on the new group, not any of the entries.
    		return stringTable[43];
        } catch (Exception e) {
            e.printStackTrace();
            debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, METHOD, e);
            throw new KLMException(e.getLocalizedMessage());
        }
    }

    /**
     * Writes extended properties for device types 1, 2 and 3 in that order, each into a fresh
     * KLMDeviceType passed to DeviceTypeEntity.update with false as the third argument.
     */
    private void migrateDeviceTypeAttributes() throws KLMException {
        String METHOD = stringTable[13];
        debug.entry(stringTable[2], CLASS, METHOD);
        DeviceTypeCache.getInstance();
        
        String defaultDeviceType = (String) ekmProperties.get(ConfigPropertiesMigrate.stringTable[9]);
        String jag_deviceList = (String) ekmProperties.get(ConfigPropertiesMigrate.stringTable[7]);
        String jag_drivePort = (String) ekmProperties.get(ConfigPropertiesMigrate.stringTable[10]);

        String acceptUnknownDrivesTemp = "";
        if ((defaultDeviceType != null) && (defaultDeviceType.equalsIgnoreCase(ConfigPropertiesMigrate.stringTable[8]))) {
        	acceptUnknownDrivesTemp = "";
        }
        else {
        	acceptUnknownDrivesTemp = "";
        }
        debug.trace(stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[12] + acceptUnknownDrivesTemp);

        // Type 1 gets the unknown-drive value and, where present, the properties at stringTable[7]
        // and stringTable[10]; type 2 gets the unknown-drive value and symKeySet when it is
        // non-null; type 3 is only traced, yet it is still updated below with an empty Properties.
        for (int type = 1; type < 4; type++) {
            debug.trace(stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[19] + type);
            DeviceTypeEntity deviceType = DeviceTypeEntity.getInstance();
            // New objects for each type keep one type's properties from carrying into the next.
            KLMDeviceType kldt = new KLMDeviceType();
            Properties deviceprops = new Properties();
            
            if (type == 1) {
            	deviceprops.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDrivesTemp);
                if (jag_deviceList != null) {
                	deviceprops.put(ConfigPropertiesMigrate.stringTable[7], jag_deviceList);
                }
                if (jag_drivePort != null) {
                	deviceprops.put(ConfigPropertiesMigrate.stringTable[10], jag_drivePort);
                }
            } else if (type == 2) {
            	deviceprops.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDrivesTemp);
                if (symKeySet != null) {
                	deviceprops.put(ConfigPropertiesMigrate.stringTable[14], symKeySet);
                }
            } else {
            	debug.trace(stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[18]+type+
            			ConfigPropertiesMigrate.stringTable[17]+ConfigPropertiesMigrate.stringTable[16]);
            }
            
            kldt.setExtendedProperties(deviceprops);
            debug.trace(stringTable[2], CLASS, METHOD, ConfigPropertiesMigrate.stringTable[15] + kldt.toString());
            deviceType.update(type, kldt, false);
        }
    }
    
	@Override
	public void dumpStat() {
        String nelineChar = System.getProperty(ConfigPropertiesMigrate.stringTable[4]);
        StringBuffer buf = new StringBuffer();
        
        buf.append(nelineChar+ ConfigPropertiesMigrate.stringTable[3]);
        buf.append(nelineChar+ ConfigPropertiesMigrate.stringTable[6] + nelineChar);
        
        buf.append(ConfigPropertiesMigrate.stringTable[3] +
        		nelineChar);
        debug.trace(ConfigPropertiesMigrate.stringTable[2], CLASS, ConfigPropertiesMigrate.stringTable[5], buf.toString());
	}

    @Override
    public void rollback() throws Exception {
        
    }

    // A single-character string has its character unmasked first.
    private static char[] toChars(String s) {
        // toCharArray returns a new array, so changing it leaves the input String untouched.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Only one-character inputs get this step; unmask then XORs index 0 with 16, so such a
            // character is XORed with 0x28 overall.
            chars[0] ^= 0x38;
        }
        return chars;
    }

    // Unmasks each character with a repeating five-value key.
    private static String unmask(char[] chars) {
        // Changes the given array in place; the key depends on the position modulo 5, so index 7
        // uses key 4 and index 10 uses 16 again.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal table strings share one instance.
        return new String(chars).intern();
    }

}
