package com.pelrara.sametime.awareness;

import java.util.EventListener;

/**
 * Receives the status events of a watch list.
 */
public interface StatusListener extends EventListener
{
    public void userStatusChanged(StatusEvent event);

    public void groupCleared(StatusEvent event);
}
