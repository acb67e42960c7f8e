/*
 * Writes objects with back-references. The first time an equal object is written, it gets the next
 * slot number, and the slot is written followed by the object itself. Each later write of an equal
 * object emits only its slot. Subclasses supply serializeObject, and a CacheInputStream of the
 * same element type reads the result. The cache is keyed by equals and hashCode, so two objects
 * equal under those methods share a slot.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;
import java.util.HashMap;

public abstract class CacheOutputStream <T> {

    private final NdrOutputStream m_outStream;
    private final HashMap<T,Integer> m_cache;
    /**
     * Next slot to hand out. reset does not rewind it, which the reader tolerates because it keys
     * on whatever number it reads.
     */
    private int m_slot;

    public CacheOutputStream(NdrOutputStream outStream) {
	m_outStream = outStream;
	m_cache = new HashMap<T,Integer>();
	m_slot = 0;
    }
    
    protected abstract void serializeObject(NdrOutputStream outStream,T obj) 
	throws IOException;

    //Return true if the object was already in the cache, false if this
    //is the first time it has been written to the stream
    public boolean writeCachedObject(T obj) throws IOException {
	boolean foundInCache;
	
	Integer slot = m_cache.get(obj);
	if (slot == null) {
	    slot = m_slot++;
	    // The object is stored before it is serialized, so the slot stays cached even if
	    // serializeObject throws.
	    m_cache.put(obj, slot);
	    m_outStream.writeInt(slot);
	    serializeObject(m_outStream,obj);
	    foundInCache = false;
	} else {
	    m_outStream.writeInt(slot);
	    foundInCache = true;
	}
	
	return foundInCache;
    }

    //Uncached writes straight to the underlying stream.
    public void write(byte[] b) throws IOException {
	m_outStream.write(b);
    }
    
    public void writeBoolean(boolean v) throws IOException {
	m_outStream.writeBoolean(v);
    }
    public void writeByte(int v) throws IOException {
	m_outStream.writeByte(v);
    }
    public void writeShort(int v) throws IOException {
	m_outStream.writeShort(v);
    }
    public void writeInt(int v) throws IOException {
	m_outStream.writeInt(v);
    }
    public void writeLong(long v) throws IOException {
	m_outStream.writeLong(v);
    }
    public void writeFloat(float v) throws IOException {
	m_outStream.writeFloat(v);
    }
    public void writeDouble(double v) throws IOException {
	m_outStream.writeDouble(v);
    }
    public void writeUTF(String s) throws IOException {
	m_outStream.writeUTF(s);
    }
    public void writeBytes(byte[] b) throws IOException {
	m_outStream.writeBytes(b);
    }
    public int size() {
	return m_outStream.size();
    }
    public int position() {
	return m_outStream.position();
    }
    public byte[] toByteArray() {
	return m_outStream.toByteArray();
    }
    /**
     * Clears the buffered output and the cache together, so a following write of a known object
     * writes its data again.
     */
    public void reset() {
	m_outStream.reset();
	m_cache.clear();
    }
}
