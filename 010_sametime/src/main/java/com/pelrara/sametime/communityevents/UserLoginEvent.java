package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user logged in to or out of the community; remoteInfo is the server that reported it.
 */
public class UserLoginEvent extends STEvent
{
    private STUserInstance userInstance;
    private STUserInstance remoteInfo;

    /**
     * userInstance is the user that logged in or out; remoteInfo is the server that reported it.
     */
    UserLoginEvent(Object source, int id, STUserInstance userInstance, STUserInstance remoteInfo)
    {
        super(source, id);
        this.userInstance = userInstance;
        this.remoteInfo = remoteInfo;
    }
}
