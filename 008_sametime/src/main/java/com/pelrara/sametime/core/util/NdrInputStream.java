package com.pelrara.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.EmptyStackException;
import java.util.Vector;

/**
 * This is a utility stream used for serializing data.
 *  A stream containing basic data types.
 * <P>
 * On readings, a way is provided for allowing the reader to
 * compute the size of the object in the stream and then later skip ahead.
 * See loadMark() and skipMarks()
 * <P>
 */

public class NdrInputStream extends DataInputStream {
    /** Actually the same stream as is passed to the constructor */
    private ByteArrayInputStream m_byteStream;
    /** keep track of original length, for position() */
    private int m_originalLength;
    /** a list of markups to allow users of this class to calculate the size
     * of what they are reading. */
    private Vector m_markups;
    
    /** 
     *  Constructor must take a byte stream to read from
     */
    public NdrInputStream (ByteArrayInputStream in) {
        // The byte stream is kept so position() can be worked out from its remaining count.
        super(in);
        m_byteStream = in;
        // save original length
        m_originalLength = m_byteStream.available();
    }
    
    public NdrInputStream(byte[] data) {
        this (new ByteArrayInputStream(data));
    }
    
    /**
     * Reads a marker for an object len from the stream.
     */
    public void loadMark() throws IOException {
        if ( m_markups == null ) {
            m_markups = new Vector();
        }
        // The mark holds an absolute end position (as written by NdrOutputStream.dumpMarks), not a
        // length.
        m_markups.addElement( new Integer(this.readInt()) );
    }
    
    /**
     * Skips one buffered mark from the stream
     */
    public void skipMarks() throws IOException {
        skipMarks(1);
    }
    
    /**
     * go backwards in the list, and find the <b> first </b>
     * <pre>
     * <b> Ex: </b>
     *  0123    ...      0123
     * +----+----   +----+----+
     * |    |    * |     |    |
     * +----+----   +----+----+
     *             \_1_/ \_2_/
     * </pre>
     *  <P>
     * the marks are in order from least to greatest.  For skipping,
     * you can only go backwards in the markups in time.<br>
     * So, skipping the last object in the mark list, 2, then
     * 1, then 0.
     *<P>
     * @param inMarks the number of marks to skip in the markups
     */
    public void skipMarks(int inMarks) throws IOException {
        // Too few marks throws EmptyStackException even though the method declares IOException, so
        // callers must catch it separately.
        if ( m_markups == null || inMarks > m_markups.size() ) {
            // no mark in stream!
            throw new EmptyStackException();
        }
        int markup = 0;
        for ( int i = 0;i < inMarks;i++ ) {
            // remove from vector
            markup = ((Integer)m_markups.lastElement()).intValue();
            m_markups.removeElementAt(m_markups.size()-1);
        }
        // Only the last (outermost) mark popped decides the target. If that position is already
        // behind the cursor, the count is negative and skipBytes does not move.
        this.skipBytes(markup - this.position());
    }
    
    /**
     * Determines the current position in the buffer.
     * @return int
     */
    public int position() {
        // Example: original length 100, 60 still available, so the position is 40.
        return m_originalLength - m_byteStream.available();
    }
    
    /**
     * Reads a byte array that is preceded by its length in the stream
     */
    public byte[] readBytes() throws IOException {
        int length = readInt();
        if (length < 0) {
            throw new IOException("Invalid byte array length: " + length);
        }
        // Checked before allocating, so a bad length in the stream cannot force a large
        // allocation.
        if (length > m_byteStream.available()) {
            throw new EOFException();
        }
        byte value [] = new byte [length];
        this.readFully(value);
        return value;
    }
    
    /**
     * Reads a 32-bit IP address from this stream
     * and returns it as an InetAddress.
     */
    public InetAddress readInetAddress() throws IOException {
        byte encodedAddr[] = new byte[4];
        readFully(encodedAddr);
        int addrInInts[] = new int[4];

        // masking makes each value between 0 and 255, so these
        // conversions won't "loose sign".
        addrInInts[0] = encodedAddr[0] & 0xff;
        addrInInts[1] = encodedAddr[1] & 0xff;
        addrInInts[2] = encodedAddr[2] & 0xff;
        addrInInts[3] = encodedAddr[3] & 0xff;

        StringBuffer dotAddress = new StringBuffer();
        dotAddress.append("");
        dotAddress.append(addrInInts[0]);
        dotAddress.append(".");
        dotAddress.append(addrInInts[1]);
        dotAddress.append(".");
        dotAddress.append(addrInInts[2]);
        dotAddress.append(".");
        dotAddress.append(addrInInts[3]);

        // The string is always a dotted numeric IPv4 literal, so it is parsed without a name
        // lookup.
        return InetAddress.getByName(dotAddress.toString());
    }
    
    public InetAddress readInetAddress(boolean ngFormat) throws IOException {
    	InetAddress addr = null;
    	
    	if (!ngFormat) {
    		addr = readInetAddress();
    	} else {
        	byte addrFamily = readByte();
        	// An invalid family byte means no address bytes follow, and null is returned.
        	if (addrFamily != NdrOutputStream.INETADDRESS_TYPE_INVALID) {
        		// Any family byte other than IPv4 is read as 16 address bytes.
        		int ipLen = 16;
        		if (addrFamily == NdrOutputStream.INETADDRESS_TYPE_IPV4) {
        			ipLen = 4;
        		}
        		byte[] rawAddr = new byte[ipLen];
        		readFully(rawAddr);
        		addr = InetAddress.getByAddress(rawAddr);
        	}
    	}
    	
    	return addr;
    }
}
