package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for status changes of users in the community.
 */
public interface UserStatusListener extends EventListener
{
    /**
     * Called for status changes of any user in the community, not only the watched ones.
     */
    void userStatusChanged(UserStatusEvent event);
}
