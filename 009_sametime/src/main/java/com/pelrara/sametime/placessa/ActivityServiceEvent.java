package com.pelrara.sametime.placessa;

/**
 * An activity was requested in a place (-2147483647), or a request to accept (1) or decline (2)
 * it.
 */
public class ActivityServiceEvent extends PlacesServerEvent {

  private MyActivity m_myActivity;
  private Place m_place;
  private byte[] m_data;
  private int m_reason;

  ActivityServiceEvent(Object source, int id, MyActivity myActivity, Place place) {
    super(source, id);
    m_myActivity = myActivity;
    m_place = place;
  }

  ActivityServiceEvent(Object source, int id, MyActivity myActivity, byte[] data) {
    // The place is taken from the activity, so myActivity must not be null.
    this(source, id, myActivity, myActivity.getPlace());
    m_data = data;
  }

  ActivityServiceEvent(Object source, int id, MyActivity myActivity, int reason) {
    // The place is taken from the activity, so myActivity must not be null.
    this(source, id, myActivity, myActivity.getPlace());
    m_reason = reason;
  }

  public MyActivity getMyActivity() {
    return m_myActivity;
  }

  public Place getPlace() {
    return m_place;
  }

  /**
   * Package-private: only this package reads the status data.
   */
  byte[] getData() {
    return m_data;
  }

  public int getReason() {
    return m_reason;
  }
}
