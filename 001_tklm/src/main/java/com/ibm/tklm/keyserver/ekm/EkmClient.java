/*
 * Holds one shared client in static state. initialize stores host, user and mode, then getInstance
 * creates the instance if needed and obtains a session from EkmService.initialize. connect builds
 * a KeyServerDispatcher for that session from a resource value and starts its primary side, its
 * secondary side, or both, depending on which of three strings mode matches. lookupKey passes
 * through getInstance on every call, which asks EkmService for the session again, before
 * forwarding the key id to the dispatcher. shutdown stops the dispatcher and clears the instance,
 * so the next getInstance builds a new client.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.transport.TransportException;
import com.ibm.tklm.keyserver.ekm.transport.TransportFailureException;

public class EkmClient {

	private static EkmClient instance;

    private static EkmService session;

    private static String host;

    private static String user;

    /**
     * Both bundles are loaded in the static block from names held in strings[8] and strings[7];
     * resources supplies the dispatcher argument in connect.
     */
    private static PropertyResource resources;

    private static PropertyResource messages;
    
    private KeyServerDispatcher connection;
    
    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String label;

    private static String mode;
    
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
		
	    resources = new PropertyResource(strings[8]);
	    
	    messages = new PropertyResource(strings[7]);
	    
	    label = decodeString(xorChars(""));
	}

	/**
     * Get a EKM client instance.
     */
    static synchronized EkmClient getInstance() throws Exception {
        // Runs on every call and before the null check, so the session is refreshed even when an
        // instance already exists; on the first call instance is still null at this point.
        session = EkmService.initialize(instance, host, user);

        if (instance != null) {
            return instance;
        } else {
            EkmClient client = new EkmClient();
            instance = client;
            // Called again after the new client is stored, so this session is obtained with a
            // non-null instance.
            session = EkmService.initialize(instance, host, user);
            return instance;
        }

    }

    public static EkmService getSession() {
        if (session != null) {
            return session;
        } else {
            return null;
        }
    }

    /**
     * Initialize a connection to the EKM client.
     */
    void connect() throws Exception {
        // Each call builds a new dispatcher and replaces the previous one in connection.
        connection = KeyServerDispatcher.create(session, resources.getString(strings[6]));

        // mode must already be set by storeParams: a null mode throws NullPointerException here,
        // and a value matching none of the three strings leaves the dispatcher created but nothing
        // started.
        if (mode.equals(strings[5])) {
            connection.startPrimary();
        } else if (mode.equals(strings[4])) {
            connection.startSecondary();
        } else if (mode.equals(strings[3])) {
            connection.startPrimary();
            connection.startSecondary();
        }
    }

    /**
     * Stores the parameters and connects the client instance.
     */
    public static void initialize(String hostParam, String userParam, String modeParam) throws TransportException,
            TransportFailureException, Exception {
        try {
            storeParams(hostParam, userParam, modeParam);
            getInstance().connect();
        } catch (Exception e) {
            // Rethrown unchanged, so callers see the original exception type from storeParams,
            // getInstance or connect.
            throw e;
        }
    }

    /**
     * Looks up a key through the client instance.
     */
    static int lookupKey(String hexKeyId) throws Exception {
        return getInstance().sendRequest(hexKeyId);
    }

    /**
     * Internal lookupKey request handler.
     */
    private int sendRequest(String hexKeyId) {
        try {
            // Any exception from the dispatcher is traced and turned into -1, so callers get a
            // number in every case.
            return connection.lookupKey(hexKeyId);
        } catch (Exception e) {
            debug.trace(strings[2], strings[1], strings[0], e);
            return -1;
        }
    }

    /**
     * Store initialization parameters.
     * 
     * @throws KLMException
     */
    private static void storeParams(String hostParam, String userParam, String modeParam) throws KLMException {
        user = userParam;
        host = hostParam;
        mode = modeParam;
    }

    public void shutdown() {
        if (connection != null) {
            connection.shutdown();
        }
        // Only the instance is cleared; session, host, user and mode keep their values for the
        // next getInstance.
        instance = null;
    }
    
	private static char[]  xorChars (String str)
	{
		char[] chars = str.toCharArray();

		// one-char strings carry an extra mask on their first char
		if (chars.length == 1) chars[0] ^= 0x41;

		return chars;
	}
	
	private static String decodeString (char[] charArr)
	{
		int keys[] = {114, 29, 37, 25, 65};

		int i = 0;

		// Same repeating five-key XOR as the other classes: char i is XORed with keys[i % 5].
		for (int j = 0; i < charArr.length; i ++)
		{
			charArr[i] ^= keys[j++];

			j %= keys.length;
		}

		return new String (charArr).intern();
	}
}
