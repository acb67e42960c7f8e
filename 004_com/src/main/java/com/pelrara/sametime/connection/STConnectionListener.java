package com.pelrara.sametime.connection;

/**
 * Interface to receive notification for opening a protocol over the connection. A protocol
 * implementation should implement this interface to receive notification that a protocol has been
 * opened, if data has been received, or if the TCP connection has dropped.
 * 
 * @see STConnection
 */

public interface STConnectionListener
{
    /** This method is called after reception of a TC_OPEN_PROTOCOL_CONFIRM PDU. */
    public void openProtocolResponse(byte Open_Result_Code, byte[] Parameter_Array);

    /** This method is called when a packet with the protocol's multi-plex ID is received. */
    public void processProtocolPacket(byte[] Packet_Array);

    /** This method is called if the TCP connection has dropped. */
    public void connectionLost(byte Exit_Code);

    /*
     * This will be called if a TC_AUTHENTICATE_REQUEST_EX is received on a protocol. It is here to
     * support OCT (Open Client Transport)
     */
    public String authenticateRequest(byte multiplexId);
}
