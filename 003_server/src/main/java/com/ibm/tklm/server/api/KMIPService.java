package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;

/**
 * The server's KMIP objects: keys, certificates, secret data and templates.
 */
public interface KMIPService {

	/** The object with all its attributes, or null when there is none. */
	public KMIPObject get(String uuid, KLMUserSession session) throws KLMException;

	/**
	 * The objects that match the attributes, page by page, each with all its attributes.
	 *
	 * @param maximumItems the KMIP Maximum Items, null for no limit
	 * @param storageStatusMask the KMIP Storage Status Mask
	 * @param offset the number of matches to skip
	 * @param count the position of the last match to return
	 * @param orderBy column and direction, "UUID" or "NAME_VALUE", "ASC" or "DESC"; null for none
	 * @param filters wildcard filters by column (UUID, NAME_VALUE) and the DEVICE_TYPE_ID filter
	 * @param holder receives the number of all matches
	 */
	public Collection<KMIPObject> locateKMIPObjects(Integer maximumItems, Integer storageStatusMask, Attribute[] attributes,
			KLMUserSession session, int offset, int count, String orderBy, Map<String, String> filters,
			boolean includeCount, CountHolder holder) throws KLMException;

	/** Stores a new object; one without a UUID is given one. */
	public void add(KMIPObject object, KLMUserSession session) throws KLMException;

	/** Replaces the stored object of the same UUID. */
	public void update(KMIPObject object, KLMUserSession session) throws KLMException;

	/** Removes the object. */
	public void delete(String uuid, KLMUserSession session) throws KLMException;
}
