package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for channels that other users open to this user.
 */
public interface ChannelServiceListener extends EventListener
{
    /**
     * A channel was received; a listener that takes it accepts it, otherwise it is closed.
     */
    void channelReceived(ChannelEvent event);
}
