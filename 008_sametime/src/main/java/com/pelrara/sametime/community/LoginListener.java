package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for login and logout of the community service.
 */
public interface LoginListener extends EventListener
{
    /**
     * The user has logged in. The event carries the new Login.
     */
    void loggedIn(LoginEvent event);

    /**
     * The user has logged out, or a login attempt failed; the event carries the reason.
     */
    void loggedOut(LoginEvent event);
}
