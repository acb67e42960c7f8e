/*
 * Holds one keyed attribute whose value is kept as already encoded NDR bytes. The typed
 * constructors encode a boolean, int, long or String with NdrOutputStream, and the get methods
 * decode those bytes again with NdrInputStream, so each getter should match the constructor that
 * built the value. On the wire, dump and load frame each attribute inside a mark holding the int
 * key and then the length-prefixed value, which lets a reader skip a value it does not keep.
 * Equality and hashing use the key alone.
 */
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class STAttribute
{
    /**
     * Encoded value bytes, or null after the protected constructor; the getters treat null and
     * zero length alike and return their default.
     */
    protected byte[] value = null;
    protected int key;

    public int getKey()
    {
        return key;
    }

    // Public - đính kèm thông tin lên gói gửi đi
    public void dump(NdrOutputStream out, boolean isDump) throws IOException
    {
        // The placeholder written by startMark is closed by dumpMarks after the value, so load can
        // jump to the end with skipMarks. With isDump false the key is still sent, but the value
        // goes out as a zero-length array.
        out.startMark();
        out.writeInt(key);
        if (isDump)
            out.writeBytes(value);
        else
            out.writeBytes(new byte[0]);
        out.dumpMarks();
    }

    public void dump(NdrOutputStream out) throws IOException
    {
        dump(out, true);
    }

    public long getLong()
    {
        // Long.MIN_VALUE marks no value or a failed read: a value built from an int holds only
        // four bytes, so readLong reaches end of stream and this sentinel comes back.
        long rc = Long.MIN_VALUE;

        try
        {
            if ((value != null) && (value.length > 0))
            {
                NdrInputStream in = new NdrInputStream(value);
                rc = in.readLong();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Equal by key alone, with the value ignored, and also equal to an Integer holding the same
     * key.
     */
    public boolean equals(Object obj) 
    {
        boolean rc = false;
    
        if (obj instanceof STAttribute)
        {
            if (key == ((STAttribute) obj).key)
            
                rc = true;
        }
        else if (obj instanceof Integer)
        {
            if (key == ((Integer) obj).intValue())
           
                rc = true;
        }
    
        return rc;
    }

    public int hashCode()
    {
        return key;
    }

    // Public - Đọc Attribute từ luồng
    public void load(NdrInputStream in, boolean storeValue)
        throws IOException
    {
        in.loadMark();
        key = in.readInt(); // Đọc key value 

        // Lưu giá trị khi cần thiết
        if (storeValue)
        value = in.readBytes(); // Đọc nội dung Value

        // Jumps to the end recorded by the mark. When storeValue is false the value bytes are
        // still unread, and without this skip the next read would start inside them.
        in.skipMarks();
    }

    // Public - Đọc giá trị Attribute dạng boolean
    public boolean getBoolean()
    {
        boolean ret = false;

        try
        {
            if ((value != null) && (value.length > 0))
            {
                NdrInputStream in = new NdrInputStream(value);
                ret = in.readBoolean();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    // Public - Đọc giá trị Attribute dạng chuỗi
    public String getString()
    {
        // Stays null when there is no value or the bytes do not decode; readUTF expects the
        // two-byte length that writeUTF puts in front.
        String ret = null;

        try
        {
            if ((value != null) && (value.length > 0))
            {
                NdrInputStream in = new NdrInputStream(value);
                ret = in.readUTF();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    // Public - Đọc giá trị Attribute dạng int
    public int getInt() 
    {
        // For example, a value from the boolean constructor holds one byte, so readInt fails, the
        // exception is printed and Integer.MIN_VALUE is returned.
        int rc = Integer.MIN_VALUE;

        try
        {
            if ((value != null) && (value.length > 0))
            {
                NdrInputStream in = new NdrInputStream(value);
                rc = in.readInt();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return rc;
    }

    public STAttribute(NdrInputStream in) throws IOException
    {
        load(in, true);
    }

    public STAttribute(int key, boolean value)
    {
        this.key = key;
        try
        {
            NdrOutputStream out = new NdrOutputStream();
            out.writeBoolean(value);
            this.value = out.toByteArray();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public STAttribute(int key, long value)
    {
        this.key = key;
        try
        {
            NdrOutputStream out = new NdrOutputStream();
            out.writeLong(value);
            this.value = out.toByteArray();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public STAttribute(int key, int value)
    {
        this.key = key;
        try
        {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(value);
            this.value = out.toByteArray();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public STAttribute(int key, String value)
    {
        this.key = key;
        try
        {
            NdrOutputStream out = new NdrOutputStream();
            out.writeUTF(value);
            this.value = out.toByteArray();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public STAttribute(int key, byte[] value)
    {
        this.key = key;
        // The caller's array is stored as is, not copied, and getValue hands that same array back.
        this.value = value;
    }

    protected STAttribute()
    {
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        // Decodes the value as a string whatever type it was built from, so a non-string value may
        // show as null or as unrelated text.
        ret.append("key:").append(key).append(" value:").append(getString());

        return ret.toString();
    }

    public byte[] getValue()
    {
        return value;
    }

}
