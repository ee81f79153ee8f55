package com.ibm.tklm.kmip.util;

/**
 * Object Type values (tag 0x420057) of the KMIP specification that name key objects.
 */
public class KMIPObjectType {
	public static final int SYMMETRIC_KEY = 2;
	public static final int PUBLIC_KEY = 3;
	public static final int PRIVATE_KEY = 4;
	public static final int SPLIT_KEY = 5;
}
