package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for the availability of the community events service.
 */
public interface CommunityEventsServiceListener extends EventListener
{
    /**
     * The two callbacks match ids 9 and 16 of CommunityEventsServiceEvent.
     */
    void serviceAvailable(CommunityEventsServiceEvent event);

    void serviceUnavailable(CommunityEventsServiceEvent event);
}
