/*
 * Receives DataEventListener events, either plain or tagged with an int id.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.streamedmedia.event.DataEventListener;

public interface PlayerSinkListener
{
  public void onEventWithId(DataEventListener evt, int id);
  
  public void onEvent(DataEventListener evt);
}
