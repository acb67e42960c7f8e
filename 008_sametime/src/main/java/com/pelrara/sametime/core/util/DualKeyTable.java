package com.pelrara.sametime.core.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A one-to-one table that looks up a value by its key and a key by its value.
 */
public class DualKeyTable
{
    private Hashtable m_byKey = new Hashtable();
    private Hashtable m_byValue = new Hashtable();

    public synchronized void put(Object key, Object value)
    {
        // Removing both old pairings first keeps the two maps inverse. Putting (a,2) over (a,1)
        // and (b,2) leaves only (a,2).
        removeKey(key);
        removeValue(value);
        // Hashtable throws NullPointerException for a null key or value.
        m_byKey.put(key, value);
        m_byValue.put(value, key);
    }

    public synchronized Object getValue(Object key)
    {
        return m_byKey.get(key);
    }

    public synchronized Object getKey(Object value)
    {
        return m_byValue.get(value);
    }

    /**
     * @return the value the key mapped to, or null
     */
    public synchronized Object removeKey(Object key)
    {
        Object value = m_byKey.remove(key);
        if (value != null)
            m_byValue.remove(value);
        return value;
    }

    /**
     * @return the key the value mapped to, or null
     */
    public synchronized Object removeValue(Object value)
    {
        Object key = m_byValue.remove(value);
        if (key != null)
            m_byKey.remove(key);
        return key;
    }

    public synchronized Enumeration keys()
    {
        // The enumeration reads the live table after the lock is released.
        return m_byKey.keys();
    }

    public synchronized void clear()
    {
        m_byKey.clear();
        m_byValue.clear();
    }
}
