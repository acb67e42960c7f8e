package com.pelrara.sametime.placessa;

/**
 * An IncomingMessageListener that does nothing; extend it and override what is needed.
 */
public class IncomingMessageAdapter implements IncomingMessageListener {

  /**
   * Both methods ignore their event, so a message left unhandled is dropped.
   */
  public void textReceived(MessageEvent event) {}

  public void dataReceived(MessageEvent event) {}
}
