package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for privacy list changes of users in the community.
 */
public interface UserPrivacyListener extends EventListener
{
    /**
     * Called for privacy list changes. Privacy mode changes go to PrivacyModeListener.
     */
    void userPrivacyListChanged(UserPrivacyEvent event);
}
