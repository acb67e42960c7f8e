package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesResponse;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that is fired when a response to a chat history query has been received.
 *
 */
public class ChatHistory2WayQueryRespEvent extends ChatHistoryQueryEvent
{
  private static final long serialVersionUID = 1L;
  
  /** The response to the chat history query. */
  private QueryTwoWayMessagesResponse m_response;

  /**
   * Construct a QUERY_TWO_WAY_CHATS_RESPONDED event.
   *
   * @param source the object on which the Event initially occurred
   * @param id one of the enumerated event types
   * @param response the response to the chat history query
   * @param requestId the chat history query request ID
   */
  public ChatHistory2WayQueryRespEvent(Object source, int id,
    QueryTwoWayMessagesResponse response, int requestId)
  {
    // The id is checked only by assertion; this constructor leaves the reason at its default of
    // zero, so it is meant for successful responses.
    super(source, id, requestId);
    Debug.stAssert(id == QUERY_TWO_WAY_CHATS_RESPONDED);

    // May be null when the response payload could not be decoded.
    m_response = response;
  }

  /**
   * Construct a QUERY_TWO_WAY_CHATS_REQUEST_FAILED event.
   *
   * @param source the object on which the Event initially occurred
   * @param id one of the enumerated event types
   * @param response the response to the chat history query
   * @param requestId the chat history query request ID
   * @param reason the reason for the request failure
   */
  public ChatHistory2WayQueryRespEvent(Object source, int id,
    QueryTwoWayMessagesResponse response, int requestId, int reason)
  {
    // The failure reason travels in the base event and is returned by getReason.
    super(source, id, requestId, reason);
    Debug.stAssert(id == QUERY_TWO_WAY_CHATS_REQUEST_FAILED);
    // Null when the request failed before any response was decoded, for example on a send failure.
    m_response = response;
  }

  /**
   * Get the response to the chat history query.
   */
  public QueryTwoWayMessagesResponse getResponse()
  {
    return m_response;
  }
}
