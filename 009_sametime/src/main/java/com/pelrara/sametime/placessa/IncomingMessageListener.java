package com.pelrara.sametime.placessa;

import java.util.EventListener;

/**
 * Receives the messages sent to a place member.
 */
public interface IncomingMessageListener extends EventListener {

  /**
   * PlaceMemberImpl calls this only for event id -2147483647, once per listener.
   */
  public void textReceived(MessageEvent event);

  public void dataReceived(MessageEvent event);
}
