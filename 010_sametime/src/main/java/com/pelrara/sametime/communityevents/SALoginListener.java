package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for server applications logging in and out.
 */
public interface SALoginListener extends EventListener
{
    /**
     * Both callbacks take SALoginEvent, and its id tells login from logout.
     */
    void saLoggedIn(SALoginEvent event);

    void saLoggedOut(SALoginEvent event);
}
