/*
 * Writes NDR data into a MarkableByteBuffer and keeps a stack of mark offsets so that nested
 * structures can be framed. startMark reserves a four-byte slot, the structure is then written,
 * and dumpMarks pops the slot and hands its offset and the current end offset to the buffer's
 * writeMark. Calls must nest, with each startMark closed by exactly one dumpMarks.
 */
package com.pelrara.sametime.core.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.EmptyStackException;
import java.util.Vector;

/**
 * A {@link java.io.DataOutputStream} with the ability of nesting complex types.
 * 
 * <p>
 * This output stream provides methods that mark the current position of the
 * stream to after write nested complex structures back to the saved position.
 * </p>
 */
public class NdrOutputStream extends DataOutputStream 
{
    /**
     * Field initializers run after the superclass constructor, so out already holds the buffer
     * passed in there.
     */
    private MarkableByteBuffer buffer = ((MarkableByteBuffer) out);

    private Vector marks = new Vector();

    public int position() 
    {
        return buffer.position();
    }

    public byte[] toByteArray() 
    {
        return buffer.toByteArray();
    }

    public void startMark() throws IOException 
    {
        marks.addElement(new Integer(buffer.position()));
        writeInt(0);
    }

    public void writeInetAddress(InetAddress address) throws IOException 
    {
        byte[] bytes = address.getAddress();
        write(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] data) throws IOException 
    {
        // A null array is sent as length 0, the same bytes as an empty array.
        if (data != null) 
        {
            writeInt(data.length);
            write(data, 0, data.length);
        } 
        else 
        {
            writeInt(0);
        }
    }

    public void dumpMarks(int count) throws IOException 
    {
        if (count > marks.size())
            throw new EmptyStackException();
        // The end offset is taken once, so all marks closed by the same call get the same end.
        int position = buffer.position();
        for (int i = 0; i < count; i++) 
        {
            int writePosition = ((Integer) marks.lastElement())
                    .intValue();
            marks.removeElementAt(marks.size() - 1);
            buffer.writeMark(writePosition, position);
        }
    }

    public void dumpMarks() throws IOException 
    {
        dumpMarks(1);
    }

    public NdrOutputStream() 
    {
        super(new MarkableByteBuffer());
    }

    public void writeMark(int position, int payload) throws IOException 
    {
        buffer.writeMark(position, payload);
    }
}
