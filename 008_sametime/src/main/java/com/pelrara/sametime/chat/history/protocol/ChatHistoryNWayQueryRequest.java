package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;

/**
 * This class holds an n-way query request.
 * 
 */
public class ChatHistoryNWayQueryRequest extends ChatHistoryQueryRequest {  
  /**
   * This field is not final, unlike the offsets in the PSN request.
   */
  private String m_sid; 
  
  /**
   * The constructor.
   *
   * @param requestId the requestId
   * @param sid the sid
   * @param sessionType the type of session
   * @param messageFilter the message filter
   * @param compact the compact flag
   */
  public ChatHistoryNWayQueryRequest(int requestId, String sid, ChatSessionType sessionType, ChatHistoryMessageFilter messageFilter,
                                     boolean compact) {
    super(requestId, sessionType, messageFilter, compact);
    m_sid = sid;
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
   * {@inheritDoc}
   */
  public boolean equals(Object o) {
    // The cast below runs only once the superclass check passed and the argument is of this class,
    // so a non-null argument of another class returns false.
    boolean ret = super.equals(o) && o instanceof ChatHistoryNWayQueryRequest;
    if (ret) {
    	ChatHistoryNWayQueryRequest other = (ChatHistoryNWayQueryRequest)o;
    	// Two requests are equal only if both sids are null or the sids are equal strings.
    	if (m_sid == null ? other.m_sid != null : !m_sid.equals(other.m_sid)) {
    		return false;
    	}    	
    	return true;
    }	
    return false;    	
  } 
  
  /**
   * Overrides Object.toString().
   * Prints String of object.
   * @return   String version of object.
   */      
  public String toString() {
    StringBuilder request = new StringBuilder();
    // The label printed here differs from the class name.
    request.append("QueryNWayMessagesRequest, ");
    request.append("requestId [").append(getRequestId());
    request.append("] sessionType [").append(getSessionType());
    request.append("] sid [").append(m_sid);
    request.append("] messageFilter [").append(getMessageFilter());
    request.append("] compact [").append(isCompact()).append(']');
    
    return request.toString();
  }  }
