package com.pelrara.sametime.conference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrara.sametime.StandInMeeting;
import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionCreateException;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Meeting clients (MeetingFactoryComp, AutoConnection over a direct tunnel, ConferenceManager) log
 * in to the stand-in meeting server with the token of the community's token service, checked
 * through Diffie-Hellman and RC2, attach a conflet with an RC2 session key and meet on one channel
 * and one token.
 */
public class MeetingConnectionTest {
    /**
     * Conflet status events are not checked by these tests.
     */
    private static final ChannelStatusListener IGNORE = new ChannelStatusListener() {
        public void onConferenceEvent(ChannelStatusEvent evt) {
        }
    };

    @Rule
    public final StandInMeeting meeting = new StandInMeeting();

    /**
     * The user's meeting factory, asked for the meeting of the place "meeting-7" that the user is
     * in, joins it once the token and the place's attribute 13 arrive.
     */
    private ConferenceManager joinThroughFactory(String user) throws Exception {
        STSession session = meeting.login(user, user + "-pw", StandInMeeting.PLACES_COMP);
        Place place = StandInMeeting.enter(session, "meeting-7", null);
        MeetingFactoryComp factory = (MeetingFactoryComp) session.getCompApi(MeetingFactoryService.COMP_NAME);
        // Capacity 1: only one meetingJoined is expected, and a second add would throw
        // IllegalStateException on the callback thread.
        final BlockingQueue joined = new ArrayBlockingQueue(1);
        factory.addMeetingFactoryListener(new MeetingFactoryAdapter() {
            public void meetingJoined(MeetingFactoryEvent event) {
                joined.add(event.getPlace());
            }
        });
        factory.requestConferenceForPlace(place);
        // The event must carry the very Place that was asked for, not an equal copy.
        assertSame(place, joined.poll(10, TimeUnit.SECONDS));
        return factory.getConferenceForPlace(place);
    }

    /** Bob joins channel 2001 with a member that queues each packet on received, then alice joins it. */
    private Channel joinChannel(ConferenceManager alice, int aliceConflet, ConferenceManager bob, int bobConflet,
            final BlockingQueue received) throws Exception {
        // Both clients must use channel 2001 to meet.
        Channel bobChannel = bob.getChannelAt(bobConflet, 2001);
        bobChannel.addMember(new ChannelEventListener() {
            public void onChannelEvent(ChannelEvent e) {
                // Only events carrying a packet are queued; events without one are skipped.
                if (e.getPacket() != null) {
                    received.add(e.getPacket());
                }
            }
        });
        // Bob joins first so his member is listening before alice can send.
        bobChannel.join();
        Channel aliceChannel = alice.getChannelAt(aliceConflet, 2001);
        aliceChannel.join();
        return aliceChannel;
    }

    @Test(timeout = 60000)
    public void twoClientsExchangeDataOnAChannel() throws Exception {
        ConferenceManager alice = joinThroughFactory("alice");
        ConferenceManager bob = joinThroughFactory("bob");
        // Both sides attach with the same type byte and name.
        int aliceConflet = alice.attachConflet(IGNORE, (byte) 3, "Whiteboard");
        int bobConflet = bob.attachConflet(IGNORE, (byte) 3, "Whiteboard");

        // Capacity 4; a fifth packet before polling would make add throw on the callback thread.
        BlockingQueue received = new ArrayBlockingQueue(4);
        Channel aliceChannel = joinChannel(alice, aliceConflet, bob, bobConflet, received);

        byte[] text = "shared whiteboard stroke".getBytes("UTF-8");
        aliceChannel.sendData((byte) 1, text);
        ChannelDataEvent data = (ChannelDataEvent) received.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got nothing on the channel", data);
        assertArrayEquals(text, data.getPayload());
        // The packet's sequence is the sender's getUserCount value, which must differ between the
        // two clients.
        assertEquals(alice.getUserCount(aliceConflet), data.getSequence());
        assertTrue(alice.getUserCount(aliceConflet) != bob.getUserCount(bobConflet));
        alice.shutdown();
        bob.shutdown();
    }

    @Test(timeout = 60000)
    public void aRecordLargerThanEightKilobytesCrossesTheChannel() throws Exception {
        ConferenceManager alice = joinThroughFactory("alice");
        ConferenceManager bob = joinThroughFactory("bob");
        int aliceConflet = alice.attachConflet(IGNORE, (byte) 3, "Whiteboard");
        int bobConflet = bob.attachConflet(IGNORE, (byte) 3, "Whiteboard");

        BlockingQueue received = new ArrayBlockingQueue(4);
        Channel aliceChannel = joinChannel(alice, aliceConflet, bob, bobConflet, received);

        // 10000 bytes is more than 8 × 1024 = 8192; the values wrap every 256, so pieces joined in
        // the wrong order would not compare equal.
        byte[] record = new byte[10000];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) i;
        }
        aliceChannel.sendData((byte) 1, record);
        ChannelDataEvent data = (ChannelDataEvent) received.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got nothing on the channel", data);
        assertArrayEquals(record, data.getPayload());
        alice.shutdown();
        bob.shutdown();
    }

    @Test(timeout = 30000)
    public void aTokenHasOneHolderUntilReleased() throws Exception {
        ConferenceManager alice = joinThroughFactory("alice");
        ConferenceManager bob = joinThroughFactory("bob");
        // Both clients ask for token 9 on their own conflet handle.
        ConferenceToken aliceToken = alice.getConfletHandle(alice.attachConflet(IGNORE, (byte) 3, "AppShare"), 9);
        ConferenceToken bobToken = bob.getConfletHandle(bob.attachConflet(IGNORE, (byte) 3, "AppShare"), 9);

        assertTrue(aliceToken.requestResume());
        // While alice holds the token, bob's request is refused.
        assertFalse(bobToken.requestResume());
        assertTrue(aliceToken.waitForDone());
        // Once alice's waitForDone returns true the token is free, and bob's request succeeds.
        assertTrue(bobToken.requestResume());
    }

    @Test(timeout = 30000)
    public void aWrongTokenIsRefused() throws Exception {
        try {
            // This string differs from the community token service's token, so only a
            // ConnectionCreateException lets the test pass.
            new ConnectionFactory().createConnection(null, "mallory", "community",
                    new AccessToken("not-the-community-token", (byte) 1), "localhost", meeting.meetings.getPort(),
                    5000, 0, 0, 0, null, -1, 5000, 0, 0, 0, 0, 1, null, null);
            fail("connected with a wrong token");
        } catch (ConnectionCreateException expected) {
        }
    }
}
