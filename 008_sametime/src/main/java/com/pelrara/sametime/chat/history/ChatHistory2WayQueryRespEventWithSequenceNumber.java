package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.ChatHistoryQueryResponse;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that indicates that a response for a (Two Way) Chat History Query with Sequence Number has
 * been received, or failed to be received.
 */
public class ChatHistory2WayQueryRespEventWithSequenceNumber extends ChatHistoryQueryEvent {

    private static final long serialVersionUID = 1L;

    private ChatHistoryQueryResponse m_response;

    public ChatHistory2WayQueryRespEventWithSequenceNumber(Object source, int id, ChatHistoryQueryResponse response, int requestId) {
        // This is the success form of the sequence-number response: it sets no reason, so
        // getReason() stays 0.
        super(source, id, requestId);
        Debug.stAssert(id == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_RESPONDED_WITH_PSN);
        m_response = response;
    }

    public ChatHistory2WayQueryRespEventWithSequenceNumber(Object source, int id, ChatHistoryQueryResponse response, int requestId, int reason) {
        // This is the failure form: the reason is stored by ChatHistoryEvent and read back through
        // getReason().
        super(source, id, requestId, reason);
        Debug.stAssert(id == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED);
        m_response = response;
    }

    public ChatHistoryQueryResponse getResponse() {
        return m_response;
    }

}
