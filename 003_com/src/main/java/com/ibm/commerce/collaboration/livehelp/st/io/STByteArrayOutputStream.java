package com.ibm.commerce.collaboration.livehelp.st.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Byte buffer that can overwrite bytes already written, used to back-patch chunk lengths.
 */
public class STByteArrayOutputStream extends ByteArrayOutputStream
{
    // Writes value as a big-endian int at the given position in the buffer
    public void writeMark(int position, int value) throws IOException
    {
        // Example: value 0x01020304 stores bytes 01, 02, 03, 04 at position..position+3. The
        // caller must make sure those four bytes have already been written.
        buf[position] = (byte)(0xff & value >>> 24);
        buf[position + 1] = (byte)(0xff & value >>> 16);
        buf[position + 2] = (byte)(0xff & value >>> 8);
        buf[position + 3] = (byte)(0xff & value);
    }

    /**
     * The count of bytes written so far, which is also the offset of the next byte.
     */
    public int position()
    {
        return count;
    }
}
