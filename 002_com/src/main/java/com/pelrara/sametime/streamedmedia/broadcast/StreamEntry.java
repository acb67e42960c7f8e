package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.util.ScheduledTimer;

import java.util.Enumeration;
import java.util.Hashtable;

public class StreamEntry {
    private int channel = 0;
    private String label = null;
    private int mode = 0;
    private Hashtable mutedFlags;
    private Hashtable enabledFlags;
    private Hashtable pairs;
    private Hashtable sessions;

    public void closeAll() {
        for (Enumeration enumeration = sessions.elements(); enumeration.hasMoreElements(); ((ScheduledTimer)enumeration.nextElement()).stop());
        sessions.clear();
    }

    public void clearTimer(int i) {
        ScheduledTimer scheduledtimer = null;
        Integer integer = new Integer(i);
        if (sessions.containsKey(integer)) {
            scheduledtimer = (ScheduledTimer)sessions.get(integer);
            scheduledtimer.stop();
            sessions.remove(integer);
        }
    }

    public Enumeration getSessions() {
        return sessions.elements();
    }

    public ScheduledTimer getTimer(int i) {
        Integer integer = new Integer(i);
        ScheduledTimer scheduledtimer = null;
        if (sessions.containsKey(integer)) scheduledtimer = (ScheduledTimer)sessions.get(integer);
        return scheduledtimer;
    }

    public void setTimer(int i, ScheduledTimer scheduledtimer) {
        sessions.put(new Integer(i), scheduledtimer);
    }

    public void clearPairs() {
        pairs.clear();
    }

    public void clearSource(int i) {
        Integer integer = new Integer(i);
        if (pairs.containsKey(integer)) pairs.remove(integer);
    }

    public Enumeration getPairs() {
        return pairs.elements();
    }

    public StreamSource getSource(int i) {
        Integer integer = new Integer(i);
        StreamSource streamsourcepair = null;
        if (pairs.containsKey(integer)) streamsourcepair = (StreamSource)pairs.get(integer);
        return streamsourcepair;
    }

    public void setSource(int i, StreamSource streamsourcepair) {
        pairs.put(new Integer(i), streamsourcepair);
    }

    public boolean isAllowed(int i) {
        Integer integer = new Integer(i);
        boolean flag = false;
        if (enabledFlags.containsKey(integer)) flag = ((Boolean)enabledFlags.get(integer)).booleanValue();
        return flag;
    }

    public void setAllowed(int i, boolean flag) {
        enabledFlags.put(new Integer(i), new Boolean(flag));
    }

    public boolean isActive(int i) {
        Integer integer = new Integer(i);
        boolean flag = false;
        if (mutedFlags.containsKey(integer)) flag = ((Boolean)mutedFlags.get(integer)).booleanValue();
        return flag;
    }

    public void setActive(int i, boolean flag) {
        mutedFlags.put(new Integer(i), new Boolean(flag));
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

    public StreamEntry(Integer integer, int i, String s, int j) {
        streamId = null;
        mutedFlags = new Hashtable();
        enabledFlags = new Hashtable();
        pairs = new Hashtable();
        sessions = new Hashtable();
        streamId = integer;
        channel = i;
        label = s;
        mode = j;
    }

    private Integer streamId = null;
}
