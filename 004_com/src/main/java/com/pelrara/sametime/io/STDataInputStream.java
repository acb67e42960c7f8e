/*
 * Reads big-endian primitives from a stream while enforcing nested chunk boundaries. The position
 * is how far available() has dropped since construction, and a stack holds the absolute end offset
 * of each open chunk. Each read passes through checkRead, which rejects any read past the
 * innermost end, and endChunk skips whatever that chunk has left unread.
 */
package com.pelrara.sametime.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class STDataInputStream implements DataInput {

	private DataInputStream Input_Stream = null;
	private int Original_Length = 0;
	private Stack Chunk_Stack = new Stack();


public STDataInputStream(InputStream input_stream) {
		try {
			Input_Stream = new DataInputStream(input_stream);
			Original_Length = Input_Stream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
}


public void beginChunk() throws IOException {
		// The header int is used as an absolute end offset, not a length, and reading it through
		// readInt checks it against any enclosing chunk.
		Chunk_Stack.push(new Integer(readInt()));
}


public void endChunk() throws IOException {
		if (Chunk_Stack.size() == 0)
			throw new IOException("Chunk not started");
		// Popping first means the skip is checked against the enclosing chunk; with an end of 20
		// at position 12, it skips 8 bytes.
		skipBytes(((Integer) Chunk_Stack.pop()).intValue() - position());
}


public int position() throws IOException {
		return Original_Length - Input_Stream.available();
}


protected void checkRead(int inc) throws IOException {
		if (Chunk_Stack.size() > 0) {
			Integer check = (Integer) Chunk_Stack.peek();
			// A read may reach the boundary but not cross it: with an end of 10 at position 8,
			// readShort passes (8+2=10) but readInt throws (12 > 10).
			if ((check != null) && (position() + inc > check.intValue())) {
				throw new STEndOfChunkException("Trying to read past chunk boundry "+check);
			}
		}
}


public char readChar() throws IOException {
		checkRead(2);
		return Input_Stream.readChar();
}

public int readInt() throws IOException {
		checkRead(4);
		return Input_Stream.readInt();
}


public byte readByte() throws IOException {
		checkRead(1);
		return Input_Stream.readByte();
}


public int readUnsignedByte() throws IOException {
		checkRead(1);
		return Input_Stream.readUnsignedByte();
}


public float readFloat() throws IOException {
		checkRead(4);
		return Input_Stream.readFloat();
}


public double readDouble() throws IOException {
		checkRead(8);
		return Input_Stream.readDouble();
}


public long readLong() throws IOException {
		checkRead(8);
		return Input_Stream.readLong();
}


public void readFully(byte[] buff) throws IOException {
		checkRead(buff.length);
		Input_Stream.readFully(buff);
}


public void readFully(byte[] buff, int offset, int atm) throws IOException {
		checkRead(atm);
		Input_Stream.readFully(buff, offset, atm);
}


public short readShort() throws IOException {
		checkRead(2);
		return Input_Stream.readShort();
}


public int readUnsignedShort() throws IOException {
		checkRead(2);
		return Input_Stream.readUnsignedShort();
}


public boolean readBoolean() throws IOException {
		checkRead(1);
		return Input_Stream.readBoolean();
}


public int skipBytes(int atm) throws IOException {
		checkRead(atm);
		return Input_Stream.skipBytes(atm);
}

public String readUTF() throws IOException {
		// The static readUTF routes the length prefix and the body through this object's
		// readUnsignedShort and readFully, so both respect chunk boundaries.
		return DataInputStream.readUTF(this);
}


public String readLine() {
		System.out.println("readLine not supported");
		return null;
}


public int read(byte[] buff, int offset, int len) throws IOException {
		checkRead(len);
		return Input_Stream.read(buff, offset, len);
}


public byte[] readBytes() throws IOException {
		// Pairs with STDataOutputStream.writeBytes: an int count followed by that many bytes, so a
		// null written there reads back as an empty array.
		byte[] buffer = new byte[readInt()];
		readFully(buffer);
		return buffer;
	}
}
