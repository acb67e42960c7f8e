package com.pelrara.sametime.streamedmedia.event;

/**
 * Notification of changes to data content.
 */
public interface DataEventListener {

  /**
   * DataEvent has no deliver method, so senders call this directly.
   */
  public void dataChanged(DataEvent e);

}
