// Stand-in for the vendor JDK's com.ibm.misc.BASE64Encoder: Base64 text of bytes, in lines of at
// most 76 characters (over java.util.Base64).
package com.ibm.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {

	private static final Base64.Encoder ENCODER =
			Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII));

	public String encode(byte[] data) {
		return ENCODER.encodeToString(data);
	}
}
