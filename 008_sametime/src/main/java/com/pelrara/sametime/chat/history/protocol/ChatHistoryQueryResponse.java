/*
 * Holds a query response: the request id it answers, a response code and the message list, all
 * fixed at construction. The list may be null, which is what
 * decodeQueryTwoWayandNWayMessagesResponse produces for a zero count. getMessages returns that
 * same list reference.
 */
package com.pelrara.sametime.chat.history.protocol;

import java.util.ArrayList;

public class ChatHistoryQueryResponse {
	private final int m_requestId;
	private final int m_responseCode;
	private final ArrayList<ChatHistoryMessage> m_messages;

	/**
	 * @param requestId
	 * @param responseCode 
	 * @param messages
	 */
	public ChatHistoryQueryResponse(int requestId, int responseCode, ArrayList<ChatHistoryMessage> messages) {
		m_requestId = requestId;
		m_responseCode = responseCode;
		m_messages = messages;
	}

	/**
	 * @return Returns the requestId.
	 */
	public int getRequestId() {
		return m_requestId;
	}

	/**
	 * @return the responseCode
	 */
	public int getResponseCode() {
		return m_responseCode;
	}
	
	/**
	 * @return Returns the messages.
	 */
	public ArrayList<ChatHistoryMessage> getMessages() {
		return m_messages;
	}

	/**
	 * Compares ids, codes and lists. A null list equals only another null list, so a response with
	 * a null list and one with an empty list are not equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ChatHistoryQueryResponse)) {
			return false;
		}
		ChatHistoryQueryResponse other = (ChatHistoryQueryResponse)obj;
		if (m_requestId != other.m_requestId) {
			return false;
		}
		if (m_responseCode != other.m_responseCode) {
			return false;
		}
		if (m_messages == null) {
			if (other.m_messages != null) {
				return false;
			}
		}
		else {
			if (other.m_messages == null) {
				return false;
			}
			if (!m_messages.equals(other.m_messages)) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		// A null list is reported as 0 messages, the same as an empty one.
		int size = m_messages == null ? 0 : m_messages.size(); 
		StringBuilder buffer = new StringBuilder();
		buffer.append("QueryTwoWayAndNWayMessageResponse, ");
		buffer.append("requestId [");
		buffer.append(m_requestId);
		buffer.append("] ");
		buffer.append("responseCode [");
		buffer.append(m_responseCode);
		buffer.append("] ");
		buffer.append("messages [");
		buffer.append(size);
		buffer.append(']');
		return buffer.toString();
	}
	
}
