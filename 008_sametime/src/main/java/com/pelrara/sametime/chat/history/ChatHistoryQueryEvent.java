package com.pelrara.sametime.chat.history;

/**
 * The ChatHistoryQueryEvent class is the base for chat history events
 * that belong to a particular query request
 */
public abstract class ChatHistoryQueryEvent extends ChatHistoryEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The request id lets listeners match a response or failure to the query call that caused it.
     */
    private int m_requestId;

    public ChatHistoryQueryEvent(Object source, int id, int requestId) {
        super(source, id);
        m_requestId = requestId;
    }

    /**
     * This is used by failure events, which carry both the request id and the failure reason.
     */
    public ChatHistoryQueryEvent(Object source, int id, int requestId, int reason) {
        super(source, id, reason);
        m_requestId = requestId;
    }

    public int getRequestId() {
        return m_requestId;
    }

}
