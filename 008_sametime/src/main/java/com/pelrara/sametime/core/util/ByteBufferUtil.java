/*
 * Static helpers for heap or direct ByteBuffers. They switch a buffer between read and write mode,
 * compact unread bytes to the front, grow a buffer by copying it into a larger power-of-two
 * buffer, and write hex dumps to any Appendable. The growing helpers may return a different buffer
 * than the one passed in, so callers must keep the returned reference.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferUtil
{
    /**
     * Moves the unread bytes to the start of the buffer and readies it
     * for further writing after them.
     */
    public static void prepareWrite(ByteBuffer byteBuffer)
    {
	shiftLeft(byteBuffer);
	byteBuffer.position(byteBuffer.limit());
	byteBuffer.limit(byteBuffer.capacity());
    }

    /**
     * Switches a flipped buffer back to write mode without moving data: new bytes go after the old
     * limit, up to capacity.
     */
    public static void unflip(ByteBuffer byteBuffer)
    {
	byteBuffer.position(byteBuffer.limit());
	byteBuffer.limit(byteBuffer.capacity());
    }

    /**
     * The buffer must be in write mode. The returned buffer may be a new, larger one, and more is
     * drained to its limit.
     */
    public static ByteBuffer append(ByteBuffer byteBuffer, ByteBuffer more)
    {
	if (more != null) {
	    byteBuffer = ensureCapacity(byteBuffer, more.remaining());
	    byteBuffer.put(more);
	}
	return byteBuffer;
    }

    public static ByteBuffer append(ByteBuffer byteBuffer, byte[] more, int off, int len)
    {
	if (more != null) {
	    byteBuffer = ensureCapacity(byteBuffer, len);
	    byteBuffer.put(more, off, len);
	}
	return byteBuffer;
    }

    /**
     * Returns a write-mode buffer with room for len more bytes. When growing, flip and put copy
     * bytes 0..position into the new buffer, which keeps that position. For example, position 100
     * and len 50 allocates binaryRoundup(150) = 256.
     */
    public static ByteBuffer ensureCapacity(ByteBuffer byteBuffer, int len) {
	ByteBuffer tmpBB;
	if (byteBuffer == null) {
	    byteBuffer = ByteBuffer.allocate(binaryRoundup(len));
	}
	else if (byteBuffer.remaining() < len) {
	    tmpBB = ByteBuffer.allocate(binaryRoundup(byteBuffer.position() + len));
	    byteBuffer.flip();
	    tmpBB.put(byteBuffer);
	    byteBuffer = tmpBB;
	}
	return byteBuffer;
    }

    /**
     Note: this method never returns 0 afaict
     */
    private static int binaryRoundup(int n)
    {
      int q = n;
        int log2 = 0;
        while ((q /= 2) > 0)
	    ++log2;
        int p = 1 << log2;
        if (p < n)
            p *= 2;
        return p;
    }

    /**
     * Moves the bytes from position to limit down to index 0, then sets position 0 and limit to
     * their count. When position is already 0 the buffer is left untouched.
     */
    public static void shiftLeft(ByteBuffer byteBuffer)
    {
	int pos = byteBuffer.position();
	if (pos > 0) {
	    int len = byteBuffer.limit() - pos;
	    if (byteBuffer.hasArray()) {
		byte[] array = byteBuffer.array();
		int arrayOffset = byteBuffer.arrayOffset();
		System.arraycopy(array, arrayOffset + pos,
				 array, arrayOffset,
				 len);
	    }
	    else {
		int i;
		// The absolute put at i never overwrites a byte that the relative get has yet to read,
		// because i stays below the read index.
		for (i = 0; i < len; i++)
		    byteBuffer.put(i, byteBuffer.get());
	    }
	    byteBuffer.position(0);
	    byteBuffer.limit(len);
	}
    }

    // Number of characters hexDump() produces for len bytes: each full line
    // of 16 bytes takes 73, a shorter last line 57 plus one per byte.
    public static int hexDumpSize(int len)
    {
	int result = 0;
	int fullLines = len / 16;
	result += 73 * fullLines;
	int leftoverLen = len - 16 * fullLines;
	if (leftoverLen != 0) {
	    result += 57 + leftoverLen;
	}
	return result;
    }

    /**
     * offset is relative to the buffer's data. Heap buffers are read through their array, shifted
     * by arrayOffset. Direct buffers copy len bytes out with the position moved temporarily and
     * then restored.
     */
    public static Appendable hexDump(Appendable out, ByteBuffer byteBuffer,
				int offset, int len)
    {
	byte[] byteArray;
	if (byteBuffer.hasArray()) {
	    byteArray = byteBuffer.array();
	    offset += byteBuffer.arrayOffset();
	}
	else {
	    byteArray = new byte[len];
	    int orig = byteBuffer.position();
	    byteBuffer.position(offset);
	    byteBuffer.get(byteArray, 0, len);
	    byteBuffer.position(orig);
	    offset = 0;
	}
	return hexDump(out, byteArray, offset, len);
    }

    // Writes lines of a 4-digit offset, up to 16 hex bytes and their
    // printable characters.
    public static Appendable hexDump(Appendable out, byte[] byteArray,
				int offset, int len)
    {
	try {
	    // The printed offset counts from 0 at the first dumped byte, not from offset.
	    int hexOffset = 0;
	    int leftInBatch;
	    int n;
	    for (leftInBatch = len; leftInBatch > 0; ) {
		appendHex(out, hexOffset, 4);
		out.append(' ');
		out.append(' ');
		if (leftInBatch > 0x10)
		   n = 0x10;
		else
		   n = leftInBatch;
		for (int i = 0;
		     i < n;
		     i++, offset++) {
		    appendHex(out, (int)byteArray[offset] & 0xff, 2);
		    // A colon instead of a space after the 8th byte splits the line into two halves of 8.
		    out.append(i == 7 ? ':' : ' ');
		}
		// Each missing byte on a short last line is padded with 3 spaces, so the character column
		// lines up.
		for (int i = n;
		     i < 0x10;
		     i++) {
		    out.append(' ');
		    out.append(' ');
		    out.append(' ');
		}

		out.append(' ');
		int offsetOfChar = offset - n;
		for (int i = 0;
		     i < n;
		     i++, offsetOfChar++) {
		    byte ch = byteArray[offsetOfChar];
		    // Bytes outside printable ASCII, including negative bytes, show as a dot.
		    if (' ' <= ch && ch <= '~')
			out.append((char)ch);
		    else
			out.append('.');
		}

		out.append('\r');
		out.append('\n');
		leftInBatch -= n;
		hexOffset += n;
	    }
	    return out;
	}
	catch (IOException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public static Appendable appendHex(Appendable out, int val, int digits)
    {
	try {
	    // The cases fall through on purpose: digits n starts at the n-th nibble from the right and
	    // prints every lower one. For example, val 0x1a with 4 digits gives "001a". Any other
	    // digit count appends nothing.
	    switch (digits) {
	    case 8:
		// The unsigned shift keeps the top nibble from sign-extending when val is negative.
		out.append(hex((val & 0xf0000000) >>> 28));
	    case 7:
		out.append(hex((val & 0x0f000000) >> 24));
	    case 6:
		out.append(hex((val & 0x00f00000) >> 20));
	    case 5:
		out.append(hex((val & 0x000f0000) >> 16));
	    case 4:
		out.append(hex((val & 0x0000f000) >> 12));
	    case 3:
		out.append(hex((val & 0x00000f00) >>  8));
	    case 2:
		out.append(hex((val & 0x000000f0) >>  4));
	    case 1:
		out.append(hex((val & 0x0000000f) >>  0));
	    }
	}
	catch (IOException ex) {
	    throw new RuntimeException(ex);
	}
	return out;
    }

    private static char hex(int n)
    {
	// Maps 0 to 9 to '0' to '9' and 10 to 15 to 'a' to 'f'.
	return (char)(n < 10 ? '0' + n : 'a' - 10 + n);
    }
}
