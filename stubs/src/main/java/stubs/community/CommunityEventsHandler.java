// Stand-in for the community server: its community events service, as far as it tells of the
// services that are up: each service the server is given is announced as served by its own login.
package stubs.community;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A subscription (100: count, event ids) to the service up event (0x51) is answered with one such
 * event per service: event id, version, count and service types, and the login serving them.
 */
public class CommunityEventsHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 1;
    private static final short SUBSCRIBE = 100;
    private static final int SERVICE_UP = 0x51;
    private static final short EVENT_NG = 'g';

    private final CommunityServer m_server;
    private final int[] m_serviceTypes;

    /** @param serviceTypes the services announced as up */
    public CommunityEventsHandler(CommunityServer server, int[] serviceTypes) {
        m_server = server;
        m_serviceTypes = serviceTypes;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != SUBSCRIBE) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            for (int n = in.readInt(); n > 0; n--) {
                if (in.readInt() != SERVICE_UP) {
                    continue;
                }
                boolean ng = channel.m_session.m_ng;
                for (int i = 0; i < m_serviceTypes.length; i++) {
                    NdrOutputStream out = new NdrOutputStream();
                    out.writeInt(SERVICE_UP);
                    out.writeInt(0); // version
                    out.writeInt(1);
                    out.writeInt(m_serviceTypes[i]);
                    m_server.serviceUser(m_serviceTypes[i], channel.getUser().getIp()).dump(out, true, ng);
                    channel.send(ng ? EVENT_NG : 0, out.toByteArray());
                }
            }
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
