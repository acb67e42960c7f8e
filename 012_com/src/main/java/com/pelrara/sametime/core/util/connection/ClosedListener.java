package com.pelrara.sametime.core.util.connection;

/**
 * Receives notification that a Connection has closed.
 *
 * @see Connection
 */
public interface ClosedListener
{
    /**
     * The connection has closed.
     *
     * @param reason the reason for the close
     * @param connection the connection that closed
     */
    public abstract void onConnectionClosed(int reason, Connection connection);
}
