package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.ChatHistoryQueryResponse;

/**
 * The ChatHistoryListener class listens for ChatHistoryEvents
 */
public interface ChatHistoryListener {

    /**
     * notifies that the Chat History Service has become available.
     */
    void serviceAvailable();

    /**
     * notifies that the Chat History Service has become unavailable.
     * @param reason the reason why this happened.
     */
    void serviceUnavailable(int reason);

    /**
     * the messages for the particular twoway query have been received from the server
     * and sent on to the client. These are the messages sent with the response
     * @param e the query response
     */
    void twoWayMessagesResponseReceived(ChatHistoryQueryResponse e);

    /**
     * the messages for the particular twoway query have failed for the reason specified
     *
     * @param  requestId the id of a particular twoway history query that failed.
     * @param  reason the reason that the query failed.
     */
    void twoWayMessagesResponseFailed(int requestId, int reason);

    /**
     * the messages for the particular nway query have been received from the server
     * and sent on to the client. These are the messages sent with the response
     * @param e the query response
     */
    void nWayMessagesResponseReceived(ChatHistoryQueryResponse e);

    /**
     * the messages for the particular nway query have failed for the reason specified
     *
     * @param  requestId the id of a particular nway history query that failed.
     * @param  reason the reason that the query failed.
     */
    void nWayMessagesResponseFailed(int requestId, int reason);

    /**
     * the messages for the particular twoway query and PSN have been received from the server
     * and sent on to the client. These are the messages sent with the response
     * @param e the query response
     */
    void twoWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse e);

    /**
     * the twoway query which include PSN request has failed
     *
     * @param  requestId the id of a particular twoway history query that failed.
     * @param  reason the reason that the query failed.
     */
    void twoWayMessagesResponseFailedWithSequenceNumber(int requestId, int reason);

    /**
     * the messages for the particular nway query and PSN have been received from the server
     * and sent on to the client. These are the messages sent with the response
     * @param e the query response
     */
    void nWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse e);

    /**
     * the nway query request which include PSN has failed
     *
     * @param  requestId the id of a particular nway history query that failed.
     * @param  reason the reason that the query failed.
     */
    void nWayMessagesResponseFailedWithSequenceNumber(int requestId, int reason);
}
