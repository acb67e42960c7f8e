package com.pelrara.sametime.core.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.EmptyStackException;
import java.util.Vector;

/**
 * This is a utility stream used for serializing data.
 *  A stream containing basic data types.
 * <P>
 * On writings, a way is provided for allowing the writer to
 * postpend the size of the object (or vector or wtf) into the stream
 * for later use.  This is very handy for keeping track of how many
 * elements are in a vector or other collection, as well as how big the
 * stream is.
 * <P>
 */
public class NdrOutputStream extends DataOutputStream {
    
    /**
     * Note that this is the <b>same</b> stream
     * as is passed to the super constructor.  This stream is needed to
     * write and insert into any spot in the stream.
     */
    private MarkableByteOutputStream m_byteStream;
    
    /**
     * a list of markups to allow users of this class to use
     * the header space
     */
    private Vector m_markups;
    
    /** value to indicate invalid InetAddress */
    public static final int INETADDRESS_TYPE_INVALID = 0;
    
    /** value to indicate ipv4 InetAddress */
    public static final int INETADDRESS_TYPE_IPV4 = 1;
    
    /** value to indicate ipv6 InetAddress */
    public static final int INETADDRESS_TYPE_IPV6 = 2;
    
    
    /** Constructor creates its own stream */
    public NdrOutputStream() {
        super(new MarkableByteOutputStream());
        // Recast of the same object handed to super, so marks can rewrite bytes DataOutputStream
        // has already written.
        m_byteStream = (MarkableByteOutputStream)out;
    }
    
    /**
     * Prepends a marker into the stream
     */
    public void startMark() throws IOException {
        if ( m_markups == null ) {
            m_markups = new Vector();
        }
        // save current position as start
        m_markups.addElement(new Integer(m_byteStream.position()));
        // write zero, so we're guaranteed space, and so that
        // other markups wont munge with this one.
        writeInt(0);
    }
    
    /**
     * go backwards in the list, and prepend all the marks
     */
    public void dumpMarks() throws IOException {
        dumpMarks(1);
    }
    
    /**
     * go backwards in the list, and prepend all the marks<br>
     * See NdrInputStream.skipMarks()
     *
     * @see NdrInputStream#skipMarks(int)
     * @param inMarks int
     */
    public void dumpMarks(int inMarks) throws IOException {
        if ( m_markups == null || inMarks > m_markups.size() ) {
            // no mark in stream!
            throw new EmptyStackException();
        }
        // remember where we are at
        int position = m_byteStream.position();
        int markup = 0;
        for ( int i = 0;i < inMarks;i++ ) {
            // remove from vector
            markup = ((Integer)m_markups.lastElement()).intValue();
            m_markups.removeElementAt(m_markups.size()-1);
            m_byteStream.writeMark(markup, position);
        }
    }
    
    /**
     * Determines the current position in the buffer.
     * @return int
     */
    public int position() {
        return m_byteStream.position();
    }
    
    /**
     * Prepends the length to the byte array in the stream
     */
    public void writeBytes(byte _value[] ) throws IOException {
        // A null array is written the same way as an empty one, so the reader gets a zero length
        // array back, never null.
        if (_value != null) {
            writeInt(_value.length);
            write(_value, 0, _value.length);  
        } 
        else {
            writeInt(0);
        }
    }
    /**
     * Writes the raw IP address of the InetAddress
     * that this object contains to this.
     */
    public void writeInetAddress(InetAddress inetAddr) throws IOException {
        // No family or length prefix is written. An IPv6 address writes 16 bytes, which the non-ng
        // reader cannot read as the 4 it expects. A null address throws.
        byte addr[] = inetAddr.getAddress();
        write(addr, 0, addr.length);
    }
    
    /**
     * Writes the InetAddress that this object contains to this.
     * <P>
     * The format of this for the non-ngFormat is raw bytes; for ipv4, this is 4 bytes,
     * In the ngFormat, the first byte is the address family type, and the rest of the bytes
     * are the raw address bytes (which length depend on the type of the family, if this byte
     * is invalid, there are no raw address bytes).<br>
     * 
     */
    public void writeInetAddress(InetAddress inetAddr, boolean ngFormat) throws IOException {
    	if (!ngFormat) {
    		writeInetAddress(inetAddr);
    	} else {
    		// Inet4Address and Inet6Address are the only subclasses tested. Any other kind keeps
    		// the invalid family byte but still writes its address bytes, which the reader will
    		// not consume.
    		int addrFamily = INETADDRESS_TYPE_INVALID;
    		if (inetAddr != null) {
    			if (inetAddr instanceof Inet4Address) {
    				addrFamily = INETADDRESS_TYPE_IPV4;
    			}
    			if (inetAddr instanceof Inet6Address) {
    				addrFamily = INETADDRESS_TYPE_IPV6;
    			}
    			writeByte(addrFamily);
    			byte addr[] = inetAddr.getAddress();
    			write(addr, 0, addr.length);
    		} else {
    			writeByte(addrFamily);
    		}
    	}
    }
    
    /**
     * Writes into the stream an integer record
     * @param markoffset the offset to be written into
     * @param position you don't want to call this.
     */
    public void writeMark(int markoffset, int position) throws IOException {
        m_byteStream.writeMark(markoffset, position);
    }
    /**
     * Resets the count of the underlying byte stream to zero, discarding any
     * previously written data.
     */
    public void reset() {
        m_byteStream.reset();
    }
    /**
     * Returns a new byte array with the current contents of the underlying byte stream.
     */
    public byte[] toByteArray() {
        return m_byteStream.toByteArray();
    }
    /**
     * Returns a copy of the contents and then zeroes the underlying buffer, so that a secret
     * written here does not stay behind in it.
     */
    public byte[] toByteArrayPurge() {
        byte[] data = m_byteStream.toByteArray();
        m_byteStream.purge();
        return data;
    }
    /**
     * Writes the chars in the same format as writeUTF writes a String, without making a String
     * of them.
     */
    public void writeCharsAsUTF(char[] chars) throws IOException {
        int utflen = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= 0x0001 && c <= 0x007F)
                utflen++;
            else if (c > 0x07FF)
                utflen += 3;
            else
                utflen += 2;
        }
        if (utflen > 65535)
            throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
        writeShort(utflen);
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= 0x0001 && c <= 0x007F) {
                write(c);
            } else if (c > 0x07FF) {
                write(0xE0 | ((c >> 12) & 0x0F));
                write(0x80 | ((c >> 6) & 0x3F));
                write(0x80 | (c & 0x3F));
            } else {
                write(0xC0 | ((c >> 6) & 0x1F));
                write(0x80 | (c & 0x3F));
            }
        }
    }
}
