/*
 * Takes packets from data events, decodes them in place when a key is set, and hands each one to a
 * StreamParser kept per SSRC, which feeds the shared StreamRenderer. dataChanged is the entry
 * point: while not paused, only events whose source is the registered source go through
 * receivePacket. The streams table lives across packets and is emptied by reset. flushStreams,
 * setStreamsPaused and stopStreams walk every parser in it. setSource decides which events are
 * accepted from then on.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.DataEvent;
import com.pelrara.sametime.streamedmedia.event.DataEventListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;

import java.util.Enumeration;
import java.util.Hashtable;

public class StreamReceiver implements DataEventListener
{

    private StreamRenderer renderer = null;

    private boolean paused;

    private boolean started;

    private Hashtable streams;

    /**
     * Null means packets are parsed as received; a non-null codec is replaced, not reused, on each
     * setCipherKey call.
     */
    private FrameCodec cipher;

    private PlayerSinkListener sink;

    private PlayerSinkListener source;

    /**
     * Passed to the source and sink when they are attached; the constructor's argument overrides
     * the default of 5.
     */
    private int priority;

    private StreamStartListener startListener;

    static final private int IV_LEN = 8;

    /**
     * Packet layout under a key: a 12-byte header left as is, an 8-byte IV, then the payload run
     * through the codec.
     */
    static final private int HDR_LEN = 12;


    // Packets that do not come from the source are not processed.
    private void processPacket(byte[] packet, int len)
    {
    }

    private void receivePacket(byte[] packet, int len)
    {

        byte[] payload = null;
        byte[] iv = null;

        // Notify the listener when the first packet arrives.
        if (!this.started) {
            // Set before calling the listener and never cleared, even by reset, so onStreamStart
            // fires once per receiver. It fires on the first accepted packet, even if that packet
            // is then dropped as too short.
            started = true;
            startListener.onStreamStart();
        }


        try
        {
            // len is the valid length, while packet.length is the array size and may be larger.
            // Example: len 60 gives IV bytes 12..19 and a 40-byte payload from 20..59. If the
            // codec returns 40 bytes, they are written back at offset 12 and len becomes 52.
            if ((cipher != null) && (packet.length > HDR_LEN))
            {
                if (len <= IV_LEN + HDR_LEN)
                {
                    // Packets of 20 bytes or less carry nothing after the IV and are dropped
                    // silently.
                    return;
                }
                iv = new byte[IV_LEN];
                System.arraycopy(packet, HDR_LEN, iv, 0, IV_LEN);
                // The IV is fed to the codec before each payload, so every packet is processed
                // with its own IV.
                cipher.feed(iv);

                payload = new byte[len - (IV_LEN + HDR_LEN)];
                System.arraycopy(packet, HDR_LEN + IV_LEN, payload, 0, (len - (IV_LEN + HDR_LEN)));
                byte[] decrypted = cipher.process(payload);
                // copy the decrypted bytes back into the original array

                len = (HDR_LEN + decrypted.length);
                // Writing back in place leaves the header bytes untouched, so parseSsrc below
                // reads the SSRC from the original header but uses the new len.
                System.arraycopy(decrypted, 0, packet, HDR_LEN, (len - HDR_LEN));
            }
            else if (cipher != null)
            {
                // With a key set but an array of 12 bytes or fewer, the packet is only logged and
                // then parsed as it stands.
                System.out.println("**ERROR** - packet.length:" + packet.length);
            }

            // Get the parser for this stream, creating it on the first packet,
            // and let it parse the packet.

            StreamParser parser;
            // The SSRC is boxed as a Long so it can key the Hashtable; equal values map to the
            // same parser.
            Long ssrc = StreamParser.parseSsrc(packet, len);

            if (streams.containsKey(ssrc))
            {
                parser = (StreamParser)streams.get(ssrc);
            }
            else
            {
                // CREATE A NEW STREAM_PARSER
                parser = new StreamParser(ssrc, renderer);
                // One parser per SSRC, all sharing the renderer given at construction.
                streams.put(ssrc, parser);
            }
            parser.parsePacket(packet, len);
        }
        catch (Exception ex)
        {
            // Any failure in decoding or parsing is logged here, so a bad packet never reaches the
            // caller of dataChanged.
            System.out.println("StreamReceiver - exception...");
            ex.printStackTrace();
        }
    }




    public void dataChanged(DataEvent event)
    {
        if (paused)
        {
            // If we are paused, ignore all incoming packet events
        }
        else
        {
            // If this is a packet from the source, receive it,
            // otherwise hand it to processPacket
            if (event.getSource() == source)
            {
                // getStatus carries the byte count of the data, and the source check compares
                // references.
                receivePacket(event.getData(), event.getStatus());
            }
            else
            {

                processPacket(event.getData(), event.getStatus());
            }
        }
    }


    public void reset()
    {
        // Detaching through the setters notifies the old source and sink before dropping them. The
        // parsers are discarded without reset, and the paused and started flags stay as they are.
        setSource(null);
        setSink(null);
        setCipherKey((byte[])null);
        streams.clear();
    }

    public void disableRenderer()
    {
        if (null != renderer) {
            renderer.disable();
        }
    }

    public void enableRenderer()
    {
        if (null != renderer)
        {
            renderer.enable();
        }
    }

    public void flushStreams()
    {
        StreamParser sp = null;
        Enumeration e = streams.elements();
        while (e.hasMoreElements())
        {
            sp = (StreamParser)e.nextElement();
            sp.reset();
        }
    }

    public void resume()
    {
        paused = false;
    }

    /**
     * Passes the flag to every existing parser; parsers created later are not affected.
     */
    public void setStreamsPaused(boolean restart)
    {
        StreamParser sp = null;
        Enumeration e = streams.elements();
        while (e.hasMoreElements())
        {
            sp = (StreamParser)e.nextElement();
            sp.setPaused(restart);
        }
    }

    public void pause()
    {
        paused = true;
    }

    public void stopStreams()
    {
        StreamParser sp = null;
        Enumeration e = streams.elements();
        while (e.hasMoreElements())
        {
            sp = (StreamParser)e.nextElement();
            sp.stop();
        }
    }

    /**
     * A null key turns decoding off for the packets that follow.
     */
    public void setCipherKey(byte[] key)
    {
        if (key != null)
        {
            cipher = FrameCodec.create("RC2");
            cipher.putFrame(1, key);
        }
        else
        {
            cipher = null;
        }
    }

    public void setSink(PlayerSinkListener sink)
    {
        // The outgoing listener gets onEvent with this receiver, then the incoming one gets
        // onEventWithId with the priority, so replacing a sink notifies both in that order.
        if (this.sink != null)
        {
            this.sink.onEvent(this);
        }

        this.sink = sink;

        if (this.sink != null)
        {
            this.sink.onEventWithId(this, priority);
        }
    }

    public void setSource(PlayerSinkListener source)
    {
        if (this.source != null)
        {
            this.source.onEvent(this);
        }

        this.source = source;

        if (this.source != null)
        {
            this.source.onEventWithId(this, priority);
        }
    }


    public StreamReceiver(StreamRenderer renderer, StreamStartListener listener, int pri)
    {
        // Defaults are set first and then overwritten by the arguments below.
        this.startListener = null;
        this.priority = 5;
        source = null;
        sink = null;

        cipher = null;
        streams = new Hashtable();
        started = false;
        paused = false;

        this.renderer = renderer;
        startListener = listener;

        priority = pri;
    }
}
