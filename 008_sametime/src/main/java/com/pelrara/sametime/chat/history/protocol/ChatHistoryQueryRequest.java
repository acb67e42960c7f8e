/*
 * Holds the fields common to every chat history query: request id, session type, message filter
 * and compact flag. They are set once in the constructor and only read back through getters. The
 * protocol decoders construct its subclasses, which add the partner (and, for the sequence-number
 * form, two offsets) and extend equals with those fields.
 */
package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;

/**
 * A query requesting a number of message from a chat history store using a filter.
 */
public class ChatHistoryQueryRequest {
	private int m_requestId;
	private ChatSessionType m_sessionType;
	private ChatHistoryMessageFilter m_messageFilter;
	private boolean m_compact;

	public ChatHistoryQueryRequest(int requestId, ChatSessionType sessionType,
			ChatHistoryMessageFilter messageFilter,
			boolean compact) {
		m_requestId = requestId;
		m_sessionType = sessionType;
		m_messageFilter = messageFilter;
		m_compact = compact;
	}


	
	/**
	 * @return the requestId
	 */
	public int getRequestId() {
		return m_requestId;
	}


	
	/**
	 * @return the sessionType
	 */
	public ChatSessionType getSessionType() {
		return m_sessionType;
	}


	
	/**
	 * @return the messageFilter
	 */
	public ChatHistoryMessageFilter getMessageFilter() {
		return m_messageFilter;
	}


	
	/**
	 * @return the compact
	 */
	public boolean isCompact() {
		return m_compact;
	}

	/**
	 * Value equality over requestId, compact, filter and session type, with two nulls counting as
	 * equal. The instanceof test lets subclasses run this check before comparing their own fields.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ChatHistoryQueryRequest)) {
			return false;
		}
		ChatHistoryQueryRequest other = (ChatHistoryQueryRequest)obj;
		if (m_requestId != other.m_requestId) {
			return false;
		}
		if (m_compact != other.m_compact) {
			return false;
		}
		if (m_messageFilter == null) {
			if (other.m_messageFilter != null) {
				return false;
			}
		}
		else {
			if (other.m_messageFilter == null) {
				return false;
			}
			if (!m_messageFilter.equals(other.m_messageFilter)) {
				return false;
			}
		}
		if (m_sessionType == null) {
			if (other.m_sessionType != null) {
				return false;
			}
		}
		else {
			if (other.m_sessionType == null) {
				return false;
			}
			if (!m_sessionType.equals(other.m_sessionType)) {
				return false;
			}
		}
		return true;
	}
		
}
