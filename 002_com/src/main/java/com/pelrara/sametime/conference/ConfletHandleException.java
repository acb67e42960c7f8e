package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.ChannelException;

/**
 * This exception is thrown if a failure occurs when
 * a handle is attached to a conference.
 */
public class ConfletHandleException extends ChannelException{

    /**
     * Constructs a conflet handle exception.
     * @param reason Contains why the exception occurred.
     */
    public ConfletHandleException( String reason ) {
        super(reason);
    }

    /**
     * Constructs a conflet handle exception.
     */
    public ConfletHandleException( ) {
    }
}
