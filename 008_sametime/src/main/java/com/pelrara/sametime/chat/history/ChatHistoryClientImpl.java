/*
 * Connects the chat history client interface to the chat component. Each method forwards its
 * arguments unchanged, in the same order, to the same-named method on the component given to the
 * constructor. It adds no state, checks or threading of its own. The query methods return nothing,
 * and the listener interface carries the response and failure callbacks.
 */
package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.ChatComp;
import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.core.types.STId;

/**
 * The ChatHistoryClientImpl class implements ChatHistoryClient by delegating
 * every call to the chat component.
 * @see com.pelrara.sametime.chat.history.ChatHistoryClient
 */
public class ChatHistoryClientImpl implements ChatHistoryClient {

    /**
     * This is the only state. It is final and set once, so every call goes to the same component.
     * A null component is not rejected here and would throw a NullPointerException on the first
     * forwarded call.
     */
    private final ChatComp m_component;

    public ChatHistoryClientImpl(ChatComp component) {
        m_component = component;
    }

    @Override
	public void addListener(ChatHistoryListener p) {
        m_component.addChatHistoryListener(p);
    }

    @Override
	public void removeListener(ChatHistoryListener p) {
        m_component.removeChatHistoryListener(p);
    }

    @Override
	public void queryTwoWayMessages(int requestId, STId userId, ChatSessionType groupChat, ChatHistoryMessageFilter filter, boolean includeStatusMessages) {
        // The caller chooses requestId and it is passed through untouched, with no uniqueness
        // check. The trailing boolean is forwarded as given in the last position.
        m_component.queryTwoWayMessages(requestId, userId, groupChat, filter, includeStatusMessages);
    }

    @Override
	public void queryNWayMessages(int requestId, String group, ChatSessionType groupChat, ChatHistoryMessageFilter filter, boolean includeStatusMessages) {
        m_component.queryNWayMessages(requestId, group, groupChat, filter, includeStatusMessages);
    }

    @Override
	public void queryTwoWayMessagesWithSequenceNumber(int requestId, STId userId, long baseUserPSN, long baseSystemPSN, ChatSessionType groupChat, ChatHistoryMessageFilter filter, boolean includeStatusMessages) {
        // This is the same pass-through as queryTwoWayMessages, with the two base sequence numbers
        // added between the user and the session type. They are forwarded with no range check.
        m_component.queryTwoWayMessagesWithSequenceNumber(requestId, userId, baseUserPSN, baseSystemPSN, groupChat, filter, includeStatusMessages);
    }

    @Override
	public void queryNWayMessagesWithSequenceNumber(int requestId, String group, long baseUserPSN, long baseSystemPSN,ChatSessionType groupChat,  ChatHistoryMessageFilter filter, boolean includeStatusMessages) {
        m_component.queryNWayMessagesWithSequenceNumber(requestId, group, baseUserPSN, baseSystemPSN, groupChat, filter, includeStatusMessages);
    }

}
