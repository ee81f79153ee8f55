/*
 * Sends server-to-client Notify and Put requests and turns each reply into a Boolean. Each method
 * builds its request with a KMIPMessage factory and runs it through the inherited process method.
 * If responseEmptyAndBatching holds, it returns null; otherwise it reports whether the single
 * batch item for the expected operation succeeded.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.util.Utilities;

public class KMIPServerToClientProxy extends KMIPProxy {

	public Boolean notify(String correlationValue,
			KMIPAttribute... attributes) throws KMIPProxyException,
			KMIPPendingException, KMIPCheckException {

		KMIPMessage requestMessage = KMIPMessage.notify(
				correlationValue, attributes);

		KMIPMessage responseMessage = process(requestMessage);

		// A null result, distinct from false, marks an empty reply while batching, so callers must
		// test for null before unboxing.
		if (responseEmptyAndBatching(responseMessage))
			return null;

		return Utilities.isStatusOfSingleBatchItemSuccess(
				KMIPOperation.Notify, responseMessage);

	}

	public Boolean put(String uniqueIdentifier, int certificateType,
			String managedObjectType, KMIPManagedObject managedObject,
			KMIPAttribute... attributes) throws KMIPProxyException,
			KMIPPendingException, KMIPCheckException {

		KMIPMessage requestMessage = KMIPMessage.put(uniqueIdentifier,
				certificateType, managedObjectType, managedObject, attributes);

		KMIPMessage responseMessage = process(requestMessage);

		if (responseEmptyAndBatching(responseMessage))
			return null;

		return Utilities.isStatusOfSingleBatchItemSuccess(
				KMIPOperation.Put, responseMessage);
	}

}
