// Stand-in for the community server: its user details service, which answers with the details it
// knows of the server's users (their display name).
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Answers a request (0: request id, user id, count, attribute names) with a response (1: result,
 * request id, user id, then name and value of each known attribute asked for). An unknown user
 * gets ST_USER_NOT_FOUND and no attributes.
 */
public class UserDetailsHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 58;
    private static final short REQUEST = 0;
    private static final short RESPONSE = 1;
    private final CommunityServer m_server;

    public UserDetailsHandler(CommunityServer server) {
        m_server = server;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != REQUEST) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            int requestId = in.readInt();
            STId userId = new STId(in);
            String[] names = new String[in.readInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            String[] user;
            synchronized (m_server.m_users) {
                user = (String[]) m_server.m_users.get(userId.getId());
            }
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(user == null ? STError.ST_USER_NOT_FOUND : 0);
            out.writeInt(requestId);
            userId.dump(out);
            for (int i = 0; user != null && i < names.length; i++) {
                if (names[i].equals("displayName")) {
                    out.writeUTF(names[i]);
                    out.writeUTF(user[1]);
                }
            }
            channel.send(RESPONSE, out.toByteArray());
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
