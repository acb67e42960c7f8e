package com.pelrara.sametime.connection;

import com.pelrara.sametime.util.STException;

/**
 * This class handle Resource failure exception.
 */
public class STExceptionResourceFailure extends STException {
    /**
     * No arguments constructor
     */
    public STExceptionResourceFailure() {
        // Unlike STExceptionTooManyUsers, this exception derives from STException, so STException
        // handlers catch it.
        super();
    }

    /**
     * constructor with a message
     * @param pS The message
     */
    public STExceptionResourceFailure(String pS) {
        super(pS);
    }

}
