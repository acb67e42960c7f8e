package com.pelrara.sametime.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** An n-way conference on the stand-in community server carries text between two users. */
public class ConfTest {
    private static final String CONF_COMP = "com.pelrara.sametime.conf.ConfComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /** Records what a conference component tells its listeners. */
    private static class Events extends ConfAdapter {
        /**
         * The queue hands each callback to the test thread, which waits up to 10 s for it.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        /**
         * Volatile because the callback thread writes it and the test thread reads it.
         */
        volatile Integer confId;

        public void conferenceCreated(Integer id, ConfInfo info, EncLevel enc, STUserInstance[] participants) {
            // Only the participant count is recorded.
            events.add("created " + participants.length);
        }

        public void invitedToConference(Integer id, ConfInfo info, STUserInstance invitor, EncLevel enc,
                boolean auto, String invitation) {
            // Bob's calls below use this id, not alice's conf.
            confId = id;
            events.add("invited by " + invitor.getId().getId() + ": " + invitation);
        }

        public void userEntered(Integer id, STUserInstance user) {
            events.add("entered " + user.getId().getId());
        }

        public void userLeft(Integer id, STLoginId loginId) {
            events.add("left");
        }

        public void textReceived(Integer id, boolean encrypted, STLoginId from, String text) {
            events.add(text);
        }

        /**
         * A silence of 10 s fails the test here rather than hanging it.
         */
        String next() throws InterruptedException {
            String e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no conference event", e);
            return e;
        }
    }

    @Test
    public void textGoesBetweenInvitedUsers() throws Exception {
        STSession alice = community.login("alice", "alice-pw", CONF_COMP);
        STSession bob = community.login("bob", "bob-pw", CONF_COMP);
        ConfService aliceConf = (ConfService) alice.getCompApi(CONF_COMP);
        ConfService bobConf = (ConfService) bob.getCompApi(CONF_COMP);
        Events atAlice = new Events();
        Events atBob = new Events();
        aliceConf.addConfListener(atAlice);
        bobConf.addConfListener(atBob);

        Integer conf = aliceConf.createConference(new ConfInfo("talk", "Our talk"), EncLevel.ENC_LEVEL_NONE);
        // Alice is the only participant at creation.
        assertEquals("created 1", atAlice.next());
        aliceConf.inviteToConference(conf, new STId("bob", ""), "Bob Baker", null, "join us");
        assertEquals("invited by alice: join us", atBob.next());

        // confId was written before the "invited" event was queued, so next() has already made it
        // visible.
        bobConf.joinToConference(atBob.confId);
        // Joining reports the conference to bob with two participants.
        assertEquals("created 2", atBob.next());
        assertEquals("entered bob", atAlice.next());

        aliceConf.sendText(conf, false, "hello bob");
        assertEquals("hello bob", atBob.next());
        bobConf.sendText(atBob.confId, false, "hello alice");
        assertEquals("hello alice", atAlice.next());

        // Bob destroying his side reaches alice as a user leaving.
        bobConf.destroyConference(atBob.confId);
        assertEquals("left", atAlice.next());
    }
}
