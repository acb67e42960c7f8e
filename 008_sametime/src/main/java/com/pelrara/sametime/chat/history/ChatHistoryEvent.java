package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The ChatHistoryEvent class provides event information to ChatHistoryListeners
 */
public class ChatHistoryEvent extends STEvent {

    private static final long serialVersionUID = 1L;

    /** Two-way (chat) History ResponsesRequested **/
    public final static int QUERY_TWO_WAY_CHATS_REQUESTED = 0;
    /** Two-way (chat) History Responded to **/
    public final static int QUERY_TWO_WAY_CHATS_RESPONDED = 1;
    /** Two-way (chat) History Request was unsuccessful **/
    public final static int QUERY_TWO_WAY_CHATS_REQUEST_FAILED = 2;
    /** Indicates that the Chat History Service is available **/
    public final static int SERVICE_AVAILABLE = 3;
    /** Indicates that the Chat History Service is no longer available **/
    public final static int SERVICE_UNAVAILABLE = 4;
    /** Group (chat) History ResponsesRequested **/
    public final static int QUERY_N_WAY_CHATS_REQUESTED = 5;
    /** Group (chat) History Responded to **/
    public final static int QUERY_N_WAY_CHATS_RESPONDED = 6;
    /** Group (chat) History Request was unsuccessful **/
    public final static int QUERY_N_WAY_CHATS_REQUEST_FAILED = 7;
    /** Two-way (chat) History ResponsesRequested **/
    public final static int QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN = 8;
    /** Two-way (chat) History Responded to **/
    public final static int QUERY_TWO_WAY_CHATS_RESPONDED_WITH_PSN = 9;
    /** Two-way (chat) History Request was unsuccessful **/
    public final static int QUERY_TWO_WAY_CHATS_REQUEST_FAILED_WITH_PSN = 10;
    /** Group (chat) History ResponsesRequested **/
    public final static int QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN = 11;
    /** Group (chat) History Responded to **/
    public final static int QUERY_N_WAY_CHATS_RESPONDED_WITH_PSN = 12;
    /** Group (chat) History Request was unsuccessful **/
    public final static int QUERY_N_WAY_CHATS_REQUEST_FAILED_WITH_PSN = 13;

    // The reason for a SERVICE_UNAVAILABLE or failed query event
    private int m_reason = 0;

    /**
     * The reason stays 0 here, so this constructor suits events that carry no cause.
     */
    public ChatHistoryEvent(Object source, int id) {
        super(source, id);
    }

    /**
     * This constructor is used for SERVICE_UNAVAILABLE and failed-query events, which need a
     * reason for getReason().
     */
    public ChatHistoryEvent(Object source, int id, int reason) {
        super(source, id);
        m_reason = reason;
    }

    /**
     * reason for a SERVICE_UNAVAILABLE message or a failed query
     * @return the reason for a SERVICE_UNAVAILABLE message or a failed query
     */
    public int getReason() {
        // A value of 0 means no reason was given, because events built without one keep the
        // default.
        return m_reason;
    }

}
