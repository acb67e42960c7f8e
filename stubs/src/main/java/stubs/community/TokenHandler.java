// Stand-in for the community server: its token service, which hands out login tokens.
package stubs.community;

import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Serves the token channel: a request (0) is answered (1) with a result, a new token and the
 * user id it is for, and the channel is then closed, which ends the request for the client. Where
 * the setting communityserver.token is set, the token is its value: the token the meeting server
 * started with it takes.
 */
public class TokenHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x8000002D;
    private static final short REQUEST = 0;
    private static final short TOKEN = 1;

    private final SecureRandom m_random = new SecureRandom();

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != REQUEST) {
            return;
        }
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(0);
            out.writeUTF(System.getProperty("communityserver.token", Long.toHexString(m_random.nextLong())));
            out.writeUTF(channel.getUser().getId().getId());
            channel.send(TOKEN, out.toByteArray());
            channel.close(0);
        } catch (IOException e) {
            // the user went away
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
