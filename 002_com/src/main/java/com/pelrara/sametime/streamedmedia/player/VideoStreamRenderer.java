/*
 * Decodes incoming video packets into frames and hands them to a render component, while a
 * background watchdog thread reports when frames stop arriving. receiveData prunes late data from
 * every stream queue whenever the key changes, then passes the packet to the base class.
 * renderData looks up or creates a MediaFrameDecoder per key, decodes, and pushes width, height
 * and planes to the component. renderData resets idleTicks and clears stalled, while the watchdog
 * thread increments idleTicks and sets stalled, so both threads share those fields; startWatchdog
 * starts that thread and clearStreams stops and joins it.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.VideoRenderComponent;
import com.pelrara.sametime.streamedmedia.VideoSink;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* VideoStreamRenderer is a StreamRenderer which implements a generic video decoder. A VideoStreamRenderer takes stream data via the renderData(...) method,
* decodes it with a per-stream MediaFrameDecoder and passes the decoded frames to the video component.
*/

public class VideoStreamRenderer extends StreamRenderer implements Runnable
{
    private Thread watchdog;

    private long currentTimestamp = 0;

    private int idleTicks;

    private boolean stalled;

    private boolean running;

    private VideoSink sink;

    private VideoRenderComponent videoComponent;

    /**
     * Decoders keyed by the Long passed to renderData; an entry is created the first time a key is
     * seen and is not removed here, so each key keeps its own decoding state across packets.
     */
    private Hashtable decoders;

    private MediaEventSink controller;

    private int droppedFrames = 0;

    private int pendingFrames = 0;

    private long lastTimestamp = 0;

    /**
     * Only this payload type gets a decoder; renderData logs and drops any other type before
     * decoding.
     */
    private static final byte PAYLOAD_TYPE_VIDEO = 0x22;

    /**
     * At one tick per 200 ms period, 15 idle ticks is about 3 seconds without a dispatched frame
     * before event 11 is sent.
     */
    private static final int STALL_TICKS = 15;

    private static final long WATCHDOG_PERIOD_MS = 200;

    private static final int MIN_DELAY = 50;

    private static final int MAX_DELAY = 90;

    public void run()
    {
        try
        {
            while (running)
            {
                Thread.sleep(WATCHDOG_PERIOD_MS);
                if (false == running)
                {
                    return;
                }

                // Event 11 is sent once per stall, because stalled stays true until renderData
                // dispatches a frame and sends event 10.
                if (!stalled && (idleTicks >= STALL_TICKS))
                {
                    stalled = true;
                    // 11: stream stalled
                    MediaControllerEvent event = new MediaControllerEvent(11, controller);
                    controller.handleEvent(event);
                    event = null;
                }

                idleTicks++;
            }

            return;
        }
        catch (InterruptedException ie)
        {}
    }

    public void clearStreams()
    {
        super.clearStreams();

        if (null != videoComponent)
        {
            videoComponent.releaseAll();
            videoComponent = null;
        }

        if (null != watchdog)
        {
            try
            {
                // Clearing running and then joining waits for the watchdog to wake from its
                // current sleep, up to one 200 ms period.
                running = false;
                watchdog.join();
                watchdog = null;
            }
            catch (InterruptedException e)
            { /* NO MATTER */
            }
        }
    }

    public synchronized void setVisibleComponent(Component component)
    {
        videoComponent = (VideoRenderComponent) component;
    }

    protected synchronized void renderData(byte payloadType, boolean m, Long timestamp, int markerBit, long ssrc, byte[] data, int offset, int length)
    {
        MediaFrameDecoder decoder = null;
        int status = MediaFrameDecoder.STATUS_OK;

        if (true == decoders.containsKey(timestamp))
        {
            decoder = (MediaFrameDecoder) decoders.get(timestamp);
        }
        else
        {
            switch (payloadType)
            {
                case PAYLOAD_TYPE_VIDEO:
                    decoder = new ImageStreamDecoder(sink);
                    decoders.put(timestamp, decoder);
                    break;

                default:
                    System.out.println("VideoStreamRenderer: unsupported payload type t:" + payloadType);
                    return;
            }
        }

        //
        // Perform decoding
        //
        status = decoder.decode(data, offset, length, ssrc, markerBit, m);

        // By this point decoding has already updated the decoder's state; when the base class's
        // enabled flag is true, the result is not dispatched.
        if (true == super.enabled)
        {
            return;
        }

        //
        // Dispatch a decoded frame
        //
        if (MediaFrameDecoder.STATUS_PARTIAL == status)
        {
            // Anytime we get a frame, reset the idle counter and
            // reset the stalled condition if necessary.
            idleTicks = 0;

            // A frame under a new key replaces currentTimestamp only once its decoder reports no
            // pending bytes; otherwise this packet shows nothing.
            if (timestamp != currentTimestamp)
            {
                if (0 == decoder.getPendingBytes())
                {
                    currentTimestamp = timestamp;
                }
                else
                {
                    // We are waiting on an incomplete frame.
                    // Our decoder seems to think it needs more data.
                    return;
                }
            }

            if (true == stalled)
            {
                stalled = false;
                // 10: stream recovered
                MediaControllerEvent event = new MediaControllerEvent(10, controller);
                controller.handleEvent(event);
                event = null;
            }

            // Without a component, the stall state is still updated but nothing is drawn.
            if (null != videoComponent)
            {
                videoComponent.setFrame(decoder.getWidth(), decoder.getHeight(), decoder.getPlanes());
            }
        }
    }

    public void receiveData(byte payloadType, boolean m, Long timstamp, int markerBit, long ssrc, byte[] data, int offset, int length)
    {
        // Pruning runs once per change of key rather than per packet; the Long is unboxed and
        // compared by value.
        if (timstamp != lastTimestamp)
        {
            long delay = 0;
            StreamQueue queue = null;

            if (super.streams.containsKey(timstamp))
            {
                queue = (StreamQueue) super.streams.get(timstamp);
                delay = queue.getDelay();
            }
            else
            {
                // A key with no queue yet uses jitterDepth times bufferSize as its delay.
                delay = (long) jitterDepth * bufferSize;
            }

            // The threshold is that delay minus 200 per buffer. For example, with jitterDepth 300
            // and bufferSize 2, a new key gives 600 − 400 = 200, which is passed to discardLate on
            // every queue.
            delay = delay - (WATCHDOG_PERIOD_MS * bufferSize);

            Enumeration enumVals = super.streams.elements();
            while (enumVals.hasMoreElements())
            {
                queue = (StreamQueue) enumVals.nextElement();
                queue.discardLate(delay);
            }

            lastTimestamp = timstamp;
        }

        super.receiveData(payloadType, m, timstamp, markerBit, ssrc, data, offset, length);
    }

    public void startWatchdog(int overallStreamBufferLevel)
    {
        // Reconfigures on every call, but the thread is created only when none exists, so repeated
        // calls never start a second watchdog.
        super.configure(overallStreamBufferLevel, MIN_DELAY, MAX_DELAY);

        if (null == watchdog)
        {
            running = true;
            watchdog = new Thread(this);
            watchdog.setName("VideoStreamRenderer - Stream Watchdog");
            watchdog.start();
        }
    }

    public VideoStreamRenderer(MediaEventSink _controller, VideoSink _sink)
    {
        controller = null;
        videoComponent = null;
        droppedFrames = 0;
        pendingFrames = 0;
        running = false;
        watchdog = null;
        idleTicks = 0;
        // Starting as stalled makes the first dispatched frame send event 10.
        stalled = true;

        sink = null;
        controller = _controller;

        decoders = new Hashtable();

        if (_sink != null)
        {
            sink = _sink;
        }
        else
        {
            // Without a supplied sink an H263Decoder is used, and every ImageStreamDecoder created
            // in renderData shares this sink.
            sink = new H263Decoder(true);
        }
    }
}
