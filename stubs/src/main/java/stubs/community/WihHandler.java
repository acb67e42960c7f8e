// Stand-in for the community server: its who-is-here service, whose places are named sessions
// whose members see each other come and go and each other's text and data.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves who-is-here channels, created with the place's info (place name, display name, two flags,
 * a string) and an int. The place is the one of that name: the new member gets the list of its
 * members (0: the info, a short, a count and for each a client id and user), the others hear that
 * the member entered (2: client id, user) and, when its channel closes, that it left (3: client
 * id). A message of a member (4) goes to the others (4: the member's client id, an int, the message).
 */
public class WihHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x8000001B;
    private static final short USER_LIST = 0;
    private static final short USER_ENTERED = 2;
    private static final short USER_LEFT = 3;
    private static final short MESSAGE = 4;

    /** place name -> Vector of the members' channels */
    private final Hashtable m_places = new Hashtable();
    /** ServiceChannel -> {place name, client id (Short)} */
    private final Hashtable m_members = new Hashtable();
    private short m_nextClientId = 1;

    public int channelCreated(ServiceChannel channel) {
        byte[] data = channel.getCreateData();
        String name;
        try {
            name = new NdrInputStream(data).readUTF();
        } catch (IOException e) {
            return STError.ST_INVALID_DATA;
        }
        try {
            Object[] members;
            short clientId;
            synchronized (m_places) {
                Vector place = (Vector) m_places.get(name);
                if (place == null) {
                    place = new Vector();
                    m_places.put(name, place);
                }
                clientId = m_nextClientId++;
                place.addElement(channel);
                m_members.put(channel, new Object[] { name, new Short(clientId) });
                members = place.toArray();
            }
            NdrOutputStream list = new NdrOutputStream();
            list.write(Arrays.copyOf(data, data.length - 4)); // the info, without the int after it
            list.writeShort(0);
            list.writeInt(members.length);
            for (int i = 0; i < members.length; i++) {
                ServiceChannel m = (ServiceChannel) members[i];
                list.writeShort(clientId(m));
                m.getUser().dump(list);
            }
            channel.send(USER_LIST, list.toByteArray());
            NdrOutputStream entered = new NdrOutputStream();
            entered.writeShort(clientId);
            channel.getUser().dump(entered);
            toOthers(channel, members, USER_ENTERED, entered.toByteArray());
        } catch (IOException e) {
            // an in-memory stream does not fail
        }
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != MESSAGE || !m_members.containsKey(channel)) {
            return;
        }
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeShort(clientId(channel));
            out.writeInt(0);
            out.write(data);
            toOthers(channel, members(channel), MESSAGE, out.toByteArray());
        } catch (IOException e) {
            // an in-memory stream does not fail
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
        Object[] member = (Object[]) m_members.get(channel);
        if (member == null) {
            return;
        }
        Object[] others = members(channel);
        synchronized (m_places) {
            m_members.remove(channel);
            Vector place = (Vector) m_places.get(member[0]);
            place.removeElement(channel);
            if (place.isEmpty()) {
                m_places.remove(member[0]);
            }
        }
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeShort(((Short) member[1]).shortValue());
            toOthers(channel, others, USER_LEFT, out.toByteArray());
        } catch (IOException e) {
            // an in-memory stream does not fail
        }
    }

    private short clientId(ServiceChannel channel) {
        return ((Short) ((Object[]) m_members.get(channel))[1]).shortValue();
    }

    /** The channels of the members of the place the channel is in. */
    private Object[] members(ServiceChannel channel) {
        synchronized (m_places) {
            return ((Vector) m_places.get(((Object[]) m_members.get(channel))[0])).toArray();
        }
    }

    private static void toOthers(ServiceChannel channel, Object[] members, short msgType, byte[] data) {
        for (int i = 0; i < members.length; i++) {
            if (members[i] != channel) {
                try {
                    ((ServiceChannel) members[i]).send(msgType, data);
                } catch (IOException e) {
                    // that member went away
                }
            }
        }
    }
}
