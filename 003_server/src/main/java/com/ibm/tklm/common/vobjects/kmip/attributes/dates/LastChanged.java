package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;

import java.util.Date;

/**
 * The KMIP Last Change Date attribute.
 */
public class LastChanged extends AttributeDate {

	public LastChanged(Date date) {
		super(Types.LAST_CHANGED_DATE, date);
	}
}
