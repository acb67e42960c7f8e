/*
 * Converts chat history queries and their responses to and from byte arrays in NDR stream form,
 * with one static encode and one decode method per message kind. Request encoders write the
 * request id, the partner, optionally two partner offsets, an integer session type, the filter
 * fields and the compact flag. Each decoder reads the same fields in the same order and rebuilds
 * the matching request object. Responses go through the ChatHistoryResponse stream subclasses,
 * which carry STId and String caches. Every public method catches IOException, logs it at FINE and
 * returns null instead of throwing, so callers must check for null.
 */
package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatHistoryProtocol {
	/**
	 * Logger.
	 */
	private static final Logger s_logger = Logger.getLogger("com.pelrara.sametime.chat.history");

	/**
	 * Message kind codes 0 to 7. Each request kind has its own response code, and the WITH_PSN
	 * codes pair up the same way: 4 with 5, and 6 with 7.
	 */
	public static final short GET_TWO_WAY_MESSAGES_REQUEST = 0;
	public static final short GET_TWO_WAY_MESSAGES_RESPONSE = 1;

	public static final short GET_N_WAY_MESSAGES_REQUEST = 2;
	public static final short GET_N_WAY_MESSAGES_RESPONSE = 3;

	public static final short GET_TWO_WAY_MESSAGES_RESPONSE_WITH_PSN = 4;
	public static final short GET_TWO_WAY_MESSAGES_REQUEST_WITH_PSN = 5;

	public static final short GET_N_WAY_MESSAGES_REQUEST_WITH_PSN = 6;
	public static final short GET_N_WAY_MESSAGES_RESPONSE_WITH_PSN = 7;

	/**
	 * Builds a two-way request: requestId, the partner STId as written by its dump method, the
	 * session type as 0 or 1, five filter fields, then compact. decodeQueryTwoWayMessagesRequest
	 * reads exactly this order, so the two methods must change together.
	 */
	public static byte[] encodeQueryTwoWayMessagesRequest(
			int requestId,
			STId partner,
			ChatSessionType sessionType,
			ChatHistoryMessageFilter filter,
			boolean compact) {

		byte[] encodedData;
		NdrOutputStream stream = new NdrOutputStream();
		try {
			stream.writeInt(requestId);
			// partner and filter must be non-null: a null one throws NullPointerException, which
			// the IOException handler does not catch.
			partner.dump(stream);
			// A session type other than INSTANT_MESSAGING or FILE_TRANSFER makes
			// sessionTypeToInteger throw IOException, so the whole method returns null.
			stream.writeInt(sessionTypeToInteger(sessionType));
			encodeChatHistoryMessageFilter(stream, filter);
			stream.writeBoolean(compact);
			encodedData = stream.toByteArray();
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "encodeQueryTwoWayMessagesRequest", "IOException", e);
			}
			encodedData = null;
		}
		return encodedData;
	}
	
	/**
	 * Same layout as the two-way request, except that the partner is a UTF string rather than an
	 * STId, so each form must be read by its own decoder.
	 */
	public static byte[] encodeQueryNWayMessagesRequest(
			int requestId,
			String partner,
			ChatSessionType sessionType,
			ChatHistoryMessageFilter filter,
			boolean compact) {

		byte[] encodedData;
		NdrOutputStream stream = new NdrOutputStream();
		try {
			stream.writeInt(requestId);
			stream.writeUTF(partner);
			stream.writeInt(sessionTypeToInteger(sessionType));
			encodeChatHistoryMessageFilter(stream, filter);
			stream.writeBoolean(compact);
			encodedData = stream.toByteArray();
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "encodeQueryTwoWayMessagesRequest", "IOException", e);
			}
			encodedData = null;
		}
		return encodedData;
	}
	
	
	/**
	 * Reads the fields in the order encodeQueryTwoWayMessagesRequest wrote them. An unknown
	 * session type code makes sessionTypeFromInteger throw, and the method then returns null.
	 */
	public static QueryTwoWayMessagesRequest decodeQueryTwoWayMessagesRequest(byte[] decodeMe) {
		QueryTwoWayMessagesRequest result;
		NdrInputStream stream = new NdrInputStream(decodeMe);
		try {
			int requestId = stream.readInt();
			STId partner = new STId(stream);
			// For example, code 1 gives FILE_TRANSFER, while code 2 throws IOException.
			ChatSessionType sessionType = sessionTypeFromInteger(stream.readInt());
			ChatHistoryMessageFilter filter = decodeChatHistoryMessageFilter(stream);
			boolean compact = stream.readBoolean();
			result = new QueryTwoWayMessagesRequest(requestId, partner, sessionType, filter, compact);
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "decodeQueryTwoWayMessagesRequest", "IOException", e);
			}
			result = null;
		}
		return result;
	}
	
	
	/**
	 * Counterpart of encodeQueryNWayMessagesRequest: the partner is read back as a UTF string,
	 * followed by the same session type, filter and compact fields as the two-way form.
	 */
	public static ChatHistoryNWayQueryRequest decodeQueryNWayMessagesRequest(byte[] decodeMe) {
		ChatHistoryNWayQueryRequest result;
		NdrInputStream stream = new NdrInputStream(decodeMe);
		try {
			int requestId = stream.readInt();
			String partner = stream.readUTF();
			ChatSessionType sessionType = sessionTypeFromInteger(stream.readInt());
			ChatHistoryMessageFilter filter = decodeChatHistoryMessageFilter(stream);
			boolean compact = stream.readBoolean();
			result = new ChatHistoryNWayQueryRequest(requestId, partner, sessionType, filter, compact);
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "decodeQueryTwoWayMessagesRequest", "IOException", e);
			}
			result = null;
		}
		return result;
	}
	
	
	
	/**
	 * Shared by two-way and N-way queries: writes requestId, responseCode and a message count,
	 * then each message through ChatHistoryMessage.encode in list order. A null list is written as
	 * count 0.
	 */
	public static byte[] encodeQueryTwoWayAndNWayMessagesResponse(
			int requestId,
			int responseCode,
			ArrayList<ChatHistoryMessage> messages) {

		byte[] encodedData;
		// ChatHistoryResponseOutputStream is used rather than a plain NdrOutputStream because
		// message encoding in this package writes to that type, which adds cached STId and String
		// writes. The decoder mirrors it with ChatHistoryResponseInputStream.
		ChatHistoryResponseOutputStream stream = new ChatHistoryResponseOutputStream();
		try {
			stream.writeInt(requestId);
			stream.writeInt(responseCode);
			if (messages == null) {
				stream.writeInt(0);
			}
			else {
				stream.writeInt(messages.size());
				Iterator<ChatHistoryMessage> iterator = messages.iterator();
				while (iterator.hasNext()) {
					ChatHistoryMessage message = iterator.next();
					ChatHistoryMessage.encode(message, stream);
				}
			}
			encodedData = stream.toByteArray();
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "encodeQueryTwoWayMessagesResponse", "IOException", e);
			}
			encodedData = null;
		}
		return encodedData;
	}
	

	/**
	 * Reads requestId, responseCode and the count, then decodes that many messages one after
	 * another from the same stream.
	 */
	public static ChatHistoryQueryResponse decodeQueryTwoWayandNWayMessagesResponse(byte[] decodeMe) {
		ChatHistoryQueryResponse result;
		ChatHistoryResponseInputStream stream = new ChatHistoryResponseInputStream(decodeMe);
		try {
			int requestId = stream.readInt();
			int responseCode = stream.readInt();
			int sizeMessages = stream.readInt();
			ArrayList<ChatHistoryMessage> messages;
			// A count of 0 or below leaves the list null and skips the loop. So a list of size 0
			// is written as count 0 and decodes to a response whose getMessages() is null, not an
			// empty list.
			if (sizeMessages > 0) {
				messages = new ArrayList<ChatHistoryMessage>();
			}
			else {
				messages = null;
			}
			for (int i = 0; i < sizeMessages; i++) {
				ChatHistoryMessage message = ChatHistoryMessage.decode(stream);
				messages.add(message);
			}
			result = new ChatHistoryQueryResponse(requestId, responseCode, messages);
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "decodeQueryTwoWayMessagesResponse", "IOException", e);
			}
			result = null;
		}
		return result;
	}
	

	/**
	 * Writes the filter as a direction flag, offset (long), size (int), notBefore (long) and
	 * notAfter (long). decodeChatHistoryMessageFilter reads them back in this same order.
	 */
	private static void encodeChatHistoryMessageFilter(NdrOutputStream stream, ChatHistoryMessageFilter filter)
			throws IOException {
		// Direction is reduced to one boolean: FORWARD is true and any other value is false, which
		// the decoder turns into BACKWARD.
		boolean forwardDirection = filter.getDirection() == ChatHistoryMessageFilter.Direction.FORWARD;
		long filterOffset = filter.getOffset();
		int filterSize = filter.getSize();
		long filterNotBefore = filter.getNotBefore();
		long filterNotAfter = filter.getNotAfter();

		stream.writeBoolean(forwardDirection);
		stream.writeLong(filterOffset);
		stream.writeInt(filterSize);
		stream.writeLong(filterNotBefore);
		stream.writeLong(filterNotAfter);
	}

	private static ChatHistoryMessageFilter decodeChatHistoryMessageFilter(NdrInputStream stream)
			throws IOException {
		boolean forwardDirection = stream.readBoolean();
		long filterOffset = stream.readLong();
		int filterSize = stream.readInt();
		long filterNotBefore = stream.readLong();
		long filterNotAfter = stream.readLong();
		
		// Rebuilds the filter with chained setters, each of which returns the filter.
		ChatHistoryMessageFilter filter = new ChatHistoryMessageFilter()
				.setDirection(forwardDirection ? ChatHistoryMessageFilter.Direction.FORWARD : ChatHistoryMessageFilter.Direction.BACKWARD)
				.setOffset(filterOffset).setSize(filterSize).setNotBefore(filterNotBefore).setNotAfter(filterNotAfter);
		return filter;
	}

	/**
	 * Maps INSTANT_MESSAGING to 0 and FILE_TRANSFER to 1. Any other constant throws IOException,
	 * and a null argument throws NullPointerException from the switch.
	 */
	private static int sessionTypeToInteger(ChatSessionType sessionType) throws IOException {
		switch (sessionType) {
		case INSTANT_MESSAGING:
			return 0;
		case FILE_TRANSFER:
			return 1;
		default:
			throw new IOException("Unknown session type [" + sessionType + ']');
		}
	}

	/**
	 * Inverse of sessionTypeToInteger. Codes other than 0 and 1 throw IOException, so the decoders
	 * return null.
	 */
	private static ChatSessionType sessionTypeFromInteger(int sessionType) throws IOException {
		switch (sessionType) {
		case 0:
			return ChatSessionType.INSTANT_MESSAGING;
		case 1:
			return ChatSessionType.FILE_TRANSFER;
		default:
			throw new IOException("Unknown session type [" + sessionType + ']');
		}
	}

	/**
	 * Like encodeQueryTwoWayMessagesRequest, but the two partner offsets are written as longs
	 * right after the partner STId and before the session type.
	 * decodeQueryTwoWayMessagesRequestWithSequenceNumber expects them in exactly that position.
	 */
	public static byte[] encodeQueryTwoWayMessagesRequestWithSequenceNumber(
			int requestId,
			STId partner,
			long partnerNotBeforeOffset,
			long partnerNotAfterOffset,
			ChatSessionType sessionType,
			ChatHistoryMessageFilter filter,
			boolean compact) {

		byte[] encodedData;
		NdrOutputStream stream = new NdrOutputStream();
		try {
			stream.writeInt(requestId);
			partner.dump(stream); 
			stream.writeLong(partnerNotBeforeOffset); 
			stream.writeLong(partnerNotAfterOffset); 
			stream.writeInt(sessionTypeToInteger(sessionType));
			encodeChatHistoryMessageFilter(stream, filter);
			stream.writeBoolean(compact);
			encodedData = stream.toByteArray();
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "encodeQueryTwoWayMessagesRequestWithSequenceNumber", "IOException", e);
			}
			encodedData = null;
		}
		return encodedData;
	}
	
	/**
	 * N-way form of the same layout: the UTF partner string, then the two offsets, session type,
	 * filter and compact.
	 */
	public static byte[] encodeQueryNWayMessagesRequestWithSequenceNumber(
			int requestId,
			String partner,
			long partnerNotBeforeOffset,
			long partnerNotAfterOffset,
			ChatSessionType sessionType,
			ChatHistoryMessageFilter filter,
			boolean compact) {

		byte[] encodedData;
		NdrOutputStream stream = new NdrOutputStream();
		try {
			stream.writeInt(requestId);
			stream.writeUTF(partner);
			stream.writeLong(partnerNotBeforeOffset); 
			stream.writeLong(partnerNotAfterOffset);
			stream.writeInt(sessionTypeToInteger(sessionType));
			encodeChatHistoryMessageFilter(stream, filter);
			stream.writeBoolean(compact);
			encodedData = stream.toByteArray();
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "encodeQueryNWayMessagesRequestWithSequenceNumber", "IOException", e);
			}
			encodedData = null;
		}
		return encodedData;
	}

	/**
	 * Reads requestId, the STId partner, the two offsets, session type, filter and compact,
	 * matching the encoder's order, into a QueryTwoWayMessagesRequestWithSequenceNumber.
	 */
	public static QueryTwoWayMessagesRequestWithSequenceNumber decodeQueryTwoWayMessagesRequestWithSequenceNumber(byte[] decodeMe) {
		QueryTwoWayMessagesRequestWithSequenceNumber result;
		NdrInputStream stream = new NdrInputStream(decodeMe);
		try {
			int requestId = stream.readInt();
			STId partner = new STId(stream); 
			long partnerNotBeforeOffset = stream.readLong();
			long partnerNotAfterOffset = stream.readLong();
			ChatSessionType sessionType = sessionTypeFromInteger(stream.readInt());
			ChatHistoryMessageFilter filter = decodeChatHistoryMessageFilter(stream);
			boolean compact = stream.readBoolean();
			result = new QueryTwoWayMessagesRequestWithSequenceNumber(requestId, partner, partnerNotBeforeOffset, partnerNotAfterOffset, sessionType, filter, compact);
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "decodeQueryTwoWayMessagesRequestWithSequenceNumber", "IOException", e);
			}
			result = null;
		}
		return result;
	}
	
	/**
	 * Mirror of encodeQueryNWayMessagesRequestWithSequenceNumber. An IOException from any read, or
	 * from an unknown session type code, yields null.
	 */
	public static ChatHistoryNWayQueryRequestWithSequenceNumber decodeQueryNWayMessagesRequestWithSequenceNumber(byte[] decodeMe) {
		ChatHistoryNWayQueryRequestWithSequenceNumber result;
		NdrInputStream stream = new NdrInputStream(decodeMe);
		try {
			int requestId = stream.readInt();
			String partner = stream.readUTF(); 
			long partnerNotBeforeOffset = stream.readLong();
			long partnerNotAfterOffset = stream.readLong();
			ChatSessionType sessionType = sessionTypeFromInteger(stream.readInt());
			ChatHistoryMessageFilter filter = decodeChatHistoryMessageFilter(stream);
			boolean compact = stream.readBoolean();
			result = new ChatHistoryNWayQueryRequestWithSequenceNumber(requestId, partner, partnerNotBeforeOffset, partnerNotAfterOffset, sessionType, filter, compact);
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(), "decodeQueryNWayMessagesRequestWithSequenceNumber", "IOException", e);
			}
			result = null;
		}
		return result;
	}	
}
