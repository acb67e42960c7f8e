/*
 * Extracts URLs from packets of length-prefixed text fields and passes each one to a
 * StreamURLComponent, while a background watchdog thread signals when nothing has arrived for a
 * while. renderData compares the 16-bit sequence number with the previous one and reports any gap
 * to the component. It then reads each field, takes the text after its first colon and the
 * following character, and calls notifyURLAdded. renderData resets idleTicks and clears stalled,
 * sending event 10; the watchdog increments idleTicks and sets stalled, sending event 11.
 * startWatchdog starts that thread and clearStreams shuts down the component and joins it.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class mtk7290 extends StreamRenderer implements Runnable
{
    /**
     * Cached Class whose name labels the logger; it is filled on first use through loadClass.
     */
    static Class logClass;

    private StreamURLComponent component = null;

    private int lastSeq;

    private MediaEventHandler2 controller = null;

    private boolean running;

    private boolean stalled;

    private Thread watchdog;

    private int idleTicks;

    private static final int DEFAULT_PRIORITY = 1;

    private static final int WATCHDOG_PERIOD_MS = 200;

    /**
     * 300 ticks at 200 ms each is about 60 seconds without a parsed field before event 11.
     */
    private static final int STALL_TICKS = 300;

    private static Diagnostic log = Diagnostic.getDiagnostic((logClass == null ? (logClass = loadClass("com.pelrara.sametime.streamedmedia.player.mtk7290"))
        : logClass).getName());

    /**
     * Turns a missing class into NoClassDefFoundError, so the failure surfaces while the static
     * logger is being initialised.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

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

                // Event 11 fires once per stall; renderData clears stalled and sends event 10 when
                // the next field is parsed.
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
        if (null != component)
        {
            component.shutdown();
            component = null;
        }

        if (null != watchdog)
        {
            try
            {
                // The join can wait up to one 200 ms sleep before the thread sees running cleared.
                running = false;
                watchdog.join();
                watchdog = null;
            }
            catch (InterruptedException e)
            { /* NO MATTER */
            }
        }
    }

    public void setVisibleComponent(Component cam)
    {
        // A component of any other type throws ClassCastException. Null is accepted and only
        // logged, after which renderData logs each URL it cannot deliver.
        component = (StreamURLComponent) cam;
        if (null == component)
        {
            log.debug("(USR) setVisibleComponent - SUC is null");
        }
    }

    protected synchronized void renderData(byte t, boolean m, Long ssrc, int sequenceNumber, long timeStamp, byte[] aby, int offset, int length)
    {
        // When the base class's enabled flag is true, the packet is ignored entirely and lastSeq
        // is not updated.
        if (true == super.enabled)
        {
            return;
        }

        // Sequence numbers wrap at 16 bits, so after 65535 the expected value is 0.
        int expectedSeq = lastSeq + 1;
        if (65536 == expectedSeq)
        {
            expectedSeq = 0;
        }

        // A lastSeq of 0, whether the initial value or a real packet numbered 0, skips the gap
        // check for the next packet. Otherwise delta counts the missing packets: after 10,
        // receiving 14 gives 14 − 11 = 3, and an out-of-order 9 gives −2.
        if ((sequenceNumber != expectedSeq) && (0 != lastSeq))
        {
            int delta = sequenceNumber - expectedSeq;
            log.info("--------------------<SEQ # ERROR>--------------------");
            log.info(" expecting:" + expectedSeq + " received:" + sequenceNumber + " -- delta:" + delta);

            if (null != component)
            {
                component.notifyDataLoss(delta);
            }
        }

        // lastSeq is recorded even after a gap, so the next check is relative to this packet.
        lastSeq = sequenceNumber;

        int i = offset;

        //
        // Read the data out of the packet and send.
        //
        try
        {
            String szUrl;

            // Fields are laid out back to back as a 2-byte big-endian length followed by that many
            // bytes of modified UTF-8; the loop bound is offset plus the length argument, compared
            // against an absolute index.
            while (i < offset + length)
            {
                ByteArrayInputStream byteArrayInputStream = null;
                DataInputStream dataInputStream = null;

                // At least two bytes must remain, inside both the packet region and the array,
                // before the length prefix is read. A short tail ends parsing, but URLs already
                // delivered from this packet stand.
                if ((offset + length - i < 2) || (i + 1 >= aby.length))
                {
                    log.info("(USR) field length exceeds packet length... URL not issued...");
                    return;
                }

                // The length is big-endian: bytes 0x01 and 0x2C give 300.
                int iUrlLength = ((aby[i] << 8) & 0xFF00) + (aby[i + 1] & 0xFF);

                if ((iUrlLength > offset + length - i - 2) || (iUrlLength > aby.length - i - 2))
                {
                    log.info("(USR) field length exceeds packet length... URL not issued...");
                    return;
                }

                // The stream includes the prefix because readUTF reads its own two-byte length
                // before the text. Malformed modified UTF-8 throws an IOException, caught below,
                // which abandons the rest of the packet.
                byteArrayInputStream = new ByteArrayInputStream(aby, i, iUrlLength + 2);

                dataInputStream = new DataInputStream(byteArrayInputStream);

                String szData = dataInputStream.readUTF();

                //
                // Each field reads "<name>: <url>"; skip the separator and the following space.
                //
                i += 2 + iUrlLength;
                int nSeparationIndex = szData.indexOf(':', 0);
                // For "cam: x" the colon is at 3 and the URL starts at 5. A colon followed by one
                // character yields an empty URL, and a colon as the last character makes the
                // substring throw, which is caught below.
                int nOffset = nSeparationIndex + 2;

                if (-1 == nSeparationIndex)
                {
                    log.info("(USR) separation token not found... URL not issued...");
                    return;
                }

                try
                {
                    szUrl = szData.substring(nOffset, szData.length());
                }
                catch (Exception e)
                {
                    log.info("(USR) substring exception... URL not issued...");
                    return;
                }

                // Any time we get something, reset the idle timer.
                idleTicks = 0;

                // Recovery is signalled on the first parsed field after a stall, before that URL
                // is delivered.
                if (true == stalled)
                {
                    stalled = false;
                    // 10: stream recovered
                    MediaControllerEvent event = new MediaControllerEvent(10, controller);
                    controller.handleEvent(event);
                    event = null;
                }

                if (null != component)
                {
                    component.notifyURLAdded(szUrl);
                }
                else
                {
                    log.info("(USR) Stream_URL_Component is null! not sending");
                }
            }

            return;
        }
        catch (IOException e)
        {
            log.info("(USR) Error: " + e.getMessage());
            return;
        }
    }

    public void startWatchdog(int overallStreamBufferLevel)
    {
        // Reconfigures on each call; the thread is created only when none exists.
        super.configure(overallStreamBufferLevel, WATCHDOG_PERIOD_MS, DEFAULT_PRIORITY);

        if (null == watchdog)
        {
            running = true;
            watchdog = new Thread(this);
            watchdog.setName("URLStreamRenderer - Stream Watchdog");
            watchdog.start();
        }
    }

    public mtk7290(MediaEventHandler2 _controller)
    {
        controller = null;
        running = false;
        watchdog = null;

        idleTicks = 0;
        // Starting as stalled makes the first parsed field send event 10.
        stalled = true;

        controller = _controller;
        lastSeq = 0;
    }
}
