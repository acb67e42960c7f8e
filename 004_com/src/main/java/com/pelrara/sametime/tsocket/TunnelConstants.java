package com.pelrara.sametime.tsocket;

/**
* This class defines the constants used for tunnelling.
*/
public class TunnelConstants
{
    /**
    * Magic number used to distinguish between TCP packets and non-TCP packets.
    */
    public final static byte[] TCP_MAGIC_NUMBER =
    {
        (byte)0xdb, (byte)0xdb, (byte)0xdb, (byte)0xdb //MUST be 4 bytes.
    };

    /**
    * Magic number used to distinguish for keep-alive packets.
    */
    public final static byte[] KEEP_ALIVE_MAGIC_NUMBER =
    {
        (byte)0xdb, (byte)0xdb, (byte)0xdb, (byte)0xdf //MUST be 4 bytes.
    };

    /**
    * Magic number used to signal that the packet is for requesting delivery of
    * waiting packets from the tunnel gateway.
    */
    public final static byte[] POLLING_MAGIC_NUMBER =
    {
        (byte)0xdb, (byte)0xdb, (byte)0xdb, (byte)0xde //MUST be 4 bytes.
    };

    /**
    * Magic number used to signal that the packet is a hybrid HTTP/TCP packet.
    */
    public final static byte[] HYBRID_MAGIC_NUMBER =
    {
        (byte)0xdb, (byte)0xdb, (byte)0xdb, (byte)0xda //MUST be 4 bytes.
    };

    /**
    * Distinguished null packet. The sequence is {0, 0, 0, 0}.
    */
    public final static byte[] NULL_PACKET = new byte[4];

    /**
    * Maximum size (in bytes) for a single packet sent over an HTTP connection.
    */
    public static int MAX_HTTP_PACKET_SIZE = 0x1000; //4K

    /**
    * Maximum size allowed for data contained in an HTTP POST request.
    */
    public static int MAX_HTTP_POST_SIZE = 0x5000; //20K

    /**
    * Data size boundry for sending data over the proxy connection.
    */
    public static final int PROXY_DATA_BOUNDRY = 4096;

    // connection option flags
    public static final int PACKET_IO = 1;
    /**
     * Each flag is a separate power of two, so several are combined with bitwise OR into one
     * options int and tested with AND. A new flag needs the next free bit, 8. Example: PACKET_IO |
     * KEEP_ALIVE is 5.
     */
    public static final int NO_HTTP = 2;
    public static final int KEEP_ALIVE = 4;
}
