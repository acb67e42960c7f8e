package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/**
 * <code><b>STConferenceListener</b></code> is the listener interface of
 * receiving <code>STConferenceEvent</code>.
 */
public interface STConferenceListener
extends EventListener {
    /**
     * Called for every conference event; use getEventType() to tell them apart.
     */
    public void handleConferenceEvent(STConferenceEvent ce);
}
