// Stand-in for the community server: its awareness (watch list) service, which tells the
// watchers of a user the user's status as the user logs in, changes status and logs out, and
// the user's attributes as they change, each watcher those its attribute filter asks for.
package stubs.community;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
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
 * sends an update (501, one user record) when a watched user changes; while one of the user's logins
 * is on, the user is online with its status. A watcher that the user's
 * privacy list keeps out sees the user offline; one on a selective status list of the user sees
 * the status the list gives. A user sets (201) and removes (202) attributes of its own, confirmed
 * (605, 606: the key); the watchers get a user's attributes as they change (601) and go (602:
 * watch type, id, key), and on a watch those the user holds, which go when the user's channel
 * closes. A watched server gets its largest file transfer size (attribute 9009, setting
 * communityserver.filetransfer.maxsize) and its app-share flags (9006 to 9008). A channel that
 * has set an attribute filter (203: a count of keys) gets only the attributes of its keys, and on
 * a new filter those of its keys that the users and servers it watches hold; one that never set a
 * filter gets them all. Groups are not served.
 */
public class AwarenessHandler implements ServiceHandler, StatusWatcher {
    public static final int SERVICE_TYPE = 17;
    private static final short REQUEST_ADD = 104;
    private static final short REQUEST_REMOVE = 105;
    private static final short SET_ATTRIBUTE = 201;
    private static final short REMOVE_ATTRIBUTE = 202;
    private static final short SET_FILTER = 203;
    private static final short SNAPSHOT = 500;
    private static final short UPDATE = 501;
    private static final short ATTRIBUTE_CHANGED = 601;
    private static final short ATTRIBUTE_REMOVED = 602;
    private static final short ATTRIBUTE_SET = 605;
    private static final short ATTRIBUTE_GONE = 606;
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
    /** ServiceChannel -> Hashtable (server id -> the STId the watcher named) */
    private final Hashtable m_servers = new Hashtable();
    /** ServiceChannel -> Vector (Integer key): the last attribute filter the channel set */
    private final Hashtable m_filters = new Hashtable();
    /** user id -> Hashtable (key -> STExtendedAttribute): the attributes the users hold */
    private final Hashtable m_attributes = new Hashtable();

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
        m_servers.put(channel, new Hashtable());
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType == SET_ATTRIBUTE || msgType == REMOVE_ATTRIBUTE) {
            myAttribute(channel, msgType, data);
            return;
        }
        if (msgType != REQUEST_ADD && msgType != REQUEST_REMOVE && msgType != SET_FILTER) {
            return;
        }
        Hashtable watched = (Hashtable) m_watches.get(channel);
        Hashtable servers = (Hashtable) m_servers.get(channel);
        if (watched == null || servers == null) {
            return;
        }
        if (msgType == SET_FILTER) {
            setFilter(channel, watched, servers, data);
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            Vector added = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                short type = in.readShort();
                STId id = new STId(in);
                if (msgType == REQUEST_REMOVE) {
                    (type == TYPE_SERVER ? servers : watched).remove(id.getId());
                } else if (type == TYPE_USER) {
                    watched.put(id.getId(), id);
                    added.addElement(id);
                } else if (type == TYPE_SERVER) {
                    servers.put(id.getId(), id);
                    sendServerAttributes(channel, id);
                }
            }
            if (!added.isEmpty()) {
                NdrOutputStream out = new NdrOutputStream();
                out.writeInt(added.size());
                for (int i = 0; i < added.size(); i++) {
                    STId id = (STId) added.elementAt(i);
                    CommunityServer.Session s = m_server.findUser(id.getId());
                    STUserStatus status = s != null ? seen(s.m_user, s.m_status, channel) : null;
                    writeUser(out, id, status != null ? s.m_user : null, status);
                }
                channel.send(SNAPSHOT, out.toByteArray());
                for (int i = 0; i < added.size(); i++) {
                    sendHeld(channel, (STId) added.elementAt(i));
                }
            }
        } catch (IOException e) {
            // a malformed request is dropped
        }
    }

    /**
     * Keeps the channel's attribute filter (203: a count of keys) and sends the channel the
     * attributes of its keys that the users and servers it watches hold, as the client drops
     * those it had.
     */
    private void setFilter(ServiceChannel channel, Hashtable watched, Hashtable servers, byte[] data) {
        try {
            NdrInputStream in = new NdrInputStream(data);
            in.loadMark();
            Vector filter = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                filter.addElement(new Integer(in.readInt()));
            }
            m_filters.put(channel, filter);
            Object[] ids = watched.values().toArray();
            for (int i = 0; i < ids.length; i++) {
                sendHeld(channel, (STId) ids[i]);
            }
            ids = servers.values().toArray();
            for (int i = 0; i < ids.length; i++) {
                sendServerAttributes(channel, (STId) ids[i]);
            }
        } catch (IOException e) {
            // a malformed request is dropped
        }
    }

    /** Whether the channel's attribute filter holds the key; a channel that set none gets every key. */
    private boolean passes(ServiceChannel channel, int key) {
        Vector filter = (Vector) m_filters.get(channel);
        return filter == null || filter.contains(new Integer(key));
    }

    /** Sends the channel the attributes that a user it watches holds (601 each). */
    private void sendHeld(ServiceChannel channel, STId id) {
        Hashtable held = (Hashtable) m_attributes.get(id.getId());
        Object[] attributes = held != null && !keepsOut(id, channel) ? held.values().toArray() : new Object[0];
        for (int i = 0; i < attributes.length; i++) {
            STExtendedAttribute attr = (STExtendedAttribute) attributes[i];
            if (passes(channel, attr.getKey())) {
                sendAttribute(channel, ATTRIBUTE_CHANGED, id, attr, 0);
            }
        }
    }

    /** Sends the channel the attributes of a server it watches (601 each). */
    private void sendServerAttributes(ServiceChannel channel, STId id) throws IOException {
        STExtendedAttribute[] attributes = {
                new STExtendedAttribute(MAX_FILE_SIZE,
                        Integer.getInteger("communityserver.filetransfer.maxsize", 1000).intValue()),
                new STExtendedAttribute(APPSHARE_VIEWING, !Boolean.getBoolean("communityserver.appshare.noviewing")),
                new STExtendedAttribute(APPSHARE_HOSTING, !Boolean.getBoolean("communityserver.appshare.nohosting")),
                new STExtendedAttribute(APPSHARE_REMOTE_CONTROL, Boolean.getBoolean("communityserver.appshare.remotecontrol")) };
        for (int i = 0; i < attributes.length; i++) {
            if (!passes(channel, attributes[i].getKey())) {
                continue;
            }
            NdrOutputStream out = new NdrOutputStream();
            out.startMark();
            out.writeShort(TYPE_SERVER);
            id.dump(out);
            attributes[i].dump(out);
            out.dumpMarks();
            channel.send(ATTRIBUTE_CHANGED, out.toByteArray());
        }
    }

    public void userChanged(STUserInstance user, STUserStatus status) {
        CommunityServer.Session other = status == null ? m_server.findUser(user.getId().getId()) : null;
        if (other != null) { // one login ended: the watchers see a login of the user that is still on
            user = other.m_user;
            status = other.m_status;
        }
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
                writeUser(out, id, user, seen(user, status, channel));
                channel.send(UPDATE, out.toByteArray());
            } catch (IOException e) {
                // the watcher went away
            }
        }
    }

    /** Keeps (201: the attribute) or removes (202: its key) an attribute of the channel's user and confirms it. */
    private void myAttribute(ServiceChannel channel, short msgType, byte[] data) {
        try {
            NdrInputStream in = new NdrInputStream(data);
            STExtendedAttribute attr = null;
            int key;
            if (msgType == SET_ATTRIBUTE) {
                attr = new STExtendedAttribute(in);
                key = attr.getKey();
            } else {
                in.loadMark();
                key = in.readInt();
            }
            NdrOutputStream out = new NdrOutputStream();
            out.startMark();
            out.writeInt(key);
            out.dumpMarks();
            channel.send(attr != null ? ATTRIBUTE_SET : ATTRIBUTE_GONE, out.toByteArray());
            if (attr != null) {
                attributeChanged(channel.getUser().getId(), attr);
            } else {
                attributeRemoved(channel.getUser().getId(), key);
            }
        } catch (IOException e) {
            // a malformed request is dropped
        }
    }

    /** Keeps an attribute of a user and tells the user's watchers (601: watch type, id, the attribute). */
    void attributeChanged(STId user, STAttribute attr) {
        STExtendedAttribute extended = attr instanceof STExtendedAttribute ? (STExtendedAttribute) attr
                : new STExtendedAttribute(attr.getKey(), attr.getValue());
        synchronized (m_attributes) {
            Hashtable held = (Hashtable) m_attributes.get(user.getId());
            if (held == null) {
                held = new Hashtable();
                m_attributes.put(user.getId(), held);
            }
            held.put(new Integer(attr.getKey()), extended);
        }
        toWatchers(user, ATTRIBUTE_CHANGED, extended, attr.getKey());
    }

    /** Drops an attribute of a user and tells the user's watchers (602: watch type, id, the key). */
    void attributeRemoved(STId user, int key) {
        Hashtable held = (Hashtable) m_attributes.get(user.getId());
        if (held != null) {
            held.remove(new Integer(key));
        }
        toWatchers(user, ATTRIBUTE_REMOVED, null, key);
    }

    private void toWatchers(STId user, short msgType, STExtendedAttribute attr, int key) {
        Object[] channels;
        synchronized (m_watches) {
            channels = m_watches.keySet().toArray();
        }
        for (int i = 0; i < channels.length; i++) {
            ServiceChannel channel = (ServiceChannel) channels[i];
            Hashtable watched = (Hashtable) m_watches.get(channel);
            STId id = watched != null ? (STId) watched.get(user.getId()) : null;
            if (id != null && !keepsOut(user, channel) && passes(channel, key)) {
                sendAttribute(channel, msgType, id, attr, key);
            }
        }
    }

    /** One attribute message: watch type, id, then the attribute (601) or its key (602). */
    private static void sendAttribute(ServiceChannel channel, short msgType, STId id, STExtendedAttribute attr, int key) {
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.startMark();
            out.writeShort(TYPE_USER);
            id.dump(out);
            if (attr != null) {
                attr.dump(out);
            } else {
                out.writeInt(key);
            }
            out.dumpMarks();
            channel.send(msgType, out.toByteArray());
        } catch (IOException e) {
            // the watcher went away
        }
    }

    /** Whether the user's privacy list keeps the channel's user from seeing the user online. */
    private boolean keepsOut(STId user, ServiceChannel watcher) {
        STPrivacyList privacy = (STPrivacyList) m_server.m_privacy.get(user.getId());
        return privacy != null && privacy.isExcluding() == privacy.getPeople().containsKey(watcher.getUser().getId());
    }

    /** The status the channel's user sees of a user: none (offline) where the user keeps the watcher out, else as the user's selective status lists show it. */
    private STUserStatus seen(STUserInstance user, STUserStatus status, ServiceChannel watcher) {
        if (status == null || keepsOut(user.getId(), watcher)) {
            return null;
        }
        Object selective = m_server.service(SelectiveStatusHandler.SERVICE_TYPE);
        return selective instanceof SelectiveStatusHandler
                ? ((SelectiveStatusHandler) selective).shown(user, status, watcher.getUser().getId()) : status;
    }

    /** The attributes of the channel's user go with the channel. */
    public void channelClosed(ServiceChannel channel, int reason) {
        m_watches.remove(channel);
        m_servers.remove(channel);
        m_filters.remove(channel);
        Hashtable held = (Hashtable) m_attributes.remove(channel.getUser().getId().getId());
        Object[] keys = held != null ? held.keySet().toArray() : new Object[0];
        for (int i = 0; i < keys.length; i++) {
            toWatchers(channel.getUser().getId(), ATTRIBUTE_REMOVED, null, ((Integer) keys[i]).intValue());
        }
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
