/*
 * Holds the decoded result of a two-way messages query: the ID of the request it answers, the
 * response code, and the list of messages, which may be null. ChatServiceInfoHandler_CH treats a
 * response code of zero as success. Equality compares all three fields.
 */
package com.pelrara.sametime.chat.history.protocol;

import java.util.ArrayList;

public class QueryTwoWayMessagesResponse
{
  private final int m_requestId;
  
  private final int m_responseCode;
  
  /**
   * Null when the response held no messages, since the decoder creates no list for a count of
   * zero.
   */
  private final ArrayList<ChatHistoryMessage> m_messages;
  
  public QueryTwoWayMessagesResponse(int requestId, int responseCode, ArrayList<ChatHistoryMessage> messages)
  {
    m_requestId = requestId;
    m_responseCode = responseCode;
    m_messages = messages;
  }
  
  public int getRequestId()
  {
    return m_requestId;
  }
  
  public int getResponseCode()
  {
    return m_responseCode;
  }
  
  public ArrayList<ChatHistoryMessage> getMessages()
  {
    return m_messages;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) { return false; }
    if (!(obj instanceof QueryTwoWayMessagesResponse)) { return false; }
    QueryTwoWayMessagesResponse other = (QueryTwoWayMessagesResponse) obj;
    if (m_requestId != other.m_requestId) { return false; }
    if (m_responseCode != other.m_responseCode) { return false; }
    if (m_messages == null)
    {
      if (other.m_messages != null) { return false; }
    }
    else
    {
      if (other.m_messages == null) { return false; }
      if (!m_messages.equals(other.m_messages)) { return false; }
    }
    return true;
  }
  
  @Override
  public String toString()
  {
    // Only the message count is printed, with a null list counted as zero, so the messages
    // themselves stay out of logs.
    int messageCount = (m_messages == null ? 0 : m_messages.size());
    
    StringBuilder sb = new StringBuilder();

    sb.append("QueryTwoWayMessagesResponse, requestId [").append(m_requestId).append(']');
    sb.append(" responseCode [").append(m_responseCode).append(']');
    sb.append(" messages [").append(messageCount).append(']');
    
    return sb.toString();
  }
}
