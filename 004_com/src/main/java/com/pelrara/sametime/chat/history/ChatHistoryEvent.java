package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event that is fired when an interaction with the chat history service occurs.
 *
 */
public class ChatHistoryEvent extends STEvent
{
  /** @exclude */
  private static final long serialVersionUID = 1L;

  /**
   * The event type used when the <code>queryTwoWayMessages</code>
   * is called.
   */
  public static final int QUERY_TWO_WAY_CHATS_REQUESTED = 0;

  /**
   * The event type used when a <code>QueryTwoWayMessagesResponse</code> has been received.
   */
  public static final int QUERY_TWO_WAY_CHATS_RESPONDED = 1;

  /**
   * The event type used when a <code>queryTwoWayMessages</code>
   * request fails.
   */
  public static final int QUERY_TWO_WAY_CHATS_REQUEST_FAILED = 2;

  /**
   * The event type used when the chat history service is available.
   */
  public static final int SERVICE_AVAILABLE = 3;

  /**
   * The event type used when the chat history service is unavailable.
   */
  public static final int SERVICE_UNAVAILABLE = 4;

  /**
   * The service unavailable reason.
   */
  private int m_reason = 0;

  /**
   * Construct a <code>ChatHistoryEvent</code>.
   *
   * @param source the object on which the Event initially occurred
   * @param id one of the enumerated event types
   */
  public ChatHistoryEvent(Object source, int id)
  {
    // Leaves the reason at zero, which is meaningful only for the events documented on getReason.
    super(source, id);
  }

  /**
   * Construct a <code>ChatHistoryEvent</code>.
   *
   * @param source the object on which the Event initially occurred
   * @param id one of the enumerated event types
   * @param reason the service unavailable reason
   */
  public ChatHistoryEvent(Object source, int id, int reason)
  {
    super(source, id);
    // For SERVICE_UNAVAILABLE this is the service reason; for request failures it is the server
    // response code or the send-failure code.
    m_reason = reason;
  }

  /**
   * Get the service unavailable reason. This is only applicable for
   * <code>SERVICE_UNAVAILABLE</code> and <code>QUERY_TWO_WAY_CHATS_REQUEST_FAILED</code> events.
   *
   * @return the reason that the Service is unavailable.
   */
  public int getReason()
  {
    // Returns zero for events that were built without a reason.
    return m_reason;
  }
}
