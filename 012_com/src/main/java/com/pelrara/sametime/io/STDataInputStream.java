/*
 * Reads big-endian primitives from a stream while enforcing nested, length-prefixed chunks.
 * beginChunk reads an int and pushes it as an absolute end offset, position() counts bytes
 * consumed since construction, and every read first calls checkRead, which rejects any read that
 * would cross the innermost chunk's end. endChunk pops that chunk and skips ahead to its end
 * offset.
 */
package com.pelrara.sametime.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class STDataInputStream implements DataInput {
	private DataInputStream Input_Stream = null;
	private int    		Original_Length = 0;
	private Stack Chunk_Stack = new Stack();

    public STDataInputStream(InputStream in) {
		try {
			Input_Stream = new DataInputStream(in);
			// Bytes available at construction; position() subtracts the current available count
			// from this value to get the offset.
			Original_Length = Input_Stream.available();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * The chunk's end offset is read as a normal int, so any enclosing chunk checks these 4 bytes
     * before the new end is pushed.
     */
    public void beginChunk() throws IOException {
		Integer c = new Integer(readInt());
		Chunk_Stack.push(c);
    }
    public void endChunk() throws IOException {
		if (Chunk_Stack.size() == 0) {
			throw new IOException("Chunk not started");
		}
		Integer c = (Integer)Chunk_Stack.pop();

		// After the pop, the enclosing chunk (if any) checks this skip; for example, an end of 20
		// at position 12 skips 8 bytes.
		skipBytes(c.intValue() - position());
    }

    public int position() throws IOException {
		return (Original_Length - Input_Stream.available());
    }

    protected void checkRead(int i) throws IOException {
		if (Chunk_Stack.size() > 0) {
			Integer c = (Integer)Chunk_Stack.peek();
			// Only the innermost chunk is checked; at position 18 with an end of 20, readInt needs
			// 4 bytes and 22 > 20 throws.
			if (c != null && (position() + i) > c.intValue()) {
				throw new STEndOfChunkException("Trying to read past chunk boundry "+c);
			}
		}
    }

    public char readChar() throws IOException {
		checkRead(2);
		return(Input_Stream.readChar());
    }
    public int readInt() throws IOException {
		checkRead(4);
		return(Input_Stream.readInt());
    }

	public byte readByte() throws IOException {
		checkRead(1);
		return(Input_Stream.readByte());
	}

	public int readUnsignedByte() throws IOException {
		checkRead(1);
		return(Input_Stream.readUnsignedByte());
	}
	public float readFloat() throws IOException {
		checkRead(4);
		return(Input_Stream.readFloat());
	}

	public double readDouble() throws IOException {
		checkRead(8);
		return(Input_Stream.readDouble());
	}

	public long readLong() throws IOException {
		checkRead(8);
		return(Input_Stream.readLong());
	}

	public void readFully(byte[] b) throws IOException {
		checkRead(b.length);
		Input_Stream.readFully(b);
	}

	public void readFully(byte[] b, int i1, int i2) throws IOException {
		checkRead(i2);
		Input_Stream.readFully(b, i1, i2);
	}

	public short readShort() throws IOException {
		checkRead(2);
		return(Input_Stream.readShort());
	}

	public int readUnsignedShort() throws IOException {
		checkRead(2);
		return(Input_Stream.readUnsignedShort());
	}

	public boolean readBoolean() throws IOException {
		checkRead(1);
		return(Input_Stream.readBoolean());
	}

	public int skipBytes(int i) throws IOException {
		checkRead(i);
		return(Input_Stream.skipBytes(i));
	}

	public String readUTF() throws IOException {
		// The static readUTF reads through this object's own methods, so the length prefix and
		// body are both chunk-checked.
		return(DataInputStream.readUTF(this));
	}

	public String readLine() { 
		System.out.println("readLine not supported");
		return null;
	}
	
	public  int read(byte[] buf, int pos, int len) throws IOException {
		checkRead(len);
		return(Input_Stream.read(buf, pos, len));
	}
	
	public byte[] readBytes() throws IOException{
		// Reads an int length prefix, checks the whole length against the chunk, then copies in
		// blocks of at most 8192 bytes; a length of 0 returns an empty array.
		int length = readInt();
		if (length < 0) {
			throw new IOException("Negative length " + length);
		}
		checkRead(length);
		int bufSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
		byte[] buf = new byte[bufSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			Input_Stream.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
