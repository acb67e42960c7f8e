package com.pelrara.sametime.chat;

import com.pelrara.sametime.chat.history.ChatHistoryClient;
import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * The Chat Service API.
 */
public interface ChatService extends STCompApi {
    /** String that identifies the Chat Component. */
    public final static String COMP_NAME = "com.pelrara.sametime.chat.ChatComp";
    /**
     * Returns a client for querying chat history through this component.
     */
    ChatHistoryClient createChatHistoryClient();
}
