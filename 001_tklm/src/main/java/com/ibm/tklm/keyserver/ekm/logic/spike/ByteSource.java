package com.ibm.tklm.keyserver.ekm.logic.spike;

/* Bytes that a message block carries. */
interface ByteSource {

	byte[] getBytes();
}
