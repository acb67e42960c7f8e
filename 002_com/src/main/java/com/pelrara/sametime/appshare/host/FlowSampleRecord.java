/*
 * Holds one flow-test sample, either decoded from a received payload or built directly from a
 * user, sample id and delay. The payload constructor reads a big-endian layout and sets time to
 * the local receive clock minus the embedded timestamp. compareTo orders records by that time for
 * sorting.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.util.Sortable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class FlowSampleRecord implements FlowSample, Sortable {
    private FlowTestClient client;
    private long time;
    private long timestamp;
    private int length;
    private int sampleId;
    private int kind;
    private int user = 0;

    @Override
	public int compareTo(Sortable sample) {
        // Returns the other record's time minus this one's, so a record with time 300 compared to
        // one with 100 gives -200. This record therefore compares as less than records with
        // smaller times.
        return (int) (((FlowSampleRecord) sample).getTime() - getTime());
    }

    public FlowTestClient getClient() {
        return client;
    }

    public void setClient(FlowTestClient client) {
        this.client = client;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSampleId(int id) {
        this.sampleId = id;
    }

    public int getSampleId() {
        return sampleId;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public int getUser() {
        return user;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public FlowSampleRecord(byte[] payload, int user) {
        long receiveTime;
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        kind = 0;
        sampleId = length = 0;
        this.timestamp = 0;
        this.time = 0;
        this.client = null;
        // The receive time is taken before parsing, so decoding time is not counted in the result.
        receiveTime = System.currentTimeMillis();
        try {
            byteArrayInputStream = new ByteArrayInputStream(payload);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            setUser(user);
            // After the skipped first byte the layout is sampleId (4), length (4), timestamp (8)
            // and kind (4), 21 bytes in all. If the payload is shorter, the read that runs out
            // throws, the empty catch keeps the fields read so far, and time stays 0.
            dataInputStream.skip(1);
            setSampleId(dataInputStream.readInt());
            setLength(dataInputStream.readInt());
            setTimestamp(dataInputStream.readLong());
            setKind(dataInputStream.readInt());
            // Round-trip time measured from the embedded send timestamp
            setTime(receiveTime - getTimestamp());
        } catch (Exception e) {
        }
    }

    /**
     * Builds a record without a payload: delay is stored as the timestamp, while time, length and
     * kind stay 0 and client stays null.
     */
    public FlowSampleRecord(int user, int sampleId, int delay) {
        kind = 0;
        this.sampleId = length = 0;
        this.timestamp = 0;
        this.time = 0;
        this.client = null;
        setUser(user);
        setSampleId(sampleId);
        setTimestamp((long) delay);
    }
}
