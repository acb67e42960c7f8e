package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.ChatHistoryQueryResponse;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that indicates that a response for a (N Way) Chat History Query has
 * been received, or failed to be received.
 */
public class ChatHistoryNWayQueryRespEvent extends ChatHistoryQueryEvent {

    private static final long serialVersionUID = 1L;

    private ChatHistoryQueryResponse m_response;

    public ChatHistoryNWayQueryRespEvent(Object source, int id, ChatHistoryQueryResponse response, int requestId) {
        // This is the success form: it sets no reason, so getReason() keeps its default of 0.
        super(source, id, requestId);
        Debug.stAssert(id == ChatHistoryEvent.QUERY_N_WAY_CHATS_RESPONDED);
        m_response = response;
    }

    public ChatHistoryNWayQueryRespEvent(Object source, int id, ChatHistoryQueryResponse response, int requestId, int reason) {
        // This is the failure form: the reason is passed to the base class, and the response may
        // carry no messages.
        super(source, id, requestId, reason);
        Debug.stAssert(id == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED);
        m_response = response;
    }

    public ChatHistoryQueryResponse getResponse() {
        return m_response;
    }

}
