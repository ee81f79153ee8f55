/*
 * Takes raw request byte arrays from the pending queue of a KeyDataThread. It passes each
 * non-empty one to the owner's processBytes together with the owner's keyName, and sends any
 * non-null reply back through the owner's connection. Every access to owner.pending here is
 * synchronized on that list, so code that adds to it must lock the same object. The loop runs
 * until owner.running turns false, and between items it checks the queue size every 500 ms.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import java.security.PrivilegedExceptionAction;
import java.util.NoSuchElementException;

class DispatchLoop implements PrivilegedExceptionAction<Object> {
	/**
	 * Source of all shared state used in run: the running flag, the pending queue, keyName,
	 * connection, and the logger reached through KeyDataThread.getDebug.
	 */
	final KeyDataThread owner;
	DispatchLoop(KeyDataThread context){
		owner = context;
	}
	private static final String[] labels;
	static {
		String[] encLabels = { "", "", "", "", "", "" };
		String[] idxStrs = new String[encLabels.length];
		// Each label is decoded once at class load and keeps its position in encLabels, so the
		// indexes used in run refer to these slots.
		for (int i=0; i<encLabels.length; i++) { idxStrs[i] = decode(encLabels[i]); } 
		labels = idxStrs;
	}

	// Xor every char with a five-value rolling key.
	private static String decode(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int k;
			// The key depends only on position. Index 7 gives 7 % 5 = 2, so that char is xored
			// with 34. Because xor undoes itself, decoding a result again restores the input.
			switch (i % 5) {
			case 0:
				k = 119;
				break;
			case 1:
				k = 82;
				break;
			case 2:
				k = 34;
				break;
			case 3:
				k = 124;
				break;
			default:
				k = 47;
			}
			c[i] = (char) (c[i] ^ k);
		}
		return (new String(c)).intern();
	}

	@Override
	public Object run() throws Exception {
		while (owner.running) {
			byte[] b = null;
			try {
				synchronized (owner.pending) {
					// removeFirst throws NoSuchElementException on an empty list, which leaves b
					// null and skips processing below.
					b = (byte[]) owner.pending.removeFirst();
				}
				KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], labels[0]);
				KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], b);
			} catch (NoSuchElementException e) {
				KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], e);
			} catch (Exception e) {
				e.printStackTrace();
				KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], e);
			}

			// A null or zero-length request never reaches processBytes.
			if ((b != null) && (b.length != 0)) {
				byte[] response = owner.processBytes(owner.keyName, b);
				KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], labels[5] + owner.keyName);
				KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], labels[4]);
				if (response != null) {
					KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], response);
				}

				if (response != null) {
					owner.connection.sendMsg(response);
				}
			}
			int size = 0;
			synchronized (owner.pending) {
				size = owner.pending.size();
			}

			// An interrupt is only traced and polling goes on, so stopping depends on
			// owner.running becoming false.
			while ((size == 0) && owner.running) {
				if (size == 0) {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						KeyDataThread.getDebug(owner).trace(labels[3], KeyDataThread.getLogTag(), labels[1], labels[2] + e.getMessage());
					}
				}
				synchronized (owner.pending) {
					size = owner.pending.size();
				}
			}
		}
		return null;
	}
}
