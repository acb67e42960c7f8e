package com.pelrara.sametime.streamedmedia.broadcast;

/**
 *
 * UDPPacketListener interface defines a callback method for informing the 
 * listener that a packet has been received<br>
 *
 */
            
public interface UdpPacketListener {
    /**
     * Called on the socket's receive thread. Only the first length bytes of buffer are valid, and
     * the buffer is refilled after the call returns.
     */
    void onPacket(int socketId,byte[] buffer,int length);
}
