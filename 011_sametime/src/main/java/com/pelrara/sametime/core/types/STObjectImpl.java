/*
 * Base for objects identified by an STId that also carry a name and a description. load reads
 * those three fields in the same order that dump writes them, so the two methods must change
 * together. Equality and hash code come only from the id, so the id must be set before either is
 * used. That includes toString, because its Object.toString part calls hashCode.
 */
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Base class that implements the most of the object's funcionality.
 *
 */
public abstract class STObjectImpl implements STObject
{
    private STId id;
    private String name;
    private String desc;

    protected void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void dump(NdrOutputStream out) throws IOException
    {
        id.dump(out);
        // writeUTF needs a non-null name and desc here.
        out.writeUTF(name);
        out.writeUTF(desc);
    }

    public boolean equals(Object obj)
    {
        boolean ret = false;

        // Another STObject is compared by its id; anything else, such as a bare STId, is passed
        // straight to the id's equals.
        if (obj instanceof STObject)
            ret = id.equals(((STObject) obj).getId());
        else
            ret = id.equals(obj);

        return ret;
    }

    protected void load(NdrInputStream in) throws IOException
    {
        id = new STId(in);
        name = in.readUTF();
        desc = in.readUTF();
    }

    protected void setDesc(String nd)
    {
        desc = nd;
    }

    public String getDesc()
    {
        return desc;
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public STObjectImpl(NdrInputStream in) throws IOException
    {
        load(in);
    }

    public STObjectImpl(STId id, String name, String desc)
    {
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toString());
        buffer.append(" name = ");
        buffer.append(name);
        buffer.append(" id = {");
        buffer.append(id);
        buffer.append("} ");
        buffer.append(" desc = ");
        buffer.append(desc);

        return buffer.toString();
    }

    protected void setId(STId id)
    {
        this.id = id;
    }

    public STId getId()
    {
        return id;
    }
}
