/*
 * Tracks one client's flow-test history: timestamps of fast events, other events and samples, a
 * window of recent round-trip times, an outstanding byte count, and status, mode and state values.
 * The record methods append the current clock time to their vectors. pruneExpired, run by
 * getNetFastEvents and getSampleCount, drops entries older than the settings' warningExpTime, so
 * those counts cover only a recent window. recordTime keeps at most MAX_SAMPLES times for
 * getAverageTime. Settings start null, so reset or setSettings must run before any counting call.
 */
package com.pelrara.sametime.appshare.host;

import java.util.Enumeration;
import java.util.Vector;

public class FlowTestClient {
    private FlowControlParameters settings;
    private Vector recentTimes;
    private Vector samples;
    private Vector otherEvents;
    private Vector fastEvents;
    private int state;
    private long lastTime;
    private int outstandingBytes;
    private int clientId;
    private int status;
    public static final int STATUS_THREE = 3;
    public static final int STATUS_TWO = 2;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_ZERO = 0;
    private int mode = 0;
    public static final int MODE_FOUR = 4;
    public static final int MODE_THREE = 3;
    public static final int MODE_TWO = 2;
    public static final int MODE_ONE = 1;
    public static final int MODE_ZERO = 0;
    /**
     * Caps only recentTimes; the samples vector is bounded by pruneExpired's expiry, not by this
     * count.
     */
    public static final int MAX_SAMPLES = 10;

    /**
     * The result can be negative: 1 fast and 3 other unexpired events give -2.
     */
    public int getNetFastEvents() {
        pruneExpired();
        return fastEvents.size() - otherEvents.size();
    }

    // Drops recorded events older than the warning expire time
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        int delta = getSettings().getWarningExpTime();
        Enumeration e = null;
        Long element = null;
        int age = 0;

        // Each vector is walked through a clone so that removing from the original does not
        // disturb the enumeration. An entry exactly warningExpTime ms old is dropped: with 5000,
        // an event 5000 ms old goes.
        e = ((Vector) fastEvents.clone()).elements();
        while (e.hasMoreElements()) {
            element = (Long) e.nextElement();
            age = (int) (now - element.longValue());
            if (age >= delta) {
                fastEvents.removeElement(element);
            }
        }

        e = ((Vector) otherEvents.clone()).elements();
        while (e.hasMoreElements()) {
            element = (Long) e.nextElement();
            age = (int) (now - element.longValue());
            if (age >= delta) {
                otherEvents.removeElement(element);
            }
        }

        e = ((Vector) samples.clone()).elements();
        while (e.hasMoreElements()) {
            element = (Long) e.nextElement();
            age = (int) (now - element.longValue());
            if (age >= delta) {
                samples.removeElement(element);
            }
        }
    }

    public int getSampleCount() {
        pruneExpired();
        return samples.size();
    }

    public void recordSample() {
        samples.addElement(new Long(System.currentTimeMillis()));
    }

    public void recordOtherEvent() {
        otherEvents.addElement(new Long(System.currentTimeMillis()));
    }

    public void recordFastEvent() {
        fastEvents.addElement(new Long(System.currentTimeMillis()));
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Returns the client to its starting counters for a new run with the given settings; clientId
     * and mode are kept.
     */
    public void reset(FlowControlParameters settings) {
        setStatus(STATUS_ZERO);
        setSettings(settings);
        setState(0);
        outstandingBytes = 0;
        lastTime = 0;
        fastEvents.removeAllElements();
        otherEvents.removeAllElements();
        samples.removeAllElements();
        recentTimes.removeAllElements();
    }

    public void markStatusTwo() {
        setStatus(STATUS_TWO);
    }

    public void markStatusThree() {
        setStatus(STATUS_THREE);
    }

    public void markStatusOne() {
        setStatus(STATUS_ONE);
    }

    /**
     * The counter is not clamped, so releasing more than was reserved leaves it negative.
     */
    public void releaseBytes(int size) {
        outstandingBytes -= size;
    }

    public void reserveBytes(int size) {
        outstandingBytes += size;
    }

    public long getLastTime() {
        return this.lastTime;
    }

    /**
     * Integer mean of the stored times: 100, 150 and 205 give 455 / 3 = 151, and an empty window
     * gives 0.
     */
    public int getAverageTime() {
        int toReturn = 0;
        int total = 0;
        Enumeration e = null;
        Integer time = null;

        e = recentTimes.elements();
        while (e.hasMoreElements()) {
            time = (Integer) e.nextElement();
            total += time.intValue();
        }
        if (recentTimes.size() > 0) {
            toReturn = total / recentTimes.size();
        }

        return toReturn;
    }

    public void recordTime(FlowSampleRecord record) {
        // lastTime is the local clock when the sample is recorded, not the record's timestamp.
        this.lastTime = System.currentTimeMillis();
        int time = (int) record.getTime();

        // Works as a sliding window: once ten times are held, the oldest at index 0 is dropped
        // before the new one is added.
        if (recentTimes.size() >= MAX_SAMPLES) {
            recentTimes.removeElementAt(0);
        }
        recentTimes.addElement(new Integer(time));
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public FlowControlParameters getSettings() {
        return settings;
    }

    public void setSettings(FlowControlParameters settings) {
        this.settings = settings;
    }

    public FlowTestClient(int clientId, int mode) {
        status = 0;
        this.clientId = 0;
        outstandingBytes = 0;
        lastTime = 0;
        state = 0;
        fastEvents = null;
        otherEvents = null;
        samples = null;
        recentTimes = null;
        settings = null;
        setClientId(clientId);
        setStatus(STATUS_ZERO);
        setMode(mode);
        fastEvents = new Vector();
        otherEvents = new Vector();
        samples = new Vector();
        recentTimes = new Vector();
    }
}
