package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;

/**
 * A user's privacy mode was set.
 */
public class UserPrivacyModeEvent extends STEvent
{
    private STId userId;
    private short privacyMode;

    /**
     * privacyMode is a short stored without checks; this class defines none of its values.
     */
    UserPrivacyModeEvent(Object source, int id, STId userId, short privacyMode)
    {
        super(source, id);
        this.userId = userId;
        this.privacyMode = privacyMode;
    }
}
