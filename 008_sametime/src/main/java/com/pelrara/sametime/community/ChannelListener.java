package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for the events of one Channel.
 */
public interface ChannelListener extends EventListener
{
    /** The channel was opened. */
    void channelOpened(ChannelEvent event);

    /** The channel could not be opened. */
    void channelOpenFailed(ChannelEvent event);

    /** An open channel was closed. */
    void channelClosed(ChannelEvent event);

    /** A message arrived on the channel. */
    void channelMsgReceived(ChannelEvent event);
}
