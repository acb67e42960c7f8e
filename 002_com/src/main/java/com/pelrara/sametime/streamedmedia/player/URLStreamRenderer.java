package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stream renderer for the web pages a broadcast sends: each packet holds one or more UTF strings
 * (two-byte length first), each handed to the URL component. A watchdog fires a stream timeout
 * event (11) after about 60 seconds without data, and event 10 when data comes again.
 */
public class URLStreamRenderer extends StreamRenderer implements Runnable
{
    /**
     * The watchdog ticks every 200 ms. 300 ticks is 200 × 300 = 60 000 ms, the 60 seconds of
     * silence before event 11.
     */
    private static final int SLEEP_MS = 200;
    private static final int WATCHDOG_THRESHOLD = 300;
    private static Diagnostic log = Diagnostic.getDiagnostic(URLStreamRenderer.class.getName());

    private StreamURLComponent urlComponent = null;
    private MediaEventHandler2 controller = null;
    private Thread watchdog = null;
    private boolean running = false;
    private int idleTicks = 0;
    /**
     * Starting true means no timeout is raised before the first data, and the first data raises
     * event 10.
     */
    private boolean watchdogFired = true;

    public void run()
    {
        try
        {
            while (running)
            {
                Thread.sleep(SLEEP_MS);
                // Checked again after the sleep, so a clearStreams during the sleep ends the loop
                // without a late event.
                if (!running)
                {
                    return;
                }
                // Fires once per silence; renderData clears the flag when data comes again.
                if (!watchdogFired && idleTicks >= WATCHDOG_THRESHOLD)
                {
                    watchdogFired = true;
                    controller.handleEvent(new MediaControllerEvent(11, controller));
                }
                idleTicks++;
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public void clearStreams()
    {
        super.clearStreams();
        if (null != urlComponent)
        {
            urlComponent.shutdown();
            urlComponent = null;
        }
        if (watchdog != null)
        {
            try
            {
                // running is cleared before the join so the watchdog leaves its loop.
                running = false;
                watchdog.join();
                watchdog = null;
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void setVisibleComponent(Component component)
    {
        urlComponent = (StreamURLComponent)component;
    }

    protected synchronized void renderData(byte payloadType, boolean inSync, Long ssrc, int seq,
                                           long markTime, byte[] data, int offset, int length)
    {
        if (true == super.enabled)
        {
            return;
        }
        int pos = offset;
        try
        {
            // Each field is a two-byte big-endian length followed by that many bytes. The loop
            // ends when fewer than two bytes are left. For example, bytes 00 03 'a' 'b' 'c' give
            // "abc" and move pos on by 5.
            while (pos + 2 <= offset + length)
            {
                int size = ((data[pos] << 8) & 0xFF00) + (data[pos + 1] & 0xFF);
                // A length that runs past the packet drops the rest of the packet. Fields already
                // read stay delivered.
                if (pos + 2 + size > offset + length)
                {
                    log.info("URLStreamRenderer: field length exceeds packet length");
                    return;
                }
                // readUTF reads the length again from the same two bytes, hence size + 2.
                // Malformed data throws an IOException, which the catch below logs, dropping the
                // rest of the packet.
                String url = new DataInputStream(new ByteArrayInputStream(data, pos, size + 2)).readUTF();
                pos += size + 2;
                idleTicks = 0;
                if (watchdogFired)
                {
                    watchdogFired = false;
                    controller.handleEvent(new MediaControllerEvent(10, controller));
                }
                if (null != urlComponent)
                {
                    urlComponent.notifyURLAdded(url);
                }
            }
        }
        catch (IOException e)
        {
            log.info("URLStreamRenderer: " + e.getMessage());
        }
    }

    public void startWatchdog(int preroll)
    {
        super.configure(preroll, SLEEP_MS, 1);
        // A second call leaves the running watchdog in place.
        if (null == watchdog)
        {
            running = true;
            watchdog = new Thread(this);
            watchdog.setName("URLStreamRenderer - Stream Watchdog");
            watchdog.start();
        }
    }

    public URLStreamRenderer(MediaEventHandler2 controller)
    {
        super();
        this.controller = controller;
    }
}
