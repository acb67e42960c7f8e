package com.pelrara.sametime.streamedmedia.event;

import com.pelrara.sametime.util.TypedValue;

/**
 * Event carrying a byte array and a status code.
 */
public class DataEvent extends TypedValue {

  // members
  private byte[] data;
  private int status;

  // event types
  public static final int DATA_CHANGED = 1;

  /**
   * @param type event type
   * @param value reference value associated with the type
   */
  public DataEvent(int type, Object value ) {
    super(type, value);
    // Data is null and status is 0 until the setters run.
    data = null;
    status = 0;
  }

  /**
   * @return status code
   */
  public int getStatus() {
    return status;
  }

  /**
   * @param status status code
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * @return byte array
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Stores the caller's array itself, not a copy. Later changes to that array show through
   * getData.
   */
  public void setData( byte[] data) {
    this.data = data;
  }


}
