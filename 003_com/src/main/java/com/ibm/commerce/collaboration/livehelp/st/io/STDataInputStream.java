/*
 * Reads primitives from a stream while enforcing the chunk boundaries STDataOutputStream writes.
 * beginChunk reads a chunk's absolute end offset and pushes it. Every bounded read first calls
 * checkRead, which throws STEndOfChunkException for any read that would pass the innermost end.
 * endChunk pops that end and skips whatever the caller left unread, so the unread tail of a chunk
 * is discarded. Offsets are counted from where this stream was constructed.
 */
package com.ibm.commerce.collaboration.livehelp.st.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class STDataInputStream implements DataInput
{
    private DataInputStream Input_Stream = null;
    /**
     * Bytes available at construction. position() subtracts the current available count from this,
     * so offsets are right only when available() reports every unread byte, as a byte-array stream
     * does.
     */
    private int Original_Length = 0;
    /**
     * End offsets of open chunks, with the innermost on top.
     */
    private Stack Chunk_Stack = new Stack();

    public STDataInputStream(InputStream input_stream)
    {
        try
        {
            Input_Stream = new DataInputStream(input_stream);
            Original_Length = Input_Stream.available();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }
    }

    public void beginChunk() throws IOException
    {
        Chunk_Stack.push(new Integer(readInt()));
    }

    public void endChunk() throws IOException
    {
        if(Chunk_Stack.size() == 0)
            throw new IOException("Chunk not started");
        Integer mark = (Integer)Chunk_Stack.pop();
        // Skips the unread rest of the chunk. Because the inner end is already popped, checkRead
        // now tests against the enclosing chunk, if any. Example: end 10 at position 6 skips 4
        // bytes.
        skipBytes(mark.intValue() - position());
    }

    public int position() throws IOException
    {
        return Original_Length - Input_Stream.available();
    }

    protected void checkRead(int length) throws IOException
    {
        if(Chunk_Stack.size() > 0)
        {
            Integer chunk_boundry = (Integer)Chunk_Stack.peek();
            // Example: with the boundary at 10 and position 8, readInt tests 8+4=12 > 10 and
            // throws, while readShort (8+2=10) passes.
            if(chunk_boundry != null && position() + length > chunk_boundry.intValue())
                throw new STEndOfChunkException((new StringBuffer()).append("Trying to read past chunk boundry ").append(chunk_boundry).toString());
        }
    }

    public char readChar() throws IOException
    {
        checkRead(2);
        return Input_Stream.readChar();
    }

    public int readInt() throws IOException
    {
        checkRead(4);
        return Input_Stream.readInt();
    }

    public byte readByte() throws IOException
    {
        checkRead(1);
        return Input_Stream.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        checkRead(1);
        return Input_Stream.readUnsignedByte();
    }

    public float readFloat() throws IOException
    {
        checkRead(4);
        return Input_Stream.readFloat();
    }

    public double readDouble() throws IOException
    {
        checkRead(8);
        return Input_Stream.readDouble();
    }

    public long readLong() throws IOException
    {
        checkRead(8);
        return Input_Stream.readLong();
    }

    public void readFully(byte byte_array[]) throws IOException
    {
        checkRead(byte_array.length);
        Input_Stream.readFully(byte_array);
    }

    public void readFully(byte byte_array[], int offset, int length) throws IOException
    {
        checkRead(length);
        Input_Stream.readFully(byte_array, offset, length);
    }

    public short readShort() throws IOException
    {
        checkRead(2);
        return Input_Stream.readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        checkRead(2);
        return Input_Stream.readUnsignedShort();
    }

    public boolean readBoolean() throws IOException
    {
        checkRead(1);
        return Input_Stream.readBoolean();
    }

    public int skipBytes(int offset) throws IOException
    {
        checkRead(offset);
        return Input_Stream.skipBytes(offset);
    }

    public String readUTF() throws IOException
    {
        // Decoding goes through this object's readUnsignedShort and readFully, so the chunk check
        // covers UTF strings too.
        return DataInputStream.readUTF(this);
    }

    public String readLine()
    {
        System.out.println("readLine not supported");
        return null;
    }

    public int read(byte byte_array[], int offset, int length) throws IOException
    {
        checkRead(length);
        return Input_Stream.read(byte_array, offset, length);
    }

    // Reads an int length prefix followed by that many bytes
    public byte[] readBytes() throws IOException
    {
        int length = readInt();
        // Negative lengths are rejected before any buffer is allocated.
        if(length < 0)
            throw new IOException((new StringBuffer()).append("Invalid length ").append(length).toString());
        checkRead(length);
        // Copies in blocks of at most 8192 bytes instead of allocating the full length up front. A
        // 20000-byte payload needs at least three reads, for example 8192, 8192 and 3616.
        int block_size = Math.min(length, 8192);
        ByteArrayOutputStream byte_stream = new ByteArrayOutputStream(block_size);
        byte buffer[] = new byte[block_size];
        int remaining = length;
        while(remaining > 0)
        {
            // read may return fewer bytes than asked, so the loop repeats until remaining reaches
            // 0. A result of -1 means the stream ended early.
            int count = Input_Stream.read(buffer, 0, Math.min(remaining, buffer.length));
            if(count < 0)
                throw new EOFException();
            byte_stream.write(buffer, 0, count);
            remaining -= count;
        }
        return byte_stream.toByteArray();
    }
}
