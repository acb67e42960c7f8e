package com.pelrara.sametime.connection;

import com.pelrara.sametime.util.STException;

/**
 * Exception thrown when no connection can be established to the ST community server.
 */

public class STExceptionConnectionFailed extends STException
{
    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/

    public STExceptionConnectionFailed()
    {
        // Thrown by openConnection() for every failure except host-not-found, and by
        // STConnectionFactory when creation fails.
        super();
    }

    public STExceptionConnectionFailed(String s)
    {
        super(s);
    }
}
