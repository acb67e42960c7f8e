package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * The stored data of a user changed.
 */
public class UserStorageEvent extends STEvent
{
    private STId userId;
    private STUserInstance remoteInfo;

    /**
     * Names only the user and the reporter; the changed data itself is not carried.
     */
    UserStorageEvent(Object source, int id, STId userId, STUserInstance remoteInfo)
    {
        super(source, id);
        this.userId = userId;
        this.remoteInfo = remoteInfo;
    }
}
