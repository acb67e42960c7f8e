package com.pelrara.sametime.conference;

import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STConnectionAdapter;
import com.pelrara.sametime.connection.STConnectionAuto;
import com.pelrara.sametime.connection.STConnectionFactory;
import com.pelrara.sametime.connection.STExceptionConnectionFailed;
import com.pelrara.stubs.meeting.MeetingServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A 004 meeting client (STConnectionAuto over a direct tunnel) that offers the stand-in meeting
 * server another token than the one it takes is refused; one it lets in sends large packets. (Two clients
 * meeting through it: AppShareTest.)
 */
public class STConferenceMeetingServerTest {
    private static final String TOKEN = "(0123456789abcdef0123456789abcdef)";

    /**
     * Opens a connection whose only route is a direct tunnel to the server's port on loopback. A
     * refused open surfaces as STExceptionConnectionFailed from openConnection, which
     * aWrongTokenIsRefused expects.
     */
    private static STConnection connect(MeetingServer server, String user, String token) throws Exception {
        STConnection connection = new STConnectionFactory().createConnection(null);
        Map properties = new HashMap();
        properties.put(STConnectionAuto.CONNECTION_LIST_PROPERTY, "direct://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + ":5000");
        connection.setProperties(properties);
        connection.openConnection(user, null, new STAccessToken(token, (byte) 1));
        return connection;
    }

    /** A server that drops the connection before it confirms the control protocol fails the open. */
    @Test(timeout = 30000, expected = STExceptionConnectionFailed.class)
    public void aConnectionDroppedBeforeTheConfirmFails() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough because only one client
        // connects.
        final java.net.ServerSocket dropping = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    java.net.Socket s = dropping.accept();
                    // Waiting for the first byte means the client has started its handshake, so
                    // the close lands before any confirmation is sent.
                    s.getInputStream().read();
                    s.close();
                } catch (Exception e) {
                }
            }
        }.start();
        // The listening socket is closed in finally because the open is expected to throw.
        try {
            STConnection connection = new STConnectionFactory().createConnection(null);
            Map properties = new HashMap();
            properties.put(STConnectionAuto.CONNECTION_LIST_PROPERTY, "direct://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + dropping.getLocalPort() + ":5000");
            connection.setProperties(properties);
            connection.openConnection("alice", null, new STAccessToken(TOKEN, (byte) 1));
        } finally {
            dropping.close();
        }
    }

    @Test(expected = STExceptionConnectionFailed.class)
    public void aWrongTokenIsRefused() throws Exception {
        MeetingServer server = new MeetingServer(0, TOKEN);
        server.start();
        try {
            // A token of the same form as TOKEN but different, so only the value decides the
            // refusal.
            connect(server, "mallory", "(fedcba9876543210fedcba9876543210)");
        } finally {
            server.stop();
        }
    }

    /** A packet larger than the output handler's 8192-byte buffer goes out, and the connection goes on. */
    @Test(timeout = 30000)
    public void aLargePacketIsSent() throws Exception {
        MeetingServer server = new MeetingServer(0, TOKEN);
        server.start();
        try {
            STConnection connection = connect(server, "alice", TOKEN);
            // 10000 bytes is more than the 8192-byte buffer, so the packet cannot go out in one
            // buffer's worth.
            byte[] large = new byte[10000];
            Arrays.fill(large, (byte) 9); // a control packet the server does not know, and skips
            connection.sendOutboundPacket(STConnection.TOP_PRIORITY, STConnection.CONTROL_MULTIPLEX_ID, large);

            // Capacity 1 keeps only the first response, and offer drops any later one instead of
            // blocking the callback thread.
            final BlockingQueue results = new ArrayBlockingQueue(1);
            ByteArrayOutputStream open = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(open);
            // The open parameters are a 16-bit zero followed by the protocol name, written
            // length-prefixed by writeUTF.
            out.writeShort(0);
            out.writeUTF("large");
            connection.openProtocol(new STConnectionAdapter() {
                public void openProtocolResponse(byte result, byte[] parameters) {
                    results.offer(Byte.valueOf(result));
                }
            }, (byte) 5, (byte) 1, open.toByteArray());
            // A result of 0 after the large packet shows the connection still carries traffic. On
            // timeout poll gives null, which fails here instead of hanging.
            assertEquals(Byte.valueOf((byte) 0), results.poll(20, TimeUnit.SECONDS));
            connection.stop();
        } finally {
            server.stop();
        }
    }
}
