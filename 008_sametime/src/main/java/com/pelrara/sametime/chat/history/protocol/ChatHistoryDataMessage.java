package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.core.types.STId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A Data message.
 */
public class ChatHistoryDataMessage extends ChatHistoryMessage {
    private final byte[] m_data;
    private final int m_dataType;
    private final int m_dataSubType;
  
  /**
   * The constructor.
   *
   * @param sessionId The session id.
   * @param sequenceNumber The sequence number.
   * @param persistentSequenceNumber The persistent sequence number.
   * @param timeStamp The time stamp.
   * @param sender The sender.
   * @param complete The completeness flag.
   * @param data The data byte array. May be null.
   * @param dataType The data type.
   * @param dataSubType The data sub-type.
   */
  public ChatHistoryDataMessage(String sessionId, int sequenceNumber, long persistentSequenceNumber, long timeStamp,
    STId sender, boolean complete, byte[] data, int dataType, int dataSubType) {
    super(sessionId, sequenceNumber, persistentSequenceNumber, timeStamp, sender, complete);
    m_data = data;
    m_dataType = dataType;
    m_dataSubType = dataSubType;
  }
  
  /**
   * The constructor for decoding.
   *
   * @param is The response input stream.
   * @throw IOException if decoding fails.
   */
  ChatHistoryDataMessage(ChatHistoryResponseInputStream is) throws IOException {
    super(is);
    // The field order here must match encodeWithoutMessageType: type, sub-type, length, then the
    // bytes.
    m_dataType = is.readInt();
    m_dataSubType = is.readInt();
    int dataLength = is.readInt();
    // A negative length can only come from bad input. Rejecting it here keeps readData from
    // running with a negative size.
    if (dataLength < 0) {
      throw new IOException("Invalid data length [" + dataLength + ']');
    }
    // A length of 0 decodes to null, so data encoded as an empty array decodes back as null.
    if (dataLength == 0) {
      m_data = null;
    } else {
      m_data = readData(is, dataLength);
    }
  }

  /**
   * Reads the given number of data bytes from the stream in chunks, so that
   * the buffer only grows with the bytes actually received.
   *
   * @param is The response input stream.
   * @param length The number of bytes to read.
   * @return the data read
   * @throw IOException if the stream ends before all bytes are read.
   */
  private static byte[] readData(ChatHistoryResponseInputStream is, int length) throws IOException {
    // The buffer starts at no more than 8192 bytes and grows only as bytes arrive. A large
    // declared length, such as 100000000, therefore cannot force a large allocation up front.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      // The last partial chunk uses an exactly sized buffer, so that read cannot take bytes
      // belonging to the next field.
      byte[] buf = (remaining >= chunk.length) ? chunk : new byte[remaining];
      int n = is.read(buf);
      // A read of zero or fewer bytes ends the loop with an error, which keeps it from spinning on
      // a closed stream.
      if (n <= 0) {
        throw new IOException("Data truncated, expected [" + length + "] bytes");
      }
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Returns the message type.
   *
   * @return the message type
   */
  public MessageType getMessageType() {
    return MessageType.DATA_MESSAGE;
  }

  /**
   * Return the data.
   *
   * @return The data, may be <b>null</b>.
   */
  public byte[] getData() {
    return m_data;
  }

  /**
   * Returns the data type.
   *
   * @return the data type
   */
  public int getDataType() {
    return m_dataType;
  }

  /**
   * Returns the data sub type.
   *
   * @return the data sub type
   */
  public int getDataSubType() {
    return m_dataSubType;
  }
   
  /**
   * Encode the message data (without the message type).
   *
   * @param os The output stream
   * @throw IOException if the encoding failed.
   */  
  protected void encodeWithoutMessageType(ChatHistoryResponseOutputStream os) throws IOException {
    super.encodeWithoutMessageType(os);
    os.writeInt(m_dataType);
    os.writeInt(m_dataSubType);
    // Null data and empty data both encode as length 0 with no bytes.
    int dataLength = (m_data == null) ? 0 : m_data.length;
    os.writeInt(dataLength);
    if (dataLength > 0) {
      os.write(m_data);
    }
  }

  /**
   * Equal.
   *
   * @param o the other object to compare against.
   * @return <code>true</code> if they are equal, <code>false</code> otherwise.
   */
  public boolean equals(Object o) {      
    if (o == null) {
      return false;
    }
    if (!(o instanceof ChatHistoryDataMessage)) {
      return false;
    }
    ChatHistoryDataMessage other = (ChatHistoryDataMessage) o;
    if (!super.equals(other)) {
      return false;
    }
    if (m_dataType != other.m_dataType) {
      return false;
    }
    if (m_dataSubType != other.m_dataSubType) {
      return false;
    }
    // Data arrays are compared by content; null matches only null.
    if (m_data == null) {
      if (other.m_data != null) {
        return false;
      }
    } else {
      if (other.m_data == null) {
        return false;
      }
      if (!Arrays.equals(m_data, other.m_data)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a description of this message.
   *
   * @see java.lang.Object#toString
   */
  public String toString() {
    int dataLength = (m_data == null) ? 0 : m_data.length;
    StringBuilder sb = new StringBuilder();
    sb.append("ChatHistoryDataMessage, ");
    super.append(sb);
    sb.append(" data bytes [").append(dataLength);
    sb.append(" type [").append(m_dataType);
    sb.append(" sub-type [").append(m_dataSubType).append(']');
    return sb.toString();
  }
}
