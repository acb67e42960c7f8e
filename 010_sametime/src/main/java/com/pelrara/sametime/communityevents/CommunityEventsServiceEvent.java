package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The community events service became available (id 9) or unavailable (id 16).
 */
public class CommunityEventsServiceEvent extends STEvent
{
    /**
     * The id is kept unchanged: 9 for available, 16 for unavailable.
     */
    CommunityEventsServiceEvent(Object source, int id)
    {
        super(source, id);
    }
}
