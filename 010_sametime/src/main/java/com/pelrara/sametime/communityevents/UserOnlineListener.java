package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for users coming online and going offline.
 */
public interface UserOnlineListener extends EventListener
{
    /**
     * Both callbacks take UserOnlineEvent, and the event id decides which one applies.
     */
    void userOnline(UserOnlineEvent event);

    void userOffline(UserOnlineEvent event);
}
