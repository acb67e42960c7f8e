package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.ChannelException;

/**
 * Reports a failure to stop a conference.
 */
public class ConferenceStopException extends ChannelException{

    /**
     * Constructs a conference stop exception.
     * @param reason Contains why the exception occurred.
     */
    public ConferenceStopException( String reason ) {
        super(reason);
    }

    /**
     * Constructs a conference stop exception.
     */
    public ConferenceStopException( ) {
    }
}
