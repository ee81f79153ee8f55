/*
 * Owns the thread that serves one transport connection. The constructor checks the dispatcher, and
 * only when xid is 2 does it trace the transport's address and port and choose a task by replyto:
 * a ConnectionHandler2 when the low 16 bits equal 1, otherwise a ConnectionHandler. The chosen
 * task is wrapped in a new thread in the dispatcher's worker thread group. The thread is created
 * but not started here; getThread, getReader and getWriter hand the thread and the task to the
 * caller. ConnectionHandler calls unregister at the end of its run, which removes this worker from
 * the dispatcher.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

/*************************************************************
 * Owns the thread that serves one transport connection, either
 * through a ConnectionHandler or a ConnectionHandler2.
 ************************************************************/
public class ConnectionWorker {

    /**
     * Stays null unless the constructor saw xid 2.
     */
    private Thread thread;
    
    /**
     * When xid is 2, exactly one of readerTask and writerTask is set and the other stays null; for
     * any other xid both stay null.
     */
    private ConnectionHandler readerTask;
    
    private ConnectionHandler2 writerTask;
    
    private KeyServerDispatcher context;
    
    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String label;
    
    private static final String[] strings;
    
    static {
		
		String[] string_array = new String[9];

		string_array[0] = decodeString(xorChars(""));

		string_array[1] = decodeString(xorChars(""));

		string_array[2] = decodeString(xorChars(""));

		string_array[3] = decodeString(xorChars(""));

		string_array[4] = decodeString(xorChars(""));

		string_array[5] = decodeString(xorChars(""));

		string_array[6] = decodeString(xorChars(""));

		string_array[7] = decodeString(xorChars(""));

		string_array[8] = decodeString(xorChars(""));

		strings = string_array;
		
		label = decodeString(xorChars(""));
	}
    
    ConnectionWorker(KeyServerDispatcher alis, Transport transport, EkmService session, int xid, int replyto) throws KLMException {
    	// Checked first, so a null dispatcher fails with strings[1] before context is set or any
    	// trace is written.
    	if (alis == null) throw new KLMException(strings[1]);
        
    	this.context = alis;

    	// For any other xid the worker is built with no thread and no task, so getThread,
    	// getReader and getWriter all return null.
    	if (xid == 2) {
            debug.trace(strings[8], label, strings[6], strings[4] + transport.getInetAddress());
            debug.trace(strings[8], label, strings[6], strings[2] + transport.getPort());
            debug.trace(strings[8], label, strings[6], strings[0] + xid + strings[7] + replyto);
            
            // The cast keeps only the low 16 bits, so a replyto of 65537 (0x10001) also takes the
            // writer path, while 2 or 0 takes the reader path.
            if ((short)replyto == 1) {
            	debug.trace(strings[8], label, strings[6], strings[5]);
            	writerTask = new ConnectionHandler2(this, transport, session);
            	thread = new Thread(context.getWorkerThreadGroup(), writerTask);
            } else {
            	debug.trace(strings[8], label, strings[6], strings[3]);
            	readerTask = new ConnectionHandler(this, transport, session);
                thread = new Thread(context.getWorkerThreadGroup(), readerTask);
            }
        }
    }
    
    Thread getThread() {
        return this.thread;
    }
    
    ConnectionHandler getReader() {
    	return this.readerTask;
    }
    
    ConnectionHandler2 getWriter() {
    	return this.writerTask;
    }

    /**
     * Removes this ConnectionWorker from its KeyServerDispatcher.
     */
    public void unregister() {
    	// Passes this exact instance to the dispatcher stored by the constructor.
    	context.removeWorker(this);
    }
    
	private static char[]  xorChars (String str)
	{
		char[] chars = str.toCharArray();

		// one-char strings carry an extra mask on their first char
		if (chars.length == 1) chars[0] ^= 'Q';

		return chars;
	}
	
	private static String decodeString (char[] charArr)
	{
		int keys[] = {'^', 'G', 'v', 'A', 'Q'};

		// Same repeating five-key XOR as in ConnectionHandler, with char keys; char i uses keys[i
		// % 5].
		for (int i = 0, j = 0; i < charArr.length; i ++)
		{
			charArr[i] ^= keys[j++];

			j %= keys.length;
		}

		return new String (charArr).intern();
	}
}
