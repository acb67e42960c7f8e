package com.pelrara.sametime.tunnelsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.message.FormattedMessageListener;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.stubs.tunnel.HttpPollTunnelEndpoint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TunnelSocketTest {
    private ServerSocket echoServer;
    private String host;

    @Before
    public void startEchoServer() throws IOException {
        echoServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        host = InetAddress.getLoopbackAddress().getHostAddress();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = echoServer.accept();
                    Thread echo = new Thread(() -> {
                        try (Socket c = s) {
                            InputStream in = c.getInputStream();
                            OutputStream out = c.getOutputStream();
                            byte[] buf = new byte[256];
                            for (int n; (n = in.read(buf)) > 0;) {
                                out.write(buf, 0, n);
                                out.flush();
                            }
                        } catch (IOException e) {
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                }
            } catch (IOException e) {
                // server closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopEchoServer() throws IOException {
        echoServer.close();
    }

    private static void assertEcho(TunnelSocket socket, String text) throws IOException {
        byte[] sent = text.getBytes(StandardCharsets.US_ASCII);
        socket.getOutputStream().write(sent);
        socket.getOutputStream().flush();
        byte[] got = new byte[sent.length];
        new DataInputStream(socket.getInputStream()).readFully(got);
        assertArrayEquals(sent, got);
    }

    @Test(timeout = 30000)
    public void directConnectionReachesEchoServer() throws Exception {
        URL url = new URL("http", host, echoServer.getLocalPort(), "/");
        TunnelSocket socket = new TunnelSocket(new TunnelBase[] { new DirectTunnel(url, 5000, null) });
        try {
            assertEquals(ConnectionType.DIRECT, socket.getConnectionType());
            assertEcho(socket, "hello direct");
        } finally {
            socket.close();
        }
    }

    @Test(timeout = 30000)
    public void httpPollTunnelReachesEchoServer() throws Exception {
        HttpPollTunnelEndpoint endpoint = new HttpPollTunnelEndpoint(host, echoServer.getLocalPort(), 50);
        try {
            ConnectionSpec spec = new ConnectionSpec(endpoint.getUrl(), 2000, null,
                    "token".getBytes(StandardCharsets.US_ASCII), 4096, 0, 0);
            TunnelSocket socket = new TunnelSocket(new TunnelBase[] { spec });
            try {
                assertEquals(ConnectionType.HTTP_POLL, socket.getConnectionType());
                assertEcho(socket, "hello over http polling");
                assertEcho(socket, "and a second round");
            } finally {
                socket.close();
            }
        } finally {
            endpoint.stop();
        }
    }

    /** Records the names of the events the socket reports. */
    private static class EventNames implements ConnectionListener {
        final List<String> names = new ArrayList<>();
        public void handleConnectionEvent(ConnectionEvent event) { names.add(event.getName()); }
        public String lookupFormat(String key) { return null; }
        public void addMessageListener(FormattedMessageListener listener) {}
        public void removeMessageListener(FormattedMessageListener listener) {}
        public void setLanguage(String language) {}
        public void setBundleName(String bundle) {}
    }

    private static URL closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), s.getLocalPort(), "/");
        }
    }

    @Test(timeout = 30000)
    public void failedEntryFallsBackToTheNextOne() throws Exception {
        URL echo = new URL("http", host, echoServer.getLocalPort(), "/");
        EventNames events = new EventNames();
        TunnelSocket socket = new TunnelSocket(new TunnelBase[] {
                new DirectTunnel(closedPort(), 2000, null), new DirectTunnel(echo, 2000, null) }, null, events);
        try {
            assertEquals(Arrays.asList("TsConnection", "TsConnection", "TsTryConnection", "TsConnectionFailed",
                    "TsTryConnection", "TsConnected"), events.names);
            assertEcho(socket, "second entry");
        } finally {
            socket.close();
        }
    }

    @Test(timeout = 30000)
    public void noWorkingEntryThrowsAndReportsIt() throws Exception {
        EventNames events = new EventNames();
        try {
            new TunnelSocket(new TunnelBase[] { new DirectTunnel(closedPort(), 2000, null) }, null, events);
            fail("connected to a closed port");
        } catch (TunnelSetupException expected) {
        }
        assertEquals(Arrays.asList("TsConnection", "TsTryConnection", "TsConnectionFailed", "TsNoConnection"),
                events.names);
    }
}
