package com.pelrara.sametime.streamedmedia.event;

/**
 * Listens to audio controller events.
 */

public interface AudioControllerListener {

  /**
   * This event occurs when voice has been detected.
   */
  public void voiceDetected(AudioControllerEvent e);

  /**
   * This event occurs when silence has been detected.
   */
  public void silenceDetected(AudioControllerEvent e);

  /**
   * This event occurs when the VU value has changed.
   */
  public void vuChanged(AudioControllerEvent e);

  /**
   * This event occurs when the gain value has changed.
   */
  public void gainChanged(AudioControllerEvent e);
}
