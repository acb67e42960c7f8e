/*
 * Implements every STConnectionListener callback as a no-op, so a protocol can extend this class
 * and override only the callbacks it needs.
 */
package com.pelrara.sametime.connection;

public class STConnectionAdapter implements STConnectionListener
{
    /***********************************************************************************************
     * STConnectionListener Interface
     **********************************************************************************************/

    public void openProtocolResponse(byte Open_Result_Code, byte[] Parameter_Array)
    {}

    public void processProtocolPacket(byte[] Packet_Array)
    {}

    public void connectionLost(byte Exit_Code)
    {}

    /**
     * STConnection passes this result to the STAccessToken constructor when a non-control protocol
     * is challenged, so overriding it changes the token that is sent.
     */
    public String authenticateRequest(byte multiplexId)
    {
        return null;
    }
}
