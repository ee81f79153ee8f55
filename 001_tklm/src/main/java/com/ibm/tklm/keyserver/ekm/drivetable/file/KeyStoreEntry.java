/*
 * Holds one drive table record as a map from a fixed set of attribute keys to byte arrays, strings
 * or an X509Certificate, with deleted and updated flags and a last-change time, and converts it to
 * and from a DER SEQUENCE of context-tagged fields. One of the two init methods must run first,
 * because only they fetch the debug logger and create the map: either from a serial number plus an
 * optional name and extra entries, or by parsing bytes in the layout exportData writes. Every
 * mutator accepts only keys that pass isValidEntryType, replaces the time stamp and marks the
 * entry updated. exportData writes fields in the same ascending tag order that parseDerData
 * expects to read them.
 */
package com.ibm.tklm.keyserver.ekm.drivetable.file;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An implementation of {@link DriveTableEntry} that keeps its entries in a map
 * and can be exported to (and parsed from) a DER encoded binary form for storage.
 */

public class KeyStoreEntry extends DriveTableEntry {

	// Fields.
	public HashMap      entries;
	/**
	 * Set only by setDeleted or by tag 20 during parsing; no method here sets it back to false.
	 */
	public boolean      deleted;
	/**
	 * Set to true by every mutator, cleared at the end of the first init, and replaced by tag 19
	 * when parsing.
	 */
	public boolean      updated;
	/**
	 * Replaced with a new Date by each mutator and written out as the UTC time in tag 18.
	 */
	public Date         timeStamp;
	
	/**
	 * The strings used in this class.
	 */
	
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode("")
	};
	/**
	 * Passed as the second argument to every debug entry and exit call in this class.
	 */
	private String logName = strings[7];
	
	// Our static key values.
	public static final String serialNumberKey     = decode("");
	/**
	 * These keys, together with serialNumberKey, are the ones isValidEntryType accepts;
	 * optionalAttrKey is not in that list, so the setters reject it. exportData and parseDerData
	 * give each accepted key its own fixed context tag number.
	 */
	public static final String wwNameKey           = decode("");
	public static final String stringAttr2         = decode("");
	public static final String stringAttr3         = decode("");
	public static final String stringAttr4         = decode("");
	public static final String stringAttr5         = decode("");
	public static final String certificateKey      = decode("");
	public static final String stringAttr21        = decode("");
	public static final String optionalAttrKey     = decode("");
	public static final String octetAttr7          = decode("");
	public static final String octetAttr8          = decode("");
	public static final String stringAttr9         = decode("");
	public static final String octetAttr16         = decode("");
	public static final String octetAttr17         = decode("");
	
	/**
	 * The initial map capacity.
	 */
	
	public static final int mapCapacity = 12;
	
	/**
     * The <code>KMSDebug</code> object.
     */
    
    private KMSDebug debug;
    
	// Constructors.
    
	/**
	 *  This is the KeyStoreEntry constructor.
	 */

	public KeyStoreEntry() {
		// Only the time stamp is set here; entries and debug stay null until an init method runs,
		// so calling any other method first fails.
		timeStamp = new Date();
	}

	/**
	 * Builds a fresh entry; the serial number is required, while the name and extra map are
	 * optional.
	 */
	@Override
	public void init(byte[] wwName, byte[] serialNumber, Map map)
	    throws KLMException {
		
	    // Assigned here rather than in the constructor, so every accessor depends on init having
	    // run.
	    debug = KMSDebug.getInstance();
	    
	    if (serialNumber != null) {
	        // A new map replaces any earlier contents, so calling init again starts from an empty
	        // entry.
	        entries = new HashMap(mapCapacity);
			setSN(serialNumber);	    
			if (wwName != null) {
				setWWName(wwName);
			}
			if (map != null) {
				putEntries(map);
			}
			// Cleared last because setSN, setWWName and putEntries all set it to true; a newly
			// built entry therefore starts out not updated.
			updated = false;
		} else {
			// A null serial number is rejected before any field is touched.
			throw new KLMException(strings[18]);
		}
	}
	
	/**
	 * Rebuilds the entry from bytes in the layout that exportData produces.
	 */
	@Override
	public void init(byte[] data)
	    throws KLMException {
	    
	    debug = KMSDebug.getInstance();

	    if (data != null) {
	        // parseDerData creates the map only after it finds the required serial number tag.
	        parseDerData(data);
	    } else {
	        throw new KLMException(strings[2]);
	    }
    }
	
	// Public entry putters/getters.

	/**
	 *  This method is used to place entries into the 
	 *  KeyStoreEntry.
	 *  
	 *  @param entryValue        The entries to add.
	 *  @throws KLMException     If the map is null.
	 */
	 
	public void putEntries(Map entryValue) throws KLMException{
	    
	    // Tracing is guarded so the entry and exit calls cost nothing when debugging is off.
	    if (debug.isOn(strings[1])) {
            debug.entry(strings[1], logName, strings[38]);
        }
	    
		// A null map raises an exception, while an empty map changes nothing, not even the time
		// stamp or the updated flag.
		if (entryValue != null) {
			Set keySet = entryValue.keySet();
			String key = null;
			
			Iterator it = keySet.iterator();
			while (it.hasNext()) {
				try {
                    key = (String) it.next();
                } catch (Exception e) {
                }
				// Keys that isValidEntryType rejects are skipped silently instead of failing the
				// whole call.
				if (! isValidEntryType(key)) {
					continue;
				}
				Object value = entryValue.get(key);
				entries.put(key, value);
				// The time stamp and flag change once for each accepted key, so a map with no
				// valid keys leaves both as they were.
				timeStamp = new Date();
				updated = true;
			}
		} else {
		    throw new KLMException(strings[37]);
		}
		
	    if (debug.isOn(strings[1])) {
            debug.exit(strings[1], logName, strings[38]);
        }
	}

	// Public accessors.
	
	@Override
	public byte[] getWWName() throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[12]);
	    }
	    
		// Returns the array held in the map itself, so changing its contents alters the entry
		// without touching updated or timeStamp.
		if (entries.containsKey(wwNameKey)) {
		    if (debug.isOn(strings[1])) {
	            debug.exit(strings[1], logName, strings[12]);
	        }
			return (byte[])entries.get(wwNameKey);
		} else {
		    if (debug.isOn(strings[1])) {
	            debug.exit(strings[1], logName, strings[12]);
	        }
			return null;
		}
	}
	
	@Override
	public void setWWName(byte[] wwName) throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[16]);
	    }
		// A null name is rejected; a non-null one replaces any earlier name.
		if (wwName != null) {
			entries.put(wwNameKey, wwName);
			
			timeStamp = new Date();
			updated = true;
			
			if (debug.isOn(strings[1])) {
		        debug.exit(strings[1], logName, strings[16]);
		    }
		} else {
			throw new KLMException(strings[15]);
		}
	}
	
	@Override
	public byte[] getSN() throws KLMException {
	    
	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[14]);
	    }
	    
		// Returns null only when no serial number is stored, which the init paths do not allow.
		if (entries.containsKey(serialNumberKey)) {
		    if (debug.isOn(strings[1])) {
	            debug.exit(strings[1], logName, strings[14]);
	        }
			return (byte[])entries.get(serialNumberKey);
		} else {
		    if (debug.isOn(strings[1])) {
	            debug.exit(strings[1], logName, strings[14]);
	        }
			return null;
		}
	}
	
	@Override
	public void setSN(byte[] serialNumber) throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[40]);
	    }
	    
		// Overwrites any previous serial number and counts as a change.
		if (serialNumber != null) {
			entries.put(serialNumberKey, serialNumber);
			
			timeStamp = new Date();
	
			updated = true;
	
		    if (debug.isOn(strings[1])) {
		        debug.exit(strings[1], logName, strings[40]);
		    }
		} else {
		    throw new KLMException(strings[39]);
		}
	}
	
	@Override
	public boolean isUpdated() throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[11]);
	    }
	    
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[11]);
	    }
	    
		// Reports whether any mutation has happened since the first init, or the value read from
		// tag 19.
		return updated;
	}

	@Override
	public boolean isDeleted() throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[35]);
	    }
	    
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[35]);
	    }
	    
		return deleted;
	}

	@Override
	public void setDeleted() throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[0]);
	    }
	    
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[0]);
	    }
	    
		// Only the flag changes here; unlike the other mutators it leaves timeStamp and updated
		// alone.
		deleted = true;
	}
	
	@Override
	public void setUpdated() throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[10]);
	    }
	    
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[10]);
	    }
	    	    
		// Lets a caller mark the entry changed without changing any attribute.
		timeStamp = new Date();
	    updated = true;
	}

	@Override
	public boolean equalsEntry(String type, Object value) throws KLMException {
	    
	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[13]);
	    }
	    
		// Both arguments null gives false; a null type alone also gives false, because
		// isValidEntryType returns false for null.
		if ((type == null) && (value == null)) {
			return false;
		} else if (isValidEntryType(type)) {
			if (entries.containsKey(type)) {
			    if (debug.isOn(strings[1])) {
		            debug.exit(strings[1], logName, strings[13]);
		        }
			    
				// deepEquals compares arrays by content, so a stored byte[] {1, 2} equals a
				// separately built {1, 2}.
				return Objects.deepEquals(entries.get(type), value);
			} else {
			    if (debug.isOn(strings[1])) {
		            debug.exit(strings[1], logName, strings[13]);
		        }
				return false;
			}
		} else {
		    if (debug.isOn(strings[1])) {
	            debug.exit(strings[1], logName, strings[13]);
	        }
		    
			return false;
		}
	}
	
	@Override
	public Object getObject(String key) throws KLMException {
	    
	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[8]);
	    }

		// A null key returns null, but an unrecognised non-null key throws instead.
		if (key == null) {
		    if (debug.isOn(strings[1])) {
	            debug.exit(strings[1], logName, strings[8]);
	        }
			return null;
		} else if (isValidEntryType(key)) {
			if (entries.containsKey(key)) {
			    if (debug.isOn(strings[1])) {
			        debug.exit(strings[1], logName, strings[8]);
			    }
				// The lookup is case-sensitive even though isValidEntryType is not, so a key
				// accepted in a different case can still return null here.
				return entries.get(key);
			} else {
			    if (debug.isOn(strings[1])) {
			        debug.exit(strings[1], logName, strings[8]);
			    }
				return null;
			}
		} else {
			throw new KLMException(strings[9]);
		}
	}
	
	@Override
	public void setObject(String key, Object value) 
	    throws KLMException {

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[6]);
	    }
	    
	    // Null keys, unknown keys and null values each raise their own exception, so setObject
	    // never stores a null value.
	    if (key == null) {
			throw new KLMException(strings[5]);
		} else if (isValidEntryType(key)) {
			if (value != null) {
				entries.put(key, value);				
				timeStamp = new Date();				
				updated = true;
			} else {
				throw new KLMException(strings[24]);
			}
		} else {
			throw new KLMException(strings[4]);
		}
	    
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[6]);
	    }
	}
	
	@Override
	public void removeObject(String key) throws KLMException{

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[6]);
	    }
	    	
		if (key == null) {
			throw new KLMException(strings[5]);
		} else if (isValidEntryType(key)) {
			// Removing a key that is not present still refreshes the time stamp and marks the
			// entry updated.
			entries.remove(key);
			
			timeStamp = new Date();
			updated = true;
		} else{
			throw new KLMException(strings[4]);
		}
	    
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[6]);
	    }
	}
	
	@Override
	public Date getTimeStamp() throws KLMException{
	    
	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[17]);
	    }

	    if (debug.isOn(strings[1])) {
			       debug.exit(strings[1], logName, strings[17]);
			   }
		
		return timeStamp;
	}
	
	@Override
	public String toEntryString(){
		// The single-line form, which shows only the serial number.
		return toEntryString(false);
	}
	
	@Override
	public String toEntryString(boolean newLine){

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[34]);
	    }
	    
	    // Initialize local variables.
	    
		String entryString = "";
		
		// In multi-line mode the output starts and ends with the same framing string and has a
		// line break before each entry.
		if (newLine) {
			entryString = strings[33];
		}
		
		Iterator keys = entries.keySet().iterator();
		while (keys.hasNext()) {
			if (newLine) {
				entryString += "\n";
			}
			
			String key = keys.next().toString();
			boolean wwName = false;
			
			// In single-line mode every key but the serial number is skipped, so the output is
			// just that key, the separator and its value.
			if (! newLine) {
				if (key.equals(serialNumberKey)) {
					entryString += key + strings[32];
					wwName = true;
				}
			} else {
				// In multi-line mode every entry is printed, each with a leading prefix.
				entryString += strings[31] + key + strings[32];
				wwName = true;
			}
			
			if (wwName) {
				Object keyVal = entries.get(key);
				String valueStr = "";
				
				// Values are rendered by type: a certificate through its own toString, the name
				// bytes as hex, other byte arrays as text, and anything else is cast to String.
				if (keyVal instanceof X509Certificate) {
					valueStr = ((X509Certificate)keyVal).toString();
				} else if (keyVal instanceof byte[]) {
					// The name is shown as hex; e.g. bytes 0x0A 0xFF give two characters for each
					// byte.
					if (key.equals(wwNameKey)) {
						valueStr = KeyStoreEntry.toHexString(
							(byte[])keyVal);
					} else {
						try {
							// Other byte arrays are decoded with the charset named in the string
							// table; if that fails, the platform default charset is used.
							valueStr = new String((byte[])keyVal, strings[30]);
						} catch (Exception e) {
							valueStr = new String((byte[])keyVal);
						}
					}
				} else {
					valueStr = (String)keyVal;
				}

				entryString += valueStr;
				
				if (newLine) {
					entryString += "\n";
				}
				wwName = false;
			}
		}
		
		// isDeleted, isUpdated and getTimeStamp declare KLMException, so any failure here just
		// leaves out the three status lines.
		try {
			if (newLine) {
				entryString += strings[29] + isDeleted() + "\n";
				entryString += strings[28] + isUpdated() + "\n";
				entryString += strings[27] + getTimeStamp() + "\n";
			}
		} catch (Exception e) {
		}

		if (newLine) {
			entryString += "\n";
			entryString += strings[33];
		}
		
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[34]);
	    }
	    
		return entryString;
	}

	@Override
	public boolean isValidEntryType(String type) {
	    
	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[3]);
	    }
	    
		if (type != null) {
		    if (debug.isOn(strings[1])) {
		        debug.exit(strings[1], logName, strings[3]);
		    }
		    // Matching ignores case, but the map stores and looks up keys exactly as given.
		    return (
			    type.equalsIgnoreCase(serialNumberKey)
			    || type.equalsIgnoreCase(wwNameKey)
			    || type.equalsIgnoreCase(stringAttr2)
			    || type.equalsIgnoreCase(stringAttr3)
			    || type.equalsIgnoreCase(stringAttr4)
			    || type.equalsIgnoreCase(stringAttr5)
			    || type.equalsIgnoreCase(stringAttr21)
			    || type.equalsIgnoreCase(certificateKey)
			    || type.equalsIgnoreCase(octetAttr7)
			    || type.equalsIgnoreCase(octetAttr8)
			    || type.equalsIgnoreCase(stringAttr9)
			    || type.equalsIgnoreCase(octetAttr16)
			    || type.equalsIgnoreCase(octetAttr17)
			);
		} else {
		    if (debug.isOn(strings[1])) {
		        debug.exit(strings[1], logName, strings[3]);
		    }
		    return false;
		}
    }

	// Private methods.
	
	private void parseDerData(byte keyStoreEntryData[]) throws KLMException{
		
	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[23]);
	    }
	    
		if (keyStoreEntryData != null) {
			try {
				// The outer sequence.
				DerValue sequence = new DerValue(keyStoreEntryData);
				// The data must start with a SEQUENCE; otherwise an exception is raised.
				if (sequence.getTag() == DerValue.tag_Sequence) {
					// The contents of the sequence.  These should all be contextual tags.
					//
					// 0 - serialNumber (not optional)
					// 1 - wwName       (    optional)
					// 2 - stringAttr2  (    optional)
					// 3 - stringAttr3  (    optional)
					// 4 - stringAttr4  (    optional)
					// 5 - stringAttr5  (    optional)
					// 6 - certificate  (    optional)
					// 7 - octetAttr7   (    optional)
					// 8 - octetAttr8   (    optional)
					// 9 - stringAttr9  (    optional)
					// 10 - octetAttr10  NOT USED     (optional)
					// 11 - octetAttr11  NOT USED     (optional)
					// 12 - octetAttr12  NOT USED     (optional)
					// 13 - octetAttr13  NOT USED     (optional)
					// 14 - octetAttr14  NOT USED     (optional)
					// 15 - octetAttr15  NOT USED     (optional)
					// 16 - octetAttr16 	          (optional)
					// 17 - octetAttr17               (optional)
					// 18 - lastupdate	              (required)
					// 19 - updated	                  (required)
					// 20= deleted                    (required)
					// 21 - stringAttr21              (optional)
					// 22 - NULL                      (optional)
					

					
					// Parse out the content.  First it must be a contextual.
					DerValue curElem = sequence.getData().getDerValue();
					// Only the low five bits of each tag are compared, which drops the class and
					// constructed bits; e.g. a context-specific constructed tag [1] is 0xA1, and
					// 0xA1 & 0x1F = 1. Each block below consumes the current element only if its
					// number matches, so tags have to come in ascending order and any one may be
					// absent.
					byte curTag = curElem.getTag();
					// Serial Number.
					if ((curTag & 0x1F) == 0) {
						byte[] serialNumberData = 
							curElem.getData().getOctetString();
						if (serialNumberData != null) {
							// The map is created only once the required first field is present, so
							// earlier contents are discarded.
							entries = 
								new HashMap(mapCapacity);
							setSN(serialNumberData);
						} else {
							throw new KLMException(strings[18]);
						}
						// Moves to the next element; every block that consumes its element does
						// this before the next tag check.
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					} else {
						throw new KLMException(strings[20]);
					}
					// Optional WW Name.
					if ((curTag & 0x1F) == 1) {
						// Tag 1 holds the name as an octet string inside the explicit context
						// wrapper.
						byte[] wwNameData = curElem.getData().getOctetString();
						if (wwNameData != null) {
							setWWName(wwNameData);
						}
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// stringAttr2.
					if ((curTag & 0x1F) == 2) {
						// String attributes are read as GeneralString and stored through
						// setObject, so they go through the same key check.
						String temp = curElem.getData().getGeneralString();
						if (temp != null)
							setObject(stringAttr2, temp);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// stringAttr3.
					if ((curTag & 0x1F) == 3) {
						String temp = curElem.getData().getGeneralString();
						if (temp != null)
							setObject(stringAttr3, temp);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}

					// stringAttr4.
					if ((curTag & 0x1F) == 4) {
						String temp = curElem.getData().getGeneralString();
						if (temp != null)
							setObject(stringAttr4, temp);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// stringAttr5.
					if ((curTag & 0x1F) == 5) {
						String temp = curElem.getData().getGeneralString();
						if (temp != null)
							setObject(stringAttr5, temp);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// Certificate.
					if ((curTag & 0x1F) == 6) {
						// Tag 6 holds the DER certificate bytes as an octet string; with no bytes
						// nothing is stored.
						byte[] certData = null;
						X509Certificate certificate = null;
						if ((curElem.getTag() & 0x1F) == DerValue.tag_Null) {
							curElem.getData().getNull();
						} else {
							certData = curElem.getData().getOctetString();
						}
						
						if (certData != null) {
		                    certificate = null;
		                    // The factory type comes from the string table, and its result is cast
		                    // to X509Certificate before being stored.
		                    CertificateFactory factory =
		                        CertificateFactory.getInstance(strings[19]);
		                    certificate = (X509Certificate)factory.generateCertificate(
		                        new ByteArrayInputStream(certData));
		                    setObject(certificateKey,(Object)certificate);
						}
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// octetAttr7.
					if ((curTag & 0x1F) == 7) {
						// Octet attributes are stored as raw byte arrays, the form exportData
						// later casts back.
						byte[] tempBytes = curElem.getData().getOctetString();
						if (tempBytes != null)
							setObject(octetAttr7,tempBytes);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// octetAttr8.
					if ((curTag & 0x1F) == 8) {
						byte[] tempBytes = curElem.getData().getOctetString();
						if (tempBytes != null)
							setObject(octetAttr8,tempBytes);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// stringAtr9.
					if ((curTag & 0x1F) == 9) {
						String temp = curElem.getData().getGeneralString();
						if (temp != null)
							setObject(stringAttr9, temp);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// octetAtttr16.
					if ((curTag & 0x1F) == 16) {
						byte[] tempBytes = curElem.getData().getOctetString();
						if (tempBytes != null)
							setObject(octetAttr16,tempBytes);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// octetAtttr17.
					if ((curTag & 0x1F) == 17) {
						byte[] tempBytes = curElem.getData().getOctetString();
						if (tempBytes != null)
							setObject(octetAttr17,tempBytes);
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// timestamp
					if ((curTag & 0x1F) == 18) {
						// The stored time replaces the one the setters above just set, so a parsed
						// entry keeps its saved time.
						Date timestamp = curElem.getData().getUTCTime();
						timeStamp=timestamp;
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// updated
					if ((curTag & 0x1F) == 19) {
						// The saved flag replaces the true that setSN and setObject left behind.
						boolean updateddata = 
							curElem.getData().getDerValue().getBoolean();
						updated=updateddata;
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					
					// deleted
					if ((curTag & 0x1F) == 20) {
						// The deleted flag can only be restored from the data here; no setter
						// clears it.
						boolean deleteddata = 
							curElem.getData().getDerValue().getBoolean();
						deleted=deleteddata;
						curElem = sequence.getData().getDerValue();
						curTag = curElem.getTag();
					}
					// stringAtr21.
					if ((curTag & 0x1F) == 21) {
						// It can be NULL.
						String stringAttr21 = null;
						// Tag 21 holds either a NULL or a GeneralString, so the inner byte is
						// checked before reading.
						DerInputStream thisStream = curElem.getData();
						if (thisStream.peekByte() == DerValue.tag_Null) {
							thisStream.getNull();
						} else {
							stringAttr21 = thisStream.getGeneralString();
							curElem = sequence.getData().getDerValue();
							curTag = curElem.getTag();
						}

						if (stringAttr21 != null) {
						    // Stored directly instead of through setObject, so the updated flag
						    // and time just read are kept.
						    entries.put(KeyStoreEntry.stringAttr21, (Object)stringAttr21);
						}
						
					}
										
					// The trailing NULL that exportData writes after a non-null tag 21 value is
					// consumed here.
					if((curTag & 0x1F) == 22) {
						curElem.getData().getNull();
					}
				} else {
					throw new KLMException(strings[21]);
				}
			}
			catch(Throwable t) {
                // Every failure, including the KLMExceptions raised above, is printed and then
                // wrapped in a new KLMException.
                t.printStackTrace();
                throw new KLMException(t);
            }
		} else {
			// Null data is rejected separately with its own message.
			throw new KLMException(strings[22]);
		}
		
	    if (debug.isOn(strings[1])) {
	        debug.exit(strings[1], logName, strings[23]);
	    }
	}
	
	@Override
	public byte[] exportData() throws KLMException {

	    if (debug.isOn(strings[1])) {
	        debug.entry(strings[1], logName, strings[26]);
	    }
	    
		try {
			// The outer data.
			DerOutputStream outStream   = new DerOutputStream();
			// The inner data.
			DerOutputStream tempStream  = null;
			// The inner data.
			DerOutputStream valueStream = null;
			// This will eventually have all inner data folded in for
			// creation of the outer sequence in the final output array.
			DerOutputStream sequence    = new DerOutputStream();
		
			// Required:  Serial Number.
			valueStream = new DerOutputStream();
			// The serial number is required, and exporting without one fails.
			if (!entries.containsKey(serialNumberKey)) {
				throw new KLMException(strings[25]);
			}
			valueStream.putOctetString((byte[])entries.get(serialNumberKey));
			// Each field is wrapped in an explicit constructed context tag; e.g.
			// createTag(TAG_CONTEXT, true, 0) encodes as 0xA0 around the inner octet string.
			sequence.write(
				DerValue.createTag(
					DerValue.TAG_CONTEXT,
					true,
					(byte)0
				),
				valueStream
			);

			// Optional: WW Name.
			if (entries.containsKey(wwNameKey)) {
				tempStream = new DerOutputStream();
				// The stored value must be a byte[]; any other type causes a ClassCastException,
				// which is wrapped as a KLMException at the end.
				tempStream.putOctetString((byte[])entries.get(wwNameKey));
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)1
					),
					tempStream
				);
			}

			// Optional: stringAttr2.
			if (entries.containsKey(stringAttr2)) {
				tempStream = new DerOutputStream();
				// String attributes must hold String values, which parseDerData reads back with
				// getGeneralString.
				tempStream.putGeneralString(
					((String)entries.get(stringAttr2))
				);
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)2
					),
					tempStream
				);
			}

			// Optional: stringAttr3.
			if (entries.containsKey(stringAttr3)) {
				tempStream = new DerOutputStream();
				tempStream.putGeneralString(
					((String)entries.get(stringAttr3))
				);
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)3
					),
					tempStream
				);
			}

			// Optional: stringAttr4.
			if (entries.containsKey(stringAttr4)) {
				tempStream = new DerOutputStream();
				tempStream.putGeneralString(
					((String)entries.get(stringAttr4))
				);
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)4
					),
					tempStream
				);
			}

			// Optional: stringAttr5.
			if (entries.containsKey(stringAttr5)) {
				tempStream = new DerOutputStream();
				tempStream.putGeneralString(
					((String)entries.get(stringAttr5))
				);
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)5
					),
					tempStream
				);
			}

			// Optional: certificate.
			if (entries.containsKey(certificateKey)) {
				valueStream = new DerOutputStream();
				X509Certificate certificate = 
                    (X509Certificate) entries.get(certificateKey);
                // A null certificate is written as NULL, but setObject never stores null, so this
                // applies only to maps filled by other means.
                if (certificate == null) {
                    valueStream.putNull();
                } else {
                    // The certificate goes out in its DER encoding, which parseDerData passes back
                    // to CertificateFactory.
                    valueStream.putOctetString(certificate.getEncoded());
                }
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)6
					),
					valueStream
				);
			}			
			// Optional: octetAttr7
			if (entries.containsKey(octetAttr7)) {
				valueStream = new DerOutputStream();
				valueStream.putOctetString((byte[])entries.get(octetAttr7));
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)7
					),
					valueStream
				);
			}			
			// Optional: octetAttr8
			if (entries.containsKey(octetAttr8)) {
				valueStream = new DerOutputStream();
				valueStream.putOctetString((byte[])entries.get(octetAttr8));
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)8
					),
					valueStream
				);
			}			

			// Optional: stringAttr9.
			if (entries.containsKey(stringAttr9)) {
				tempStream = new DerOutputStream();
				tempStream.putGeneralString(
					((String)entries.get(stringAttr9))
				);
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)9
					),
					tempStream
				);
			}

			// Optional: octetAttr16
			if (entries.containsKey(octetAttr16)) {
				valueStream = new DerOutputStream();
				valueStream.putOctetString((byte[])entries.get(octetAttr16));
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)16
					),
					valueStream
				);
			}			

			// Optional: octetAttr17
			if (entries.containsKey(octetAttr17)) {
				valueStream = new DerOutputStream();
				valueStream.putOctetString((byte[])entries.get(octetAttr17));
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)17
					),
					valueStream
				);
			}		
			//time 
			valueStream = new DerOutputStream();
			// The time stamp, updated flag and deleted flag are always written, as tags 18, 19 and
			// 20.
			valueStream.putUTCTime(timeStamp);
			sequence.write(DerValue.createTag(DerValue.TAG_CONTEXT,
						   true,(byte)18),
					       valueStream);
			//updated
			valueStream = new DerOutputStream();
			valueStream.putBoolean(updated);
			sequence.write(DerValue.createTag(DerValue.TAG_CONTEXT,
							  true,(byte)19),
				       valueStream);

			//deleted
			valueStream = new DerOutputStream();
			valueStream.putBoolean(deleted);
			sequence.write(DerValue.createTag(DerValue.TAG_CONTEXT,
							  true,(byte)20),
				       valueStream);

			//stringAttr21
			if (entries.containsKey(stringAttr21)) {
				// When stringAttr21 is present, tag 21 carries the string and a NULL in tag 22
				// follows, which parseDerData consumes last.
				valueStream = new DerOutputStream();
				valueStream.putGeneralString(
					((String)entries.get(stringAttr21))
				);
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)21
					),
					valueStream
				);
				valueStream = new DerOutputStream();
				valueStream.putNull();
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)22
					),
					valueStream
				);
			

				// The whole field list becomes the single outer SEQUENCE.
				outStream.write(DerValue.tag_Sequence,sequence);
			} else {
				// Without stringAttr21, tag 21 carries a NULL and no tag 22 is written.
				valueStream = new DerOutputStream();
				valueStream.putNull();
				sequence.write(
					DerValue.createTag(
						DerValue.TAG_CONTEXT,
						true,
						(byte)21
					),
					valueStream
				);
			

				outStream.write(DerValue.tag_Sequence,sequence);				
			}
			
			
		    if (debug.isOn(strings[1])) {
		        debug.exit(strings[1], logName, strings[26]);
		    }
		    
			return outStream.toByteArray();
		} catch (Exception e) {
			// Any failure, including the missing serial number exception, is rewrapped, so callers
			// see a single KLMException type.
			throw new KLMException(e);
		}
	}
	
	 private static String toHexString(byte bytes[]) {
	     
		// Null input returns null rather than an empty string.
		if (bytes == null) {
			return null;
		}
		
		String hexChars = strings[36];
		
		StringBuffer sb = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // The mask turns a signed byte into the range 0 to 255; e.g. byte -85 becomes 171.
            int b1 = bytes[i]&0xff;
            // The high and low four bits index the lookup string; for 171, 171 / 16 = 10 and 171 %
            // 16 = 11, so characters 10 and 11 are appended.
            char c1= hexChars.charAt(b1/16);
            char c2= hexChars.charAt(b1%16);
            sb.append(c1).append(c2);
        }
        
	    return sb.toString();
    }

	/**
	 * Reverses the XOR encoding of the string literals in this class.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a key picked by its position, cycling through five values;
		// XOR undoes itself, so applying this twice returns the input.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// Positions 0, 5, 10 and so on share the first key, positions 1, 6, 11 the second, and
			// so on.
			switch (index % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 16;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the canonical instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
}
