package com.pelrara.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MarkableByteOutputStream extends ByteArrayOutputStream {

	public void writeMark(int marker_position, int marker)
		throws IOException {
		//	Write a four byte integer to the stream at the given offset
		buf[marker_position] = (byte) ((marker >>> 24) & 0xFF);
		// Big-endian over bytes already written, with count unchanged: 0x01020304 gives 01 02 03
		// 04. The offset plus 3 must lie inside the buffer.
		buf[marker_position+1] = (byte) ((marker >>> 16) & 0xFF);
		buf[marker_position+2] = (byte) ((marker >>> 8) & 0xFF);
		buf[marker_position+3] = (byte)(marker & 0xFF);
	}

	/**
	 * The offset of the next byte written, to pass later to writeMark.
	 */
	public int position() {
		return count;
	}

	/** Zeroes the whole buffer and empties the stream. */
	public void purge() {
		// Zeroes the whole buffer, not just the bytes written.
		java.util.Arrays.fill(buf, (byte) 0);
		count = 0;
	}

}
