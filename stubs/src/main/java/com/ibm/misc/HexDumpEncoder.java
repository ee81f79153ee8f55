// Stand-in for the vendor JDK's com.ibm.misc.HexDumpEncoder: a hex dump of bytes, 16 a line, each
// line the offset, the bytes in hex and the printable characters.
package com.ibm.misc;

public class HexDumpEncoder {

	/** The dump, every line ending with a line break. */
	public String encodeBuffer(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int offset = 0; offset < data.length; offset += 16) {
			sb.append(String.format("%04X: ", offset));
			StringBuilder text = new StringBuilder();
			for (int i = offset; i < offset + 16; i++) {
				if (i == offset + 8) {
					sb.append(' ');
				}
				if (i < data.length) {
					int b = data[i] & 0xFF;
					sb.append(String.format("%02X ", b));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append('\n');
		}
		return sb.toString();
	}

	/** The same dump without the line break after the last line. */
	public String encode(byte[] data) {
		String dump = encodeBuffer(data);
		return dump.endsWith("\n") ? dump.substring(0, dump.length() - 1) : dump;
	}
}
