package com.pelrara.sametime.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Between two users on the stand-in community server, an IM carries text both ways. */
public class ImTest {
    /**
     * Name under which each session's IM service is fetched with getCompApi; it is also passed to
     * the rule's login.
     */
    private static final String IM_COMP = "com.pelrara.sametime.im.ImComp";

    /**
     * JUnit 4 builds a fresh test instance for each test method, so each test gets its own rule.
     */
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /** Collects the texts an Im receives, and its opening. */
    private static class Texts extends ImAdapter {
        /**
         * Callbacks may arrive on another thread, so they are handed over through a blocking
         * queue; opening and failure become marker strings, so one queue keeps their order
         * relative to texts.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public void imOpened(ImEvent event) {
            received.add("(opened)");
        }

        public void openImFailed(ImEvent event) {
            // The reason is written in hex so a test can compare it as text, e.g. the int
            // 0x80002005 becomes "80002005".
            received.add("(open failed " + Integer.toHexString(event.getReason()) + ")");
        }

        public void textReceived(ImEvent event) {
            received.add(event.getText());
        }

        String next() throws InterruptedException {
            // Waits up to ten seconds; poll returns null on timeout, and the assertion turns that
            // into a failure instead of a hang.
            String text = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing received", text);
            return text;
        }
    }

    @Test
    public void textGoesBothWays() throws Exception {
        STSession alice = community.login("alice", "alice-pw", IM_COMP);
        STSession bob = community.login("bob", "bob-pw", IM_COMP);

        InstantMessagingService bobIm = (InstantMessagingService) bob.getCompApi(IM_COMP);
        // Bob registers type 1 before alice's Im of that type reaches him; the call is expected to
        // return 0.
        assertEquals(0, bobIm.registerImType(1));
        final Texts atBob = new Texts();
        final BlockingQueue<Im> receivedIms = new LinkedBlockingQueue<Im>();
        // The listener attaches atBob before it queues the Im, so bob's Texts is in place before
        // the test can fetch that Im.
        bobIm.addImServiceListener(new ImServiceListener() {
            public void imReceived(ImEvent event) {
                event.getIm().addImListener(atBob);
                receivedIms.add(event.getIm());
            }
        });

        InstantMessagingService aliceIm = (InstantMessagingService) alice.getCompApi(IM_COMP);
        // The last argument, 1, is the type bob registered above.
        Im im = aliceIm.createIm(new STUser(new STId("bob", ""), "bob", ""), EncLevel.ENC_LEVEL_ALL, 1);
        Texts atAlice = new Texts();
        im.addImListener(atAlice);
        // The listener is added before open(), so the opened event cannot be missed.
        im.open();
        assertEquals("(opened)", atAlice.next());
        assertEquals("bob", im.getPartnerDetails().getId().getId());

        im.sendText(true, "hello bob");
        Im bobsIm = receivedIms.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no IM", bobsIm);
        assertEquals("alice", bobsIm.getPartnerDetails().getId().getId());
        assertEquals("hello bob", atBob.next());

        // The reply goes back over bob's Im and is expected at alice's listener, so text is shown
        // to travel in both directions.
        bobsIm.sendText(false, "hello alice");
        assertEquals("hello alice", atAlice.next());
    }

    @Test
    public void imOfAnUnregisteredTypeIsRefused() throws Exception {
        STSession alice = community.login("alice", "alice-pw", IM_COMP);
        STSession bob = community.login("bob", "bob-pw", IM_COMP);
        ((InstantMessagingService) bob.getCompApi(IM_COMP)).registerImType(1);

        // Type 2 differs from the type 1 bob registered, so open is expected to fail; the reason
        // is compared in the hex form Texts writes.
        Im im = ((InstantMessagingService) alice.getCompApi(IM_COMP)).createIm(
                new STUser(new STId("bob", ""), "bob", ""), EncLevel.ENC_LEVEL_NONE, 2);
        Texts atAlice = new Texts();
        im.addImListener(atAlice);
        im.open();
        assertEquals("(open failed 80002005)", atAlice.next());
    }

    @Test
    public void imAcceptedWithoutStatusDataStillOpens() throws Exception {
        STSession alice = community.login("alice", "alice-pw", IM_COMP);
        // Bob logs in without the IM component, so no IM type is registered; instead he accepts
        // every channel at the base service.
        STSession bob = community.login("bob", "bob-pw");
        ((ChannelService) bob.getCompApi("com.pelrara.sametime.community.STBase")).addChannelServiceListener(
                new ChannelServiceListener() {
                    public void channelReceived(ChannelEvent event) {
                        // Accepts with the channel's own encryption level and a zero-length byte
                        // array, so no status data goes back to alice.
                        event.getChannel().accept(event.getChannel().getEncLevel(), new byte[0]);
                    }
                });

        Im im = ((InstantMessagingService) alice.getCompApi(IM_COMP)).createIm(
                new STUser(new STId("bob", ""), "bob", ""), EncLevel.ENC_LEVEL_NONE, 1);
        Texts atAlice = new Texts();
        im.addImListener(atAlice);
        im.open();
        // The Im is still expected to open with that empty acceptance.
        assertEquals("(opened)", atAlice.next());
    }
}
