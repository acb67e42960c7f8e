/*
 * Callback for controller events; the handleEvent overload run is chosen by the event's declared
 * type.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.AudioControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

public interface MediaListener
{
  public void handleEvent(MediaControllerEvent event);
  public void handleEvent(AudioControllerEvent event);
}
