package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * Queued by CommunityEventsComp to add a listener and replay to it the recorded events of the
 * kind given by the id.
 */
public class SendSnapshotEvent extends STEvent
{
    private Object listener;

    /**
     * The listener is kept as Object so that one event class can carry any of the listener
     * interfaces.
     */
    SendSnapshotEvent(Object source, int id, Object listener)
    {
        super(source, id);
        this.listener = listener;
    }

    /** The listener to add. */
    public Object getListner()
    {
        return listener;
    }
}
