package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for one-time messages.
 */
public interface OTMServiceListener extends EventListener
{
    /** A one-time message was received. */
    void otmRecieved(OTMEvent event);

    /** A one-time message that was sent was denied. */
    void sendOTMDenied(OTMEvent event);
}
