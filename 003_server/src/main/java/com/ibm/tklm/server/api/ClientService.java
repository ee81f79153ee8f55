/*
 * Maps clients and their certificate relations between KLMClient or KLMClientKeyCertRelation
 * objects and JDBC rows through Statements. Searches bind the criteria as equality parameters and
 * build one object per returned row. Inserts write one row each.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The KMIP clients the server knows by host (KMT_CLIENT) and the certificates each of them uses
 * (KMT_CLIENT_KEYCERT_RN).
 */
public class ClientService {
	private final static String CLASS_NAME = ClientService.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	public ClientService() {}

	/** The clients of the criteria's host. */
	public List<KLMClient> searchClient(KLMClient criteria) throws KLMException {
		List<KLMClient> clients = new ArrayList<KLMClient>();
		// The row's columns come back in SELECT order, which the indexes below depend on.
		for (Object[] row : Statements.query(CLASS_NAME, "searchClient",
				"SELECT UUID, HOST, TYPE, DEVICE_TYPE_ID FROM KMT_CLIENT WHERE HOST = ?", criteria.getHost())) {
			KLMClient client = new KLMClient();
			client.setUuid((String) row[0]);
			client.setHost((String) row[1]);
			client.setType((String) row[2]);
			// Casting to Number accepts whatever numeric type the driver returns for
			// DEVICE_TYPE_ID.
			client.setDeviceTypeUUID(((Number) row[3]).intValue());
			clients.add(client);
		}
		return clients;
	}

	/** Stores the client under a new UUID and returns it. */
	public KLMClient addClient(KLMClient client) throws KLMException {
		// The new UUID is set on the caller's object before the insert, so the returned object is
		// that same instance.
		client.setUuid("CLIENT-" + UUID.randomUUID());
		debug.trace("klmapi", CLASS_NAME, "addClient", client.getUuid() + " " + client.getHost());
		Statements.update(CLASS_NAME, "addClient", "INSERT INTO KMT_CLIENT (UUID, HOST, TYPE, DEVICE_TYPE_ID) VALUES (?, ?, ?, ?)",
				client.getUuid(), client.getHost(), client.getType(), client.getDeviceTypeUUID());
		return client;
	}

	/** The relations of the criteria's client and certificate. */
	public List<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation criteria) throws KLMException {
		List<KLMClientKeyCertRelation> relations = new ArrayList<KLMClientKeyCertRelation>();
		// Both the client UUID and the certificate UUID must match, so at most the rows of that
		// one pair are returned.
		for (Object[] row : Statements.query(CLASS_NAME, "searchClientKeyCertRelation",
				"SELECT CLIENT_UUID, KEYCERT_UUID, KEYCERT_HASH FROM KMT_CLIENT_KEYCERT_RN WHERE CLIENT_UUID = ? AND KEYCERT_UUID = ?",
				criteria.getClientUUID(), criteria.getKeyCertUUID())) {
			KLMClientKeyCertRelation relation = new KLMClientKeyCertRelation();
			relation.setClientUUID((String) row[0]);
			relation.setKeyCertUUID((String) row[1]);
			// The stored hash comes back as raw bytes.
			relation.setKeyCertHash((byte[]) row[2]);
			relations.add(relation);
		}
		return relations;
	}

	public void addClientKeyCertRelation(KLMClientKeyCertRelation relation) throws KLMException {
		// This method itself makes no check for an existing row of the same pair.
		Statements.update(CLASS_NAME, "addClientKeyCertRelation",
				"INSERT INTO KMT_CLIENT_KEYCERT_RN (CLIENT_UUID, KEYCERT_UUID, KEYCERT_HASH) VALUES (?, ?, ?)",
				relation.getClientUUID(), relation.getKeyCertUUID(), relation.getKeyCertHash());
	}
}
