/*
 * Keeps a table of drive entries in memory, keyed by each entry's serial number decoded as a
 * string, and backs it with a flat file of length-prefixed records. init loads the file through
 * loadEntries and indexEntries. The add, update, find and delete methods then work only on the
 * in-memory Hashtable, and nothing reaches disk until persist or configure calls saveEntries,
 * which writes a temporary sibling file and moves it over the old one. Deletion only marks an
 * entry, so exportEntries, mergeEntries and replaceEntries can carry deletions between tables
 * while saved files leave them out. The table and config are static, so every instance shares
 * them, and init must run first because it sets the debug object and the table the other methods
 * use.
 */
package com.ibm.tklm.keyserver.ekm.drivetable.file;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTable;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

/**
 * Extends DriveTable; the records held here are KeyStoreEntry objects built by createEntry and
 * parseEntry.
 */
public class FileDriveTable extends DriveTable {
    
    public static final String TYPE_NAME;
    
    /**
     * Refreshed from config on every resolveFilePath call, so a missing config value sets it back
     * to null.
     */
    private static String configuredPath = null;
    private static Vector pendingEntries = null;
    /**
     * Shared by all instances; init always overwrites it, and configure replaces it only when
     * given a non-null value.
     */
    private static Config config         = null;
    /**
     * Maps serial-number strings to DriveTableEntry objects, including entries marked deleted.
     * Being static, one instance's init, replaceEntries or additions change what every other
     * instance sees. It stays null until init runs.
     */
    private static Hashtable entryTable  = null;
    
    /**
     * Set from the string table at construction, which works because the static block has filled
     * strings before any instance can exist.
     */
    private String className = strings[36];
    
    /**
     * Null until init or configure; every traced method calls debug.isOn first, so these methods
     * need init to have run.
     */
    private KMSDebug debug = null;
    private Audit audit = null;
    
    /**
     * Holds every decoded string after the first, so strings[k] is decoded entry k+1; for example
     * className uses strings[36], which is decoded[37].
     */
    private static final String[] strings;
    
    static {
        // encoded string table: the first entry is TYPE_NAME, the others fill strings
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a mask picked by its position modulo five; for example the
        // character at position 7 falls in case 2 and uses mask 15.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            // Interning returns the pooled canonical instance of each decoded string.
            decoded[i] = new String(chars).intern();
        }
        TYPE_NAME = decoded[0];
        strings = new String[encoded.length - 1];
        System.arraycopy(decoded, 1, strings, 0, strings.length);
    }
    
    
    public FileDriveTable() {};
    
    /**
     * Stores the config statically and replaces the shared table with one built from the file. A
     * missing file gives an empty table, while an unreadable or truncated one makes loadEntries
     * throw before the assignment, so the previous table stays in place.
     */
    @Override
    public void init(Config config, Audit audit) throws KLMException {
        FileDriveTable.config = config;
        this.audit = audit;
        debug = KMSDebug.getInstance();
        entryTable = indexEntries(loadEntries());
    };
    
    /**
     * Builds a new KeyStoreEntry but does not put it in the table; addEntry must be called before
     * it can be found, exported or saved. init here takes WWName first and serialNumber second,
     * the reverse of this method's parameter order.
     */
    @Override
    public DriveTableEntry createEntry(byte[] serialNumber, byte[] WWName, Map properties) throws KLMException {
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[19]);
        
        DriveTableEntry driveTableEntry = new KeyStoreEntry();
        driveTableEntry.init(WWName, serialNumber, properties);
        
        if (debug.isOn(strings[2]))
            debug.exit(strings[2], className, strings[19]);
            return driveTableEntry;
    }     
    
    /**
     * Turns one record body, without its four-byte length prefix, into an entry; loadEntries,
     * mergeEntries and replaceEntries each call it once per record.
     */
    @Override
    public DriveTableEntry parseEntry(byte[] bytes) throws KLMException {
        if (debug.isOn(strings[2]))       
            debug.entry(strings[2], className, strings[19]);
        
        DriveTableEntry driveTableEntry = new KeyStoreEntry();
        driveTableEntry.init(bytes);
        
        if (debug.isOn(strings[2]))
            debug.exit(strings[2], className, strings[19]);
            return driveTableEntry;
    }    
    
    
    /**
     * Changes an existing, not-deleted entry in place. A null WWName keeps the current one, and
     * for each property whose key the entry accepts, a non-null value is set and a null value
     * removes it; keys the entry rejects are skipped silently. A null serial number, an unknown
     * one, or one marked deleted all throw.
     */
    @Override
    public void updateEntry(byte[] WWName, byte[] serialNumber, Map properties) throws KLMException {
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[41]);
    
        if (serialNumber == null)
            throw new KLMException(strings[40]); 
        String serialNumberStr = null;    
        try {
            // Same key rule as every other lookup here and as indexEntries: decode with the
            // charset named by strings[9], falling back to the platform default if that throws.
            serialNumberStr = new String(serialNumber, strings[9]);
        } catch (Exception ex) {
            serialNumberStr = new String(serialNumber);
        }
    
        // updating the record
        if (entryTable.containsKey(serialNumberStr)) {         
            DriveTableEntry driveTableEntry = (DriveTableEntry)entryTable.get(serialNumberStr);
            if (driveTableEntry.isDeleted()) {
                throw new KLMException(strings[42]);
            }
            if (WWName != null) {
                driveTableEntry.setWWName(WWName); // set the WWN
            }
            if (properties != null) {
                for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry)it.next();
                    if (driveTableEntry.isValidEntryType((String)entry.getKey())) {
                        if (entry.getValue() != null)
                            driveTableEntry.setObject((String)entry.getKey(), entry.getValue());
                        else
                            driveTableEntry.removeObject((String)entry.getKey());
                    } 
                }  
            }
            // update the hashtable
            entryTable.remove(serialNumberStr);
            entryTable.put(serialNumberStr, driveTableEntry);
            
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[41]);
            return;
        }
        else
            throw new KLMException(strings[38]);
    }    
    
    /**
     * Returns the entry for the serial number, or null if absent; no isDeleted check is made, so
     * entries marked deleted are returned too. With a properties map, the entry is returned only
     * when at least one key it accepts is present and every accepted key's value equals the stored
     * one.
     */
    @Override
    public DriveTableEntry findEntry(byte[] serialNumber, Map properties) throws KLMException {
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[48]);
    
        if (serialNumber == null)
            throw new KLMException(strings[40]); 
        String serialNumberStr = null;    
        try {
            serialNumberStr = new String(serialNumber, strings[9]);
        } catch (Exception ex) {
            serialNumberStr = new String(serialNumber);
        }
    
        // returns the record
        if (entryTable.containsKey(serialNumberStr)) {         
            DriveTableEntry driveTableEntry = (DriveTableEntry)entryTable.get(serialNumberStr);
            if (properties != null) { 
                // a match needs every valid property to be equal
                boolean ret = false;
                // ret starts false and turns true only on an equal accepted key, so an empty map
                // or one holding only rejected keys yields null, unlike null properties. Example:
                // {a equal, b rejected} returns the entry; {a equal, c unequal} stops at c and
                // returns null.
                for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry)it.next();
                    if (driveTableEntry.isValidEntryType((String)entry.getKey())) {
                        // deepEquals compares arrays by content, so byte-array property values
                        // match when their bytes are equal.
                        if (!Objects.deepEquals(entry.getValue(), driveTableEntry.getObject((String)entry.getKey()))) {
                            ret = false;
                            break;
                        } else
                            ret = true;
                    } 
                } 
                if (ret == true)
                    return driveTableEntry;
                else
                    return null;
            } else {  
                if (debug.isOn(strings[2]))
                    debug.exit(strings[2], className, strings[48]);
                return driveTableEntry;
            }
        }
        else
            return null;
    }
    
    /**
     * Inserts under the entry's serial-number key. A null entry, a null serial number, or a key
     * held by an active entry throws. A key held by a deleted entry is taken over, and the
     * newcomer is marked updated so that if it is exported and merged into a table that still has
     * the key, mergeEntries compares timestamps instead of keeping the old entry.
     */
    @Override
    public void addEntry(DriveTableEntry driveTableEntry) throws KLMException {
        if (debug.isOn(strings[2]))        
            debug.entry(strings[2], className, strings[46]);
        
        if (driveTableEntry == null)
            throw new KLMException(strings[45]); 
        
        if (driveTableEntry.getSN() != null) {    
            // adding the driveTableEntry in the hashtable
            String sn = null;
            try {
                sn = new String(driveTableEntry.getSN(), strings[9]);
            } catch (Exception ex) {
                sn = new String(driveTableEntry.getSN());
            }
            
            if (entryTable.containsKey(sn)) {            
                if ( !((DriveTableEntry)entryTable.get(sn)).isDeleted())
                    throw new KLMException(strings[47]); // There is already another active record. 
                else {
                    // This is the case of the deleted entry in the hashtable    
                    // remove the old entry.
                    entryTable.remove(sn);
                    // set the DriveTableEntry in updated state.
                    driveTableEntry.setUpdated();
                    // put the entry
                    entryTable.put(sn, driveTableEntry);
                }            
            } else    
                entryTable.put(sn, driveTableEntry);
        } else
            throw new KLMException(strings[44]); 
                
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[46]);
    }
    
    /**
     * Same lookup and property rule as findEntry but answers true or false; a null serial number
     * gives false instead of throwing, and entries marked deleted still count as present.
     */
    @Override
    public boolean containsEntry(byte[] serialNumber, Map properties) throws KLMException {
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[43]);
    
        if (serialNumber == null)
            return false; 
        String serialNumberStr = null;    
        try {
            serialNumberStr = new String(serialNumber, strings[9]);
        } catch (Exception ex) {
            serialNumberStr = new String(serialNumber);
        }

        if (entryTable.containsKey(serialNumberStr)) {         
            // get the DeviceRecord    
            DriveTableEntry driveTableEntry = (DriveTableEntry)entryTable.get(serialNumberStr);
            if (properties != null) {
                // a match needs every valid property to be equal
                boolean ret = false;
                for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry)it.next();
                    if (driveTableEntry.isValidEntryType((String)entry.getKey())) {
                        if (!Objects.deepEquals(entry.getValue(), driveTableEntry.getObject((String)entry.getKey()))) {
                            ret = false;
                            break;
                        } else
                            ret = true;
                    } 
                } 
                if (ret == true)
                    return true;
                else
                    return false;
            } 
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[43]);
                return true;
        }        
        
        return false;
    }   
    
    @Override
    public DriveTableEntry findEntryByProperties(Map properties) throws KLMException { 
        return null;
    }
    
    
    /**
     * Hands out the table's own live enumeration of values, deleted entries included; null only
     * before init has set the table.
     */
    @Override
    public Enumeration findAll() throws KLMException {
        if (debug.isOn(strings[2]))   
            debug.entry(strings[2], className, strings[39]);
    
        if (entryTable != null) {
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[39]);
            return entryTable.elements();				// return the enumeration
        } else {
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[39]);
            return null;
        }
    }
    
    /**
     * Marks the entry deleted and keeps it in the table, so exportEntries still ships the deletion
     * for mergeEntries to apply, while saveEntries leaves it out of the file. A null serial number
     * returns quietly; an unknown one throws.
     */
    @Override
    public void deleteEntry(byte[] serialNumber) throws KLMException {
        if (debug.isOn(strings[2]))    
            debug.entry(strings[2], className, strings[37]);
    
         if (serialNumber == null)
            return; 
         String serialNumberStr = null;    
         try {
             serialNumberStr = new String(serialNumber, strings[9]);
         } catch (Exception ex) {
             serialNumberStr = new String(serialNumber);
         }
     
         // updating the record
         if (entryTable.containsKey(serialNumberStr)) {         
             DriveTableEntry driveTableEntry = (DriveTableEntry)entryTable.get(serialNumberStr);
             driveTableEntry.setDeleted();
             entryTable.remove(serialNumberStr);
             entryTable.put(serialNumberStr, driveTableEntry);
             
             if (debug.isOn(strings[2]))
                 debug.exit(strings[2], className, strings[37]);
             return;
         } else
             throw new KLMException(strings[38]);     
    }
    
    /**
     * Writes every entry, deleted ones too, as a four-byte big-endian length from encodeInt
     * followed by its exportData bytes; mergeEntries and replaceEntries read this layout back. Any
     * failure is wrapped in a KLMException.
     */
    @Override
    public byte[] exportEntries() throws KLMException {
        if (debug.isOn(strings[2]))   
            debug.entry(strings[2], className, strings[20]);
        
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Enumeration entries = entryTable.elements();
            DriveTableEntry dte = null;
            while (entries.hasMoreElements()) {
                dte = (DriveTableEntry)entries.nextElement();
                byte[] data = dte.exportData();
                // Example: a 300-byte record gets the prefix 00 00 01 2C.
                bos.write(encodeInt(data.length, 4));
                bos.write(data);
            }   
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[20]);
            return bos.toByteArray();
        } catch (Exception e) {
            throw new KLMException(e);
        }
    }
            
    /**
     * This method merge recPack to the driveTable. 
     */
    @Override
    public void mergeEntries(byte[] recPack) throws KLMException {
        // Parsing the whole pack finishes before anything is merged, so a bad length aborts the
        // call with the table untouched.
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[31]);
        
        if (recPack == null)
            throw new KLMException(strings[30]); 
        
        Hashtable recTable = null;  
        DriveTableEntry entryHash = null;
        DriveTableEntry dte = null;
    
        try {
            // This method take the recPack and return an hastable "recTable" 
            // from DTE at least one entry.  
            
            ByteArrayInputStream bis =  new ByteArrayInputStream(recPack);
            Vector entryData = new Vector();
            int entryLength = 0;
            
            // Each pass reads a four-byte length and then that many bytes; the loop ends once the
            // stream has nothing left.
            while (bis.available() > 0) {
                byte[] entryLengthBytes = new byte[4]; // read the entry length
                bis.read(entryLengthBytes, 0, entryLengthBytes.length);
                // BigInteger reads the four bytes as a signed big-endian number, so 00 00 01 2C
                // gives 300 and a first byte of 0x80 or higher gives a negative length, which the
                // next check rejects.
                entryLength = (new BigInteger(entryLengthBytes)).intValue();
                
                // A bad length only traces and returns; records parsed before it are dropped
                // because entryData has not been merged yet.
                if (entryLength < 0 || entryLength > recPack.length) { // entry length negative or larger than the whole pack
                    debug.trace(strings[2], className, strings[29], strings[28]);
                    return;
                }
                byte[] newEntryData = new byte[entryLength];
                bis.read(newEntryData);
                DriveTableEntry newDTE = parseEntry(newEntryData);
                if (debug.isOn(strings[2]))
                    debug.trace(strings[2], className, strings[29], strings[27]+newDTE.toEntryString());
                entryData.add(newDTE);
            }
        
            // If the pack repeats a serial number, the later record wins in recTable.
            recTable = indexEntries(entryData);
        } catch (Exception e) {
            throw new KLMException(e);
        }
    
        // Start merging with existing driveTable.
        if (recTable != null) {
            if (debug.isOn(strings[2]))
                debug.trace(strings[2], className, strings[29], strings[26]);
            Enumeration recEnum = recTable.keys();                // enumeration object that will be used to fetch records ...
            while (recEnum.hasMoreElements()) {
                String key = (String)recEnum.nextElement(); // put a key and get the related value from the record
                if (debug.isOn(strings[2]))
                    debug.trace(strings[2], className, strings[29], strings[25]+key);
                    
                 // Unknown keys are adopted unless the incoming record is marked deleted, so a
                 // deletion for a key this table never had is dropped.
                 if (!entryTable.containsKey(key)) { // This is the case of not found key.
                     entryHash = (DriveTableEntry)recTable.get(key);
                     if (!entryHash.isDeleted())
                        entryTable.put(key, entryHash);           // add the new entry to the hashtable DTE
                } else {                                 // This is the case of found key
                    entryHash = (DriveTableEntry)recTable.get(key);
                    DriveTableEntry entryDTE = (DriveTableEntry)entryTable.get(key); // get the DriveTable entry for the key
                    // An incoming deletion marks the local object deleted rather than replacing
                    // it, so the local data and timestamp stay but the entry is no longer saved to
                    // the file.
                    if (entryHash.isDeleted())  {            // Deleted properties in the correspondent recHashtable entry?
                        if (debug.isOn(strings[2]))
                            debug.trace(strings[2], className, strings[29], strings[24]);
                        dte = (DriveTableEntry)entryTable.get(key);
                        dte.setDeleted();
                        entryTable.remove(key);
                        entryTable.put(key, dte);
                    } else if (entryHash.isUpdated()) { // Updated properties in the correspondent recTable entry?
                        if (debug.isOn(strings[2]))
                            debug.trace(strings[2], className, strings[29], strings[23]);
                        if (debug.isOn(strings[2])) {
                            debug.trace(strings[2], className, strings[29], strings[22]+entryDTE.getTimeStamp());
                            debug.trace(strings[2], className, strings[29], strings[21]+entryHash.getTimeStamp());
                        }
                        if (entryHash.getTimeStamp().after(entryDTE.getTimeStamp())) { // newer time stamp?
                            entryTable.remove(key);
                            entryTable.put(key, entryHash); // this is the case of a newer record add it to the DTE.
                        }    
                    }
                }
            }
        }
        
        if (debug.isOn(strings[2])) // end of method
            debug.exit(strings[2], className, strings[31]);
    }
    
    /**
     * This method replace entire existing driveTable with the recPack.
     */
    @Override
    public void replaceEntries(byte[] recPack) throws KLMException {
        
        // Parses the pack the same way as mergeEntries, then swaps in the result wholesale,
        // deleted-marked entries included. An empty pack therefore empties the table, while a bad
        // length returns early and leaves the old table.
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[33]);
    
        if (recPack == null)
            throw new KLMException(strings[30]); 
        
        Hashtable recTable = null;
        
        try {
            ByteArrayInputStream bis =  new ByteArrayInputStream(recPack);
            Vector entryData = new Vector();
            int entryLength = 0;
            
            while (bis.available() > 0) {
                byte[] entryLengthBytes = new byte[4]; // read the entry length
                bis.read(entryLengthBytes, 0, entryLengthBytes.length);
                entryLength = (new BigInteger(entryLengthBytes)).intValue();
                
                if (entryLength < 0 || entryLength > recPack.length) { // entry length negative or larger than the whole pack
                    debug.trace(strings[2], className, strings[35], strings[34]);
                    return;
                }
                byte[] newEntryData = new byte[entryLength];
                bis.read(newEntryData);
                DriveTableEntry newDTE = parseEntry(newEntryData);
                entryData.add(newDTE);
            }
        
            recTable = indexEntries(entryData);
        } catch (Exception e) {
            throw new KLMException(e);
        }
    
        // Ok the new table is reconstructed now replace the existing driveTable.
        if (recTable != null)
            entryTable = recTable;

        if (debug.isOn(strings[2])) // end of method
            debug.exit(strings[2], className, strings[33]);
    } 
    
    /**
     * Takes new config and audit only when non-null and refreshes debug, then saves. Because
     * config is static, setting it here changes it for every instance. An empty table skips the
     * save, so the file keeps its previous contents; a table holding only deleted entries is still
     * saved and yields an empty file.
     */
    @Override
    public void configure(Config config, Audit audit) throws KLMException {
        if (debug.isOn(strings[2]))
            debug.entry(strings[2], className, strings[6]);
            
        if (config != null)
            this.config = config;
        if (audit != null)
            this.audit = audit;
        this.debug = KMSDebug.getInstance();
        //  There is something in the table therefore persist it.
        try {
            if (entryTable.size() >= 1)
                saveEntries();    
        } catch (Exception e) {
            throw new KLMException(e.toString());
        }
        if (debug.isOn(strings[2]))
            debug.exit(strings[2], className, strings[6]);
    }
    
    /**
     * Same save rule as configure without touching config; any failure is rethrown as a
     * KLMException carrying only the text of the original.
     */
    @Override
    public void persist() throws KLMException {
        if (debug.isOn(strings[2]))
            debug.entry(strings[2], className, strings[7]);
        //  There is something in the table therefore persist it.
        try {
            if (entryTable.size() >= 1)
                saveEntries();    
        } catch (Exception e) {
            throw new KLMException(e.toString());
        }
        if (debug.isOn(strings[2]))
            debug.exit(strings[2], className, strings[7]);
    }
      
    /**
     * Load all records from a flat file into a Vector.
     */    
    
    private Vector loadEntries() throws KLMException {
        // Returns null when the file does not exist or no stream was opened, which indexEntries
        // turns into an empty table. A null path from resolveFilePath makes new File throw, and
        // that, like any read error, comes back as a KLMException holding only the original's
        // text.
        if (debug.isOn(strings[2]))    
            debug.entry(strings[2], className, strings[32]);
    
        try {
            String filePath = resolveFilePath();        
            FileInputStream fileInputStream = null;
        File file = new File(filePath);
        
        if (!file.exists())
          return null;
        
            if (!filePath.equals(""))
            {
              // Opening inside a privileged action means the file is read with this code's own
              // permissions rather than those of its callers.
              fileInputStream = (FileInputStream)
                  AccessController.doPrivileged( new FileInputOpenAction(this, filePath));        
            }
            if (fileInputStream == null)
                return null;    // Then stop this method and return null
            // ok carry on and load the records
            DataInputStream inputStream = new DataInputStream(fileInputStream);
            Vector entryData = new Vector();
        
            // Records use the same four-byte big-endian length that saveEntries writes with
            // writeInt. A length below zero or beyond the bytes still available raises
            // EOFException, so a truncated file fails the load instead of yielding a partial
            // table.
            while (inputStream.available() >= 1) {
                int length = inputStream.readInt();
                if (length < 0 || length > inputStream.available())
                    throw new EOFException();
                byte[] bytes = new byte[length];
                inputStream.read(bytes);
                entryData.add(parseEntry(bytes));
            }
        
            fileInputStream.close();
        
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[32]);
            return entryData;
        
        } catch (Exception e) {
            throw new KLMException(e.toString());
        }
    }
    
    /**
     * Save all entries that are not deleted into a flat file.
     */
    private synchronized void saveEntries() throws KLMException {
        // Writes to a sibling file named by appending strings[1] to the path, then moves it over
        // the real file with REPLACE_EXISTING, so a failure before the move leaves the old file as
        // it was. The outer catch replaces any failure, including the KLMExceptions thrown inside,
        // with a new one built from strings[4]. The method is synchronized on this instance, so
        // two saves through one object do not interleave writes.
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[3]);
    
        try {
            String filePath = resolveFilePath();
            FileOutputStream fileOutputStream = null;    
            File oldDriveDataFile = new File(filePath);
            File newDriveDataFile = new File(filePath + strings[1]);
            // If the temporary file cannot be created and its parent directory is missing, the
            // directories are made and creation is retried once; if the parent exists, or mkdirs
            // fails, the save fails.
            if (!newDriveDataFile.exists()) {
                try {
                    newDriveDataFile.createNewFile();
                } catch (IOException e) {
                    File newDriveDataFileParent  = newDriveDataFile.getAbsoluteFile().getParentFile();
                    if (newDriveDataFileParent.exists()) {
                        throw (KLMException)(new KLMException().initCause(e));
                    } else if (!newDriveDataFileParent.mkdirs()) {
                        throw new KLMException(strings[0] + filePath + strings[5]);
                    } else {
                        try {
                            newDriveDataFile.createNewFile();
                        } catch (IOException e1) {
                            throw (KLMException)(new KLMException().initCause(e1));
                        }
                    }
                }
            }
            BufferedOutputStream bufferedOS = null;  
            
            fileOutputStream = (FileOutputStream)
                  AccessController.doPrivileged( new FileOutputOpenAction( this, newDriveDataFile.getPath()));                              
            bufferedOS = new BufferedOutputStream(fileOutputStream);
            Enumeration entries = entryTable.elements();
                    
            while (entries.hasMoreElements()) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    DriveTableEntry entry = (DriveTableEntry)entries.nextElement();
                    // Deleted entries leave bos empty, so the write below adds nothing for them.
                    if (!entry.isDeleted()) { 
                        byte[] data = entry.exportData();
                        dos.writeInt(data.length);
                        dos.write(data);
                    }
                bufferedOS.write(bos.toByteArray());
                bufferedOS.flush();
            } catch (Exception e) {
                throw new KLMException(e);
            }
        }
            bufferedOS.close();
            
            // The move happens only after the buffered stream is closed, so the moved file holds
            // every written record.
            Files.move(newDriveDataFile.toPath(), oldDriveDataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new KLMException(strings[4]);
        }

        if (debug.isOn(strings[2])) // end of method
            debug.exit(strings[2], className, strings[3]);
    }
    
    /**
     * Work out a path to a file: the configured URL if set, else a default
     * chosen by the prefix of the default path.
     */
    private String resolveFilePath() throws Exception {
        // A configured value under key strings[13] wins: it is parsed as a URL and only its path
        // part is returned, and a malformed value gives null rather than an exception. Otherwise
        // the result is a constant from the string table chosen by the prefix of the default path
        // from DefaultPathAction: strings[17] when it starts with strings[18], and strings[14] for
        // every other prefix.
        if (debug.isOn(strings[2]))      
            debug.entry(strings[2], className, strings[15]);
    
        try {
            String defaultRelative = null, location = null;
        
            configuredPath = (String)config.get(strings[13]);
        
            if (configuredPath != null) { // Got a direct configured path
                try {
                    return (new URL(configuredPath)).getFile();
                } catch (Exception e) {
                    return null;
                }
            }
        
            if (defaultRelative != null && new File(defaultRelative).exists()) { // Got a default path that exists
                return defaultRelative;
            }
        
            String defaultAbsolutePath = (String) AccessController.doPrivileged(
              new DefaultPathAction( this ));        
        
            if (defaultAbsolutePath.startsWith(strings[18])) {
                location = strings[17];
            } else if (defaultAbsolutePath.startsWith(strings[16])) {
                location = strings[14];
            } else {
                location = strings[14];
            }
            
            if (debug.isOn(strings[2]))
                debug.exit(strings[2], className, strings[15]);
            
            return location;
       
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Keys each entry by its serial number with the same charset rule as the lookups, so find and
     * update calls match loaded entries. A null vector gives an empty table, and when two entries
     * share a serial number the later one in the vector replaces the earlier.
     */
    private Hashtable indexEntries(Vector entries) throws KLMException {
        if (debug.isOn(strings[2]))     
            debug.entry(strings[2], className, strings[12]);
    
        Hashtable hashtable = new Hashtable();
        
        if (entries == null)
            return hashtable;
        
        for (int i = 0; i < entries.size(); i++) {
            DriveTableEntry entry = (DriveTableEntry)entries.elementAt(i);
            String key = null;
            try {
                key = new String(entry.getSN(), strings[9]);
            } catch (Exception ex) {
                key = new String(entry.getSN());
            }
        
            if (debug.isOn(strings[2]))
                debug.trace(strings[2], className, strings[11], strings[10]+key);
                
            hashtable.put(key, entry);
        }
        
        if (debug.isOn(strings[2])) // end of method
            debug.exit(strings[2], className, strings[12]);
    
        return hashtable;
    }    
    
    /**
     * Writes num as a fixed-width big-endian field of len bytes with leading zero bytes, and
     * throws when its hex digits need more than len bytes. A negative number comes out as its
     * 32-bit two's complement, since toHexString treats the int as unsigned.
     */
    static byte[] encodeInt(int num, int len) throws KLMException {    
        byte[] encode = new byte[len];
        String hex = Integer.toHexString(num);
        // Padding to an even digit count lets each byte take exactly two digits: 300 is 12c,
        // padded to 012c.
        if (hex.length()%2 == 1)
            hex = "0" + hex;
        // Example: 70000 is 11170, padded to 011170, which needs three bytes and so fails for len
        // 2.
        if (hex.length()/2 > len)
            throw new KLMException(strings[8]);
        else {
            // The value is right-aligned: with len 4 and two bytes of digits, oft is 2 and bytes 0
            // and 1 stay zero.
            int oft = len - hex.length()/2;
            // The ++i in the body consumes the second digit of each pair, and the header's i++
            // then moves to the next pair before j is recomputed; for 012c this sets encode[2] to
            // 0x01 and encode[3] to 0x2C, so 300 becomes 00 00 01 2C.
            for (int i=0, j=oft + i/2; i<hex.length(); i++, j=oft + i/2)
                encode[j] = (byte)((Character.digit(hex.charAt(i), 16)<<4) | (Character.digit(hex.charAt(++i), 16)));
        }
        return encode;
    }
}
