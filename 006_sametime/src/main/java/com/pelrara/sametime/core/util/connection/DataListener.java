package com.pelrara.sametime.core.util.connection;

/**
 * Allows a consumer to receive notification of incoming messages from a 
 * Connection.
 * 
 * @see Connection
 */
public interface DataListener
{
    /**
     * This callback occurs whenever a message has been received by the
     * connection.
     * 
     * @param message the packet data
     * @param connection the connection receiving the data
     * @see Connection
     */
    public abstract void onReceive(byte message[], Connection connection);
}
