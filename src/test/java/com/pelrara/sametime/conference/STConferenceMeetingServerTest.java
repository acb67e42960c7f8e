package com.pelrara.sametime.conference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STConnectionAuto;
import com.pelrara.sametime.connection.STConnectionFactory;
import com.pelrara.sametime.connection.STExceptionConnectionFailed;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.stubs.meeting.MeetingServer;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two 004 meeting clients (STConnectionAuto over a direct tunnel, STConference, STChannel) log in to
 * the stand-in meeting server, attach a conflet with an RC2 session key, join one channel and pass
 * encrypted data between them.
 */
public class STConferenceMeetingServerTest {
    private static final String TOKEN = "(0123456789abcdef0123456789abcdef)";

    private static final STConferenceListener IGNORE = new STConferenceListener() {
        public void handleConferenceEvent(STConferenceEvent ce) {
        }
    };

    private static STConnection connect(MeetingServer server, String user, String token) throws Exception {
        STConnection connection = new STConnectionFactory().createConnection(null);
        Map properties = new HashMap();
        properties.put(STConnectionAuto.CONNECTION_LIST_PROPERTY, "direct://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + ":5000");
        connection.setProperties(properties);
        connection.openConnection(user, null, new STAccessToken(token, (byte) 1));
        return connection;
    }

    private static STConference join(MeetingServer server, String user, Place place) throws Exception {
        STConnection connection = connect(server, user, TOKEN);
        STConference conference = new STConference(connection, place);
        conference.initialize(IGNORE);
        return conference;
    }

    @Test
    public void twoClientsExchangeDataOnAChannel() throws Exception {
        MeetingServer server = new MeetingServer(0, TOKEN);
        server.start();
        STSession session = new STSession("STConferenceMeetingServerTest");
        Place place = new Place(session, "meeting-42", "Meeting 42", EncLevel.ENC_LEVEL_NONE, 0, (short) 0) {
        };
        try {
            STConference alice = join(server, "alice", place);
            STConference bob = join(server, "bob", place);
            int aliceConflet = alice.registerConflet(IGNORE, (byte) 3, "Whiteboard");
            int bobConflet = bob.registerConflet(IGNORE, (byte) 3, "Whiteboard");
            assertTrue(alice.getUserID(aliceConflet) >= 1001);
            assertTrue(bob.getUserID(bobConflet) != alice.getUserID(aliceConflet));

            final BlockingQueue received = new ArrayBlockingQueue(4);
            STChannel bobChannel = bob.createChannel(bobConflet, 2001);
            bobChannel.addChannelListener(new STChannelListener() {
                public void handleChannelEvent(STChannelEvent e) {
                    if (e.getEventType() == STChannelEvent.EVENT_CHANNEL_RECEIVE_DATA) {
                        received.add(e.getChannelData());
                    }
                }
            });
            bobChannel.join();
            STChannel aliceChannel = alice.createChannel(aliceConflet, 2001);
            aliceChannel.join();

            byte[] hello = "hello meeting".getBytes("UTF-8");
            aliceChannel.sendData(STChannel.CHANNEL_PRIORITY_HIGH, hello);
            STChannelData data = (STChannelData) received.poll(10, TimeUnit.SECONDS);
            assertNotNull(data);
            assertArrayEquals(hello, data.getData());
            assertEquals(alice.getUserID(aliceConflet), data.getSenderId());
        } finally {
            server.stop();
        }
    }

    @Test(expected = STExceptionConnectionFailed.class)
    public void aWrongTokenIsRefused() throws Exception {
        MeetingServer server = new MeetingServer(0, TOKEN);
        server.start();
        try {
            connect(server, "mallory", "(fedcba9876543210fedcba9876543210)");
        } finally {
            server.stop();
        }
    }
}
