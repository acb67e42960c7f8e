/*
 * An event passed to token listeners that carries a token id, the token object and a status code
 * that can be changed; delivery casts each listener to ConferenceTokenListener.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.ConferenceToken;

import java.util.EventListener;
import java.util.Vector;

/**
 * Conflet event for token callbacks.
 * 
 */

public class ConferenceTokenEvent extends ConfletEvent {
    public final static int EVENT_TOKEN_402 = 402;

    public final static int EVENT_TOKEN_401 = 401;

    /**
     * Token request event.
     */
    public final static int EVENT_TOKEN_400 = 400;

    private ConferenceToken token = null;

    private int status = 0;

    private int tokenId = 0;

    /**
     * Throws ClassCastException for any listener that is not a ConferenceTokenListener.
     */
    public void deliver( EventListener listener ) {
        ( ( ConferenceTokenListener ) listener ).handleTokenEvent( this );
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is the only field that can be set after construction; it stays 0 until set.
     */
    public void setStatus( int status ) {
        this.status = status;
    }

    public int getTokenId() {
        return tokenId;
    }

    public ConferenceToken getToken() {
        return token;
    }

    public ConferenceTokenEvent( int tid, ConferenceToken token,
            Vector listeners ) {
        super( listeners );
        this.tokenId = tid;
        this.token = token;
    }
}
