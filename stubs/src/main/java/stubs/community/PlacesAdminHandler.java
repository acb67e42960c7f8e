// Stand-in for the community server: the administration part (protocol 34) of its places
// service, which keeps the persistent places and their activities in memory.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers create (1) and destroy (2) place and add (8) and remove (9) activity requests with the
 * message of the same type: the place name, the result, the place type and organization (and for
 * activities the activity type). The places handler starts an added activity in the place.
 */
public class PlacesAdminHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x80000022;
    static final int PROTOCOL_ADMIN = 34;

    /** "type:name" -> activity types (Integer) of the place */
    private final Hashtable m_places = new Hashtable();
    private final PlacesHandler m_placesHandler;

    PlacesAdminHandler(PlacesHandler placesHandler) {
        m_placesHandler = placesHandler;
    }

    public int channelCreated(ServiceChannel channel) {
        return channel.getProtocolType() == PROTOCOL_ADMIN ? 0 : STError.ST_SERVICE_NONAVAIL;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        try {
            NdrInputStream in = new NdrInputStream(data);
            NdrOutputStream out = new NdrOutputStream();
            String name = in.readUTF();
            switch (msgType) {
            case 1: // name, display name, password, type, encryption, 0, organization
                in.readUTF();
                in.readUTF();
                int type = in.readInt();
                in.readShort();
                in.readShort();
                String org = in.readUTF();
                boolean created = m_places.get(type + ":" + name) == null;
                if (created) {
                    m_places.put(type + ":" + name, new Vector());
                }
                place(out, name, created ? 0 : STError.ST_INVALID_REQUEST, type, org);
                break;
            case 2: // name, type, organization
                type = in.readInt();
                org = in.readUTF();
                boolean destroyed = m_places.remove(type + ":" + name) != null;
                if (destroyed) {
                    m_placesHandler.destroyPlace(name);
                }
                place(out, name, destroyed ? 0 : STError.ST_ELEMENT_NOT_FOUND, type, org);
                break;
            case 8: // name, type, activity type, data, organization
            case 9: // name, type, activity type, organization
                type = in.readInt();
                Integer activity = new Integer(in.readInt());
                byte[] activityData = msgType == 8 ? in.readBytes() : null;
                org = in.readUTF();
                Vector activities = (Vector) m_places.get(type + ":" + name);
                boolean done = activities != null
                        && (msgType == 8 ? !activities.contains(activity) && activities.add(activity)
                                : activities.remove(activity));
                out.writeUTF(name);
                out.writeInt(type);
                out.writeInt(done ? 0 : STError.ST_INVALID_REQUEST);
                out.writeInt(activity.intValue());
                out.writeUTF(org);
                if (done && msgType == 8) {
                    m_placesHandler.addActivity(name, type, activity.intValue(), activityData);
                } else if (done) {
                    m_placesHandler.removeActivity(name, activity.intValue());
                }
                break;
            default:
                return;
            }
            channel.send(msgType, out.toByteArray());
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    private static void place(NdrOutputStream out, String name, int result, int type, String org) throws IOException {
        out.writeUTF(name);
        out.writeInt(result);
        out.writeInt(type);
        out.writeUTF(org);
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
