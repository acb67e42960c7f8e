package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A server application announced (id 0x51) or withdrew (id 0x52) the events it serves.
 */
public class ServiceAvailableEvent extends STEvent
{
    private STUserInstance loginInfo;
    private int[] eventIds;

    /**
     * The eventIds array is stored by reference, so later changes to it show in the event.
     */
    ServiceAvailableEvent(Object source, int id, STUserInstance loginInfo, int[] eventIds)
    {
        super(source, id);
        this.loginInfo = loginInfo;
        this.eventIds = eventIds;
    }

    /** The server application that sent the announcement. */
    public STUserInstance getLoginInfo()
    {
        return loginInfo;
    }
}
