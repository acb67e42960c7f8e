// Stand-in for the community server: its login attributes service, which keeps the attributes
// each login publishes (capabilities among them) and shows them to the watchers of the user.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serves the login attribute channel: a publish (0: request id, attribute id, value) or removal
 * (1: request id, attribute id) of an attribute of the user's login is answered (0x8000, 0x8001)
 * with the request id and a status. The watchers of the user get the attribute, whose value is a
 * count of logins and, for each, the login id and its value; a login's attributes go with its
 * logout.
 */
public class LoginAttributeHandler implements ServiceHandler, StatusWatcher {
    public static final int SERVICE_TYPE = 66;
    private static final short PUBLISH = 0;
    private static final short REMOVE = 1;

    private final AwarenessHandler m_awareness;
    /** login id -> {STUserInstance, Hashtable (attribute id -> value)} */
    private final Hashtable m_logins = new Hashtable();

    public LoginAttributeHandler(AwarenessHandler awareness) {
        m_awareness = awareness;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != PUBLISH && msgType != REMOVE) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            int requestId = in.readInt();
            Integer key = new Integer(in.readInt());
            STUserInstance user = channel.getUser();
            int status = 0;
            synchronized (m_logins) {
                Object[] login = (Object[]) m_logins.get(user.getLoginId().getId());
                if (login == null) {
                    login = new Object[] { user, new Hashtable() };
                    m_logins.put(user.getLoginId().getId(), login);
                }
                Hashtable attributes = (Hashtable) login[1];
                if (msgType == PUBLISH) {
                    attributes.put(key, in.readBytes());
                } else if (attributes.remove(key) == null) {
                    status = STError.ST_ELEMENT_NOT_FOUND;
                }
            }
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(requestId);
            out.writeInt(status);
            channel.send((short) (msgType | 0x8000), out.toByteArray());
            if (status == 0) {
                changed(user, key.intValue());
            }
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }

    /** A logout takes the login's attributes away from the user's watchers. */
    public void userChanged(STUserInstance user, STUserStatus status) {
        if (status != null) {
            return;
        }
        Object[] login = (Object[]) m_logins.remove(user.getLoginId().getId());
        if (login != null) {
            for (Enumeration e = ((Hashtable) login[1]).keys(); e.hasMoreElements();) {
                changed(user, ((Integer) e.nextElement()).intValue());
            }
        }
    }

    /** Tells the user's watchers the attribute as all the user's logins hold it now. */
    private void changed(STUserInstance user, int key) {
        NdrOutputStream value = new NdrOutputStream();
        int count = 0;
        try {
            synchronized (m_logins) {
                for (Enumeration e = m_logins.elements(); e.hasMoreElements();) {
                    Object[] login = (Object[]) e.nextElement();
                    STUserInstance u = (STUserInstance) login[0];
                    byte[] v = (byte[]) ((Hashtable) login[1]).get(new Integer(key));
                    if (v != null && u.getId().getId().equals(user.getId().getId())) {
                        u.getLoginId().dump(value);
                        value.writeBytes(v);
                        count++;
                    }
                }
            }
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(count);
            out.write(value.toByteArray());
            if (count > 0) {
                m_awareness.attributeChanged(user.getId(), new STAttribute(key, out.toByteArray()));
            } else {
                m_awareness.attributeRemoved(user.getId(), key);
            }
        } catch (IOException e) {
            // an in-memory stream does not fail
        }
    }
}
