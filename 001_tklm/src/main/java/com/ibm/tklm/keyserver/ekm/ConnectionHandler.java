/*
 * Runs one connection as a task. The constructor rejects a missing transport or session, stores
 * both and keeps the owning worker. On whatever thread executes it, run builds a RequestHandler
 * over that transport and session and starts it, then unregisters the worker from its dispatcher
 * once start returns or throws. stop forwards to the handler's shutdown, so it depends on run
 * having created the handler first.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

public class ConnectionHandler implements Runnable {

    private RequestHandler processor;

    public EkmService session;

    public Transport transport;

    ConnectionWorker worker = null;
    
    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String label;
    
    private static final String[] strings;
    
    static {
		
		String[] string_array = new String[5];

		string_array[0] = decodeString(xorChars(""));

		string_array[1] = decodeString(xorChars(""));

		string_array[2] = decodeString(xorChars(""));

		string_array[3] = decodeString(xorChars(""));

		string_array[4] = decodeString(xorChars(""));

		strings = string_array;
		
		label = decodeString(xorChars(""));
	}
    
    ConnectionHandler(ConnectionWorker alis, Transport transport, EkmService session) throws KLMException {

        // Both are checked before any field is set, so a rejected call leaves no partly built
        // handler; the message comes from strings[4].
        if ((transport == null) || (session == null))
            throw new KLMException(strings[4]);
        this.session = session;
        this.transport = transport;
        debug.trace(strings[2], label, strings[1], strings[0] + transport.getInetAddress());
        debug.trace(strings[2], label, strings[1], strings[3] + transport.getPort());
        worker = alis;
    }

    @Override
    public void run() {
        try {
            processor = new RequestHandler(transport, session);
            this.processor.start();
        } catch (Exception e) {
            // any failure ends the connection; the worker is unregistered below
        }
        worker.unregister();
    }

    void stop() {
        // processor is only assigned inside run, so this call needs run to have reached the
        // RequestHandler constructor.
        processor.shutdown();
    }

	
	private static char[]  xorChars (String str)
	{
		char[] chars = str.toCharArray();

		// one-char strings carry an extra mask on their first char
		if (chars.length == 1) chars[0] ^= 0x53;

		return chars;
	}
	
	private static String decodeString (char[] charArr)
	{
		int keys[] = {91, 98, 40, 4, 83};

		// i walks the chars while j cycles 0 to 4, so char i is XORed with keys[i % 5]; for
		// example the sixth char (i = 5) uses keys[0] again.
		for (int i = 0, j = 0; i < charArr.length; i ++)
		{
			charArr[i] ^= keys[j++];

			j %= keys.length;
		}

		return new String (charArr).intern();
	}
}
