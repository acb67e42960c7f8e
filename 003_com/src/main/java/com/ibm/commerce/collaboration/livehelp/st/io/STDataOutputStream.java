/*
 * Writes primitives into an in-memory buffer and frames nested chunks for STDataInputStream.
 * beginChunk pushes the current offset and writes a four-byte placeholder. endChunk pops the
 * latest offset and overwrites its placeholder with the absolute end offset, so the two calls must
 * pair like brackets.
 */
package com.ibm.commerce.collaboration.livehelp.st.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

public class STDataOutputStream extends DataOutputStream
{
    private STByteArrayOutputStream Byte_Stream = null;
    private Stack Chunk_Stack = new Stack();

    public STDataOutputStream()
    {
        super(new STByteArrayOutputStream());
        Byte_Stream = (STByteArrayOutputStream)out;
    }

    // Reserves an int placeholder that endChunk fills with the chunk's end position
    public void beginChunk() throws IOException
    {
        Chunk_Stack.push(new Integer(Byte_Stream.position()));
        writeInt(0);
    }

    public void endChunk() throws IOException
    {
        if(Chunk_Stack.size() == 0)
        {
            throw new IOException("Chunk not started");
        } else
        {
            int mark_position = ((Integer)Chunk_Stack.pop()).intValue();
            int current_position = Byte_Stream.position();
            // Example: a chunk begun at offset 0 that holds one int ends at 8, so 8 replaces the
            // placeholder at 0.
            Byte_Stream.writeMark(mark_position, current_position);
            return;
        }
    }

    public int position()
    {
        return Byte_Stream.position();
    }

    public void writeBytes(byte byte_array[])throws IOException
    {
        if(byte_array != null)
        {
            writeInt(byte_array.length);
            write(byte_array, 0, byte_array.length);
        } else
        {
            // A null array is written as length 0, which readBytes reads back as an empty array.
            writeInt(0);
        }
    }

    public byte[] toByteArray()
    {
        return Byte_Stream.toByteArray();
    }
}
