// Stand-in for the community server: its places service, which keeps the places that users enter
// in memory while someone is in them.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.stream.ObjectWriter;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.stubs.meeting.WhiteboardRelay;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves the places channels. A channel is created with the place's name, display name and type;
 * the user enters with message 0 and is put in the place's one section. Members are the place (0),
 * its section, its users and its activities; a subscription (20) to one of them is answered with
 * its content and followed by its changes. Text and data (3) go to a user, to the users of a
 * section or to all users of the place, the sender included for the latter two, or to an activity's
 * server application. A place holds one activity of a type. An activity whose
 * type a server application serves gets a channel to it (protocol 0: place name, activity id,
 * activity data and place type), on which the application acts as a member of the place and adds
 * (40) and removes (41) users from outside the community, whose ids carry "@E ". Channels
 * of the administration protocol go to a PlacesAdminHandler, which shares the service type. A user
 * who enters gets attribute 13, the meeting server's connection string (setting
 * communityserver.meetingserver), when that is set, and with it attribute 1, access to the place's
 * activities. A whiteboard activity added to a place is then served on that meeting server: a
 * WhiteboardRelay joins the place's meeting with the token communityserver.token and holds the
 * whiteboard's token, and the activity's attribute 1 gives the whiteboards its command channel and
 * token; the relay leaves when the place ends.
 */
public class PlacesHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x80000022;

    private static final short ENTER = 0;
    private static final short CHANGE_SECTION = 1;
    private static final short PLACE_INFO = 2;
    private static final short SEND = 3;
    private static final short MESSAGE = 4;
    private static final short CHANGE_ATTR = 10;
    private static final short REMOVE_ATTR = 11;
    private static final short QUERY_ATTR = 12;
    private static final short MEMBERS = 20;
    private static final short ADD_ACTIVITY = 30;
    private static final short ADD_EXTERNAL_USER = 40;
    private static final short REMOVE_EXTERNAL_USER = 41;

    private static final short SECTION = 2;
    private static final short USER = 3;
    private static final short ACTIVITY = 4;
    /** the only section of a place */
    private static final int SECTION_ID = 1;
    private static final int WHITEBOARD_ACTIVITY = 37121;

    /** place name -> Place */
    private final Hashtable m_places = new Hashtable();
    /** ServiceChannel -> Place, from the channel's creation */
    private final Hashtable m_channelPlaces = new Hashtable();
    /** ServiceChannel -> Member, once the user entered */
    private final Hashtable m_users = new Hashtable();
    private final PlacesAdminHandler m_admin = new PlacesAdminHandler(this);
    private final CommunityServer m_server;

    public PlacesHandler() {
        this(null);
    }

    /** The server opens the channels to the server applications of activities. */
    public PlacesHandler(CommunityServer server) {
        m_server = server;
    }

    static class Member {
        int id;
        short kind;
        int parent;
        ServiceChannel channel;
        STUserInstance user;
        int activityType;
        byte[] activityData;
        int creator;
        /** Integer key -> STExtendedAttribute */
        Hashtable attrs = new Hashtable();
    }

    static class Place {
        String name;
        String displayName;
        int type;
        int nextId = SECTION_ID + 1;
        /** Integer member id -> Member; the place itself is member 0 */
        Hashtable members = new Hashtable();
        /** Integer member id -> Vector of the ServiceChannels subscribed to it */
        Hashtable subscribers = new Hashtable();
        WhiteboardRelay whiteboard;

        Member member(int id) {
            return (Member) members.get(new Integer(id));
        }

        Member add(short kind, int parent) {
            Member m = new Member();
            m.id = kind == SECTION ? SECTION_ID : nextId++;
            m.kind = kind;
            m.parent = parent;
            members.put(new Integer(m.id), m);
            return m;
        }

        Member activity(int type) {
            for (Enumeration e = members.elements(); e.hasMoreElements();) {
                Member m = (Member) e.nextElement();
                if (m.kind == ACTIVITY && m.activityType == type) {
                    return m;
                }
            }
            return null;
        }

        Vector subscribers(int id) {
            Vector v = (Vector) subscribers.get(new Integer(id));
            return v == null ? new Vector() : (Vector) v.clone();
        }

        /** The users that a message to the member reaches, or the activity's server application. */
        Vector usersOf(int id) {
            Vector users = new Vector();
            Member to = member(id);
            for (Enumeration e = members.elements(); e.hasMoreElements();) {
                Member m = (Member) e.nextElement();
                if ((m.kind == USER || m == to) && m.channel != null && (id == 0 || m == to || m.parent == id)) {
                    users.addElement(m);
                }
            }
            return users;
        }
    }

    public synchronized int channelCreated(ServiceChannel channel) {
        if (channel.getProtocolType() == PlacesAdminHandler.PROTOCOL_ADMIN) {
            return m_admin.channelCreated(channel);
        }
        if (m_users.get(channel) != null) {
            return 0; // a server application accepted its activity's channel
        }
        try {
            NdrInputStream in = new NdrInputStream(channel.getCreateData());
            String name = in.readUTF();
            String displayName = in.readUTF();
            Place place = (Place) m_places.get(name);
            if (place == null) {
                place = new Place();
                place.name = name;
                place.displayName = displayName;
                place.type = in.available() != 0 ? in.readInt() : 0;
                place.members.put(new Integer(0), new Member());
                place.add(SECTION, 0);
                m_places.put(name, place);
            }
            m_channelPlaces.put(channel, place);
            return 0;
        } catch (IOException e) {
            return STError.ST_INVALID_DATA;
        }
    }

    public synchronized void received(ServiceChannel channel, short msgType, byte[] data) {
        if (channel.getProtocolType() == PlacesAdminHandler.PROTOCOL_ADMIN) {
            m_admin.received(channel, msgType, data);
            return;
        }
        Place place = (Place) m_channelPlaces.get(channel);
        if (place == null) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            if (msgType == ENTER) {
                enter(channel, place);
                return;
            }
            Member me = (Member) m_users.get(channel);
            if (me == null) {
                return;
            }
            switch (msgType) {
            case MEMBERS:
                short sub = in.readShort();
                int memberId = in.readInt();
                in.readBoolean();
                if (sub == 2) {
                    subscribe(channel, place, memberId, in.readInt());
                } else if (sub == 3) {
                    Vector v = (Vector) place.subscribers.get(new Integer(memberId));
                    if (v != null) {
                        v.removeElement(channel);
                    }
                }
                break;
            case SEND:
                int toId = in.readInt();
                NdrOutputStream out = new NdrOutputStream();
                out.writeInt(me.id);
                out.writeInt(toId);
                out.writeBytes(in.readBytes());
                Vector to = place.usersOf(toId);
                for (int i = 0; i < to.size(); i++) {
                    ((Member) to.elementAt(i)).channel.send(MESSAGE, out.toByteArray());
                }
                break;
            case PLACE_INFO: // an activity's server application asks about a member it does not know yet
                int askedId = in.readInt();
                Member asked = place.member(askedId);
                NdrOutputStream info = new NdrOutputStream();
                info.startMark();
                info.writeInt(askedId);
                info.writeInt(asked == null ? STError.ST_INVALID_DATA : 0);
                info.dumpMarks();
                if (asked != null) {
                    writeMember(info, asked);
                }
                channel.send(PLACE_INFO, info.toByteArray());
                break;
            case CHANGE_SECTION:
                // a place has one section only: the user stays in it
                NdrOutputStream reply = new NdrOutputStream();
                reply.writeInt(0);
                reply.writeInt(SECTION_ID);
                channel.send(CHANGE_SECTION, reply.toByteArray());
                break;
            case CHANGE_ATTR:
            case REMOVE_ATTR:
                Member m = place.member(in.readInt());
                if (m == null) {
                    break;
                }
                NdrOutputStream update = new NdrOutputStream();
                update.writeShort(1);
                if (msgType == CHANGE_ATTR) {
                    in.loadMark();
                    STExtendedAttribute attr = new STExtendedAttribute(in.readInt(), in.readBytes());
                    m.attrs.put(new Integer(attr.getKey()), attr);
                    update.writeShort(4);
                    update.writeInt(m.id);
                    attr.dump(update);
                } else {
                    int key = in.readInt();
                    m.attrs.remove(new Integer(key));
                    update.writeShort(3);
                    update.writeInt(m.id);
                    update.writeInt(key);
                }
                update.writeInt(me.id);
                sendTo(place.subscribers(m.id), MEMBERS, update);
                break;
            case QUERY_ATTR:
                Member of = place.member(in.readInt());
                int key = in.readInt();
                STExtendedAttribute attr = of == null ? null : (STExtendedAttribute) of.attrs.get(new Integer(key));
                NdrOutputStream content = new NdrOutputStream();
                content.writeInt(of == null ? 0 : of.id);
                content.writeInt(attr == null ? STError.ST_INVALID_DATA : 0);
                content.writeInt(key);
                content.writeBytes(attr == null ? new byte[0] : attr.getValue());
                channel.send(QUERY_ATTR, content.toByteArray());
                break;
            case ADD_EXTERNAL_USER: // an activity's server application adds a user from outside the community
                Member external = place.add(USER, SECTION_ID);
                String externalId = in.readUTF();
                external.user = new STUserInstance(new STLoginId(externalId, ""), (short) 0, new STId(externalId, ""), in.readUTF(), "", null, null);
                sendTo(place.subscribers(SECTION_ID), MEMBERS, added(SECTION_ID, external));
                break;
            case REMOVE_EXTERNAL_USER:
                Member gone = place.member(in.readInt());
                if (gone != null && gone.kind == USER && gone.channel == null) {
                    removeMember(place, gone);
                }
                break;
            case ADD_ACTIVITY:
                int activityType = in.readInt();
                if (place.activity(activityType) != null) {
                    break; // a place holds one activity of a type
                }
                Member activity = place.add(ACTIVITY, 0);
                activity.activityType = activityType;
                activity.activityData = in.readBytes();
                activity.creator = me.id;
                if (activityType == WHITEBOARD_ACTIVITY) {
                    serveWhiteboard(place, activity);
                }
                sendTo(place.subscribers(0), MEMBERS, added(0, activity));
                openActivity(place, activity);
                break;
            }
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    private void enter(ServiceChannel channel, Place place) throws IOException {
        if (m_users.get(channel) != null) {
            return;
        }
        Member me = place.add(USER, SECTION_ID);
        me.channel = channel;
        me.user = channel.getUser();
        m_users.put(channel, me);
        // the meeting server's connection string, which the meeting factory reads from attribute 13
        String meeting = System.getProperty("communityserver.meetingserver");
        if (meeting != null) {
            me.attrs.put(new Integer(13), new STExtendedAttribute(13, meeting));
            me.attrs.put(new Integer(1), new STExtendedAttribute(1, true));
        }

        NdrOutputStream set = new NdrOutputStream();
        set.writeInt(me.id);
        set.writeInt(SECTION_ID);
        channel.send(ENTER, set.toByteArray());

        NdrOutputStream info = new NdrOutputStream();
        info.startMark();
        info.writeInt(0);
        info.writeInt(0);
        info.dumpMarks();
        info.startMark();
        info.writeInt(0);
        info.writeShort(1);
        info.writeUTF(place.displayName);
        info.writeBoolean(false);
        info.writeBoolean(false);
        info.writeInt(0);
        info.writeUTF(place.name);
        info.dumpMarks();
        channel.send(PLACE_INFO, info.toByteArray());

        sendTo(place.subscribers(SECTION_ID), MEMBERS, added(SECTION_ID, me));
    }

    /** Adds an activity that the administration protocol added to a persistent place, and opens it. */
    synchronized void addActivity(String name, int type, int activityType, byte[] data) throws IOException {
        Place place = (Place) m_places.get(name);
        if (place == null) {
            place = new Place();
            place.name = place.displayName = name;
            place.type = type;
            place.members.put(new Integer(0), new Member());
            place.add(SECTION, 0);
            m_places.put(name, place);
        }
        Member activity = place.add(ACTIVITY, 0);
        activity.activityType = activityType;
        activity.activityData = data;
        sendTo(place.subscribers(0), MEMBERS, added(0, activity));
        openActivity(place, activity);
    }

    /** Closes the channels of a place that the administration protocol destroyed. */
    synchronized void destroyPlace(String name) throws IOException {
        Place place = (Place) m_places.get(name);
        for (Enumeration e = place == null ? null : place.members.elements(); e != null && e.hasMoreElements();) {
            ServiceChannel channel = ((Member) e.nextElement()).channel;
            if (channel != null) {
                channel.close(0);
                channelClosed(channel, 0);
            }
        }
    }

    /** Removes the activity that the administration protocol removed, and closes its channel. */
    synchronized void removeActivity(String name, int activityType) throws IOException {
        Place place = (Place) m_places.get(name);
        Member activity = place == null ? null : place.activity(activityType);
        if (activity != null && activity.channel != null) {
            activity.channel.close(0);
            channelClosed(activity.channel, 0); // the activity leaves the place with its channel
        } else if (activity != null) {
            removeMember(place, activity);
        }
    }

    /** The relay of the place's whiteboard on the meeting server, and the activity's properties for it. */
    private void serveWhiteboard(Place place, Member activity) throws IOException {
        String meeting = System.getProperty("communityserver.meetingserver");
        if (meeting == null) {
            return;
        }
        try {
            if (place.whiteboard == null) {
                place.whiteboard = WhiteboardRelay.join(meeting, System.getProperty("communityserver.token", ""),
                        place.name, 2101, 11);
            }
        } catch (Exception e) {
            System.err.println("no whiteboard service in " + place.name + ": " + e);
            return;
        }
        STProperties properties = new STProperties();
        properties.setProperty("Channel0", "2101");
        properties.setProperty("Token0", "11");
        ObjectWriter out = new ObjectWriter(null);
        out.writeObject(properties);
        activity.attrs.put(new Integer(1), new STExtendedAttribute(1, out.toByteArray()));
    }

    /** Opens a channel to the server application that serves the activity's type, if one does. */
    private void openActivity(Place place, Member activity) throws IOException {
        if (m_server == null) {
            return;
        }
        NdrOutputStream create = new NdrOutputStream();
        create.writeUTF(place.name);
        create.writeInt(activity.id);
        create.writeBytes(activity.activityData);
        create.writeInt(place.type);
        String app = m_server.serviceApp(activity.activityType);
        ServiceChannel channel = app == null ? null
                : m_server.openChannel(app, this, activity.activityType, 0, 0, create.toByteArray());
        if (channel != null) {
            activity.channel = channel;
            m_channelPlaces.put(channel, place);
            m_users.put(channel, activity);
        }
    }

    /** Answers a subscription with the member's content: the members under it and its attributes. */
    private void subscribe(ServiceChannel channel, Place place, int memberId, int requestId) throws IOException {
        Member of = place.member(memberId);
        if (of == null) {
            NdrOutputStream failed = new NdrOutputStream();
            failed.writeShort(2);
            failed.writeInt(memberId);
            failed.writeInt(requestId);
            failed.writeInt(STError.ST_INVALID_DATA);
            channel.send(MEMBERS, failed.toByteArray());
            return;
        }
        Vector v = (Vector) place.subscribers.get(new Integer(memberId));
        if (v == null) {
            v = new Vector();
            place.subscribers.put(new Integer(memberId), v);
        }
        if (!v.contains(channel)) {
            v.addElement(channel);
        }
        Vector content = new Vector();
        for (Enumeration e = place.members.elements(); e.hasMoreElements();) {
            Member m = (Member) e.nextElement();
            if (m.id != 0 && m.parent == memberId && (memberId != 0 || m.kind != USER)) {
                content.addElement(m);
            }
        }
        NdrOutputStream out = new NdrOutputStream();
        out.writeShort(0);
        out.startMark();
        out.writeInt(memberId);
        out.writeInt(requestId);
        out.dumpMarks();
        out.startMark();
        out.writeInt(content.size());
        out.writeInt(of.attrs.size());
        out.dumpMarks();
        out.startMark();
        for (int i = 0; i < content.size(); i++) {
            writeMember(out, (Member) content.elementAt(i));
        }
        out.dumpMarks();
        out.startMark();
        for (Enumeration e = of.attrs.elements(); e.hasMoreElements();) {
            ((STExtendedAttribute) e.nextElement()).dump(out);
        }
        out.dumpMarks();
        channel.send(MEMBERS, out.toByteArray());
    }

    private void removeMember(Place place, Member m) throws IOException {
        place.members.remove(new Integer(m.id));
        NdrOutputStream out = new NdrOutputStream();
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(m.parent);
        out.writeInt(m.id);
        sendTo(place.subscribers(m.parent), MEMBERS, out);
    }

    private static NdrOutputStream added(int parentId, Member m) throws IOException {
        NdrOutputStream out = new NdrOutputStream();
        out.writeShort(1);
        out.writeShort(0);
        out.writeInt(parentId);
        writeMember(out, m);
        return out;
    }

    private static void writeMember(NdrOutputStream out, Member m) throws IOException {
        out.startMark();
        out.writeInt(m.id);
        out.writeShort(m.kind);
        switch (m.kind) {
        case SECTION:
            out.writeInt(0);
            break;
        case USER:
            m.user.getId().dump(out);
            out.writeUTF(m.user.getLoginId().getId());
            out.writeUTF(m.user.getName());
            out.writeShort(m.user.getLoginType());
            out.writeInt(0);
            out.writeInt(m.parent);
            break;
        case ACTIVITY:
            out.writeInt(m.activityType);
            out.writeBytes(m.activityData);
            out.writeInt(m.creator);
            out.writeBoolean(false);
            break;
        }
        out.dumpMarks();
    }

    private static void sendTo(Vector channels, short msgType, NdrOutputStream out) throws IOException {
        for (int i = 0; i < channels.size(); i++) {
            ((ServiceChannel) channels.elementAt(i)).send(msgType, out.toByteArray());
        }
    }

    public synchronized void channelClosed(ServiceChannel channel, int reason) {
        if (channel.getProtocolType() == PlacesAdminHandler.PROTOCOL_ADMIN) {
            m_admin.channelClosed(channel, reason);
            return;
        }
        Place place = (Place) m_channelPlaces.remove(channel);
        Member me = (Member) m_users.remove(channel);
        if (place == null) {
            return;
        }
        for (Enumeration e = place.subscribers.elements(); e.hasMoreElements();) {
            ((Vector) e.nextElement()).removeElement(channel);
        }
        if (me != null) {
            try {
                removeMember(place, me);
            } catch (IOException e) {
                // the others are gone too
            }
        }
        if (place.usersOf(0).isEmpty() && m_places.remove(place.name) != null) {
            if (place.whiteboard != null) {
                place.whiteboard.close();
            }
            // the place ends with its last user: the activities still in it leave with their channels
            for (Enumeration e = place.members.elements(); e.hasMoreElements();) {
                ServiceChannel left = ((Member) e.nextElement()).channel;
                if (left != null) {
                    try {
                        left.close(0);
                    } catch (IOException ex) {
                        // the server application is gone already
                    }
                    channelClosed(left, 0);
                }
            }
        }
    }
}
