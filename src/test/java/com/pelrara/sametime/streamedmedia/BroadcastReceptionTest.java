package com.pelrara.sametime.streamedmedia;

import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.streamedmedia.event.MediaControllerAdapter;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastAdapter;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastEvent;
import com.pelrara.stubs.broadcast.BroadcastSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The broadcast receiver connects to the stand-in RTSP source, sets up the audio stream over
 * unicast UDP, and the audio player renders what the source sends.
 */
public class BroadcastReceptionTest {

    @Test(timeout = 30000)
    public void receiverPlaysTheStandInStream() throws Exception {
        BroadcastSource source = new BroadcastSource(0);
        source.start();
        final CountDownLatch playIssued = new CountDownLatch(1);
        final CountDownLatch rendered = new CountDownLatch(1);
        StreamedMediaBroadcast broadcast = StreamedMediaBroadcastFactory.getStreamedMediaBroadcast();
        broadcast.addStreamedMediaBroadcastListener(new StreamedMediaBroadcastAdapter() {
            public void streamControlPlay(StreamedMediaBroadcastEvent e) {
                playIssued.countDown();
            }
        });
        try {
            broadcast.connect(null, "localhost", source.getPort(), "localhost", 0, "media", "stand-in",
                    "Anonymous", null, 500, 5000, 5000, 5000);
            broadcast.getAudioPlayer().addMediaControllerListener(new MediaControllerAdapter() {
                public void monitorActivated(MediaControllerEvent e) {
                    rendered.countDown();
                }
            });
            assertTrue("PLAY was not issued", playIssued.await(10, TimeUnit.SECONDS));
            assertTrue("no audio was rendered", rendered.await(10, TimeUnit.SECONDS));
        } finally {
            broadcast.disconnect();
            source.close();
        }
    }
}
