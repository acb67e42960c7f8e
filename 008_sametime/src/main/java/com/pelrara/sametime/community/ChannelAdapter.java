package com.pelrara.sametime.community;

/**
 * Empty ChannelListener, for subclasses that need only some of its methods.
 */
public class ChannelAdapter implements ChannelListener
{
    /**
     * Every method does nothing; override only the events needed.
     */
    public void channelOpened(ChannelEvent event) {}

    public void channelOpenFailed(ChannelEvent event) {}

    public void channelClosed(ChannelEvent event) {}

    public void channelMsgReceived(ChannelEvent event) {}
}
