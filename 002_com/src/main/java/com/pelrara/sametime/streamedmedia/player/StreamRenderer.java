/*
 * Base class for media renderers. receiveData either renders a chunk at once through renderData,
 * which subclasses override, or, once configure has set a jitter depth, copies it into a
 * StreamQueue kept per SSRC. A queue is created on the first data from an SSRC, using the depth,
 * limits and ScaledClock current at that moment. Queues leave the table on timeout or
 * clearStreams, and the bulk methods walk every queue in it.
 */
package com.pelrara.sametime.streamedmedia.player;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base renderer class for media streams. This class is to be sub-classed
 * to render specific media types.
 *
 */
public class StreamRenderer implements SampleListener, PacketSink
{

    // Whether we are currently enabled or not
    protected boolean enabled;

    /**
     * Built by configure from the buffer size and handed to each queue created afterwards; null
     * until configure runs.
     */
    protected ScaledClock decoder;

    // Queues of the streams, keyed by SSRC
    protected Hashtable streams;

    protected int bufferSize;

    protected int maxStreams;

    /**
     * Zero means no queueing; it stays zero until configure is called.
     */
    protected int jitterDepth = 0;

    public StreamRenderer()
    {
        maxStreams = 0;
        bufferSize = 0;
        streams = new Hashtable();
        decoder = null;
        enabled = false;
    }

    public void flushStreams()
    {
        StreamQueue q = null;

        Enumeration e = streams.elements();

        while (e.hasMoreElements())
        {
            q = (StreamQueue)e.nextElement();
            q.reset();
        }
    }

    public void setStreamsPaused(boolean restart)
    {
        StreamQueue q = null;

        Enumeration e = streams.elements();

        while (e.hasMoreElements())
        {
            q = (StreamQueue)e.nextElement();
            q.restart(restart);
        }
    }

    /**
     * Calls pause on each queue; stopping and removing the queues is done by clearStreams.
     */
    public void stopStreams()
    {
        StreamQueue q = null;

        Enumeration e = streams.elements();

        while (e.hasMoreElements())
        {
            q = (StreamQueue)e.nextElement();
            q.pause();
        }
    }

    // Sample callback, passed on to the queue of the stream
    public void onSample(Long ssrc, int elapsed)
    {
        StreamQueue q = null;

        // Samples for an SSRC with no queue, for example after a timeout, are ignored.
        if (streams.containsKey(ssrc))
        {
            q = (StreamQueue)streams.get(ssrc);
            q.onSample(ssrc, elapsed);
        }
    }

    public void disable()
    {
        enabled = false;
    }

    public void enable()
    {
        enabled = true;
    }

    public void onTimeout(Long ssrc)
    {
        // Removes the queue without stopping it; a later packet from the same SSRC creates a new
        // one.
        streams.remove(ssrc);
    }

    // Packet callback
    public void onPacket(byte payloadType,
                         boolean marker,
                         Long ssrc,
                         int seq,
                         long timeStamp,
                         byte[] payload)
    {
        // Renders the whole payload except its last 4 bytes, starting at offset 0: a 104-byte
        // payload renders 100 bytes.
        renderData(payloadType, marker, ssrc, seq, timeStamp, payload, 0, payload.length - 4);
    }

    /**
     * Synchronized, so calls on one renderer instance render one chunk at a time.
     */
    synchronized protected void renderData(byte payloadType,
                                           boolean marker,
                                           Long ssrc,
                                           int seq,
                                           long timeStamp,
                                           byte[] payload,
                                           int offset,
                                           int len)
    {
        System.out.println("StreamRenderer: derived class should render data");
    }


    public void receiveData(byte payloadType,
                            boolean marker,
                            Long ssrc,
                            int seq,
                            long timeStamp,
                            byte[] payload,
                            int offset,
                            int len)
    {
        StreamQueue q;

        // If no jitter buffer, just invoke the playback callback directly.
        if (this.jitterDepth == 0)
        {
            renderData(payloadType,
                       marker,
                       ssrc,
                       seq,
                       timeStamp,
                       payload,
                       offset,
                       len);
            return;
        }

        if (streams.containsKey(ssrc))
        {
            q = (StreamQueue)streams.get(ssrc);
        }
        else
        {
            // The depth, limits and SSRC are passed as values. The decoder is passed as the
            // current ScaledClock reference, and a later configure replaces only the field, not
            // the object given here.
            q = new StreamQueue(jitterDepth,
                                maxStreams,
                                bufferSize,
                                decoder,
                                ssrc,
                                this);
            streams.put(ssrc, q);
        }

        // The copy keeps 4 spare bytes at its end
        byte[] copy = new byte[len + 4];
        // The queue holds its own array, so later changes to the caller's payload array do not
        // affect queued data.
        System.arraycopy(payload, offset, copy, 0, len);
        q.enqueue(payloadType, marker, seq, timeStamp, copy);
    }


    public void clearStreams()
    {
        StreamQueue q = null;
        Enumeration e = null;
        e = streams.elements();

        while (e.hasMoreElements())
        {
            q = (StreamQueue)e.nextElement();
            // Each queue is stopped before the table is emptied, unlike in onTimeout.
            q.stop();
        }

        // Empty the stream table
        streams.clear();
    }

    public void configure(int newDepth, int newSize, int newBufferSize)
    {
        // A depth of 0 falls back to 10, so any call to configure turns queueing on. For example,
        // configure(0, 4, 8000) sets depth 10, max streams 4 and buffer size 8000.
        if (0 == newDepth)
        {
            // default
            newDepth = 10;
        }

        if (newDepth != 0)
        {
            this.jitterDepth = newDepth;
            this.maxStreams = newSize;
            this.bufferSize = newBufferSize;

            decoder = new ScaledClock(newBufferSize);
        }
    }

}        // StreamRenderer
