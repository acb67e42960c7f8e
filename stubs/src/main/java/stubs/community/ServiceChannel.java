// Stand-in for the community server: one channel between a logged-in user and a service that
// the stand-in server runs itself (see ServiceHandler).
package stubs.community;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.enc.EncMngr;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgDestroyCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendOnCnl;
import com.pelrara.sametime.core.types.STUserInstance;

import java.io.IOException;
import java.util.Vector;

public class ServiceChannel {
    final CommunityServer.Session m_session;
    final int m_channelId;
    final ServiceHandler m_handler;
    final EncData m_encData;
    private final int m_serviceType;
    private final int m_protocolType;
    private final int m_protocolVersion;
    private final byte[] m_createData;
    byte[] m_acceptData;
    /** messages sent before the channel's acceptance reached the user; null from then on */
    private Vector m_unsent = new Vector();

    ServiceChannel(CommunityServer.Session session, int channelId, ServiceHandler handler, EncData encData,
            int serviceType, int protocolType, int protocolVersion, byte[] createData) {
        m_session = session;
        m_channelId = channelId;
        m_handler = handler;
        m_encData = encData;
        m_serviceType = serviceType;
        m_protocolType = protocolType;
        m_protocolVersion = protocolVersion;
        m_createData = createData;
    }

    /** The user at the other end of the channel. */
    public STUserInstance getUser() {
        return m_session.m_user;
    }

    public int getServiceType() {
        return m_serviceType;
    }

    public int getProtocolType() {
        return m_protocolType;
    }

    public int getProtocolVersion() {
        return m_protocolVersion;
    }

    /** The data the user sent with the channel's creation. */
    public byte[] getCreateData() {
        return m_createData;
    }

    /** Data sent back to the user when the channel is accepted; set it in channelCreated. */
    public void setAcceptData(byte[] data) {
        m_acceptData = data;
    }

    /** Sends a message to the user on this channel, encrypted if the channel is. */
    public void send(short msgType, byte[] data) throws IOException {
        boolean encrypted = m_encData.isEncrypted();
        if (encrypted) {
            data = EncMngr.encrypt(data, m_encData);
        }
        VpkMsgSendOnCnl msg = new VpkMsgSendOnCnl(m_channelId, msgType, data, encrypted);
        synchronized (this) {
            if (m_unsent != null) {
                m_unsent.addElement(msg);
                return;
            }
        }
        m_session.send(msg);
    }

    /** The channel is accepted: sends the messages that waited for it. */
    synchronized void accepted() throws IOException {
        for (int i = 0; i < m_unsent.size(); i++) {
            m_session.send((VpkMsgSendOnCnl) m_unsent.elementAt(i));
        }
        m_unsent = null;
    }

    /** Closes the channel; the user is told the reason. */
    public void close(int reason) throws IOException {
        m_session.m_server.removeRoute(m_session, m_channelId);
        m_session.send(new VpkMsgDestroyCnl(m_channelId, reason, null));
    }
}
