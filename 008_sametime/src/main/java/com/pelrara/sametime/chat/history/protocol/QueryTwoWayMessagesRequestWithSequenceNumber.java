/*
 * Two-way query that, besides the partner STId, carries two partner offsets: a not-before value
 * and a not-after value. decodeQueryTwoWayMessagesRequestWithSequenceNumber fills it in the order
 * partner, offsets, session type, filter, compact. These offsets are separate from the filter's
 * own notBefore and notAfter fields, which the base class keeps inside the message filter.
 */
package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;
import com.pelrara.sametime.core.types.STId;

public class QueryTwoWayMessagesRequestWithSequenceNumber extends ChatHistoryQueryRequest {
	private STId m_partner;
	private final long m_notBeforeOffset;
	private long m_notAfterOffset;

	public QueryTwoWayMessagesRequestWithSequenceNumber(int requestId, STId partner, long notBeforeOffset, long notAfterOffset,
			ChatSessionType sessionType, ChatHistoryMessageFilter messageFilter, boolean compact) {
		super(requestId, sessionType, messageFilter, compact);
		m_partner = partner;
		m_notBeforeOffset = notBeforeOffset;
		m_notAfterOffset = notAfterOffset;
	}

	
	/**
	 * @return the partner
	 */
	public STId getPartner() {
		return m_partner;
	}

	/**
	 * @return the notBeforeOffset
	 */
	public long getNotBeforeOffset() {
		return m_notBeforeOffset;
	}

	/**
	 * @return the notAfterOffset
	 */
	public long getNotAfterOffset() {
		return m_notAfterOffset;
	}

	/**
	 * Compares the base fields first, then the partner (two nulls are equal), then both offsets by
	 * exact value. Because QueryTwoWayMessagesRequest is not a subclass of this type, the
	 * instanceof test means such an object never equals one of these.
	 */
	public boolean equals(Object obj) {
		if (super.equals(obj) && obj instanceof QueryTwoWayMessagesRequestWithSequenceNumber) {
			QueryTwoWayMessagesRequestWithSequenceNumber other = (QueryTwoWayMessagesRequestWithSequenceNumber)obj;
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
	 * Lists every field, including both offsets, in the same order as the encoded layout, so a
	 * printed request can be read against the bytes.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("QueryTwoWayMessagesRequestWithSequenceNumber, ");
		buffer.append("requestId [");
		buffer.append(getRequestId());
		buffer.append("] ");
		buffer.append("partner [");
		buffer.append(m_partner);
		buffer.append("] ");
		buffer.append("notBeforeOffset [");
		buffer.append(m_notBeforeOffset);
		buffer.append("] ");
		buffer.append("notAfterOffset [");
		buffer.append(m_notAfterOffset);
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
