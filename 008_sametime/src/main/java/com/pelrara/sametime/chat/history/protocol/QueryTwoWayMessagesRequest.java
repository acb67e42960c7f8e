/*
 * Adds the partner STId to the shared query fields. decodeQueryTwoWayMessagesRequest builds it
 * from the wire, and equals and toString extend the base versions with the partner.
 */
package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;
import com.pelrara.sametime.core.types.STId;

/**
 * A request for a number of two-way messages sent to a given partner STId from the chat history store using a filter.
 */
public class QueryTwoWayMessagesRequest extends ChatHistoryQueryRequest {
	private STId m_partner;

	public QueryTwoWayMessagesRequest(int requestId, STId partner,
			ChatSessionType sessionType, ChatHistoryMessageFilter messageFilter, boolean compact) {
		super(requestId, sessionType, messageFilter, compact);
		m_partner = partner;
	}


	
	/**
	 * @return the partner
	 */
	public STId getPartner() {
		return m_partner;
	}



	/**
	 * Requires the base fields to match and the other object to be this type, then compares
	 * partners, treating two nulls as equal.
	 */
	public boolean equals(Object obj) {
		if (super.equals(obj) && obj instanceof QueryTwoWayMessagesRequest) {
			QueryTwoWayMessagesRequest other = (QueryTwoWayMessagesRequest)obj;
			if (m_partner == null) {
				if (other.m_partner != null) {
					return false;
				}
			}
			else {
				if (other.m_partner == null) {
					return false;
				}
				if (!m_partner.equals(other.m_partner)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the text from the base getters plus the partner's own toString. A null partner or
	 * filter appears as the text null.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("QueryTwoWayMessagesRequest, ");
		buffer.append("requestId [");
		buffer.append(getRequestId());
		buffer.append("] ");
		buffer.append("partner [");
		buffer.append(m_partner);
		buffer.append("] ");
		buffer.append("sessionType [");
		buffer.append(getSessionType());
		buffer.append("] ");
		buffer.append("messageFilter [");
		buffer.append(getMessageFilter());
		buffer.append("] ");
		buffer.append("compact [");
		buffer.append(isCompact());
		buffer.append(']');
		return buffer.toString();
	}

}
