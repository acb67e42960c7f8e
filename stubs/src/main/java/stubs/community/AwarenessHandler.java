// Stand-in for the community server: its awareness (watch list) service, which tells the
// watchers of a user the user's status as the user logs in, changes status and logs out.
package stubs.community;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves the watch channel: watch (104) and stop watching (105) requests, each a count of
 * entries (watch type, id); answers a watch with a snapshot (500, a count of user records) and
 * sends an update (501, one user record) when a watched user changes. A watched server gets its
 * largest file transfer size (attribute 9009, setting communityserver.filetransfer.maxsize) and
 * its app-share flags (9006 to 9008). Groups are not served.
 */
public class AwarenessHandler implements ServiceHandler, StatusWatcher {
    public static final int SERVICE_TYPE = 17;
    private static final short REQUEST_ADD = 104;
    private static final short REQUEST_REMOVE = 105;
    private static final short SNAPSHOT = 500;
    private static final short UPDATE = 501;
    private static final short ATTRIBUTE_CHANGED = 601;
    private static final short TYPE_USER = 2;
    private static final short TYPE_SERVER = 8;
    /** The server's attribute with the largest file (KB) a user may transfer. */
    private static final int MAX_FILE_SIZE = 9009;
    /** The server's app-share attributes: viewing, hosting (both on by default) and remote control (off). */
    private static final int APPSHARE_VIEWING = 9006, APPSHARE_HOSTING = 9007, APPSHARE_REMOTE_CONTROL = 9008;
    private static final int MAX_ATTRIBUTE_SIZE = 4096;

    private final CommunityServer m_server;
    /** ServiceChannel -> Hashtable (user id -> the STId the watcher named) */
    private final Hashtable m_watches = new Hashtable();

    public AwarenessHandler(CommunityServer server) {
        m_server = server;
    }

    public int channelCreated(ServiceChannel channel) {
        try {
            NdrOutputStream accept = new NdrOutputStream();
            accept.startMark();
            accept.writeInt(MAX_ATTRIBUTE_SIZE);
            accept.dumpMarks();
            channel.setAcceptData(accept.toByteArray());
        } catch (IOException e) {
            // an in-memory stream does not fail
        }
        m_watches.put(channel, new Hashtable());
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != REQUEST_ADD && msgType != REQUEST_REMOVE) {
            return;
        }
        Hashtable watched = (Hashtable) m_watches.get(channel);
        if (watched == null) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            Vector added = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                short type = in.readShort();
                STId id = new STId(in);
                if (msgType == REQUEST_REMOVE) {
                    watched.remove(id.getId());
                } else if (type == TYPE_USER) {
                    watched.put(id.getId(), id);
                    added.addElement(id);
                } else if (type == TYPE_SERVER) {
                    STExtendedAttribute[] attributes = {
                            new STExtendedAttribute(MAX_FILE_SIZE,
                                    Integer.getInteger("communityserver.filetransfer.maxsize", 1000).intValue()),
                            new STExtendedAttribute(APPSHARE_VIEWING, !Boolean.getBoolean("communityserver.appshare.noviewing")),
                            new STExtendedAttribute(APPSHARE_HOSTING, !Boolean.getBoolean("communityserver.appshare.nohosting")),
                            new STExtendedAttribute(APPSHARE_REMOTE_CONTROL, Boolean.getBoolean("communityserver.appshare.remotecontrol")) };
                    for (int i = 0; i < attributes.length; i++) {
                        NdrOutputStream out = new NdrOutputStream();
                        out.startMark();
                        out.writeShort(TYPE_SERVER);
                        id.dump(out);
                        attributes[i].dump(out);
                        out.dumpMarks();
                        channel.send(ATTRIBUTE_CHANGED, out.toByteArray());
                    }
                }
            }
            if (!added.isEmpty()) {
                NdrOutputStream out = new NdrOutputStream();
                out.writeInt(added.size());
                for (int i = 0; i < added.size(); i++) {
                    STId id = (STId) added.elementAt(i);
                    CommunityServer.Session s = m_server.findUser(id.getId());
                    writeUser(out, id, s != null ? s.m_user : null, s != null ? s.m_status : null);
                }
                channel.send(SNAPSHOT, out.toByteArray());
            }
        } catch (IOException e) {
            // a malformed request is dropped
        }
    }

    public void userChanged(STUserInstance user, STUserStatus status) {
        Object[] channels;
        synchronized (m_watches) {
            channels = m_watches.keySet().toArray();
        }
        for (int i = 0; i < channels.length; i++) {
            ServiceChannel channel = (ServiceChannel) channels[i];
            Hashtable watched = (Hashtable) m_watches.get(channel);
            STId id = watched != null ? (STId) watched.get(user.getId().getId()) : null;
            if (id == null) {
                continue;
            }
            try {
                NdrOutputStream out = new NdrOutputStream();
                writeUser(out, id, user, status);
                channel.send(UPDATE, out.toByteArray());
            } catch (IOException e) {
                // the watcher went away
            }
        }
    }

    /** Tells the watchers of a user (601: watch type, id, the attribute) that an attribute of the user changed. */
    void attributeChanged(STId user, STAttribute attr) {
        Object[] channels;
        synchronized (m_watches) {
            channels = m_watches.keySet().toArray();
        }
        for (int i = 0; i < channels.length; i++) {
            ServiceChannel channel = (ServiceChannel) channels[i];
            Hashtable watched = (Hashtable) m_watches.get(channel);
            STId id = watched != null ? (STId) watched.get(user.getId()) : null;
            if (id == null) {
                continue;
            }
            try {
                NdrOutputStream out = new NdrOutputStream();
                out.startMark();
                out.writeShort(TYPE_USER);
                id.dump(out);
                new STExtendedAttribute(attr.getKey(), attr.getValue()).dump(out);
                out.dumpMarks();
                channel.send(ATTRIBUTE_CHANGED, out.toByteArray());
            } catch (IOException e) {
                // the watcher went away
            }
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
        m_watches.remove(channel);
    }

    /**
     * One user record: watch type, id, group id (none), online flag; when online the login id,
     * status type, status time, status description and user name; then the net icon id (none).
     */
    private static void writeUser(NdrOutputStream out, STId id, STUserInstance user, STUserStatus status)
            throws IOException {
        out.startMark();
        out.writeShort(TYPE_USER);
        id.dump(out);
        out.writeUTF("");
        boolean online = user != null && status != null;
        out.writeByte(online ? 1 : 0);
        if (online) {
            out.writeUTF(user.getLoginId().getId());
            out.writeShort(status.getStatusType());
            out.writeInt(status.getTime());
            out.writeUTF(status.getStatusDescription());
            out.writeUTF(user.getName());
        }
        out.writeUTF("");
        out.dumpMarks();
    }
}
