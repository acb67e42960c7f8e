package com.pelrara.sametime.core.util.connection;

/**
 * Listener for events of a <code>Connection</code>.
 */
public interface ConnectionListener
{
  /**
   * Callback for the <code>Connection</code>.
   * @param eventCode  the event code
   * @param c    the <code>Connection</code> these events are received on.
   */
  public void onEvent(int eventCode,Connection c);

}
