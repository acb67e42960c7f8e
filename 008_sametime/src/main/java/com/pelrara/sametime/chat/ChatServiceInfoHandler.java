/*
 * Holds one chat service's fixed identity (service type, protocol type and protocol version)
 * together with the mutable channel state that ChatImpl reads and updates. Subclasses supply the
 * events built for responses, failures and availability changes, and send requests on the channel.
 * The channel starts null and both flags start false.
 */
package com.pelrara.sametime.chat;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.comparch.STEvent;

import java.io.IOException;

public abstract class ChatServiceInfoHandler {
    private final int m_serviceType;
    private final int m_protocolType;
    private final int m_protocolVersion;
    /**
     * Set when ChatImpl creates a channel and reset to null when it closes or fails to open.
     */
    private Channel m_channel;
    /**
     * True from the open request until the channel opens, fails or closes; while true, ChatImpl
     * creates no new channel.
     */
    private boolean m_isChannelOpenRequestSent = false;
    private boolean m_isServiceUp = false;


    public ChatServiceInfoHandler(int serviceType, int protocolType, int protocolVersion) {
        m_serviceType = serviceType;
        m_protocolType = protocolType;
        m_protocolVersion = protocolVersion;
    }

    public void setChannel(Channel channel) {
        m_channel = channel;
    }

    public Channel getChannel() {
        return m_channel;
    }

    public void setServiceUp(boolean isServiceUp) {
        m_isServiceUp = isServiceUp;
    }

    public boolean isServiceUp() {
        return m_isServiceUp;
    }

    public void setChannelOpenRequestSent(boolean isSent) {
        m_isChannelOpenRequestSent = isSent;
    }

    public boolean isChannelOpenRequestSent() {
        return m_isChannelOpenRequestSent;
    }

    public int getServiceType() {
        return m_serviceType;
    }

    public int getProtocolType() {
        return m_protocolType;
    }

    public int getProtocolVersion() {
        return m_protocolVersion;
    }

    /**
     * May return null, in which case ChatImpl sends no event.
     */
    public abstract STEvent createResponseEvent(short msgType, byte[] data);
    public abstract STEvent createRequestSendFailureEvent(STEvent se, int reason);
    public abstract STEvent createServiceAvailablEvent(Object source);
    public abstract STEvent createServiceUnavailableEvent(Object source, int reason);
    public abstract void sendRequestOnChannel(STEvent e) throws IOException;
}
