package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * The base class of a chat history message.
 */
public abstract class ChatHistoryMessage {
  /**
   * The message type.
   */
  public enum MessageType {
    /** Unknown message type - note, does not actually appear in messages. */
    UNKNOWN,
    
    /** A text message. */
    TEXT_MESSAGE,
    
    /** A data message. */
    DATA_MESSAGE
  }
    
  private final String m_sessionId;
  private final int m_sequenceNumber;
  private final long m_persistentSequenceNumber;
  private final long m_timeStamp;
  private final STId m_sender;
  private final boolean m_complete;
  
  /**
   * The constructor.
   * 
   * @param sessionId The session id.
   * @param sequenceNumber The current sequence number.
   * @param persistentSequenceNumber The persistent sequence number.
   * @param timeStamp The message time stamp
   * @param sender The message sender
   * @param complete The completeness flag
   */
  public ChatHistoryMessage(String sessionId, int sequenceNumber, long persistentSequenceNumber, 
    long timeStamp, STId sender, boolean complete) {
    m_sessionId = sessionId;
    m_sequenceNumber = sequenceNumber;
    m_persistentSequenceNumber = persistentSequenceNumber;
    m_timeStamp = timeStamp;
    m_sender = sender;
    m_complete = complete;
  }
  
  /**
   * The constructor for decoding.
   *
   * @param is The response input stream.
   * @throw IOException if decoding fails.
   */
  ChatHistoryMessage(ChatHistoryResponseInputStream is) throws IOException {
    // The field order here is the wire layout and must stay in step with encodeWithoutMessageType.
    m_sessionId = is.readCachedString();
    m_sequenceNumber = is.readInt();
    m_persistentSequenceNumber = is.readLong();
    m_timeStamp = is.readLong();
    m_sender = is.readCachedSTId();
    m_complete = is.readBoolean();
  }

  /**
   * Returns the session id.
   */
  public String getSessionId() {
    return m_sessionId;
  }
  
  /**
   * Returns the sequence number.
   */
  public int getSequenceNumber() {
    return m_sequenceNumber;
  }
  
  /**
   * Returns the persistent sequence number.
   */
  public long getPersistentSequenceNumber() {
    return m_persistentSequenceNumber;
  }
  
  /**
   * Returns the time stamp.
   */
  public long getTimeStamp() {
    return m_timeStamp;
  }

  /**
   * Returns the sender.
   */
  public STId getSender() {
    return m_sender;
  }

  /**
   * Returns the complete flag.
   */
  public boolean isComplete() {
    return m_complete;
  }

  /**
   * Returns the message type.
   *
   * @return the message type
   */
  public abstract MessageType getMessageType();

  /**
   * Encode data.
   *
   * @param msg The message
   * @param os The output stream.
   * @throws IOException if the encoding fails.
   */
  public static void encode(ChatHistoryMessage msg, ChatHistoryResponseOutputStream os) throws IOException {
    // The type tag is written first because decode reads it to pick which subclass constructor
    // parses the rest.
    os.writeInt(messageTypeToInteger(msg.getMessageType()));
    msg.encodeWithoutMessageType(os);
  }

  /**
   * Encode the message data (without the message type).
   *
   * @param os The output stream
   * @throw IOException if the encoding failed.
   */
  protected void encodeWithoutMessageType(ChatHistoryResponseOutputStream os) throws IOException {
    os.writeCachedString(m_sessionId);
    os.writeInt(m_sequenceNumber);
    os.writeLong(m_persistentSequenceNumber);
    os.writeLong(m_timeStamp);
    os.writeCachedSTId(m_sender);
    os.writeBoolean(m_complete);
  }
  
  /**
   * Decode the data.
   *
   * @param is The response input stream.
   * @throw IOException if decoding fails.
   */
  public static ChatHistoryMessage decode(ChatHistoryResponseInputStream is) throws IOException {
    int messageTypeAsInteger = is.readInt();
    MessageType messageType = messageTypeFromInteger(messageTypeAsInteger);
    // Decoding dispatches on the tag: 0 builds a text message and 1 builds a data message. Any
    // other value raises an IOException, so UNKNOWN never decodes.
    switch (messageType) {
      case TEXT_MESSAGE:
        return new ChatHistoryTextMessage(is);
      case DATA_MESSAGE:
        return new ChatHistoryDataMessage(is);
      default:
        throw new IOException("Unknown message type ["+messageTypeAsInteger+']');
    }
  }

  /**
   * Returns the message type as an integer.
   *
   * @param type The message type.
   * @return The integer value.
   * @throw IOException if the type is not known.
   */
  private static int messageTypeToInteger(MessageType type) throws IOException {
    // These integer values are wire constants and must mirror messageTypeFromInteger.
    switch (type) {
      case TEXT_MESSAGE :
        return 0;
      case DATA_MESSAGE :
        return 1;
      default :
        // UNKNOWN has no wire value, so encoding a message that reports it fails.
        throw new IOException("Unknown message type ["+type+']');
    }
  }
  
  /**
   * Returns the message type for an integer.
   *
   * @param typeInt The message type integer.
   * @return The message type enum.
   * @throw IOException if the type is not known.
   */
  private static MessageType messageTypeFromInteger(int typeInt) throws IOException {
       switch (typeInt) {
      case 0 :
        return MessageType.TEXT_MESSAGE;
      case 1 :
        return MessageType.DATA_MESSAGE;
      default :
        throw new IOException("Unknown message type ["+typeInt+']');
    }
  }
  
  /**
   * Equal.
   *
   * @param o the other object to compare against.
   * @return <code>true</code> if they are equal, <code>false</code> otherwise.
   */
  public boolean equals(Object o) {      
    // The message type is not compared here; subclasses add their own fields on top of this check.
    if (o == null) {
      return false;
    }
    if (!(o instanceof ChatHistoryMessage)) {
      return false;
    }
    ChatHistoryMessage other = (ChatHistoryMessage) o;
    if (m_sequenceNumber != other.m_sequenceNumber) {
      return false;
    }
    if (m_persistentSequenceNumber != other.m_persistentSequenceNumber) {
      return false;
    }
    if (m_timeStamp != other.m_timeStamp) {
      return false;
    }
    if (m_complete != other.m_complete) {
      return false;
    }
    // A null session id or sender equals only null.
    if (m_sessionId == null) {    
      if (other.m_sessionId != null) {
        return false;
      }
    } else {
      if (other.m_sessionId == null) {
        return false;
      }
      if (!m_sessionId.equals(other.m_sessionId)) {
        return false;
      }
    }
    if (m_sender == null) {    
      if (other.m_sender != null) {
        return false;
      }
    } else {
      if (other.m_sender == null) {
        return false;
      }
      if (!m_sender.equals(other.m_sender)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Append the common content to a string builder.
   *
   * @param sb the string builder
   * @return the string builder passed.
   */
  protected StringBuilder append(StringBuilder sb) {
    // The time stamp is not printed, even though equals compares it.
    sb.append("sessionId [").append(m_sessionId).
       append("] sequenceNumber [").append(m_sequenceNumber).
       append("] persistentSequenceNumber [").append(m_persistentSequenceNumber).
       append("] sender [").append(m_sender).
       append("] complete [").append(m_complete).append(']');
    return sb;
  }
}
