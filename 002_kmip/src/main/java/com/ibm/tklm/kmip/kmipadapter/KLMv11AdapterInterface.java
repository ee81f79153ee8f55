/*
 * Extends the base adapter, so an implementation must supply all 28 earlier operations as well as
 * these two.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

/**
 * The operations KMIP 1.1 added, which KMIPv11Dispatcher calls: Re-key Key Pair (29) and Discover
 * Versions (30).
 */
public interface KLMv11AdapterInterface extends KLMAdapterInterface {

	/**
	 * Both methods keep the base pattern of batch item and context in, response payload out.
	 */
	public KMIPResponsePayload rekeyKeyPair(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException;

	public KMIPResponsePayload discoverVersions(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException,
			KMIPPendingException;
}
