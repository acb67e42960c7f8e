// Stand-in for the community server: its configuration service, which tells the server
// applications the servers of the cluster; this cluster is the stand-in server alone.
package stubs.community;

import com.pelrara.sametime.configuration.ConfigAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Serves the configuration channel: a subscription (1: count, directories) to the servers
 * directory is answered with a change (3) that adds one string attribute, this server's address
 * as the client reached it, followed by empty deleted and updated sections.
 */
public class ConfigHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 23;
    private static final short SUBSCRIBE = 1;
    private static final short CHANGE = 3;
    private static final String SERVERS = ConfigAttribute.ST_DDA_CONFIG_SAMETIME_SERVERS_PATH;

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
                if (!SERVERS.equals(in.readUTF())) {
                    continue;
                }
                String host = channel.m_session.m_sock.getLocalAddress().getHostAddress();
                NdrOutputStream out = new NdrOutputStream();
                out.writeShort(0); // added
                out.writeInt(1);
                out.writeUTF(SERVERS + "\\" + host);
                out.writeUTF(host);
                out.writeUTF("0");
                out.writeUTF("NetAddress");
                out.writeShort(1); // a string
                out.writeUTF(host);
                out.writeShort(1); // deleted
                out.writeInt(0);
                out.writeShort(2); // updated
                out.writeInt(0);
                channel.send(CHANGE, out.toByteArray());
            }
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
