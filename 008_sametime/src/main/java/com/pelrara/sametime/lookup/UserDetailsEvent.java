package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;

import java.util.HashMap;

/**
 * Events of a UserDetailsRetriever to its UserDetailsListeners: the channel opened, failed to
 * open or closed (with the reason), and the response to a user details request.
 */
public abstract class UserDetailsEvent extends STEvent
{
    /**
     * The reason is also passed to STEvent's constructor. The event class, not this number, tells
     * the kinds apart: ChannelOpened is 0, and a Response carries its result code.
     */
    private final int m_reason;

    protected UserDetailsEvent(Object source, int reason)
    {
        super(source, reason);
        m_reason = reason;
    }

    public int getReason()
    {
        return m_reason;
    }

    public static class ChannelOpened extends UserDetailsEvent
    {
        public ChannelOpened(Object source)
        {
            // A channel that opened has no failure reason, so its reason is always 0.
            super(source, 0);
        }
    }

    public static class ChannelOpenFailed extends UserDetailsEvent
    {
        public ChannelOpenFailed(Object source, int reason)
        {
            super(source, reason);
        }
    }

    public static class ChannelClosed extends UserDetailsEvent
    {
        public ChannelClosed(Object source, int reason)
        {
            super(source, reason);
        }
    }

    /** The result code is the reason; the attributes are null when the request failed. */
    public static class Response extends UserDetailsEvent
    {
        private final int m_requestId;
        private final STId m_userId;
        /**
         * Kept as passed, with no copy, so every listener of the event sees the same map.
         */
        private final HashMap<String, String> m_attributes;

        public Response(Object source, int resultCode, int requestId, STId userId, HashMap<String, String> attributes)
        {
            // The result code doubles as the reason, so getReason returns it.
            super(source, resultCode);
            m_requestId = requestId;
            m_userId = userId;
            m_attributes = attributes;
        }

        public int getRequestId()
        {
            return m_requestId;
        }

        public STId getUserId()
        {
            return m_userId;
        }

        /**
         * May be null for a failed request; check before reading.
         */
        public HashMap<String, String> getAttributes()
        {
            return m_attributes;
        }
    }
}
