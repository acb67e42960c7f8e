package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for a message sent on several channels at once; while one is registered, such a
 * message is not split up among the channels' own listeners.
 */
public interface MultiChannelEventListener extends EventListener
{
    /** The event's channel list names the channels the message was sent on. */
    void multiChannelMsgReceived(ChannelEvent event);
}
