package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesResponse;

/**
 * A listener for <code>ChatHistoryEvent</code>s.
 *
 *
 * @see com.pelrara.sametime.chat.history.ChatHistoryEvent
 * @see com.pelrara.sametime.chat.ChatComp#addChatHistoryListener
 */
public interface ChatHistoryListener
{
  /**
   * Called when the chat history service is available.
   */
  void serviceAvailable();

  /**
   * Called when the chat history service is unavailable.
   *
   * @param reason the reason that the service is unavailable
   */
  void serviceUnavailable(int reason);

  /**
   * Called when a <code>QueryTwoWayMessagesResponse</code> has been received.
   *
   * @param response the received response
   *
   */
  void twoWayMessagesResponseReceived(QueryTwoWayMessagesResponse response);

  /**
   * Called when a <code>queryTwoWayMessages</code>
   * request fails.
   *
   * @param requestId the request ID
   * @param reason the reason the request failed
   *
   */
  void twoWayMessagesResponseFailed(int requestId, int reason);
}
