package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * A chat history message whose extra payload is a UTF text string after the common fields.
 */
public class ChatHistoryTextMessage extends ChatHistoryMessage {
	private final String m_text;

	/**
	 * @param sender
	 * @param serialNumber
	 * @param gmtTime
	 * @param clientTime 
	 * @param sessionId
	 * @param sapi
	 * @param text
	 */
	public ChatHistoryTextMessage(String sender, int serialNumber, long gmtTime, long clientTime, STId sessionId, boolean sapi, String text) {
		super(sender, serialNumber, gmtTime, clientTime, sessionId, sapi);
		m_text = text;
	}

	/**
	 * Decode from a stream.
	 * 
	 * @param stream
	 * @throws IOException 
	 */
	ChatHistoryTextMessage(ChatHistoryResponseInputStream stream) throws IOException {
		super(stream);
		
		m_text = stream.readUTF();	
	}

	/**
	 * {@inheritDoc}
	 */
	public MessageType getMessageType() {
		return MessageType.TEXT_MESSAGE;
	}

	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return m_text;
	}

	/**
	 * Encode this object to a stream.
	 * 
	 * @param stream
	 * @throws IOException 
	 */
	protected void encodeWithoutMessageType(ChatHistoryResponseOutputStream stream) throws IOException {
		super.encodeWithoutMessageType(stream);
		
		stream.writeUTF(m_text);
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ChatHistoryTextMessage)) {
			return false;
		}
		ChatHistoryTextMessage other = (ChatHistoryTextMessage)obj;
		// Two text messages are equal only when the common fields and the text both match, with
		// two null texts counting as equal.
		if (!super.equals(other)) {
			return false;
		}
		if (m_text == null) {
			if (other.m_text != null) {
				return false;
			}
		}
		else {
			if (other.m_text == null) {
				return false;
			}
			if (!m_text.equals(other.m_text)) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ChatHistoryTextMessage, ");
		super.append(buffer);
		buffer.append(" text [");
		buffer.append(m_text);
		buffer.append(']');
		return buffer.toString();
	}
	
}
