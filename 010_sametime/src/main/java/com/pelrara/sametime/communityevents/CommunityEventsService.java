package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * Events about the whole community, such as users and server applications logging in and out,
 * that the server reports on request.
 */
public interface CommunityEventsService extends STCompApi
{
    /**
     * The listener receives ServiceAvailableEvent announcements and withdrawals of served event
     * ids.
     */
    void addServiceAvailableListener(ServiceAvailableListener listener);
}
