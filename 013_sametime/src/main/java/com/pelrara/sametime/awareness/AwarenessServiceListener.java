package com.pelrara.sametime.awareness;

import java.util.EventListener;

/**
 * Learns when the awareness service comes up and goes down.
 */
public interface AwarenessServiceListener extends EventListener
{
    public void serviceAvailable(AwarenessServiceEvent event);

    public void serviceUnavailable(AwarenessServiceEvent event);
}
