package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The awareness service came up (0x80000004) or went down (0x80000005).
 */
public class AwarenessServiceEvent extends STEvent
{
    public AwarenessServiceEvent(Object source, int id)
    {
        super(source, id);
    }
}
