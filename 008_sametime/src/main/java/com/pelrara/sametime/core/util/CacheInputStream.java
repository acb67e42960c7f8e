/*
 * Reads objects that a CacheOutputStream wrote as an int slot number. The object's bytes follow
 * only the first time a slot appears; later reads of that slot return the object kept in the
 * per-stream map. Subclasses supply deserializeObject, which must read exactly the bytes the
 * matching serializeObject wrote. The plain read methods pass through to the NDR stream without
 * touching the cache.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;
import java.util.HashMap;

public abstract class CacheInputStream <T> {
    
    private final NdrInputStream m_inStream;
    private final HashMap<Integer,T> m_cache;
    
    public CacheInputStream(NdrInputStream inStream) {
	m_inStream = inStream;
	m_cache = new HashMap<Integer,T>();
    }
   
    protected abstract T deserializeObject(NdrInputStream inStream) 
	throws IOException;
    
    /**
     * Whether an object follows is decided only by whether this reader has seen the slot, so reads
     * must follow the writer's exact order.
     */
    public T readCachedObject() throws IOException {
	Integer slot = m_inStream.readInt();
	T obj = m_cache.get(slot);
	if (obj == null) {
	    obj = deserializeObject(m_inStream);
	    m_cache.put(slot, obj);
	}
	return obj;
    }

    //Uncached reads straight from the underlying stream.
    public int read(byte[] b) throws IOException {
	return m_inStream.read(b);
    }
    public boolean readBoolean() throws IOException {
	return m_inStream.readBoolean();
    }
    public byte readByte() throws IOException {
	return m_inStream.readByte();
    }
    public short readShort() throws IOException {
	return m_inStream.readShort();
    }
    public int readInt() throws IOException {
	return m_inStream.readInt();
    }
    public long readLong() throws IOException {
	return m_inStream.readLong();
    }
    public float readFloat() throws IOException {
	return m_inStream.readFloat();
    }
    public double readDouble() throws IOException {
	return m_inStream.readDouble();
    }
    public String readUTF() throws IOException {
	return m_inStream.readUTF();
    }
    public byte[] readBytes() throws IOException {
	return m_inStream.readBytes();
    }
    public int position() {
	return m_inStream.position();
    }

    /**
     * Clearing the cache forgets every slot, so the writer must reset at the same point in the
     * stream.
     */
    public void reset() throws IOException {
	m_inStream.reset();
	m_cache.clear();
    }
}
