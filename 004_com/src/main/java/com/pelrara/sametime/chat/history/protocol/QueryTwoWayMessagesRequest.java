/*
 * Holds the fields of one two-way messages query as final values set once in the constructor:
 * request ID, partner, session type, message filter and compact flag. ChatHistoryProtocol builds
 * it when decoding a request and reads it through the getters when encoding one. Equality compares
 * every field and treats two nulls as equal.
 */
package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;
import com.pelrara.sametime.core.types.STId;

public class QueryTwoWayMessagesRequest
{
  private final int m_requestId;

  private final STId m_partner;
  
  private final ChatSessionType m_sessionType;

  private final ChatHistoryMessageFilter m_messageFilter;

  private final boolean m_compact;

  /**
   * No argument is checked or copied, so the partner and filter objects are shared with the
   * caller.
   */
  public QueryTwoWayMessagesRequest(int requestId, STId partner, ChatSessionType sessionType, ChatHistoryMessageFilter messageFilter, boolean compact)
  {
    m_requestId = requestId;
    m_partner = partner;
    m_sessionType = sessionType;
    m_messageFilter = messageFilter;
    m_compact = compact;
  }
  
  public int getRequestId()
  {
    return m_requestId;
  }

  public STId getPartner()
  {
    return m_partner;
  }

  public ChatSessionType getSessionType()
  {
    return m_sessionType;
  }

  public ChatHistoryMessageFilter getMessageFilter()
  {
    return m_messageFilter;
  }

  public boolean isCompact()
  {
    return m_compact;
  }

  /**
   * Compares the primitive fields first, then each reference field, which matches only when both
   * sides are null or equals holds; for example, two requests that differ only in the compact flag
   * are unequal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) { return false; }
    if (!(obj instanceof QueryTwoWayMessagesRequest)) { return false; }
    QueryTwoWayMessagesRequest other = (QueryTwoWayMessagesRequest) obj;
    if (m_requestId != other.m_requestId) { return false; }
    if (m_compact != other.m_compact) { return false; }
    if (m_messageFilter == null)
    {
      if (other.m_messageFilter != null) { return false; }
    }
    else
    {
      if (other.m_messageFilter == null) { return false; }
      if (!m_messageFilter.equals(other.m_messageFilter)) { return false; }
    }
    if (m_partner == null)
    {
      if (other.m_partner != null) { return false; }
    }
    else
    {
      if (other.m_partner == null) { return false; }
      if (!m_partner.equals(other.m_partner)) { return false; }
    }
    if (m_sessionType == null)
    {
      if (other.m_sessionType != null) { return false; }
    }
    else
    {
      if (other.m_sessionType == null) { return false; }
      if (!m_sessionType.equals(other.m_sessionType)) { return false; }
    }
    return true;
  }

  /**
   * Builds a one-line description for logging from each field's own string form; a null field
   * prints as null.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("QueryTwoWayMessagesRequest, requestId [").append(m_requestId).append(']');
    sb.append(" partner [").append(m_partner).append(']');
    sb.append(" sessionType [").append(m_sessionType).append(']');
    sb.append(" messageFilter [").append(m_messageFilter).append(']');
    sb.append(" compact [").append(m_compact).append(']');
    return sb.toString();
  }
}
