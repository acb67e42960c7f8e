package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.core.types.STId;

/**
 * The ChatHistoryClient interface provides access to the N Way and Two Way
 * History query service for retrieving group and 2way messages as well as
 * listening to support of Chat History on the server.
 */
public interface ChatHistoryClient {

    /** add a listener to listen for <code>ChatHistoryEvent</code>s
     * @param listener the <code>ChatHistoryListener</code> to listen for <code>ChatHistoryEvent</code>s
     */
    void addListener(ChatHistoryListener listener);

    /** remove a listener
     * @param listener the <code>ChatHistoryListener</code> to remove
     */
    void removeListener(ChatHistoryListener listener);

    /**
     * Results come back through ChatHistoryListener, matched to this call by requestId.
     */
    void queryTwoWayMessages(int requestId, STId user, ChatSessionType type, ChatHistoryMessageFilter filter, boolean doNotRespond);

    void queryNWayMessages(int requestId, String group, ChatSessionType type, ChatHistoryMessageFilter filter, boolean doNotRespond);

    /**
     * baseUserPSN and baseSystemPSN are passed through unchanged with the rest of the query.
     */
    void queryTwoWayMessagesWithSequenceNumber(int requestId, STId user, long baseUserPSN, long baseSystemPSN, ChatSessionType type, ChatHistoryMessageFilter filter, boolean doNotRespond);

    void queryNWayMessagesWithSequenceNumber(int requestId, String group, long baseUserPSN, long baseSystemPSN, ChatSessionType type, ChatHistoryMessageFilter filter, boolean doNotRespond);


}
