package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequest;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that indicates that a query for Two Way (chat) History has been requested by the user.
 */
public class ChatHistory2WayQueryReqEvent extends ChatHistoryQueryEvent {

    private static final long serialVersionUID = 1L;

    private QueryTwoWayMessagesRequest m_request;

    public ChatHistory2WayQueryReqEvent(Object source, int id, QueryTwoWayMessagesRequest request) {
        // The request id is read from the request, so a null request throws here before any field
        // is set.
        super(source, id, request.getRequestId());
        // This event type is only meant to carry the two-way "requested" id.
        Debug.stAssert(id == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED);
        m_request = request;
    }

    public QueryTwoWayMessagesRequest getRequest() {
        return m_request;
    }

}
