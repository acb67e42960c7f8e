package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequestWithSequenceNumber;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that indicates that a query for N Way (chat) History with Sequence Number
 * has been requested by the user.
 */
public class ChatHistoryNWayQueryReqEventWithSequenceNumber extends ChatHistoryQueryEvent {

    private static final long serialVersionUID = 1L;

    private ChatHistoryNWayQueryRequestWithSequenceNumber m_request;

    public ChatHistoryNWayQueryReqEventWithSequenceNumber(Object source, int id, ChatHistoryNWayQueryRequestWithSequenceNumber request) {
        // The request id comes from the request itself, so a null request throws before the
        // assertion runs.
        super(source, id, request.getRequestId());
        // This class is only meant for the sequence-number form of the n-way request id.
        Debug.stAssert(id == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN);
        m_request = request;
    }

    public ChatHistoryNWayQueryRequestWithSequenceNumber getRequest() {
        return m_request;
    }

}
