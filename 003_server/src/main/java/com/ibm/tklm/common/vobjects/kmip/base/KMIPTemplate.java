package com.ibm.tklm.common.vobjects.kmip.base;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

/**
 * A KMIP Template object: a named set of attributes.
 */
public class KMIPTemplate extends KMIPObject {

	public KMIPTemplate() {
		setAttribute(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)));
	}
}
