package com.zenvivio.liborbwebiot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One upload chunk in the request frame layout: little-endian int command (2, file data; the
 * JSON requests use 1), little-endian int length, then the first count bytes of buf.
 */
public class FileChunkFrame {
	public static final int CMD_FILE_DATA = 2;
	private final byte[] data;

	public FileChunkFrame(byte[] buf, int count) {
		ByteBuffer buffer = ByteBuffer.allocate(8 + count);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(CMD_FILE_DATA);
		buffer.putInt(count);
		buffer.put(buf, 0, count);
		data = buffer.array();
	}

	public byte[] getData() {
		return data;
	}
}
