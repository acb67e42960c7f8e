package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A server application logged in or out.
 */
public class SALoginEvent extends STEvent
{
    private STUserInstance userInstance;
    private String capabilities;
    private int protocolVersion;

    /**
     * One event class serves both login and logout; the id tells which listener method applies.
     */
    SALoginEvent(Object source, int id, STUserInstance userInstance, String capabilities, int protocolVersion)
    {
        super(source, id);
        this.userInstance = userInstance;
        this.capabilities = capabilities;
        this.protocolVersion = protocolVersion;
    }
}
