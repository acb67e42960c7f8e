package com.pelrara.sametime.conference.event;

/**
 * An adapter class for receiving meeting factory events.
 */
public class MeetingFactoryAdapter implements MeetingFactoryListener {
  /**
   * Invoked when connecting to the server has started.
   *
   * @param event the meeting factory event
   */
  public void     connectionStarted(MeetingFactoryEvent event) {}
  /**
   * Invoked when connected to the server.
   *
   * @param event the meeting factory event
   */
  public void     connected(MeetingFactoryEvent event) {}
  /**
   * Invoked when disconnected from the server.
   *
   * @param event the meeting factory event
   */
  public void     disconnected(MeetingFactoryEvent event) {}
  /**
   * Invoked when connecting to the server has failed.
   *
   * @param event the meeting factory event
   */
  public void     connectionFailed(MeetingFactoryEvent event) {}
  /**
   * Invoked when joining a meeting has started.
   *
   * @param event the meeting factory event
   */
  public void     meetingJoinStarted(MeetingFactoryEvent event) {}
  /**
   * Invoked when a meeting has been joined.
   *
   * @param event the meeting factory event
   */
  public void     meetingJoined(MeetingFactoryEvent event) {}
  /**
   * Invoked when joining a meeting has failed.
   *
   * @param event the meeting factory event
   */
  public void     meetingJoinFailed(MeetingFactoryEvent event) {}
}
