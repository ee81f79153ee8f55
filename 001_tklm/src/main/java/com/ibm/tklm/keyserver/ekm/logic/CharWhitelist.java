package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.util.Vector;

public class CharWhitelist {
	private static final String strings[] = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	private final String className = strings[7];

	// private singleton:

	private static int initCount = 0;
	private static boolean hasCustomList = false;
	private static KMSDebug debug = null;
	private static PropertyResource properties = new PropertyResource(strings[21]);
	private static CharWhitelist instance;
	public static final Vector allowedList = new Vector(20, 20);
	public static final byte[] emptyBytesA = new byte[]{};
	public static final byte[] emptyBytesB = new byte[]{};
	public static final byte[] emptyBytesC = new byte[]{};
	private String mode = null;
	private String lastValue = null;

	private static final String[] symbolTable = {
	decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	strings[17]};

	private static final int MODE_OFF = 0;
	private static final int MODE_ON = 1;
	private static final int MODE_PARTIAL = 2;
	private static final int BYTE_MASK = 0xFF;

	private static byte[] allowMask = {1,1,1,1,1,1,0,0,0,0,0,0,0,0,0};
	public static final byte[] maskStrict = {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	public static final byte[] maskAll = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};


	private CharWhitelist(){
		// hidden default constructor.
	}

	private CharWhitelist(KMSDebug dbug) {
		debug = dbug;
		if (initCount != 0) {
			return;
		}
		initCount++;

		// read the configured mode
		mode = properties.getOemString(strings[15]);

		if (mode.equalsIgnoreCase(strings[19])) {
			allowMask = maskStrict;
			return;
		} else if (mode.equalsIgnoreCase(strings[17])) {
			allowMask = maskAll;
			return;
		} else if (!mode.equalsIgnoreCase(strings[19])) {
			// any other value is a list of allowed symbols
			hasCustomList = true;
			String[] a = mode.split("");
			for (int y = 0; y < a.length; y++) {
				a[y] = a[y].trim().toLowerCase();
				debug.trace(strings[5], strings[7], strings[14], a[y]);
				debug.trace(strings[5], strings[7], strings[14], a[y]);
				Integer symbolValue = indexOf(a[y]);
				debug.trace(strings[5], strings[7], strings[18], symbolValue.toString());
				if (symbolValue < allowMask.length) {
					allowMask[symbolValue] = 1;
					allowedList.add(a[y]);
				} else {
					debug.trace(strings[5], strings[7], strings[14], strings[16] + a[y]);
				}
			}
			return;
		}
	}

	private Integer indexOf(String s) {
		debug.entry(strings[5], strings[7], strings[13]);
		int x;
		for (x = 0; x < symbolTable.length; x++) {
			if (s.equalsIgnoreCase(symbolTable[x])) {
				Integer r = new Integer(x);
				debug.trace(strings[5], strings[7], strings[13], strings[12] + r.toString());
				debug.exit(strings[5], strings[7], strings[13]);
				return r;
			}
		}
		Integer r = new Integer(x);
		debug.trace(strings[5], strings[7], strings[13], strings[12] + r.toString());
		debug.exit(strings[5], strings[7], strings[13]);
		return r;
	}


	/**
	 * Test whether a byte containing a control character is permitted by configuration
	 * of allowed control line characters.  The configuration may be set to allow all
	 * characters, none of the characters, or some of the characters.
	 * 
	 * @param c the byte to be tested
	 * @param p not used
	 * @return a boolean value TRUE if the byte is allowed, FALSE if not permitted
	 */
	public boolean isAllowed(byte c, char p[]){
		debug.entry(strings[5], strings[7], strings[4]);

		if( allowMask == maskAll) {
			// permit all characters
			return true;
		}

		debug.trace(strings[5], strings[7], strings[4], strings[10] + c);
		if (toUnsigned(c) >= allowMask.length) {
			debug.trace(strings[5], strings[7], strings[4], strings[8] + allowMask.length + strings[6] + toUnsigned(c));
			debug.trace(strings[5], strings[7], strings[4], strings[3]);
			debug.exit(strings[5], strings[7], strings[4]);
			return false;
		}

		if (allowMask[toUnsigned(c)] == MODE_ON) {
			debug.trace(strings[5], strings[7], strings[4], strings[11]);
			debug.exit(strings[5], strings[7], strings[4]);
			return true;
		} else {
			debug.trace(strings[5], strings[7], strings[4], strings[9]);
			debug.exit(strings[5], strings[7], strings[4]);
			return false;
		}
	}

	public void allowAll(){
		allowMask = maskAll;
	}

	public void allowStrict(){
		allowMask = maskStrict;
	}


	public static CharWhitelist getInstance(KMSDebug dbg) throws KLMException {
		if (dbg == null ) {
			throw new KLMException(strings[0]);
		} else   if( instance != null){
			return instance;
		} else {
			instance = new CharWhitelist(dbg);
			return instance;
		}
	}

	/**
	 *  Java has no unsigned byte, this allows us to convert safely, ensuring a byte
	 *  value between 0 and 255 is returned.
	 *  
	 * @param val a byte with is a signed numeric value.
	 * @return the byte value converted to a positive int value.
	 */
	public static int toUnsigned(byte val){
		return val & BYTE_MASK;
	}

	public Vector getAllowedChars() {
		return allowedList;
	}

	public boolean isAllowAll(){
		if ( allowMask == maskAll ) {
			return true;
		}
		return false;
	}

	public boolean isCustomList() {
		if (hasCustomList) {
			return true;
		}
		return false;
	}

	public static String encodeHex(byte[] a) {
		if (a == null) {
			return null;
		}
		String digits = strings[20];

		StringBuffer buf = new StringBuffer();
		for (int x = 0; x < a.length; x++) {
			int b = a[x] & 0xFF;
			char high = digits.charAt(b / 16);
			char low = digits.charAt(b % 16);
			buf.append(high);
			buf.append(low);
		}
		return buf.toString();
	}

	
	/**
	 * Encode a byte array into a string of hex characters (0-9a-f).
	 * @param a the byte array to encode
	 * @return The string.
	 */
	public static String toHexString(byte[] a) {
		char hexDigit[] = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
		};
		StringBuffer buf = new StringBuffer(a.length * 2);
		for (int j = 0; j < a.length; j++) {
			buf.append(hexDigit[(a[j] & 0xf0) >>> 4]);
			buf.append(hexDigit[a[j] & 0x0f]);
		}
		return buf.toString();
	}
	
	/**
	 * Convert a HEX string into bytes.
	 * An odd numbered string is read as if it had a leading zero.
	 * @param hex string of hex characters (legal values are 0-9, A-F and a-f)
	 * @return a byte array of half the length of the incoming hex string, rounded up.
	 * @throws NumberFormatException if string contains a character outside the ranges 0-9, A-F and a-f
	 */
	public static byte[] fromHex(String hex) throws NumberFormatException {
		int n = hex.length();
		byte[] b = new byte[(n + 1) / 2];
		int k = 0;
		boolean nibbleFlag = true;
		byte curByte = 0x00;
		if (n % 2 == 1) {
			nibbleFlag = false;
		}
		for (int i = 0; i < n; i++) {
			int h = -1;
			char hc = hex.charAt(i);
			if (hc >= '0' && hc <= '9') {
				h = hc - '0';
			} else if (hc >= 'A' && hc <= 'F') {
				h = hc - 'A' + 10;
			} else if (hc >= 'a' && hc <= 'f') {
				h = hc - 'a' + 10;
			} else {
				throw new NumberFormatException(strings[2] + hc	+ strings[1]);
			}
			if (nibbleFlag) {
				curByte = (byte) (h << 4);
			} else {
				curByte = (byte) (curByte + h);
				b[k++] = curByte;
			}
			nibbleFlag = !nibbleFlag;
		}
		return b;
	}
	
	/**
	 * Removes the positional XOR mask from an encoded string constant.
	 */
	private static String decodeString(char [] chars){
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 73;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
	
	// single-character constants carry an extra mask on their first character
	private static char[] decodeChars(String fStr){
		char ca[] = fStr.toCharArray();
		if (ca.length == 1) {
			ca[0] ^= 0x49;
		}
		return ca;
	}
}
