package com.pelrara.sametime.connection;

import com.pelrara.sametime.util.STException;

/**
 * Exception thrown when no connection can be resolved to the ST community server.
 */

public class STExceptionHostNotFound extends STException
{
    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/

    public STExceptionHostNotFound()
    {
        // STConnectionAuto.connect() wraps every failure, including stream and handler setup, in
        // this exception, keeping only the message.
        super();
    }

    public STExceptionHostNotFound(String s)
    {
        super(s);
    }

}
