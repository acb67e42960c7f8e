package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * An attribute that may travel without its content: an existential attribute has no value, its
 * presence is the information; a value longer than the receiver accepts is sent as its size alone,
 * and the receiver asks for the content when it needs it.
 *
 * <p>On the wire it is an STAttribute (key and content in a mark) followed, inside the same mark,
 * by the actual size of the value and the existential flag, so an STAttribute reader can read it
 * too.</p>
 */
public class STExtendedAttribute extends STAttribute
{
    /**
     * Computed from the value when the attribute is built here. When read from a stream it is
     * whatever the sender wrote, even if the content was left out.
     */
    private int actualSize;
    private boolean existential;

    /**
     * An existential attribute: a key with no value.
     */
    public STExtendedAttribute(int key)
    {
        this.key = key;
        // An empty value, not null, so the content is written as zero bytes and actualSize stays
        // 0.
        value = new byte[0];
        existential = true;
    }

    public STExtendedAttribute(NdrInputStream in) throws IOException
    {
        // The fields are read in the order dump writes them.
        in.loadMark();
        key = in.readInt();
        value = in.readBytes();
        actualSize = in.readInt();
        existential = in.readBoolean();
        in.skipMarks();
    }

    public STExtendedAttribute(int key, boolean value)
    {
        super(key, value);
        // Set after super has stored the value, so the size is that of the stored value.
        setActualSize();
    }

    public STExtendedAttribute(int key, long value)
    {
        super(key, value);
        setActualSize();
    }

    public STExtendedAttribute(int key, int value)
    {
        super(key, value);
        setActualSize();
    }

    public STExtendedAttribute(int key, String value)
    {
        super(key, value);
        setActualSize();
    }

    public STExtendedAttribute(int key, byte[] value)
    {
        super(key, value);
        setActualSize();
    }

    private void setActualSize()
    {
        // A null value counts as size 0.
        actualSize = (value == null) ? 0 : value.length;
    }

    public boolean isExistential()
    {
        return existential;
    }

    /**
     * The size of the value, also when the content was left out on the way here.
     */
    public int getActualSize()
    {
        return actualSize;
    }

    /**
     * Writes the attribute, leaving out the content when it is longer than maxSize; a maxSize of 0
     * writes the content whatever its size.
     */
    public void dump(NdrOutputStream out, int maxSize) throws IOException
    {
        out.startMark();
        out.writeInt(key);
        // With maxSize 100, a 250-byte value is written as zero bytes, and actualSize still
        // carries 250. A null value is written as zero bytes too.
        if (value != null && (maxSize == 0 || value.length <= maxSize))
            out.writeBytes(value);
        else
            out.writeBytes(new byte[0]);
        out.writeInt(actualSize);
        out.writeBoolean(existential);
        out.dumpMarks();
    }

    public void dump(NdrOutputStream out) throws IOException
    {
        dump(out, 0);
    }
}
