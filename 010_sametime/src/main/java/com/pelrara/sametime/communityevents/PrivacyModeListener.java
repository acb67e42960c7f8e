package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for privacy mode changes of users in the community.
 */
public interface PrivacyModeListener extends EventListener
{
    /**
     * Called when a user's privacy mode is set. Privacy list changes go to UserPrivacyListener.
     */
    void privacyModeSet(UserPrivacyModeEvent event);
}
