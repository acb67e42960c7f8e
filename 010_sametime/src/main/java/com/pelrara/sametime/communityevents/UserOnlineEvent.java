package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user came online or went offline.
 */
public class UserOnlineEvent extends STEvent
{
    private STId userId;
    private STUserInstance remoteInfo;

    /**
     * Unlike UserLoginEvent, this carries only the user's id, not a user instance.
     */
    UserOnlineEvent(Object source, int id, STId userId, STUserInstance remoteInfo)
    {
        super(source, id);
        this.userId = userId;
        this.remoteInfo = remoteInfo;
    }
}
