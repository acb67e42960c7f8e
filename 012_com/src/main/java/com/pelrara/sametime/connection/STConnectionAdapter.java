package com.pelrara.sametime.connection;

/*
 * Class     : STConnectionAdapter
 * Purpose   : This class implements the STConnectionListener interface with empty
 *             methods. It is useful for action classes that do not need all the interface
 *             methods to be implemented.
 */
public class STConnectionAdapter implements STConnectionListener {
    /**
     * Subclasses override only the callbacks they need; every other notification from STConnection
     * is ignored.
     */
    public STConnectionAdapter() {
    }

    /**
     * This method is called when a response to a protocol open request
     * is received.
     *
     * @param result Result code of the open request
     * @param packet Response packet
     */
    public void openProtocolResponse(byte result, byte[] packet) {
    }

    /**
     * This method is called when a command PDU is received for a protocol
     * that has already been opened.
     *
     * @param packet Protocol packet
     */
    public void processProtocolPacket(byte[] packet) {
    }

    /**
     * This method is called when the connection is lost. A {@link STConnectionProtocol} code is
     * provided indicating the reason for the disconnection.
     *
     * @param cause STConnectionProtocol reason code.
     */
    public void connectionLost(byte cause) {
    }

    /**
     * This method is called when a authentication request is received.
     *
     * @param Protocol_ID Protocol that needs authentication
     * @return Authentication string, or null if not available
	 */
    public String authenticateRequest(byte Protocol_ID)
    {
        // Null reports that no authentication string is available for the protocol.
        return null;
    }
}
