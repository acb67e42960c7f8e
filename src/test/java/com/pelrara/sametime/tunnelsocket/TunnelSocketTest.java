package com.pelrara.sametime.tunnelsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
}
