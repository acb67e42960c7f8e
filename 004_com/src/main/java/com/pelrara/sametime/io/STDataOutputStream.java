/*
 * Writes big-endian data into a MarkableByteOutputStream whose contents toByteArray returns, and
 * supports nested chunks. beginChunk records the current position and writes a four-byte
 * placeholder. endChunk pops that position and passes it, with the current position, to writeMark,
 * so chunks must close in the reverse order they were opened.
 */
package com.pelrara.sametime.io;

import com.pelrara.sametime.core.util.MarkableByteOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

public class STDataOutputStream extends DataOutputStream {

	private MarkableByteOutputStream Byte_Stream = null;
	private Stack Chunk_Stack = new Stack();


public STDataOutputStream() {
		super(new MarkableByteOutputStream());
		Byte_Stream = (MarkableByteOutputStream) out; // assigned after super
}


public void beginChunk() throws IOException {
		Chunk_Stack.push(new Integer(Byte_Stream.position()));
		writeInt(0);
}


public void endChunk() throws IOException {
		if (Chunk_Stack.size() == 0)
			throw new IOException("Chunk not started");
		int mark_position = ((Integer) Chunk_Stack.pop()).intValue();
		int current_position = Byte_Stream.position();
		Byte_Stream.writeMark(mark_position, current_position);
}


public int position() {
		return Byte_Stream.position();
}


public void writeBytes(byte[] bytes) throws IOException {
		if (bytes != null) {
			writeInt(bytes.length);
			// A null array is written as a zero count, the same as an empty one.
			write(bytes, 0, bytes.length);
		} else
			writeInt(0);
}


public byte[] toByteArray() {
		return Byte_Stream.toByteArray();
}
}
