package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects to the target through a SOCKS4 proxy: it connects to the
 * proxy and then sends the connect request for the target.
 */
public class Socks4ConnectionImpl extends DirectSocketConnection {

    private String proxyHost;
    private int proxyPort;
    private String userId;
    private InetAddress ip;

    /**
     * 0 before open, 1 while waiting for the proxy reply, 2 once that reply has been handled.
     */
    private int state = 0;
    /**
     * Length of the proxy reply that must arrive before the handshake is handled: 8 for the
     * connect reply, 0 once it has been handled.
     */
    private int expectedLength = 0;

    /**
     * Ready only in state 2, so the first send waits until the proxy reply has been handled, on
     * top of the base class's own check.
     */
    protected boolean isReadyForInitialSend() {
        if (super.isReadyForInitialSend() == true && state == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
        This method sends the side connection request
        packet to the SOCKS proxy.
    */
    protected void sendConnectRequest(
        InetAddress targetAddress,
        int targetPort,
        String userId) throws IOException {
        // Prepare for the reply which will come from the proxy
        expectedLength = 8;
        // Build the SOCKS connect request data.
        NdrOutputStream data = new NdrOutputStream();
        // Socks Version
        data.writeByte(0x04);
        // Connect command code
        data.writeByte(0x01);
        // Target port and address, then the user id
        data.writeShort(targetPort);
        // Request is version 4, command 1, a 2-byte port, a 4-byte IPv4 address, the user id and a
        // NUL. With an empty user id that is 9 bytes.
        data.write(targetAddress.getAddress());
        // The NUL written next ends the user id, so an id that contains a NUL would be cut short
        // at the proxy.
        data.writeBytes(userId);
        data.writeByte(0x00);
        // Send the request
        m_sender.send(data.toByteArray());
    }

    /**
        The socket goes to the SOCKS proxy instead of the target.
    */
    protected Socket safeGetSocket(String host, int port,
            ConnectionInitializer ci) throws IOException {
        // The host and port arguments are not used; the target reaches the proxy only inside the
        // connect request.
        return super.safeGetSocket(proxyHost, proxyPort, ci);
    }

    /**
     * Opens the proxy connection and starts the handshake. The receive size is set first so the
     * first read is sized to the 8-byte reply.
     */
    protected void initializeConnection(
        String host,
        ConnectionInitializer connInitializer)
        throws IOException {

        // The receiver starts reading with the connect reply of the proxy.
        setBytesToReceive(8);

        // Connect to the SOCKS proxy
        super.initializeConnection(host, connInitializer);

        // Set before the request goes out, so the reply is handled as the handshake and not passed
        // on as connection data.
        state = 1; // waiting for connect reply

        // The target is resolved here, unless an address was given, because a SOCKS4 request
        // carries only an IPv4 address.
        InetAddress targetAddress = ip != null ? ip : resolveAddress(getHost(), connInitializer);

        // Send a connect request to the proxy
        sendConnectRequest(targetAddress, getPort(), userId);
    }

    /**
        Handle the data, if in the initial socks handshake step.
    */
    synchronized void onReceive(byte[] data) {

        // normal operation
        if (state == 2) {
            // After the handshake, all data goes to the base connection as received.
            super.onReceive(data);
            return;
        }

        // Not enough data to handle the current state
        if (data.length < expectedLength)
            return;

        // The 8-byte reply holds the status in its second byte; 90 means the request was granted.
        boolean gotError =
            (data[1] != 90); // server couldn't handle connect request

        // On error the connection is closed, but the state still moves to 2 and the data counts as
        // consumed.
        if (gotError) {
            Debug.println("Proxy error occured");
            close(-2147483126);
        }
        expectedLength = 0;
        state = 2; // normal operation

        // The connection's own data starts with a single byte.
        setBytesToReceive(1);
    }

    /**
     * Create a new Socks4ConnectionImpl.
     *
     * @param targetHost target host
     * @param targetPort target port
     * @param proxyHost name of the proxy
     * @param proxyPort proxy port
     * @param userId Socks V4 user id
     * @param timeout connection timeout
     * @param resolveOption host resolution option; the target is always resolved locally
     * @param ip address of the target, or null to resolve it here
     */
    public Socks4ConnectionImpl(
        String targetHost,
        int targetPort,
        String proxyHost,
        int proxyPort,
        String userId,
        long timeout,
        short resolveOption,
        InetAddress ip) {
        super(targetHost, targetPort, timeout);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // A non-null ip skips the lookup in initializeConnection.
        this.ip = ip;
        // A null user id becomes empty so the request can still be built.
        this.userId = userId == null ? "" : userId;
    }
}
