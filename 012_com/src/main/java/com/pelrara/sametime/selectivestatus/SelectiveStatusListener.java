package com.pelrara.sametime.selectivestatus;

import java.util.EventListener;

/**
 * Receives the events of the selective status service.
 */
public interface SelectiveStatusListener extends EventListener
{
    /**
     * SelectiveStatusComp sets itself as the event source before the events reach here.
     */
    public void statusListUpdated(SelectiveStatusEvent event);

    public void statusListUpdatedFailed(SelectiveStatusEvent event);

    public void statusListRemoved(SelectiveStatusEvent event);

    public void statusListRemovedFailed(SelectiveStatusEvent event);

    public void serviceAvailable(SelectiveStatusEvent event);

    public void serviceUnavailable(SelectiveStatusEvent event);
}
