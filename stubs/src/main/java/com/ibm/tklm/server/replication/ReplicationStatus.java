// Stand-in for the key server's replication status (com.ibm.tklm.server.replication.ReplicationStatus).
// Replication copies the server's data to other servers; these machines have none, so there are no
// peers to copy to and starting replication has nothing to do.
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.exception.KLMException;

public class ReplicationStatus {

	private static final ReplicationStatus INSTANCE = new ReplicationStatus();

	public static ReplicationStatus getInstance() throws KLMException {
		return INSTANCE;
	}

	public void startReplication() {
	}
}
