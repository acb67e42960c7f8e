package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for users logging in to and out of the community.
 */
public interface UserLoginListener extends EventListener
{
    /**
     * Both callbacks take UserLoginEvent, and its id tells login from logout.
     */
    void userLoggedIn(UserLoginEvent event);

    void userLoggedOut(UserLoginEvent event);
}
