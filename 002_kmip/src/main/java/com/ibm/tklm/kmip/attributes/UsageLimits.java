/*
 * Holds usage limits: a total and a current count, both long integers, and an enumerated unit. The
 * parsing constructor stores each recognized child only when Utilities.writeValue accepts it.
 * checkAllFields requires the total and unit but not the count, and setCount replaces or clears
 * the count after construction. A missing count is treated as the total in both equals and
 * hashCode, so the two must keep that rule together. getKMIPData writes under tag 4325387 whatever
 * tag was parsed.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UsageLimits extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(UsageLimits.class.getName());
	
	/**
	 * The fields are protected, so subclasses can set them directly without going through
	 * setCount.
	 */
	protected KMIPDataLongInteger total = null;
	protected KMIPDataLongInteger count = null;
	protected KMIPDataEnumeration unit = null;
	
	public UsageLimits(Long total, Long count, Integer unit) {
		if (total != null) {
			this.total = new KMIPDataLongInteger(4325527, total);
		}
		if (count != null) {
			this.count = new KMIPDataLongInteger(4325526, count);
		}
		if (unit != null) {
			this.unit = new KMIPDataEnumeration(4325528, unit);
		}
	}

	@SuppressWarnings("unchecked")
	public UsageLimits(ParsingContext context, KMIPDataStruct data) throws KMIPException {
		
		logger.debug(Messages.getString("UsageLimits.0")); //$NON-NLS-1$

		ArrayList<KMIPDataTypeObject> values = data.getValue();
		int size;
		if (values != null && (size = values.size()) > 0) {
			for(int ii = 0; ii < size; ++ii) {
				KMIPDataTypeObject value = values.get(ii);
				
				if(value == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				int tag = value.getTag();
				
				switch(tag) {
				case 4325526:
					// Utilities.writeValue decides from the current field and tag whether the
					// child is stored; when it declines, the child is dropped and the field keeps
					// its value.
					if(Utilities.writeValue(count, tag)) {
						count = value.getDataLongInteger(tag);
					}
					break;
					
				case 4325527:
					if(Utilities.writeValue(total, tag)) {
						total = value.getDataLongInteger(tag);
					}
					break;
					
				case 4325528:
					if(Utilities.writeValue(unit, tag)) {
						unit = value.getDataEnum(tag);
					}
					break;
					
				default:
					// Report parsing error for invalid tag value
					this.handleUnrecognized(context, 4325525, value);
					break;					
				}				
			}
		}
	}
	
	@Override
	public void checkAllFields() throws KMIPException {
		// The total is checked before the unit; a null count passes.
		if (total == null) {
			throw new KMIPException(7, "Usage Limits Total"); //$NON-NLS-1$
		}
		
		if (unit == null) {
			throw new KMIPException(7, "Usage Limits Unit"); //$NON-NLS-1$
		}		
	}

	public Long getTotal() { 
		Long result = null;
		if (total != null) {
			result = total.getValue();
		}
		return result;
	}
	
	public Long getCount() {
		Long result = null;
		if (count != null) {
			result = count.getValue();
		}
		return result;
	}
	
	public Integer getUnit() {
		Integer result = null;
		if (unit != null) {
			result = unit.getValue();
		}
		return result;
	}
	
	/**
	 * A null argument clears the count, after which equals and hashCode use the total in its
	 * place.
	 */
	public void setCount(Long value) {
		if (value == null) {
			this.count = null;
		} else {
			this.count = new KMIPDataLongInteger(4325526, value);
		} 
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() {
		
		// Fields are added in the order total, count, unit, with null fields passed to add as they
		// are.
		KMIPDataStruct data = new KMIPDataStruct(4325387);
		data.add(total);
		data.add(count);
		data.add(unit);
		
		return data;
	}	

	
	/**
	 * Sums the hashes of the three fields. An unset count hashes as the total, and any other unset
	 * field adds nothing.
	 */
	public int hashCode() {
		int hash = 342981;

		if (total != null) {
			hash += total.hashCode();
		}

		// Example: total 10 with no count and total 10 with count 10 both add the hash of 10 here,
		// so they hash alike, as equals requires.
		Long countValue = getCount();
		if (countValue == null) {
			countValue = getTotal();
		}
		if (countValue != null) {
			hash += countValue.hashCode();
		}

		if (unit != null) {
			hash += unit.hashCode();
		}

		return hash;
	}
	
	public boolean equals(Object other) {
		boolean result = false;

		if (other == null) {
			return false;
		}

		if (other instanceof UsageLimits) {
			UsageLimits thatData = (UsageLimits) other;

			result = Utilities.equals(this.total, thatData.total);

			if (!result) {
				return result;
			}

			result = Utilities.equals(this.unit, thatData.unit);

			if (!result) {
				return result;
			}

			// A missing count compares as the total
			Long thisCountValue = null;
			Long thatCountValue = null;
			// Example: this has total 5 and no count, that has total 5 and count 5; both count
			// values become 5, so the objects are equal.
			if (this.count != null) {
				thisCountValue = this.count.getValue();
			} else if (thisCountValue == null && this.total != null) {
				thisCountValue = this.total.getValue();
			}

			if (thatData.count != null) {
				thatCountValue = thatData.count.getValue();
			} else if (thatCountValue == null && thatData.total != null) {
				thatCountValue = thatData.total.getValue();
			}

			result = Utilities.equals(thisCountValue, thatCountValue);
		}

		return result;		
	}

	public String toOnelineString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		sb.append(Messages.getString("UsageLimits.4")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325527, total, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325526, count));
		sb.append(Utilities.getVariableValueAsString(4325528, unit));
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	/**
	 * Aliases for the total, current count and unit getters
	 */
	public Long getTotalCount() {
		return getTotal();
	}

	public Long getCurrentCount() {
		return getCount();
	}

	public Integer getCountType() {		
		return getUnit();
	}
}
