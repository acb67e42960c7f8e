package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A watched group: the sessions watching it and the invisible session that watches its members.
 */
public class WioGroup implements Dumpable
{
    private STGroup m_group;
    /**
     * Each owner id is both key and value, so the table works as a set.
     */
    private Hashtable m_watchingSessions = new Hashtable(3);
    private Integer m_invisibleSessionId;

    public WioGroup(STGroup group)
    {
        m_group = group;
    }

    public STGroup getSTGroup()
    {
        return m_group;
    }

    public void addWatch(Integer ownerId)
    {
        // Adding the same owner twice keeps one entry, so a single removeWatch ends that watch.
        m_watchingSessions.put(ownerId, ownerId);
    }

    public void removeWatch(Integer ownerId)
    {
        m_watchingSessions.remove(ownerId);
    }

    public boolean isWatched(Integer ownerId)
    {
        return null != m_watchingSessions.get(ownerId);
    }

    public boolean isWatched()
    {
        // True while at least one owner watches the group.
        return !m_watchingSessions.isEmpty();
    }

    public Enumeration getWatchingSessions()
    {
        // The elements are the owner ids.
        return m_watchingSessions.elements();
    }

    public void setInvisibleSession(Integer sessionId)
    {
        m_invisibleSessionId = sessionId;
    }

    /**
     * Null until setInvisibleSession is called.
     */
    public Integer getInvisibleSessionId()
    {
        return m_invisibleSessionId;
    }

    /** Writes the group's watch type, then its id, as WioObject does for users. */
    public void dumpToStream(NdrOutputStream out) throws IOException
    {
        out.writeShort(WatchedObjectsFactory.TYPE_GROUP);
        m_group.getId().dump(out);
    }
}
