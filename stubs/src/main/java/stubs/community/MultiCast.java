// Stand-in for the community server: delivery of the multicast messages that users send.
package stubs.community;

import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiCast;
import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

class MultiCast {
    /**
     * Delivers a multicast (34: the number of recipients, their ids, a message type and the data)
     * to each recipient that is logged in, as sent by the session's user, followed by the master
     * channels (as "@C" and the hexadecimal channel id) that the receiving connection hands it to.
     */
    static void deliver(CommunityServer.Session from, VpkMsgIn msg) throws IOException {
        STId[] to = new STId[msg.readInt()];
        for (int i = 0; i < to.length; i++) {
            to[i] = new STId(msg);
        }
        short type = msg.readShort();
        byte[] data = msg.readBytes();
        for (int i = 0; i < to.length; i++) {
            CommunityServer.Session s = from.m_server.findUser(to[i].getId());
            if (s != null) {
                VpkMsgMultiCast out = new VpkMsgMultiCast(0, from.m_user, type, data, s.m_ng);
                // the master channels of the receiving connection to hand the message to: a
                // connection's first login uses master channel 0, and each user here has a
                // connection of its own
                out.writeInt(1);
                out.writeUTF("@C 0");
                s.send(out);
            }
        }
    }
}
