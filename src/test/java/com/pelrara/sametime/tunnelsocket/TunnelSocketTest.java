/*
 * Exercises TunnelSocket against a meeting server that is started before each test and stopped
 * after it. Each connecting test builds an array of tunnel entries, opens a socket over them,
 * checks which connection type was chosen, and then proves the link by reading the server's
 * control-channel challenge through assertChallenge. Other tests record the names of connection
 * events to check the order of attempts when one entry fails or none works. The last test checks
 * that a DirectTunnel survives Java serialization together with its options.
 */
package com.pelrara.sametime.tunnelsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.message.FormattedMessageListener;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.stubs.meeting.MeetingServer;
import com.pelrara.stubs.tunnel.HttpPollTunnelEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TunnelSocketTest {
    private MeetingServer meetingServer;
    private String host;

    @Before
    public void startMeetingServer() throws IOException {
        meetingServer = new MeetingServer(0, null);
        meetingServer.start();
        // The loopback address is kept as a numeric string, and every test builds its URLs from
        // it.
        host = InetAddress.getLoopbackAddress().getHostAddress();
    }

    @After
    public void stopMeetingServer() throws IOException {
        meetingServer.stop();
    }

    /**
     * Opens the meeting server's control channel (after the direct tunnel marker on the first
     * round) and reads back its challenge.
     */
    private static void assertChallenge(TunnelSocket socket, boolean first) throws IOException {
        // The first four bytes are sent only on the first round; later rounds start at offset 4
        // and write just the remaining six bytes.
        byte[] open = { (byte) 0xdb, (byte) 0xdb, (byte) 0xdb, (byte) 0xdb, 0, 2, 0, 0, 0, 0 };
        socket.getOutputStream().write(open, first ? 0 : 4, first ? open.length : open.length - 4);
        socket.getOutputStream().flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reply starts with a two-byte unsigned length and two single bytes, the second of
        // which must be 0; exactly length bytes of body follow.
        int length = in.readUnsignedShort();
        in.readByte();
        assertEquals("control channel", 0, in.readByte());
        byte[] status = new byte[length];
        in.readFully(status);
        // The body's first byte must be 6, and its bytes 3 and 4 form a big-endian count equal to
        // the body length less five; for example, a 12-byte body must carry 0x00 0x07 there.
        assertEquals("challenge", 6, status[0]);
        assertEquals(length - 5, (status[3] & 0xff) << 8 | status[4] & 0xff);
    }

    @Test(timeout = 30000)
    public void httpPollTunnelReachesMeetingServer() throws Exception {
        // The endpoint is stopped in the outer finally, so it is released even when creating the
        // socket throws.
        HttpPollTunnelEndpoint endpoint = new HttpPollTunnelEndpoint(host, meetingServer.getPort(), 50);
        try {
            ConnectionSpec spec = new ConnectionSpec(endpoint.getUrl(), 2000, null,
                    "token".getBytes(StandardCharsets.US_ASCII), 4096, 0, 0);
            TunnelSocket socket = new TunnelSocket(new TunnelBase[] { spec });
            try {
                assertEquals(ConnectionType.HTTP_POLL, socket.getConnectionType());
                // Two rounds show that the channel still answers after the first exchange, and the
                // second round is sent without the leading four bytes.
                assertChallenge(socket, true);
                assertChallenge(socket, false);
            } finally {
                socket.close();
            }
        } finally {
            endpoint.stop();
        }
    }

    /** Records the names of the events the socket reports. */
    private static class EventNames implements ConnectionListener {
        /**
         * Names are kept in arrival order; the other listener methods are left empty, since only
         * handleConnectionEvent is checked.
         */
        final List<String> names = new ArrayList<>();
        public void handleConnectionEvent(ConnectionEvent event) { names.add(event.getName()); }
        public String lookupFormat(String key) { return null; }
        public void addMessageListener(FormattedMessageListener listener) {}
        public void removeMessageListener(FormattedMessageListener listener) {}
        public void setLanguage(String language) {}
        public void setBundleName(String bundle) {}
    }

    private static URL closedPort() throws IOException {
        // The port is bound on loopback and closed again when the try block ends, so the returned
        // URL points at a port where nothing listens unless something rebinds it in the meantime.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), s.getLocalPort(), "/");
        }
    }

    @Test(timeout = 30000)
    public void failedEntryFallsBackToTheNextOne() throws Exception {
        URL meeting = new URL("http", host, meetingServer.getPort(), "/");
        EventNames events = new EventNames();
        // The first entry targets the closed port and the second targets the meeting server.
        TunnelSocket socket = new TunnelSocket(new TunnelBase[] {
                new DirectTunnel(closedPort(), 2000, null), new DirectTunnel(meeting, 2000, null) }, null, events);
        try {
            // One TsConnection per entry comes before any attempt, as the counts in this test and
            // the next show; each entry then gets TsTryConnection, the failed one
            // TsConnectionFailed and the working one TsConnected.
            assertEquals(Arrays.asList("TsConnection", "TsConnection", "TsTryConnection", "TsConnectionFailed",
                    "TsTryConnection", "TsConnected"), events.names);
            assertEquals(ConnectionType.DIRECT, socket.getConnectionType());
            assertChallenge(socket, true);
        } finally {
            socket.close();
        }
    }

    @Test(timeout = 30000)
    public void noWorkingEntryThrowsAndReportsIt() throws Exception {
        EventNames events = new EventNames();
        try {
            // With its only entry failing, the constructor throws TunnelSetupException, and the
            // listener has still been told TsNoConnection after the failure.
            new TunnelSocket(new TunnelBase[] { new DirectTunnel(closedPort(), 2000, null) }, null, events);
            fail("connected to a closed port");
        } catch (TunnelSetupException expected) {
        }
        assertEquals(Arrays.asList("TsConnection", "TsTryConnection", "TsConnectionFailed", "TsNoConnection"),
                events.names);
    }

    @Test(timeout = 30000)
    public void aDirectTunnelReadBackFromItsSerialFormConnectsWithItsOptions() throws Exception {
        DirectTunnel saved = new DirectTunnel(new URL("http", host, meetingServer.getPort(), "/"), 2000,
                new TunnelOptionSetting[] { new TunnelOptionSetting(TunnelOption.KEEP_ALIVES) });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes it before its bytes are read back; the copy is then
        // checked for the KEEP_ALIVES setting and used to connect.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(saved);
        }
        DirectTunnel read = (DirectTunnel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertTrue(read.socketOptions[0].isKeepAlives());
        TunnelSocket socket = new TunnelSocket(new TunnelBase[] { read });
        try {
            assertEquals(ConnectionType.DIRECT, socket.getConnectionType());
            assertChallenge(socket, true);
        } finally {
            socket.close();
        }
    }
}
