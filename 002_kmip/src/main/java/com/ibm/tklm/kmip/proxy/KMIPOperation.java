package com.ibm.tklm.kmip.proxy;

/**
 * KMIP operation codes (Operation enumeration of the KMIP specification) that the proxies name
 * when they look for the response item of a request.
 */
public class KMIPOperation {
	public static final int Query = 24;
	public static final int Notify = 27;
	public static final int Put = 28;
	public static final int RekeyKeyPair = 29;
	public static final int DiscoverVersions = 30;
}
