/*
 * A callback interface through which ConferenceTokenEvent.deliver passes token events to
 * receivers.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/**  
* Token event listener.
 * 
 */

public interface ConferenceTokenListener extends EventListener {
    void handleTokenEvent( ConferenceTokenEvent event );
}
