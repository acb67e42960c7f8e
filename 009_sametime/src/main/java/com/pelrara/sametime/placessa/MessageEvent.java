package com.pelrara.sametime.placessa;

/**
 * A message between two place members: text (-2147483647) or data (-2147483646) received, text
 * (-2147483645) or data (-2147483644) sent.
 */
public class MessageEvent extends PlacesServerEvent {

  private PlaceMember m_sender;
  private PlaceMember m_receiver;
  private String m_text;
  private int m_dataType;
  private byte[] m_data;

  /**
   * A text message leaves the data type 0 and the data null.
   */
  MessageEvent(Object source, int id, PlaceMember sender, PlaceMember receiver, String text) {
    super(source, id);
    m_sender = sender;
    m_receiver = receiver;
    m_text = text;
  }

  /**
   * A data message leaves the text null.
   */
  MessageEvent(Object source, int id, PlaceMember sender, PlaceMember receiver, int dataType, byte[] data) {
    super(source, id);
    m_sender = sender;
    m_receiver = receiver;
    m_dataType = dataType;
    m_data = data;
  }

  public PlaceMember getSender() {
    return m_sender;
  }

  public int getDataType() {
    return m_dataType;
  }

  public byte[] getData() {
    return m_data;
  }
}
