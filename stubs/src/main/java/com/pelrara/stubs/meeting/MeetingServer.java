// Stand-in for the meeting server: a small TCP server that speaks what the meeting connection
// classes (auth.SametimeConnection, auth.McsConnection) write over a direct tunnel: the control
// channel with its token challenge, conflet attach with an RC2 session key, channel join, data sent
// on a channel between the participants of one meeting, private channels (convene, admit, expel,
// disband) and token grab/release/test.
package com.pelrara.stubs.meeting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Run: {@code MeetingServer port [token]}, or set the system properties {@code meetingserver.port}
 * and {@code meetingserver.token}. Port 0 picks a free port. Without a token any token is taken.
 */
public class MeetingServer implements Runnable {
    private final ServerSocket socket;
    private final String token;
    private final Vector sessions = new Vector();
    /** meeting name -> channel id -> Vector of MeetingSession.Attachment */
    private final Map meetings = new HashMap();
    /** meeting name -> token id -> holding Attachment */
    private final Map tokens = new HashMap();
    private int nextUserId = 1001;

    public MeetingServer(int port, String token) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("meetingserver.port");
        String token = args.length > 1 ? args[1] : System.getProperty("meetingserver.token");
        if (port == null) {
            System.err.println("usage: MeetingServer port [token]");
            System.exit(2);
        }
        MeetingServer server = new MeetingServer(Integer.parseInt(port), token);
        System.out.println("meeting server listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Serves on a thread of its own. */
    public void start() {
        Thread t = new Thread(this, "MeetingServer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        socket.close();
        Object[] all = sessions.toArray();
        for (int i = 0; i < all.length; i++) {
            ((MeetingSession) all[i]).close();
        }
    }

    public void run() {
        try {
            while (true) {
                Socket s = socket.accept();
                MeetingSession session = new MeetingSession(this, s);
                sessions.addElement(session);
                Thread t = new Thread(session, "MeetingSession " + s.getPort());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    String getToken() {
        return token;
    }

    void removed(MeetingSession session) {
        sessions.removeElement(session);
    }

    synchronized int newUserId() {
        return nextUserId++;
    }

    /** The attachments joined to a channel of a meeting; created on first use. */
    synchronized Vector members(String meeting, int channel) {
        Map channels = (Map) meetings.get(meeting);
        if (channels == null) {
            channels = new HashMap();
            meetings.put(meeting, channels);
        }
        Vector list = (Vector) channels.get(Integer.valueOf(channel));
        if (list == null) {
            list = new Vector();
            channels.put(Integer.valueOf(channel), list);
        }
        return list;
    }

    synchronized void leaveAll(Object attachment, String meeting) {
        Map channels = (Map) meetings.get(meeting);
        if (channels != null) {
            for (Object list : channels.values()) {
                ((Vector) list).removeElement(attachment);
            }
        }
        Map held = (Map) tokens.get(meeting);
        if (held != null) {
            held.values().remove(attachment);
        }
    }

    /** The status of a token for one attachment: 0 free, 1 held by it, 2 held by another. */
    synchronized byte tokenStatus(String meeting, int tokenId, Object attachment) {
        Map held = (Map) tokens.get(meeting);
        Object holder = held == null ? null : held.get(Integer.valueOf(tokenId));
        return (byte) (holder == null ? 0 : holder == attachment ? 1 : 2);
    }

    /** Grab (true) or release (false) a token; returns the MCS result, 0 on success. */
    synchronized byte token(String meeting, int tokenId, Object attachment, boolean grab) {
        Map held = (Map) tokens.get(meeting);
        if (held == null) {
            held = new HashMap();
            tokens.put(meeting, held);
        }
        Object holder = held.get(Integer.valueOf(tokenId));
        if (grab) {
            if (holder != null && holder != attachment) {
                return 3;
            }
            held.put(Integer.valueOf(tokenId), attachment);
            return 0;
        }
        if (holder != attachment) {
            return 3;
        }
        held.remove(Integer.valueOf(tokenId));
        return 0;
    }
}
