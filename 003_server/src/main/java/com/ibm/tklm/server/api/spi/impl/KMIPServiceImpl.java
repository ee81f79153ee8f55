/*
 * Reads, searches, stores and removes KMIP objects. Reads and searches go through the
 * KmipEntitySearch singleton. Writes go to the entity singleton that getEntity picks for the
 * object's type. A delete gets only a UUID, so it first looks up the stored object's type and then
 * removes the object through the matching entity.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.daokmip.KmipCertificateEntity;
import com.ibm.tklm.server.db.daokmip.KmipEntity;
import com.ibm.tklm.server.db.daokmip.KmipEntitySearch;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;
import com.ibm.tklm.server.db.daokmip.KmipSecretDataEntity;
import com.ibm.tklm.server.db.daokmip.KmipTemplateEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The KMIP objects of the data store, searched through KmipEntitySearch.
 */
public class KMIPServiceImpl implements KMIPService {
	private final static String CLASS_NAME = KMIPServiceImpl.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	// message specific to this class: the object type of the object is not stored by the server
	private static final String CTGKM0924E = "CTGKM0924E";

	public KMIPObject get(String uuid, KLMUserSession session) throws KLMException {
		return KmipEntitySearch.getInstance().getObject(uuid);
	}

	/*
	 * The search gives each match's UUID and owner; each is then read in full. A search that
	 * builds no query gives no match.
	 */
	public Collection<KMIPObject> locateKMIPObjects(Integer maximumItems, Integer storageStatusMask, Attribute[] attributes,
			KLMUserSession session, int offset, int count, String orderBy, Map<String, String> filters,
			boolean includeCount, CountHolder holder) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "locateKMIPObjects", new Object[] {maximumItems, Attribute.toString(attributes), offset, count, orderBy, filters});
		KmipEntitySearch search = KmipEntitySearch.getInstance();
		// A null maximumItems is passed as 0 and null filters as an empty map, so locate never
		// receives null for either; the holder is handed on so the search itself can record the
		// total.
		Collection<KMIPObject> found = search.locate(attributes, null, maximumItems == null ? 0 : maximumItems.intValue(),
				offset, count, orderBy, filters == null ? new HashMap<String, String>() : filters, includeCount, holder);
		Collection<KMIPObject> objects = new ArrayList<KMIPObject>();
		if (found == null) {
			// A null result means no query was built, so the total is reset to zero here; on this
			// path the holder must not be null.
			holder.setCount(0);
		} else {
			for (KMIPObject object : found) {
				// Matches are re-read one by one in the order the search returned them, so the
				// result pages exactly as the search paged.
				objects.add(search.getObject(object.getUUID()));
			}
		}
		debug.exit("klmapi", CLASS_NAME, "locateKMIPObjects", objects.size());
		return objects;
	}

	public void add(KMIPObject object, KLMUserSession session) throws KLMException {
		// The object's own type chooses the entity; for example, a PRIVATE_KEY object is created
		// through KmipKeyEntity.
		getEntity(object.getObjectType().getObjectType()).create(object);
	}

	public void update(KMIPObject object, KLMUserSession session) throws KLMException {
		getEntity(object.getObjectType().getObjectType()).update(object);
	}

	public void delete(String uuid, KLMUserSession session) throws KLMException {
		// Only the UUID is given, so the type must be looked up in the store before the entity can
		// be chosen.
		getEntity(KmipEntityUtils.getObjectType(uuid)).delete(uuid);
	}

	/**
	 * Symmetric, private and public keys share one entity; each other supported type has its own.
	 */
	private static KmipEntity getEntity(ObjectTypes type) throws KLMException {
		if (type == ObjectTypes.SYMMETRIC_KEY || type == ObjectTypes.PRIVATE_KEY || type == ObjectTypes.PUBLIC_KEY) {
			return KmipKeyEntity.getInstance();
		} else if (type == ObjectTypes.CERTIFICATE) {
			return KmipCertificateEntity.getInstance();
		} else if (type == ObjectTypes.SECRET_DATA) {
			return KmipSecretDataEntity.getInstance();
		} else if (type == ObjectTypes.TEMPLATE) {
			return KmipTemplateEntity.getInstance();
		}
		// Any other type, including null, fails with CTGKM0924E, so nothing is written for it.
		throw new KLMException(CTGKM0924E, new Object[] {type});
	}
}
