package com.pelrara.sametime.connection;

import com.pelrara.sametime.util.STException;

/**
 * Exception thrown when the authentication was rejected by the community server.
 */

public class STExceptionAuthenticationFailure extends STException
{

    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/

    public STExceptionAuthenticationFailure()
    {
        // Thrown by openControlProtocol() on RESULT_AUTHENTICATION_FAILURE. openConnection()
        // rewraps it as STExceptionConnectionFailed.
        super();
    }

    public STExceptionAuthenticationFailure(String s)
    {
        super(s);
    }

}
