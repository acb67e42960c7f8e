package com.pelrara.sametime.conference;

import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STConnectionAuto;
import com.pelrara.sametime.connection.STConnectionFactory;
import com.pelrara.sametime.connection.STExceptionConnectionFailed;
import com.pelrara.stubs.meeting.MeetingServer;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A 004 meeting client (STConnectionAuto over a direct tunnel) that offers the stand-in meeting
 * server another token than the one it takes is refused. (Two clients meeting through it: AppShareTest.)
 */
public class STConferenceMeetingServerTest {
    private static final String TOKEN = "(0123456789abcdef0123456789abcdef)";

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
        final java.net.ServerSocket dropping = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    java.net.Socket s = dropping.accept();
                    s.getInputStream().read();
                    s.close();
                } catch (Exception e) {
                }
            }
        }.start();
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
            connect(server, "mallory", "(fedcba9876543210fedcba9876543210)");
        } finally {
            server.stop();
        }
    }
}
