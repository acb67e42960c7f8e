package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/** Conference event listener interface.
 * 
 */

public interface ConferenceEventListener extends EventListener {
    /**
     * Conference event handler method.
     * @param event event object
     */
    void handleConferenceEvent( ConferenceEvent event );
}
