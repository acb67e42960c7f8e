package com.pelrara.sametime.communityevents;

import java.util.EventListener;

/**
 * Listens for failed logins to the community.
 */
public interface UserLoginFailedListener extends EventListener
{
    /**
     * Called once for each failed login. Successful logins go to UserLoginListener.
     */
    void userLoginFailed(UserLoginFailedEvent event);
}
