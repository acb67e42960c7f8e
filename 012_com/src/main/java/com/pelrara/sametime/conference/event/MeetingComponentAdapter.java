package com.pelrara.sametime.conference.event;

/**
 * An adapter class for receiving meeting component events.
 */
public class MeetingComponentAdapter implements MeetingComponentListener {
  /**
   * Invoked when a meeting component has been started.
   *
   * @param event the meeting component event
   */
  public void     componentStarted(MeetingComponentEvent event) {}
  /**
   * Invoked when a meeting component has been connected.
   *
   * @param event the meeting component event
   */
  public void     componentConnected(MeetingComponentEvent event) {}
  /**
   * Invoked when a meeting component connection attempt has failed.
   *
   * @param event the meeting component event
   */
  public void     componentConnectionFailed(MeetingComponentEvent event) {}
  /**
   * Invoked when the supported version of a meeting component has changed.
   *
   * @param event the meeting component event
   */
  public void     supportedVersionChanged(MeetingComponentEvent event) {}
}
