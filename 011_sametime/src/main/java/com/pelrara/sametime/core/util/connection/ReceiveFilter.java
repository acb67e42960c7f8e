package com.pelrara.sametime.core.util.connection;

/**
 * This interface is part of the server callback.
 * It should be used to implement a filter for the receive messages.
 */
public interface ReceiveFilter
{
  /**
   * Method to determine if an incoming message should be executed on
   * the connection.
   * @param message   the inbound message.
   * @param c         the <code>Connection</code> the message was received on.
   * @return          <code>true</code> if it should be processed and
   * <code>false</code> if not.
   */
  public boolean accept(byte[] message,Connection c);
}
