package com.pelrara.sametime.connection;

/**
 * Implements an inbound/outbound data packet object. Inbound data packets are returned by the
 * inbound packet handler. Outbound data packets are contructed by the outbound packet handler to
 * add additional information (ie. packet timestamp, packet id, etc.).
 */

public class STDataPacket
{
    /**
     * The array is stored and returned as given. authenticateRequest() writes into a received
     * packet's array.
     */
    private byte[] Data_Packet = null; // Data packet of bytes
    private byte Priority_Level = 0; // Packet priority Level
    /**
     * Multiplex ID 0 is CONTROL_MULTIPLEX_ID. run() parses those packets as control PDUs and hands
     * all others to the protocol's listener.
     */
    private byte Multiplex_ID = 0; // Multiplexer ID

    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/

    /**
     * Default class constructor.
     */

    STDataPacket()
    {}

    /**
     * Constructor creating a Data Packet object
     * 
     * @param Data_Packet
     *            Array of data bytes for the packet
     * @param Priority_Level
     *            The priority level assigned to the packet
     * @param Multiplex_ID
     *            The multiplex ID to use for sending the packet
     */

    STDataPacket(byte[] Data_Packet, byte Priority_Level, byte Multiplex_ID)
    {
        // No checks are made here, so a null array is kept as null.
        this.Data_Packet = Data_Packet;
        this.Priority_Level = Priority_Level;
        this.Multiplex_ID = Multiplex_ID;
    }

    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/

    /**
     * Retrieve the Data Packet array of bytes
     * 
     * @return byte[] The array of byte data packet
     */

    public byte[] getPacket()
    {
        return Data_Packet;
    }

    /**
     * Retrieve the Priority Level
     * 
     * @return byte The set level
     */

    public byte getPriority()
    {
        return Priority_Level;
    }

    /**
     * Retrieve the Multiplex ID
     * 
     * @return byte The assigned Multiplex ID
     */

    public byte getMultiplexID()
    {
        return Multiplex_ID;
    }

}
