/*
 * Keeps the per-stream state for one stream id. The media type, multicast address and port are
 * fixed at construction. Four Hashtables are keyed by Integer slot or transport number: two hold
 * Boolean flags, one holds a StreamSource and one holds a ScheduledTimer. Lookups of absent keys
 * return false or null and do not throw.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.util.ScheduledTimer;

import java.util.Enumeration;
import java.util.Hashtable;

public class StreamEntry {
    private int channel = 0;
    private String label = null;
    private int mode = 0;
    /**
     * Backs isActive and setActive.
     */
    private Hashtable mutedFlags;
    /**
     * Backs isAllowed and setAllowed.
     */
    private Hashtable enabledFlags;
    /**
     * One StreamSource per transport number.
     */
    private Hashtable pairs;
    /**
     * One ScheduledTimer per slot; the clearing methods stop a timer before they drop it.
     */
    private Hashtable sessions;

    /**
     * Stops every timer before clearing the table, so no timer that has been removed keeps
     * running.
     */
    public void closeAll() {
        for (Enumeration enumeration = sessions.elements(); enumeration.hasMoreElements(); ((ScheduledTimer)enumeration.nextElement()).stop());
        sessions.clear();
    }

    /**
     * An unknown slot is ignored.
     */
    public void clearTimer(int slot) {
        ScheduledTimer scheduledtimer = null;
        // Keys are boxed anew on each call; Hashtable compares keys with equals, so new Integer(3)
        // finds an entry stored under another new Integer(3).
        Integer key = new Integer(slot);
        if (sessions.containsKey(key)) {
            scheduledtimer = (ScheduledTimer)sessions.get(key);
            scheduledtimer.stop();
            sessions.remove(key);
        }
    }

    public Enumeration getSessions() {
        return sessions.elements();
    }

    public ScheduledTimer getTimer(int slot) {
        Integer key = new Integer(slot);
        ScheduledTimer scheduledtimer = null;
        if (sessions.containsKey(key)) scheduledtimer = (ScheduledTimer)sessions.get(key);
        return scheduledtimer;
    }

    /**
     * Replaces any timer already in the slot without stopping it; a null timer throws
     * NullPointerException because Hashtable rejects null values.
     */
    public void setTimer(int slot, ScheduledTimer scheduledtimer) {
        sessions.put(new Integer(slot), scheduledtimer);
    }

    public void clearPairs() {
        pairs.clear();
    }

    public void clearSource(int transport) {
        Integer key = new Integer(transport);
        if (pairs.containsKey(key)) pairs.remove(key);
    }

    public Enumeration getPairs() {
        return pairs.elements();
    }

    public StreamSource getSource(int transport) {
        Integer key = new Integer(transport);
        StreamSource streamsourcepair = null;
        if (pairs.containsKey(key)) streamsourcepair = (StreamSource)pairs.get(key);
        return streamsourcepair;
    }

    /**
     * Replaces any source already stored for the transport; a null source throws
     * NullPointerException.
     */
    public void setSource(int transport, StreamSource streamsourcepair) {
        pairs.put(new Integer(transport), streamsourcepair);
    }

    /**
     * A transport that was never set reads as not allowed.
     */
    public boolean isAllowed(int transport) {
        Integer key = new Integer(transport);
        boolean allowed = false;
        if (enabledFlags.containsKey(key)) allowed = ((Boolean)enabledFlags.get(key)).booleanValue();
        return allowed;
    }

    public void setAllowed(int transport, boolean allowed) {
        enabledFlags.put(new Integer(transport), new Boolean(allowed));
    }

    /**
     * Reads mutedFlags; a transport that was never set reads as inactive.
     */
    public boolean isActive(int transport) {
        Integer key = new Integer(transport);
        boolean active = false;
        if (mutedFlags.containsKey(key)) active = ((Boolean)mutedFlags.get(key)).booleanValue();
        return active;
    }

    public void setActive(int transport, boolean active) {
        mutedFlags.put(new Integer(transport), new Boolean(active));
    }

    public int getPort() {
        return mode;
    }

    public String getMulticastAddress() {
        return label;
    }

    public int getMediaType() {
        return channel;
    }

    public Integer getStreamId() {
        return streamId;
    }

    /**
     * Stores the values that getStreamId, getMediaType, getMulticastAddress and getPort return; no
     * method changes them later.
     */
    public StreamEntry(Integer id, int mediaType, String multicastAddress, int port) {
        streamId = null;
        mutedFlags = new Hashtable();
        enabledFlags = new Hashtable();
        pairs = new Hashtable();
        sessions = new Hashtable();
        streamId = id;
        channel = mediaType;
        label = multicastAddress;
        mode = port;
    }

    private Integer streamId = null;
}
