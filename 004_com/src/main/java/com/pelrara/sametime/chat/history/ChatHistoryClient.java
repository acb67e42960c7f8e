/*
 * Declares the client-side chat history operations: adding and removing listeners, and sending a
 * two-way message query.
 */
package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.core.types.STId;

public interface ChatHistoryClient
{
  void addListener(ChatHistoryListener listener);

  void removeListener(ChatHistoryListener listener);

  void queryTwoWayMessages(int requestId, STId partner, ChatSessionType sessionType, ChatHistoryMessageFilter messageFilter, boolean compact);

}
