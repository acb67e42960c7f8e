package com.pelrara.sametime.core.util.connection;

/**
 * Allows a consumer to receive all notification that the Connection may generate.
 * ConnectionHandler sugar coats the ConnectionListener and ReceiveListener
 * interfaces.
 * 
 * @see ConnectionListener
 * @see ReceiveListener
 */
public interface ConnectionHandler extends ConnectionListener, ReceiveListener
{

    /**
     * The connection operation is complete and successful.
     * 
     * @see Connection
     */
    public abstract void onConnected(Connection connection);

    /**
     * The operation is complete but an error has occured.
     */
    public abstract void onFailed();

}
