/*
 * Reads NDR-framed data from an in-memory byte array and keeps a stack of structure end offsets,
 * so callers can jump past nested structures they do not fully read. loadMark pushes the int found
 * at the current spot, and skipMarks pops it and moves forward to that absolute offset. The
 * current offset is worked out from how many bytes the source still has left.
 */
package com.pelrara.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.EmptyStackException;
import java.util.Vector;

/**
 * A {@link java.io.DataInputStream} with the ability of nesting complex types.
 * 
 * <p>
 * This input stream auto detects the marks that were dumped using {@link NdrOutputStream}
 * nesting complex structures and provides methods to skip those marked structures.
 * </p>
 */
public class NdrInputStream extends DataInputStream
{
    private Vector marks = new Vector();
    private int totalLength;
    private ByteArrayInputStream source;

    public int position() 
    {
        return totalLength - source.available();
    }

    public void skipMarks(int skipping) throws IOException 
    {
        if (skipping > marks.size())
            throw new EmptyStackException();
        
        int position = 0;
        for (int x = 0; x < skipping; x++) 
        {
            position = ((Integer) marks.lastElement()).intValue();
            marks.removeElementAt(marks.size() - 1);
        }

        // When several marks are popped, the last one popped, which is the outermost, sets the
        // target. A target at or before the current position skips nothing.
        skipBytes(position - position());
    }

    public void skipMarks() throws IOException 
    {
        skipMarks(1);
    }

    public InetAddress readInetAddress() throws IOException
    {
        byte[] b = new byte[4];

        readFully(b);

        int[] values = new int[4];
        values[0] = (b[0] & 255);
        values[1] = (b[1] & 255);
        values[2] = (b[2] & 255);
        values[3] = (b[3] & 255);

        // Four bytes are read and masked to 0..255 because Java bytes are signed (0xC0 becomes
        // 192), then joined into a dotted literal.
        return InetAddress.getByName("" + values[0] + "." + values[1] + "." + values[2] + "." + values[3]);
    }

    public byte[] readBytes() throws IOException 
    {
        int length = readInt();
        // A negative length, or one longer than what remains, is rejected before any array is
        // allocated.
        if (length < 0 || length > source.available())
            throw new EOFException();
        byte[] buf = new byte[length];
        readFully(buf);
        return buf;
    }

    public void loadMark() throws IOException 
    {
        marks.addElement(new Integer(readInt()));
    }

    public NdrInputStream(byte[] buffer) 
    {
        this(new ByteArrayInputStream(buffer));
    }

    public NdrInputStream(ByteArrayInputStream source) 
    {
        super(source);
        this.source = source;
        totalLength = this.source.available();
    }
}
