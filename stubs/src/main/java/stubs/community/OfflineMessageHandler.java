// Stand-in for the community server: its offline messages service, which keeps the messages left
// for users and hands each to its recipient once.
package stubs.community;

import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.offlinemessages.OfflineMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves the offline messages of a messages file, whose lines are {@code time|expires|sender|recipient|text}
 * (times in milliseconds); lines starting with # are skipped. When a recipient logs in, the service
 * opens a channel to the user and sends (2) the messages that wait for the user: a count and the
 * messages. A request (1) with a sender id, or an empty one for all senders, is answered (2) the same
 * way. A message is handed out once: from then on it waits no more. One whose expiry time has passed
 * is not handed out.
 */
public class OfflineMessageHandler implements ServiceHandler, StatusWatcher {
    public static final int SERVICE_TYPE = 124;
    private static final short GET_MESSAGES = 1;
    private static final short MESSAGES = 2;

    private final CommunityServer m_server;
    /** the messages that wait, in the file's order */
    private final Vector m_messages = new Vector();
    /** a channel the service opened -> the messages it carries, until the user accepts it */
    private final Hashtable m_pushed = new Hashtable();

    public OfflineMessageHandler(CommunityServer server, String messagesFile) throws IOException {
        m_server = server;
        BufferedReader reader = new BufferedReader(new FileReader(messagesFile));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] f = line.trim().split("\\|", 5);
                if (f.length == 5 && !f[0].startsWith("#")) {
                    String[] sender = (String[]) server.m_users.get(f[2]);
                    m_messages.addElement(new OfflineMessage(f[2], sender != null ? sender[1] : f[2], f[4],
                            new Date(Long.parseLong(f[1])), new Date(Long.parseLong(f[0])), false,
                            "" + m_messages.size(), f[3]));
                }
            }
        } finally {
            reader.close();
        }
    }

    /** Takes the messages that wait for the recipient, from the sender or ("") from all; the expired ones are dropped. */
    private Vector take(String recipient, String sender) {
        Vector taken = new Vector();
        synchronized (m_messages) {
            for (int i = 0; i < m_messages.size(); i++) {
                OfflineMessage m = (OfflineMessage) m_messages.elementAt(i);
                if (m.getRecipientUID().equals(recipient) && (sender.length() == 0 || m.getSenderUID().equals(sender))) {
                    if (m.getExpirationDate().getTime() > System.currentTimeMillis()) {
                        taken.addElement(m);
                    }
                    m_messages.removeElementAt(i--);
                }
            }
        }
        return taken;
    }

    private static void send(ServiceChannel channel, Vector messages) throws IOException {
        NdrOutputStream out = new NdrOutputStream();
        out.startMark();
        out.writeInt(messages.size());
        for (int i = 0; i < messages.size(); i++) {
            ((OfflineMessage) messages.elementAt(i)).dump(out);
        }
        out.dumpMarks();
        channel.send(MESSAGES, out.toByteArray());
    }

    /** A logged-in recipient gets a channel with the messages that wait. */
    public void userChanged(STUserInstance user, STUserStatus status) {
        if (status == null) {
            return;
        }
        Vector messages = take(user.getId().getId(), "");
        if (messages.isEmpty()) {
            return;
        }
        try {
            synchronized (m_pushed) {
                ServiceChannel channel = m_server.openChannel(user.getId().getId(), this, SERVICE_TYPE, 69, 0, new byte[0]);
                if (channel != null) {
                    m_pushed.put(channel, messages);
                    send(channel, messages);
                    return;
                }
            }
        } catch (IOException e) {
            // the user went away
        }
        m_messages.addAll(0, messages);
    }

    public int channelCreated(ServiceChannel channel) {
        synchronized (m_pushed) {
            m_pushed.remove(channel); // the user accepted the channel the service opened: its messages are delivered
        }
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != GET_MESSAGES) {
            return;
        }
        try {
            send(channel, take(channel.getUser().getId().getId(), new NdrInputStream(data).readUTF()));
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
        Vector messages = (Vector) m_pushed.remove(channel);
        if (messages != null) {
            m_messages.addAll(0, messages); // refused: the messages wait for the next login
        }
    }
}
