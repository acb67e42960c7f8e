package com.pelrara.sametime.core.util.connection;

/**
 * Allows a consumer to receive all notification that the Connection may generate.
 * ConnectionListener sugar coats the DataListener and ClosedListener
 * interfaces.
 * 
 * @see DataListener
 * @see ClosedListener
 */
public interface ConnectionListener extends DataListener, ClosedListener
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
    public abstract void onConnectFailed();

}
