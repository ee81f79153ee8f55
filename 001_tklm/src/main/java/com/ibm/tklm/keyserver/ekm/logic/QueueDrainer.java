/*
 * Runs the owner's request loop as a privileged action. While owner.running is true, it takes the
 * first entry from owner.pendingQueue while holding the queue's lock, passes a non-empty entry to
 * owner.processQuery with owner.currentFlags, and sends any non-null reply through
 * owner.keyUtil.sendMessage. When the queue is empty it re-checks the size every 500 ms until an
 * entry arrives or running becomes false. Each access to the queue here synchronises on the queue
 * object itself.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import java.security.PrivilegedExceptionAction;
import java.util.NoSuchElementException;

class QueueDrainer implements PrivilegedExceptionAction<Object> {
    final EkmLogicThread        owner;
    private static final String[] strings;

    QueueDrainer(EkmLogicThread owner) { this.owner = owner; }

    @Override
    public Object run() throws Exception {
        while (owner.running) {
            byte[] query = null;
            try {
                synchronized (owner.pendingQueue) {
                    // Only the removal is inside the lock; processing and sending below run
                    // without it, so the queue is not held during slow work.
                    query = (byte[]) owner.pendingQueue.removeFirst();
                }
                EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], strings[0]);
                EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], query);
            } catch (NoSuchElementException e) {
                EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], e);                    
            } catch (Exception e) {
                e.printStackTrace();
                EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], e);                        
            }

            // Zero-length entries are dropped without calling processQuery and without sending a
            // reply.
            if ((query != null) && (query.length != 0)) {
                // Get the processed message back
                byte[] pout = owner.processQuery(owner.currentFlags, query);
                EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], strings[5] + owner.currentFlags);
                EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], strings[4]);
                if (pout != null) {
                    EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], pout);
                }

                // Nothing is sent when processQuery returns null.
                if (pout != null) {
                    owner.keyUtil.sendMessage(pout);
                }
            }

            int qSize = 0;
            synchronized (owner.pendingQueue) {
                qSize = owner.pendingQueue.size();
            }
            // Poll until something is queued or the owner stops
            while ((qSize == 0) && owner.running) {
                if (qSize == 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        EkmLogicThread.getDebug(owner).trace(strings[3], EkmLogicThread.getClassName(), strings[1], strings[2]
                                + e.getMessage());
                    }
                }
                synchronized (owner.pendingQueue) {
                    qSize = owner.pendingQueue.size();
                }
            }
        }
        // The loop returns null once owner.running is false.
        return null;
    }
    // Decodes the string constants
    private static String xorString(char[] charArray) {
	for (int i = 0; i < charArray.length; i++) {
	    int ok = 0x5B;
	    switch (i % 0x05) {
	    case 0  : ok = 0x42; break;
	    case 1  : ok = 0x7C; break;
	    case 2  : ok = 0x26; break;
	    case 3  : ok = 0x5C; break;
	    default : ok = 0x5B;
	    }
	    charArray[i] ^= ok;
	}
	return new String(charArray).intern();
    }
    private static String[] initStrings(String... ss) {
        String[]     result = new String[ss.length];
        for (int n = 0; n < result.length; n++)
	    result[n] = xorString(ss[n].toCharArray());
        return result;
    }
    static { strings = initStrings("", "", "", "", "", ""); }
}
