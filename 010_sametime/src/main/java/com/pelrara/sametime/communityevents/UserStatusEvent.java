package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * A user's status changed.
 */
public class UserStatusEvent extends STEvent
{
    private STUser user;
    private STUserStatus status;
    private STUserInstance remoteInfo;

    /**
     * The user, status and reporting instance are stored as given, without copying.
     */
    UserStatusEvent(Object source, int id, STUser user, STUserStatus status, STUserInstance remoteInfo)
    {
        super(source, id);
        this.user = user;
        this.status = status;
        this.remoteInfo = remoteInfo;
    }
}
