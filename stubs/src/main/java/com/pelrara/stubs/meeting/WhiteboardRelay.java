// Stand-in for the whiteboard service of a meeting (the server side of whiteboard.WhiteboardController):
// it attaches to the meeting as the "STWhiteboard" conflet, holds the whiteboard's token, answers
// each whiteboard's refresh request (refresh confirm on the user's channel, then the active page
// and the records so far and refresh complete on a refresh channel of its own) and relays the
// records sent to it to every whiteboard on the command channel. The community stand-in's places
// service starts one for each whiteboard activity added to a place (join) and closes it when the
// place ends.
package com.pelrara.stubs.meeting;

import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.ConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Frames are {@code kind(1) messageId(4) senderId(4) flag(1) record}; a whiteboard writes its own
 * sequence and the record length in the two ids, the relay its message number and the user the
 * record came from (in a refresh confirm, its own user id: the channel to send on). Record types:
 * 9 refresh request, 22 refresh confirm (refresh channel id), 19 join confirm (refresh id),
 * 7 activate request (document, page, tag), 26 activate (document, page, tag, true),
 * 11 refresh complete; any other record is relayed as it is.
 */
public class WhiteboardRelay implements ChannelEventListener {
    private static final ChannelStatusListener IGNORE = new ChannelStatusListener() {
        public void onConferenceEvent(ChannelStatusEvent evt) {
        }
    };

    private final ConferenceManager conference;
    private final int conflet;
    private final Channel command;
    private final Channel own;
    /** each refreshing whiteboard's refresh channel, by its user id */
    private final Hashtable refreshes = new Hashtable();
    /** message ids start at 1, above the sequence a whiteboard's first frame carries */
    private int messageId = 1;
    /** the relayed records as {id, frame} */
    private final Vector relayed = new Vector();
    /** document 1, page 1 is the page every whiteboard starts with */
    private byte[] activation = record(26, new int[] {1, 1, 0}, true);

    /**
     * The relay of a place's whiteboard, in the place's meeting on the meeting server that the
     * connection string names (direct), let in with the token.
     */
    public static WhiteboardRelay join(String connectionString, String token, String placeName, int commandChannel,
            int tokenId) throws Exception {
        ConnectionManager server = new ConnectionManager(connectionString);
        // the conference names its meeting after the place
        Place place = new Place(new STSession(), placeName, placeName, EncLevel.ENC_LEVEL_ALL, 0, (short) 0) {
        };
        return new WhiteboardRelay(new ConferenceManager(new ConnectionFactory().createConnection(null, "whiteboard",
                "", new AccessToken(token, (byte) 1), server.getHost(ConnectionManager.directType),
                server.getPort(ConnectionManager.directType), server.getTimeout(ConnectionManager.directType), 0, 0, 0,
                null, -1, 5000, 0, 0, 0, 0, 1, null, null), place), commandChannel, tokenId);
    }

    public WhiteboardRelay(ConferenceManager conference, int commandChannel, int token) throws Exception {
        this.conference = conference;
        conference.attachNodeController(IGNORE);
        conflet = conference.attachConflet(IGNORE, (byte) 5, "STWhiteboard");
        // holding the whiteboard's token makes this the whiteboard's owner (requestResume grabs it)
        if (!conference.getConfletHandle(conflet, token).requestResume()) {
            throw new IOException("whiteboard token " + token + " is held by another");
        }
        command = conference.getChannelAt(conflet, commandChannel);
        command.addMember(this);
        command.join();
        own = conference.getChannel(conflet);
        own.addMember(this);
        own.join();
    }

    /** Leaves the meeting, giving up the token. */
    public void close() {
        conference.shutdown();
    }

    public synchronized void onChannelEvent(ChannelEvent event) {
        ChannelDataEvent packet = event.getPacket();
        if (packet == null) {
            return;
        }
        try {
            byte[] frame = packet.getPayload();
            byte[] record = Arrays.copyOfRange(frame, 10, frame.length);
            int from = packet.getSequence();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 1, record.length - 1));
            switch (record[0]) {
            case 9:
                // channel 0 asks for a new channel, joined at once
                Channel refresh = conference.getChannelAt(conflet, 0);
                refreshes.put(Integer.valueOf(from), refresh);
                conference.getChannelAt(conflet, from).sendData((byte) 1,
                        frame(messageId, own.getId(), record(22, new int[] {refresh.getId()}, null)));
                break;
            case 19:
                int refreshId = in.readInt();
                refresh = (Channel) refreshes.remove(Integer.valueOf(from));
                refresh.sendData((byte) 1, frame(refreshId, own.getId(), activation));
                for (int i = 0; i < relayed.size(); i++) {
                    Object[] entry = (Object[]) relayed.elementAt(i);
                    if (((Integer) entry[0]).intValue() <= refreshId) {
                        refresh.sendData((byte) 1, frame(refreshId, ((Integer) entry[1]).intValue(), (byte[]) entry[2]));
                    }
                }
                refresh.sendData((byte) 1, frame(refreshId, own.getId(), new byte[] {11}));
                break;
            case 7:
                activation = record(26, new int[] {in.readInt(), in.readInt(), in.readInt()}, true);
                command.sendData((byte) 1, frame(++messageId, from, activation));
                break;
            default:
                relayed.addElement(new Object[] {Integer.valueOf(++messageId), Integer.valueOf(from), record});
                command.sendData((byte) 1, frame(messageId, from, record));
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] frame(int id, int sender, byte[] record) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(id);
        out.writeInt(sender);
        out.writeBoolean(false);
        out.write(record);
        return bytes.toByteArray();
    }

    private static byte[] record(int type, int[] values, Boolean flag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(type);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            if (flag != null) {
                out.writeBoolean(flag.booleanValue());
            }
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }
}
