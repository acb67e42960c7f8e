package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for the result of CommunityService.senseService.
 */
public interface ServiceListener extends EventListener
{
    /** The sensed service is available on the server. */
    void serviceAvailable(ServiceEvent event);
}
