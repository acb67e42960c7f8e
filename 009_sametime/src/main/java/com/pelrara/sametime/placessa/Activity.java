package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STSession;

/**
 * An activity of a place.
 */
public class Activity extends PlaceMemberImpl {

  private int m_activityType;
  private byte[] m_creationData;
  protected PlaceMember m_adder;
  private boolean m_supportsInstantMessages;

  Activity(STSession session, Place place, Integer memberId, int activityType, byte[] creationData,
           PlaceMember adder, boolean supportsInstantMessages) {
    super(session, place, memberId);
    m_activityType = activityType;
    // The creation data array is kept as given, not copied.
    m_creationData = creationData;
    m_adder = adder;
    m_supportsInstantMessages = supportsInstantMessages;
  }

  public int getActivityType() {
    return m_activityType;
  }
}
