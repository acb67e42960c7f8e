package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for server applications announcing and withdrawing the events they serve.
 */
public interface ServiceAvailableListener extends EventListener
{
    /**
     * Covers ids 0x51 (announce) and 0x52 (withdraw) of ServiceAvailableEvent.
     */
    void servicesAvailable(ServiceAvailableEvent event);

    void servicesUnavailable(ServiceAvailableEvent event);
}
