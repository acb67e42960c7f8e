package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequestWithSequenceNumber;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that indicates that a query for Two Way (chat) History with Sequence Number
 * has been requested by the user.
 */
public class ChatHistory2WayQueryReqEventWithSequenceNumber extends ChatHistoryQueryEvent {

    private static final long serialVersionUID = 1L;

    private QueryTwoWayMessagesRequestWithSequenceNumber m_request;

    public ChatHistory2WayQueryReqEventWithSequenceNumber(Object source, int id, QueryTwoWayMessagesRequestWithSequenceNumber request) {
        // The request id comes from the request itself, so a null request throws before the
        // assertion runs.
        super(source, id, request.getRequestId());
        // This class is only meant for the sequence-number form of the two-way request id.
        Debug.stAssert(id == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN);
        m_request = request;
    }

    public QueryTwoWayMessagesRequestWithSequenceNumber getRequest() {
        return m_request;
    }

}
