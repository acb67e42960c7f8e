package com.pelrara.sametime.placessa;

/**
 * A message between a known member and one not known yet, kept until the unknown member's
 * properties arrive.
 */
class BufferedMessage {

  private Integer m_unknownPartyId;
  private PlaceMember m_knownParty;
  /**
   * The array is kept as passed, not copied, so changing it before delivery changes the message
   * that is delivered.
   */
  private byte[] m_message;
  private boolean m_incoming;

  /**
   * @param incoming true when the unknown member sent the message to the known one
   */
  BufferedMessage(Integer unknownPartyId, PlaceMember knownParty, byte[] message, boolean incoming) {
    m_unknownPartyId = unknownPartyId;
    m_knownParty = knownParty;
    m_message = message;
    m_incoming = incoming;
  }

  Integer getUnknownPartyId() {
    return m_unknownPartyId;
  }

  PlaceMember getKnownParty() {
    return m_knownParty;
  }

  byte[] getMessage() {
    return m_message;
  }

  boolean isIncoming() {
    return m_incoming;
  }
}
