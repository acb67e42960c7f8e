package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Connects to the target through a SOCKS4 proxy: it connects to the
 * proxy and then sends the connect request for the target.
 */
public class Socks4Connection extends DirectSocketConnection {

    private String proxyHost;
    private int proxyPort;
    private String userId;

    /**
     * 0 before open, 1 while waiting for the proxy reply, 2 once that reply has been handled.
     */
    private int state = 0;
    private int expectedLength = 0;

    protected boolean isReady() {
        if (super.isReady() == true && state == 2) {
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
        data.writeBytes(userId);
        data.writeByte(0x00);
        // Send the request
        sender.deliverData(data.toByteArray());
    }

    protected void openConnection(
        String host,
        ConnectionInitializer connInitializer)
        throws IOException {

        int target_timeout = getSoTimeout();

        // The superclass opens the socket on the port held in soTimeout, so it is swapped to reach
        // the proxy and then set back to the target port.
        setSoTimeout(proxyPort);

        // Connect to the SOCKS proxy
        super.openConnection(proxyHost, connInitializer);

        setSoTimeout(target_timeout);

        state = 1; // waiting for connect reply

        // The target is resolved here because a SOCKS4 request carries only an IPv4 address.
        InetAddress targetAddress = resolveAddress(host, connInitializer);

        // Send a connect request to the proxy
        sendConnectRequest(targetAddress, target_timeout, userId);
    }

    /**
        Handle the data, if in the initial socks handshake step.
    */
    boolean deliverData(byte[] data) {

        // normal operation
        if (state == 2)
            return super.deliverData(data);

        // Not enough data to handle the current state
        if (data.length < expectedLength)
            return false;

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

        return true;
    }

    /**
     * Create a new Socks4Connection.
     *
     * @param targetPort target port
     * @param proxyHost name of the proxy
     * @param proxyPort proxy port
     * @param userId Socks V4 user id
     * @param timeout connection timeout
     */
    public Socks4Connection(
        int targetPort,
        String proxyHost,
        int proxyPort,
        String userId,
        long timeout) {
        super(targetPort, timeout);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // A null user id becomes empty so the request can still be built.
        this.userId = userId == null ? "" : userId;
    }
}
