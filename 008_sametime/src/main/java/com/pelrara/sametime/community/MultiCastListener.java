package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for multicast messages.
 */
public interface MultiCastListener extends EventListener
{
    /** A multicast message was received. */
    void multiCastReceived(MultiCastEvent event);
}
