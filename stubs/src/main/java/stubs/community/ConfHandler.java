// Stand-in for the community server: its n-way conference (chat) service. Each conference is one
// channel per member to the service; the service relays what the members say.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A channel created to the service opens a conference (create data: conference info and an int)
 * and enters its creator. An invitation (1) opens a channel from the service to the invited user;
 * the user's enter (2) makes it a member. A member gets a snapshot of the members on entering; the
 * others hear of the enter, of what the member says (4) and of its leaving (3).
 */
public class ConfHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x80000010;
    private static final int PROTOCOL_TYPE = 16;
    private static final int PROTOCOL_VERSION = 2;
    private static final short SNAPSHOT = 0;
    private static final short INVITE = 1;
    private static final short ENTER = 2;
    private static final short LEAVE = 3;
    private static final short SAY = 4;
    private static final short SNAPSHOT_NG = 7;
    private static final short ENTER_NG = 8;

    private final CommunityServer m_server;
    /** channel -> Conference, for members and invited users */
    private final Hashtable m_confs = new Hashtable();

    /** One conference: its info and its members' channels with their short ids. */
    private static class Conference {
        byte[] info;
        Vector members = new Vector();
        Hashtable ids = new Hashtable();
        short nextId = 1;
    }

    public ConfHandler(CommunityServer server) {
        m_server = server;
    }

    public synchronized int channelCreated(ServiceChannel channel) {
        if (m_confs.get(channel) != null) {
            return 0; // the invited user accepted
        }
        byte[] data = channel.getCreateData();
        Conference conf = new Conference();
        conf.info = Arrays.copyOf(data, Math.max(0, data.length - 4));
        m_confs.put(channel, conf);
        try {
            enter(conf, channel);
        } catch (IOException e) {
            return STError.ST_FAIL;
        }
        return 0;
    }

    public synchronized void received(ServiceChannel channel, short msgType, byte[] data) {
        Conference conf = (Conference) m_confs.get(channel);
        if (conf == null) {
            return;
        }
        try {
            if (msgType == ENTER && !conf.members.contains(channel)) {
                enter(conf, channel);
            } else if (msgType == INVITE && conf.members.contains(channel)) {
                invite(conf, channel, new NdrInputStream(data));
            } else if (msgType == SAY && conf.members.contains(channel)) {
                NdrOutputStream o = new NdrOutputStream();
                o.writeShort(((Short) conf.ids.get(channel)).shortValue());
                o.writeInt(0); // four bytes the members skip
                o.write(data);
                toOthers(conf, channel, SAY, o.toByteArray());
            }
        } catch (IOException e) {
            // a malformed message gets no answer
        }
    }

    public synchronized void channelClosed(ServiceChannel channel, int reason) {
        Conference conf = (Conference) m_confs.remove(channel);
        if (conf == null) {
            return;
        }
        Short id = (Short) conf.ids.remove(channel);
        if (conf.members.removeElement(channel)) {
            try {
                NdrOutputStream o = new NdrOutputStream();
                o.writeShort(id.shortValue());
                toOthers(conf, channel, LEAVE, o.toByteArray());
            } catch (IOException e) {
                // the others went away too
            }
        }
    }

    /** Makes the channel's user a member: a snapshot to it, its enter to the others. */
    private void enter(Conference conf, ServiceChannel channel) throws IOException {
        Short id = new Short(conf.nextId++);
        conf.ids.put(channel, id);
        conf.members.addElement(channel);
        boolean ng = channel.m_session.m_ng;
        NdrOutputStream snapshot = new NdrOutputStream();
        snapshot.write(conf.info);
        snapshot.writeShort(0);
        snapshot.writeInt(conf.members.size());
        for (int i = 0; i < conf.members.size(); i++) {
            ServiceChannel member = (ServiceChannel) conf.members.elementAt(i);
            snapshot.writeShort(((Short) conf.ids.get(member)).shortValue());
            member.getUser().dump(snapshot, true, ng);
        }
        channel.send(ng ? SNAPSHOT_NG : SNAPSHOT, snapshot.toByteArray());
        for (int i = 0; i < conf.members.size(); i++) {
            ServiceChannel member = (ServiceChannel) conf.members.elementAt(i);
            if (member != channel) {
                NdrOutputStream o = new NdrOutputStream();
                o.writeShort(id.shortValue());
                channel.getUser().dump(o, true, member.m_session.m_ng);
                member.send(member.m_session.m_ng ? ENTER_NG : ENTER, o.toByteArray());
            }
        }
    }

    /** Opens a channel to the invited user, carrying the conference, the inviter and the text. */
    private void invite(Conference conf, ServiceChannel from, NdrInputStream in) throws IOException {
        String userId = in.readUTF();
        in.readUTF(); // login id
        in.readUTF(); // community
        int auto = in.readInt();
        String text = in.readUTF();
        NdrOutputStream o = new NdrOutputStream();
        o.writeInt(0); // four bytes the invited user skips
        o.write(conf.info);
        from.getUser().dump(o, true, false);
        o.writeInt(auto);
        o.writeUTF(text);
        ServiceChannel channel = m_server.openChannel(userId, this, SERVICE_TYPE, PROTOCOL_TYPE, PROTOCOL_VERSION,
                o.toByteArray());
        if (channel != null) {
            m_confs.put(channel, conf);
        }
    }

    private static void toOthers(Conference conf, ServiceChannel from, short msgType, byte[] data) throws IOException {
        for (int i = 0; i < conf.members.size(); i++) {
            ServiceChannel member = (ServiceChannel) conf.members.elementAt(i);
            if (member != from) {
                member.send(msgType, data);
            }
        }
    }
}
