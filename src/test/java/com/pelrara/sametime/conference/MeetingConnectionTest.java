package com.pelrara.sametime.conference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionCreateException;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.auth.SametimeConnection;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.stubs.meeting.MeetingServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Meeting clients (MeetingFactoryComp or ConnectionFactory, AutoConnection over a direct tunnel,
 * ConferenceManager) log in to the stand-in meeting server with a token checked through
 * Diffie-Hellman and RC2, attach a conflet with an RC2 session key and meet on one channel and one
 * token.
 */
public class MeetingConnectionTest {
    private static final String TOKEN = "community-token-for-meetings";
    private static final ChannelStatusListener IGNORE = new ChannelStatusListener() {
        public void onConferenceEvent(ChannelStatusEvent evt) {
        }
    };

    private MeetingServer server;
    private Place place;

    @Before
    public void startServer() throws Exception {
        server = new MeetingServer(0, TOKEN);
        server.start();
        place = new Place(new STSession(), "meeting-7", "Meeting 7",
                EncLevel.ENC_LEVEL_NONE, 0, (short) 0) {
        };
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private SametimeConnection connect(String user, String token) throws Exception {
        return new ConnectionFactory().createConnection(null, user, "community", new AccessToken(token, (byte) 1),
                "127.0.0.1", server.getPort(), 5000, 0, 0, 0, null, -1, 5000, 0, 0, 0, 0, 1, null, null);
    }

    /**
     * A meeting factory on a logged-in session, handed the connection string and the token that
     * its place and token listeners pass on.
     */
    private ConferenceManager joinThroughFactory(STSession session) throws Exception {
        MeetingFactoryComp factory = new MeetingFactoryComp(session, null, null, null);
        final BlockingQueue joined = new ArrayBlockingQueue(1);
        factory.addMeetingFactoryListener(new MeetingFactoryAdapter() {
            public void meetingJoined(MeetingFactoryEvent event) {
                joined.add(event.getPlace());
            }
        });
        factory.processConnectionString("direct://127.0.0.1:" + server.getPort() + ":5000");
        factory.processToken(TOKEN);
        factory.requestConferenceForPlace(place);
        assertSame(place, joined.poll(10, TimeUnit.SECONDS));
        return factory.getConferenceForPlace(place);
    }

    @Test(timeout = 60000)
    public void twoClientsExchangeDataOnAChannel() throws Exception {
        StandInCommunity community = new StandInCommunity();
        community.server.start();
        try {
            ConferenceManager alice = joinThroughFactory(community.login("alice", "alice-pw"));
            ConferenceManager bob = joinThroughFactory(community.login("bob", "bob-pw"));
            int aliceConflet = alice.attachConflet(IGNORE, (byte) 3, "Whiteboard");
            int bobConflet = bob.attachConflet(IGNORE, (byte) 3, "Whiteboard");

            final BlockingQueue received = new ArrayBlockingQueue(4);
            Channel bobChannel = bob.getChannelAt(bobConflet, 2001);
            bobChannel.addMember(new ChannelEventListener() {
                public void onChannelEvent(ChannelEvent e) {
                    if (e.getPacket() != null) {
                        received.add(e.getPacket());
                    }
                }
            });
            bobChannel.join();
            Channel aliceChannel = alice.getChannelAt(aliceConflet, 2001);
            aliceChannel.join();

            byte[] text = "shared whiteboard stroke".getBytes("UTF-8");
            aliceChannel.sendData((byte) 1, text);
            ChannelDataEvent data = (ChannelDataEvent) received.poll(10, TimeUnit.SECONDS);
            assertNotNull("bob got nothing on the channel", data);
            assertArrayEquals(text, data.getPayload());
            assertEquals(alice.getUserCount(aliceConflet), data.getSequence());
            assertTrue(alice.getUserCount(aliceConflet) != bob.getUserCount(bobConflet));
            alice.shutdown();
            bob.shutdown();
        } finally {
            community.close();
        }
    }

    @Test(timeout = 30000)
    public void aTokenHasOneHolderUntilReleased() throws Exception {
        ConferenceManager alice = new ConferenceManager(connect("alice", TOKEN), place);
        ConferenceManager bob = new ConferenceManager(connect("bob", TOKEN), place);
        ConferenceToken aliceToken = alice.getConfletHandle(alice.attachConflet(IGNORE, (byte) 3, "AppShare"), 9);
        ConferenceToken bobToken = bob.getConfletHandle(bob.attachConflet(IGNORE, (byte) 3, "AppShare"), 9);

        assertTrue(aliceToken.requestResume());
        assertFalse(bobToken.requestResume());
        assertTrue(aliceToken.waitForDone());
        assertTrue(bobToken.requestResume());
        alice.getConnection().stop();
        bob.getConnection().stop();
    }

    @Test(timeout = 30000)
    public void aWrongTokenIsRefused() throws Exception {
        try {
            connect("mallory", "not-the-community-token");
            fail("connected with a wrong token");
        } catch (ConnectionCreateException expected) {
        }
    }
}
