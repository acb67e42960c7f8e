package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;

/**
 * This class holds an PSN n-way query request.
 * 
 */
public class ChatHistoryNWayQueryRequestWithSequenceNumber extends ChatHistoryQueryRequest {  
  private String m_sid;
  /**
   * The offsets are passed to the encoder as they are; this class does not check that
   * notBeforeOffset is at most notAfterOffset.
   */
  private final long m_notBeforeOffset;
  private long m_notAfterOffset;
  

  /**
   * The constructor.
   *
   * @param requestId the requestId
   * @param sid the sid
   * @param notBeforeOffset the start of the sequence number range
   * @param notAfterOffset the end of the sequence number range
   * @param sessionType the type of session
   * @param messageFilter the message filter
   * @param compact the compact flag
   */
  public ChatHistoryNWayQueryRequestWithSequenceNumber(int requestId, String sid, long notBeforeOffset, long notAfterOffset, 
                                                       ChatSessionType sessionType, ChatHistoryMessageFilter messageFilter, boolean compact) {
    super(requestId, sessionType, messageFilter, compact);
    m_sid = sid;
    m_notBeforeOffset = notBeforeOffset;
    m_notAfterOffset = notAfterOffset;
  }
  
  /**
   * Returns the sid
   *
   * @return the sid
   */
  public String getSid() {
    return m_sid;
  }
  
  /**
   * Returns the notBeforeOffset
   *
   * @return the notBeforeOffset
   */
  public long getNotBeforeOffset() {
    return m_notBeforeOffset;
  }

  /**
   * Returns the notAfterOffset
   *
   * @return the notAfterOffset
   */
  public long getNotAfterOffset() {
    return m_notAfterOffset;
  }

  /**
   * Equal.
   *
   * @param o the other object to compare against.
   * @return <code>true</code> if they are equal, <code>false</code> otherwise.
   */
  public boolean equals(Object o) {
    boolean ret = super.equals(o) && o instanceof ChatHistoryNWayQueryRequestWithSequenceNumber;
    // The cast runs only after the superclass result and the type have been checked, so
    // comparing with a different non-null type returns false.
    if (ret) {
    	ChatHistoryNWayQueryRequestWithSequenceNumber other = (ChatHistoryNWayQueryRequestWithSequenceNumber)o;
    	if (m_sid == null ? other.m_sid != null : !m_sid.equals(other.m_sid)) {
    		return false;
    	}    	
    	// Both offsets must match exactly, on top of the sid and the superclass fields.
    	if (m_notBeforeOffset != other.m_notBeforeOffset) {
    		return false;
    	}
    	if (m_notAfterOffset != other.m_notAfterOffset) {
    		return false;
    	}
    	return true;
    }	
    return false;    	
  } 

  
  /**
   * Returns a description of this request.
   *
   * @see java.lang.Object#toString
   */    
  public String toString() {
    StringBuilder request = new StringBuilder();
    request.append("ChatHistoryNWayQueryRequestWithSequenceNumber, ");
    request.append("requestId [").append(getRequestId());
    request.append("] sessionType [").append(getSessionType());
    request.append("] sid [").append(m_sid);
    // The brackets here close right after each offset, so the messageFilter bracket below is
    // closed by the compact entry.
    request.append("] notBeforeOffset [").append(m_notBeforeOffset).append("]");
    request.append(" notAfterOffset [").append(m_notAfterOffset).append("]");
    request.append(" messageFilter [").append(getMessageFilter());
    request.append("] compact [").append(isCompact()).append(']');
    
    return request.toString();
  }  }
