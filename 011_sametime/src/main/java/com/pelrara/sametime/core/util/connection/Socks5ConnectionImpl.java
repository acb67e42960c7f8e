package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects to the target through a SOCKS5 proxy: it runs through the
 * method selection, optional authentication and connect request.
 */
public class Socks5ConnectionImpl extends DirectSocketConnection {

    private String proxyHost;
    private String targetHost;
 private InetAddress targetAddress;
 private int proxyPort;
    private short resolveOption;
    private String userName;
    private String password;

    /**
     * 1 awaiting method reply, 2 awaiting auth reply, 3 awaiting connect reply, 4 tunnel ready.
     */
    private int state = 0;
    /**
     * Size of the next proxy reply: 2 for the method and auth replies, 10 for the connect reply, 0
     * once the tunnel is ready.
     */
    private int expectedLength = 0;

 /**
  * Ready only in state 4, so nothing is sent before the proxy has accepted the connect request.
  */
 protected boolean isReadyForInitialSend() {
  if(super.isReadyForInitialSend()==true && state == 4)
    return true;
  else
   return false;
 }

    /**
     * Handles the 2-byte username/password reply. On success it moves to state 3 and sends the
     * connect request; a send failure counts as a failed step and is not thrown.
     */
    boolean handleAuthReply(byte data[]) {
        Debug.assert_(data.length == 2);

        // Username/password reply: version 1 and status 0 mean success; anything else fails the
        // handshake.
        if (data[0] == 0x01 && data[1] == 0x00) {
            // Set before sending; onReceive reads state after this returns to choose the next
            // receive size.
            state = 3;

            // send the connection request to the proxy
            expectedLength = 10;
            try {
                sendConnectRequest();
            } catch (IOException e) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
        This method sends the side connection request
        packet to the sock proxy.
    */
    protected void sendConnectRequest() throws IOException {

        // waiting for connect reply from the proxy
        expectedLength = 10;

        NdrOutputStream data = new NdrOutputStream();

        data.writeByte(0x05); // protocol version 5
        data.writeByte(0x01); // connect command
        data.writeByte(0x00); // reserved
        // IPv4 form when resolution succeeded: 10 bytes, being 4 header, 4 address and 2 port.
        // Otherwise the host name goes to the proxy, preceded by its length in one byte.
        if (targetAddress != null) {
            data.writeByte(0x01); // ipv4
            data.write(targetAddress.getAddress());
        } else {
            data.writeByte(0x03); // domain name
            byte[] targetAddressStringAsBytes = targetHost.getBytes();
            // One length byte limits the name to 255 bytes; a 9-byte name is sent as 9 followed by
            // its 9 bytes.
            data.writeByte(targetAddressStringAsBytes.length);
            data.write(targetAddressStringAsBytes);
        }
        data.writeShort(getPort()); // target port

        // send the connection request to the proxy
        m_sender.send(data.toByteArray());
    }

    /**
     * Sends the username/password request: version 1, then each field preceded by its length. With
     * both fields empty it is 3 bytes.
     */
    protected void sendAuthRequest() throws IOException {

        // waiting for authentication reply response from proxy
        expectedLength = 2;

        NdrOutputStream data = new NdrOutputStream();

        // getBytes uses the platform default charset; each length is written in a single byte.
        byte userNameAsBytes[] = userName.getBytes();
        byte passwordAsBytes[] = password.getBytes();

        data.writeByte(0x01); // protocol version 1
        data.writeByte(userNameAsBytes.length);
        data.write(userNameAsBytes);
        data.writeByte(passwordAsBytes.length);
        data.write(passwordAsBytes);
        m_sender.send(data.toByteArray());
 }

 /**
  * Besides the checks described below, the bound address and port in bytes 4 to 9 are read by
  * nothing here.
  */
 boolean handleConnectReply(byte data[]) {
    // A 10-byte reply fits only an IPv4 bound address, so only status 0 with address type 1 is
    // accepted.
    Debug.assert_(data.length == 10);

            // OK received. so
            if(data[0] == 0x05
                && data[1] == 0x00
                && data[2] == 0x00
                && data[3] == 0x01)
            {
                // Connection established; normal operation from now on.
                state = 4;
    // Zero marks the handshake as finished; onReceive then asks for a single byte.
    expectedLength = 0;
    return true;
    }
    return false;
 }

    /**
        This method sends the side method selection
        packet to the sock proxy.
    */
    protected void sendMethodSelection() throws IOException {

        // waiting for method reply from the proxy
        expectedLength = 2;

        NdrOutputStream data = new NdrOutputStream();

        // Offers two methods, no authentication and username/password; the proxy chooses one.
        data.writeByte(0x05); // protocol version 5
        data.writeByte(0x02); // number of AUTH methods we support
        data.writeByte(0x00); // NO AUTHENTICATION REQUIRED
        data.writeByte(0x02); // USERNAME/PASSWORD

    // send the method selection to the proxy
    m_sender.send(data.toByteArray());
    }

    /**
     * Handles the 2-byte method reply and sends the next request. A send failure is reported as a
     * failed step, not thrown.
     */
    boolean handleMethodReply(byte data[]) {
        Debug.assert_(data.length == 2);

        try {
            // Reply is the version, then the chosen method; any method other than 0 or 2 fails the
            // handshake.
            if(data[0] != 0x05) // version
                return false; 

            if(data[1] == 0x00) { // no authentication needed
                // State 2 is skipped: with no authentication the next reply is the connect reply.
                state = 3;
                expectedLength = 10;
                sendConnectRequest();
            } else
            if(data[1] == 0x02) { // USERNAME/PASSWORD
                state = 2;
                expectedLength = 2;
                sendAuthRequest();
            } else
                return false;
            return true;
        } catch (IOException e) {
            return false;
        }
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
     * Order matters here. The receive size is set before connecting so the first read matches the
     * 2-byte method reply, and the target is resolved only after the proxy connection is open.
     */
    protected void initializeConnection(
        String host,
        ConnectionInitializer connInitializer)
        throws IOException {

        // The receiver starts reading with the method reply of the proxy.
        setBytesToReceive(2);

        // Connect to the SOCKS proxy
        super.initializeConnection(host, connInitializer);

        // Kept for the domain-name form of the connect request.
        targetHost = getHost();

        // Null when resolution fails or is left to the proxy; sendConnectRequest then sends the
        // host name instead.
        if (targetAddress == null && resolveOption != SocksConnection.RESOLVE_ON_SERVER)
            targetAddress = resolveTarget(targetHost, connInitializer);

        // Set before the method selection goes out, so the reply is passed to handleMethodReply.
        state = 1; // waiting for method reply

        sendMethodSelection();
    }

    /**
        Handle the data, if in either of the initial socks handshake steps.
    */
    synchronized void onReceive(byte[] data) {

        // normal operation
        if (state == 4) {
            super.onReceive(data);
            return;
        }

        // Not enough data to handle the current state
        if (data.length < expectedLength)
            return;

        // Stays false for an unexpected state, so that case also closes the connection.
        boolean success = false;

        // Each handler sends the next request and sets the next state and expected length.
        switch (state) {

            case 1 :
    success = handleMethodReply(data);
    break;
      case 2:
    success = handleAuthReply(data);
    break;
            case 3 :
    success = handleConnectReply(data);
    break;
            default :
                // Only states 1 to 3 are handshake states; any other value here breaks the state
                // order.
                Debug.assert_(false);
    break;
        }

 // Any failed step closes with the proxy error code.
 if(!success)
  close(-2147483126);

    // The next reply of the proxy, or the connection's own data once the tunnel is ready.
    setBytesToReceive(state == 4 ? 1 : expectedLength);
    }

    /** 
     * If necessary enable() netscape privileges and resolve host
     */
    protected InetAddress resolveTarget(String host, ConnectionInitializer ci) {
        InetAddress targetAddress = null;
        try {
            // Resolution errors are swallowed; a null result selects the domain-name form.
            targetAddress = resolveAddress(host, ci);
        } catch (IOException e) {
        }

        return targetAddress;
    }

    /**
     * Create a new Socks5ConnectionImpl.
     *
     * @param targetHost target host
     * @param targetPort target port
     * @param proxyHost name of the proxy
     * @param proxyPort proxy port
     * @param userName user name for the proxy
     * @param password password for the proxy
     * @param timeout connection timeout
     * @param resolveOption host resolution option
     * @param ip address of the target, or null to resolve it here or at the proxy
     */
    public Socks5ConnectionImpl(
        String targetHost,
        int targetPort,
        String proxyHost,
        int proxyPort,
        String userName,
        String password,
        long timeout,
        short resolveOption,
        InetAddress ip) {
        super(targetHost, targetPort, timeout);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.resolveOption = resolveOption;
        // A non-null ip skips resolution and selects the address form of the connect request.
        this.targetAddress = ip;
        // A null name or password becomes an empty string so getBytes always has a value.
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
    }
}
