package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user's privacy list changed.
 */
public class UserPrivacyEvent extends STEvent
{
    private STUser user;
    private STPrivacyList privacyList;
    private STUserInstance remoteInfo;

    /**
     * The user and privacy list are stored as given, without copying.
     */
    UserPrivacyEvent(Object source, int id, STUser user, STPrivacyList privacyList, STUserInstance remoteInfo)
    {
        super(source, id);
        this.user = user;
        this.privacyList = privacyList;
        this.remoteInfo = remoteInfo;
    }
}
