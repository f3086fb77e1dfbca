package com.zenvivio.liborbwebiot;

/**
 * Log text for a frame: a header line, then 16 bytes a line as offset, hex and printable ASCII.
 */
public class PacketFormatter {
	public static String format(String tag, byte[] data) {
		if (data == null)
			return tag + ": no frame";
		StringBuilder sb = new StringBuilder(tag + ": " + data.length + " bytes");
		for (int off = 0; off < data.length; off += 16) {
			StringBuilder ascii = new StringBuilder();
			sb.append(String.format("\n%04x ", off));
			for (int i = off; i < off + 16; i++) {
				if (i < data.length) {
					int b = data[i] & 0xff;
					sb.append(String.format(" %02x", b));
					ascii.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(ascii);
		}
		return sb.toString();
	}
}
