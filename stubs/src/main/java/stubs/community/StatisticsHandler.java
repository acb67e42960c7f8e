// Stand-in for a server component that provides statistics: it counts them from the community
// server's own state, the users logged in and the channels open.
package stubs.community;

import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Iterator;

/** A request (0) is answered (1) with an int and the statistics as pairs of strings. */
public class StatisticsHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 52;
    private static final short REQUEST = 0;
    private static final short RESPONSE = 1;

    private final CommunityServer m_server;

    public StatisticsHandler(CommunityServer server) {
        m_server = server;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != REQUEST) {
            return;
        }
        int users = 0;
        int channels = 0;
        synchronized (m_server) {
            Object[] sessions = m_server.m_sessions.toArray();
            for (int i = 0; i < sessions.length; i++) {
                CommunityServer.Session s = (CommunityServer.Session) sessions[i];
                if ((s.m_user.getLoginType() & 0x2000) == 0) { // not a server application
                    users++;
                }
                // a channel between two sessions is in both; it counts for the one that opened it
                for (Iterator r = s.m_routes.values().iterator(); r.hasNext();) {
                    if (((CommunityServer.Route) r.next()).a == s) {
                        channels++;
                    }
                }
            }
        }
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(RESPONSE);
            out.writeUTF("users");
            out.writeUTF(String.valueOf(users));
            out.writeUTF("channels");
            out.writeUTF(String.valueOf(channels));
            channel.send(RESPONSE, out.toByteArray());
        } catch (IOException e) {
            // the user went away
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
