package com.pelrara.sametime.streamedmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastAdapter;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastEvent;
import com.pelrara.stubs.broadcast.BroadcastSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * The broadcast receiver connects to the stand-in RTSP source, sets up the audio stream over
 * unicast UDP, and the audio player gets the samples the source sends.
 */
public class BroadcastReceptionTest {

    /** G.711 mu-law bytes decoded to 16-bit samples. */
    private static String decoded(byte[] ulaw) throws IOException {
        // 8 kHz, 8-bit mono, one byte per frame: the 20 bytes sent are 20 samples and decode to 40
        // bytes. ISO-8859-1 maps each byte to one char, so the bytes survive in the String and
        // contains() compares samples.
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
        return new String(AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
                new AudioInputStream(new ByteArrayInputStream(ulaw), format, ulaw.length)).readAllBytes(),
                "ISO-8859-1");
    }

    @Test(timeout = 30000)
    public void receiverPlaysTheStandInStream() throws Exception {
        File device = File.createTempFile("audio", ".ul");
        device.deleteOnExit();
        // The player is pointed at this file, so what it plays can be read back.
        System.setProperty("audioplayer.device", device.getPath());
        // the source's tone: 10 samples of mu-law 0x8F, then 10 of 0x0F
        byte[] sent = new byte[20];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = (byte) (i < 10 ? 0x8F : 0x0F);
        }
        String tone = decoded(sent);
        BroadcastSource source = new BroadcastSource(0);
        source.start();
        final CountDownLatch playIssued = new CountDownLatch(1);
        StreamedMediaBroadcast broadcast = StreamedMediaBroadcastFactory.getStreamedMediaBroadcast();
        broadcast.addStreamedMediaBroadcastListener(new StreamedMediaBroadcastAdapter() {
            public void streamControlPlay(StreamedMediaBroadcastEvent e) {
                playIssued.countDown();
            }
        });
        try {
            broadcast.connect(null, "localhost", source.getPort(), "localhost", 0, "media", "stand-in",
                    "Anonymous", null, 500, 5000, 5000, 5000);
            // PLAY marks the stream as set up; samples are looked for only after it.
            assertTrue("PLAY was not issued", playIssued.await(10, TimeUnit.SECONDS));
            long end = System.currentTimeMillis() + 10000;
            // The whole file is decoded on each pass and the tone may come after other samples, so
            // it is searched anywhere; after 10 seconds the next assertion reports the failure.
            while (!decoded(Files.readAllBytes(device.toPath())).contains(tone) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue("the player did not get the source's samples",
                    decoded(Files.readAllBytes(device.toPath())).contains(tone));
        } finally {
            // Disconnected and closed even when an assertion fails, so no receiver or source
            // thread outlives the test.
            broadcast.disconnect();
            source.close();
        }
    }

    @Test(timeout = 30000)
    public void aReconnectedReceiverKeepsOneClock() throws Exception {
        BroadcastSource source = new BroadcastSource(0);
        source.start();
        // Semaphores rather than a latch, since PLAY is awaited once per connect and each wait
        // takes one permit.
        final Semaphore played = new Semaphore(0);
        // Failed and lost both count as a failure of either session.
        final Semaphore failed = new Semaphore(0);
        StreamedMediaBroadcast broadcast = StreamedMediaBroadcastFactory.getStreamedMediaBroadcast();
        broadcast.addStreamedMediaBroadcastListener(new StreamedMediaBroadcastAdapter() {
            public void streamControlPlay(StreamedMediaBroadcastEvent e) {
                played.release();
            }

            public void streamControlFailed(StreamedMediaBroadcastEvent e) {
                failed.release();
            }

            public void streamControlLost(StreamedMediaBroadcastEvent e) {
                failed.release();
            }
        });
        try {
            for (int i = 0; i < 2; i++) {
                if (i > 0) {
                    // The second connect reuses the same receiver after a disconnect.
                    broadcast.disconnect();
                }
                broadcast.connect(null, "localhost", source.getPort(), "localhost", 0, "media", "stand-in",
                        "Anonymous", null, 500, 5000, 5000, 5000);
                assertTrue("PLAY was not issued", played.tryAcquire(10, TimeUnit.SECONDS));
            }
            // Lets the receiver's threads settle before they are counted by name.
            Thread.sleep(1500);
            int clocks = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("StreamedMediaBroadcastComp - Runtimer")) {
                    clocks++;
                }
            }
            // After two connects and one disconnect, exactly one thread of this name may run.
            assertEquals("position clocks after a reconnect", 1, clocks);
            assertEquals("the reconnected session failed", 0, failed.availablePermits());
        } finally {
            broadcast.disconnect();
            source.close();
        }
    }
}
