package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.ChannelException;

/**
 * Reports a failure related to a conference event.
 */
public class ConferenceEventException extends ChannelException{

    /**
     * Constructs a conference event exception.
     * @param reason Contains why the exception occurred.
     */
    public ConferenceEventException( String reason ) {
        super(reason);
    }

    /**
     * Constructs a conference event exception.
     */
    public ConferenceEventException( ) {
    }
}
