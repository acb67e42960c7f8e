package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.AudioControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

public interface MediaListener
{
  public void onMediaEvent(MediaControllerEvent event);
  public void onAudioEvent(AudioControllerEvent event);
}
