package com.pelrara.sametime.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.auth.SametimeConnection;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.stubs.meeting.MeetingServer;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A freehand stroke drawn by one participant goes, in the whiteboard's object record, over a
 * channel of the stand-in meeting server to the other participant, who rebuilds the same stroke.
 */
public class WhiteboardStrokeTest {
    private static final String TOKEN = "community-token-for-whiteboards";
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
        place = new Place(new STSession(), "board-1", "Board 1", EncLevel.ENC_LEVEL_NONE, 0, (short) 0) {
        };
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private Channel join(String user, int channelId, ChannelEventListener listener) throws Exception {
        SametimeConnection connection = new ConnectionFactory().createConnection(null, user, "community",
                new AccessToken(TOKEN, (byte) 1), "127.0.0.1", server.getPort(), 5000, 0, 0, 0, null, -1, 5000,
                0, 0, 0, 0, 1, null, null);
        ConferenceManager conference = new ConferenceManager(connection, place);
        Channel channel = conference.getChannelAt(conference.attachConflet(IGNORE, (byte) 5, "STWhiteboard"), channelId);
        if (listener != null) {
            channel.addMember(listener);
        }
        channel.join();
        return channel;
    }

    @Test(timeout = 60000)
    public void aStrokeDrawnByOneParticipantReachesTheOther() throws Exception {
        final BlockingQueue received = new ArrayBlockingQueue(4);
        join("bob", 2101, new ChannelEventListener() {
            public void onChannelEvent(ChannelEvent e) {
                if (e.getPacket() != null) {
                    received.add(e.getPacket().getPayload());
                }
            }
        });
        Channel alice = join("alice", 2101, null);

        Vector drawn = new Vector();
        drawn.addElement(new Point(30, 12));
        drawn.addElement(new Point(60, 40));
        drawn.addElement(new Point(90, 40));
        PolylineObject stroke = new PolylineObject(7, 10, 10, 0, 0, 4, Color.blue, false, drawn);
        stroke.simplify();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        stroke.writeTo(new DataOutputStream(record));
        alice.sendData(Channel.PRIORITY_HIGH, record.toByteArray());

        byte[] payload = (byte[]) received.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no stroke", payload);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        assertEquals(WhiteboardObject.POLYLINE, in.readByte());
        PolylineObject copy = new PolylineObject(WhiteboardObject.POLYLINE, in.readInt());
        copy.readFrom(in);

        assertEquals(7, copy.getObjectId());
        assertEquals(4, copy.getLineWidth());
        assertEquals(Color.blue, copy.getLineColor());
        assertEquals(stroke.getPoints(), copy.getPoints());
        assertEquals(stroke.getBoundingBox(), copy.getBoundingBox());
        assertTrue(copy.containsPoint(75, 40));
        assertFalse(copy.containsPoint(10, 60));
    }
}
