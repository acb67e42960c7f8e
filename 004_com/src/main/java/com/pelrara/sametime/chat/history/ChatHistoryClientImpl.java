/*
 * Implements the chat history client by passing every call unchanged to the ChatComp given at
 * construction, so that component handles the listeners and the queries.
 */
package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.ChatComp;
import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.core.types.STId;

public class ChatHistoryClientImpl implements ChatHistoryClient
{
  /**
   * Set once in the constructor and used by all three methods, so it must not be null.
   */
  private final ChatComp m_component;

  public ChatHistoryClientImpl(ChatComp component)
  {
    m_component = component;
  }

  @Override
  public void addListener(ChatHistoryListener listener)
  {
    m_component.addChatHistoryListener(listener);
  }

  @Override
  public void removeListener(ChatHistoryListener listener)
  {
    m_component.removeChatHistoryListener(listener);
  }

  @Override
  public void queryTwoWayMessages(int requestId, STId partner, ChatSessionType sessionType,
      ChatHistoryMessageFilter messageFilter, boolean compact)
  {
    m_component.queryTwoWayMessages(requestId, partner, sessionType, messageFilter, compact);
  }
}
