package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for changes in the stored data of users.
 */
public interface UserStorageListener extends EventListener
{
    /**
     * The event names only the user, so a listener must query storage to see what changed.
     */
    void userStorageChanged(UserStorageEvent event);
}
