package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.ChannelException;

/**
 * Reports a failure to start a conference.
 */
public class ConferenceStartException extends ChannelException{

    /**
     * Constructs a conference start exception.
     * @param reason Contains why the exception occurred.
     */
    public ConferenceStartException( String reason ) {
        super(reason);
    }

    /**
     * Constructs a conference start exception.
     */
    public ConferenceStartException( ) {
    }
}
