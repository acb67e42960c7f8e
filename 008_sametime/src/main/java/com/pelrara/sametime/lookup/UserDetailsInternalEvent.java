/*
 * Wraps each public call of the user details retriever as an event object for the component's
 * dispatcher queue, so that listener changes, channel opening and closing, and detail requests run
 * later rather than on the caller's thread. Each subclass stores its arguments in final fields
 * when it is built. When run is called, it passes them to the matching Impl method of the
 * retriever that the base class holds. The int id given to STEvent is the ordinal of an EventID
 * constant, so every subclass is tagged by its position in that enum.
 */
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;

/**
 * Derivations of {@link UserDetailsRetrieverImpl} requests to be put on the component's internal dispatcher queue.
 */
abstract class UserDetailsInternalEvent  extends STEvent {
    private static final long serialVersionUID = 7664639742969546257L;
    /**
     * Ids come from the ordinals, so the order of these constants sets the numbers, e.g.
     * ADD_LISTENER is 0 and GET_USER_DETAILS is 4; reordering or inserting constants changes the
     * id each event carries.
     */
    protected enum EventID
    {
        ADD_LISTENER,
        REMOVE_LISTENER,
        OPEN_CHANNEL,
        CLOSE_CHANNEL,
        GET_USER_DETAILS;
    }
    protected UserDetailsInternalEvent(UserDetailsRetrieverImpl retriever, int eventID)
    {
        super(retriever, eventID);
        m_retriever = retriever;
    }
    /**
     * Each subclass implements this by calling one Impl method on getRetriever() with the values
     * it stored when it was built.
     */
    protected abstract void run();
    protected UserDetailsRetrieverImpl getRetriever()
    {
        return m_retriever;
    }
    private final UserDetailsRetrieverImpl m_retriever;
    
    static class AddListener extends UserDetailsInternalEvent
    {
        private static final long serialVersionUID = 2648100998455538524L;
        public AddListener(UserDetailsRetrieverImpl retriever, UserDetailsListener listener)
        {
            super(retriever, EventID.ADD_LISTENER.ordinal());
            m_listener = listener;
        }
        protected void run()
        {
            getRetriever().addListenerImpl(m_listener);
        }
        private final UserDetailsListener m_listener;
    }
    
    static class RemoveListener extends UserDetailsInternalEvent
    {
        private static final long serialVersionUID = -368697479280707528L;
        public RemoveListener(UserDetailsRetrieverImpl retriever, UserDetailsListener listener)
        {
            super(retriever, EventID.REMOVE_LISTENER.ordinal());
            m_listener = listener;
        }
        protected void run()
        {
            getRetriever().removeListenerImpl(m_listener);
        }
        private final UserDetailsListener m_listener;
    }
    
    static class OpenChannel extends UserDetailsInternalEvent
    {
        private static final long serialVersionUID = 8820187095458472207L;
        public OpenChannel(UserDetailsRetrieverImpl retriever, STLoginId loginId)
        {
            super(retriever, EventID.OPEN_CHANNEL.ordinal());
            m_loginId = loginId;
        }
        protected void run()
        {
            getRetriever().openChannelImpl(m_loginId);
        }
        private final STLoginId m_loginId;
    }
    
    static class CloseChannel extends UserDetailsInternalEvent
    {
        private static final long serialVersionUID = -4409473069826614560L;
        /**
         * Takes no arguments beyond the retriever, because closeChannelImpl acts on the
         * retriever's current channel.
         */
        public CloseChannel(UserDetailsRetrieverImpl retriever)
        {
            super(retriever, EventID.CLOSE_CHANNEL.ordinal());
        }
        protected void run()
        {
            getRetriever().closeChannelImpl();
        }
    }
    
    static class GetUserDetails extends UserDetailsInternalEvent
    {
        private static final long serialVersionUID = 8820187095458472207L;
        public GetUserDetails(UserDetailsRetrieverImpl retriever, int requestId, STId userId, String[] attributes)
        {
            super(retriever, EventID.GET_USER_DETAILS.ordinal());
            m_requestId = requestId;
            m_userId = userId;
            // Only the reference to the caller's array is kept, so changes the caller makes to it
            // before run is called are seen by the request.
            m_attributes = attributes;
        }
        protected void run()
        {
            getRetriever().getUserDetailsImpl(m_requestId, m_userId, m_attributes);
        }
        private final int m_requestId;
        private final STId m_userId;
        private final String[] m_attributes;
    }
}
