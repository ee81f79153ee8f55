/*
 * Declares the server-side contract as an initialisation hook, a begin/end pair around each
 * message, and 28 operation methods that all take the request batch item and the session context
 * and return the response payload. Most operations may throw KMIPException or
 * KMIPPendingException. check and poll may also throw KMIPCheckException, while poll, notify and
 * put declare no KMIPPendingException. Because endTransaction receives null when a message fails,
 * an implementation must accept a null response there.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

import java.util.Properties;

/**
 * What KMIPDispatcher calls on the server's side: one method per KMIP operation (1 to 28), each
 * given the request batch item and answering with its response payload, bracketed per message by
 * startTransaction and endTransaction. An implementation is made by class name (the KLMAdapter
 * property), so it needs a public no-argument constructor.
 */
public interface KLMAdapterInterface {

	/**
	 * Receives the configuration properties. It declares Exception, so any failure propagates
	 * unchanged to whoever creates the adapter.
	 */
	public void init(Properties props) throws Exception;

	/** Called before the first batch item of a message; a KMIPException fails every item. */
	public void startTransaction(KMIPSessionContext context) throws KMIPException;

	/**
	 * Called with the response once every batch item of the message is answered, or with null when
	 * processing the message throws.
	 */
	public void endTransaction(KMIPSessionContext context, KMIPMessage response);

	/**
	 * The pattern every operation follows: read the request from the batch item, act in the given
	 * session context, and return the payload, or throw to fail this one item.
	 */
	public KMIPResponsePayload create(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload createKeyPair(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload register(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload rekey(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload deriveKey(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload certify(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload recertify(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload locate(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	/**
	 * Unlike most operations, check may also report through KMIPCheckException.
	 */
	public KMIPResponsePayload check(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException, KMIPCheckException;

	public KMIPResponsePayload get(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload getAttributes(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload getAttributeList(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload addAttribute(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload modifyAttribute(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload deleteAttribute(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload obtainLease(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload getUsageAllocation(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload activate(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload revoke(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload destroy(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload archive(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload recover(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload validate(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload query(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	public KMIPResponsePayload cancel(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPPendingException;

	/**
	 * poll declares KMIPCheckException but not KMIPPendingException, so it cannot itself answer as
	 * pending.
	 */
	public KMIPResponsePayload poll(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException, KMIPCheckException;

	/**
	 * notify and put declare only KMIPException.
	 */
	public KMIPResponsePayload notify(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException;

	public KMIPResponsePayload put(KMIPBatchItem item, KMIPSessionContext context) throws KMIPException;
}
