// Stand-in for the community server: its resolve (lookup) service, which matches the names it is
// asked for against the users of the server's users file.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Answers resolve requests (message 2): each name matches the users whose id or display name it
 * equals, ignoring case.
 */
public class ResolveHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x15;
    private static final short VP_RESOLVE = 2;

    private final CommunityServer m_server;

    public ResolveHandler(CommunityServer server) {
        m_server = server;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != VP_RESOLVE) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            in.loadMark();
            int resolveId = in.readInt();
            in.readBoolean(); // only unique
            in.readBoolean(); // exhaustive
            in.readInt(); // users and/or groups
            String[] names = new String[in.readInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            NdrOutputStream out = new NdrOutputStream();
            out.startMark();
            out.writeInt(resolveId);
            out.writeInt(0);
            out.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                Vector matches = match(names[i]);
                out.startMark();
                out.writeInt(matches.isEmpty() ? STError.ST_USER_NOT_FOUND : 0);
                out.writeUTF(names[i]);
                out.writeInt(matches.size());
                for (int m = 0; m < matches.size(); m++) {
                    String[] user = (String[]) matches.elementAt(m);
                    out.writeUTF(user[0]); // id
                    out.writeUTF(user[1]); // display name
                    out.writeUTF(""); // department
                    out.writeInt(1); // a user
                }
                out.dumpMarks();
            }
            out.dumpMarks();
            channel.send(VP_RESOLVE, out.toByteArray());
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    /** {id, display name} of each user the name matches */
    private Vector match(String name) {
        Vector matches = new Vector();
        synchronized (m_server.m_users) {
            for (Enumeration e = m_server.m_users.keys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                String display = ((String[]) m_server.m_users.get(id))[1];
                if (id.equalsIgnoreCase(name) || display.equalsIgnoreCase(name)) {
                    matches.addElement(new String[] { id, display });
                }
            }
        }
        return matches;
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
