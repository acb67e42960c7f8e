// Stand-in for the community server: its selective status service, which keeps the users'
// selective status lists and shows the users listed the status a list gives them.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Serves the selective status channel: a list created (2) or updated (0) is kept for the channel's
 * login and answered (0x8002, 0x8000) with success and the list; a removal (3: the list id) is
 * answered (0x8003) with the result and the list id. While the user's status is a list's trigger
 * status, the users of the list see its display status (groups are not served). The lists go with
 * the channel.
 */
public class SelectiveStatusHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 78;
    private static final short UPDATE = 0;
    private static final short CREATE = 2;
    private static final short REMOVE = 3;

    private final CommunityServer m_server;
    /** ServiceChannel -> Hashtable (list id -> SelectiveStatusList) */
    private final Hashtable m_lists = new Hashtable();

    public SelectiveStatusHandler(CommunityServer server) {
        m_server = server;
    }

    public int channelCreated(ServiceChannel channel) {
        m_lists.put(channel, new Hashtable());
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        Hashtable lists = (Hashtable) m_lists.get(channel);
        if (lists == null || msgType != UPDATE && msgType != CREATE && msgType != REMOVE) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            NdrOutputStream out = new NdrOutputStream();
            if (msgType == REMOVE) {
                String id = in.readUTF();
                out.writeInt(lists.remove(id) != null ? 0 : STError.ST_ERROR_LIST_DOES_NOT_EXISTS);
                out.writeUTF(id);
            } else {
                SelectiveStatusList list = new SelectiveStatusList(in);
                lists.put(list.getListId(), list);
                out.writeInt(0);
                out.write(data);
            }
            channel.send((short) (msgType | 0x8000), out.toByteArray());
            m_server.userChanged(channel.m_session);
        } catch (IOException e) {
            // a malformed request is dropped
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
        Hashtable lists = (Hashtable) m_lists.remove(channel);
        if (lists != null && !lists.isEmpty()) {
            m_server.userChanged(channel.m_session);
        }
    }

    /** The status the watcher sees of the user: the display status of a list of the login that holds the watcher and whose trigger status is the user's. */
    STUserStatus shown(STUserInstance user, STUserStatus status, STId watcher) {
        Object[] channels = m_lists.keySet().toArray();
        for (int i = 0; i < channels.length; i++) {
            ServiceChannel channel = (ServiceChannel) channels[i];
            Hashtable lists = (Hashtable) m_lists.get(channel);
            Object[] all = lists != null && channel.getUser().getLoginId().equals(user.getLoginId())
                    ? lists.values().toArray() : new Object[0];
            for (int j = 0; j < all.length; j++) {
                SelectiveStatusList list = (SelectiveStatusList) all[j];
                if (list.getTriggerStatus() == status.getStatusType() && list.contains(watcher, false)) {
                    return new STUserStatus(list.getDisplayStatus(), status.getTime(), status.getStatusDescription());
                }
            }
        }
        return status;
    }
}
