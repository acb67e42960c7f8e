package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequest;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that indicates that a query for N Way (chat) History has been requested by the user.
 */
public class ChatHistoryNWayQueryReqEvent extends ChatHistoryQueryEvent {

    private static final long serialVersionUID = 1L;

    private ChatHistoryNWayQueryRequest m_request;

    public ChatHistoryNWayQueryReqEvent(Object source, int id, ChatHistoryNWayQueryRequest request) {
        // The request id is taken from the request, so a null request throws here.
        super(source, id, request.getRequestId());
        // This event type is only meant to carry the n-way "requested" id.
        Debug.stAssert(id == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED);
        m_request = request;
    }

    public ChatHistoryNWayQueryRequest getRequest() {
        return m_request;
    }

}
