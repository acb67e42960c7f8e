package com.pelrara.sametime.util;

/**
    Base class for exceptions related to SSE objects
**/
public class STException extends Exception
{
    /**
        Constructor<br>
        <br>
        Creates a new exception<br>
    **/
    public STException()
    {
        super();
    }

    /**
        Constructor<br>
        <br>
        Creates a new exception with message "detailed"<br>
        @param detailed - String detailed a description of what went wrong<br>
    **/
    public STException( String detailed )
    {
        super( detailed );
    }
}
