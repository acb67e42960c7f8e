/*
 * Holds one audio-controller notification: a numeric type and source passed to TypedValue, plus a
 * gain level and a VU value that the producer sets before delivery. deliver hands the event to the
 * single AudioControllerListener callback chosen by its type.
 */
package com.pelrara.sametime.streamedmedia.event;

import com.pelrara.sametime.util.TypedValue;

/**
 * Carries audio controller event information (gain and VU values).
 */

public class AudioControllerEvent extends TypedValue {

  private int vuValue = 0; 
  private double gainLevel = 0;

  public final static int VOICE_DETECTED = 4;
  public final static int SILENCE_DETECTED = 3;
  public final static int VU_CHANGE_UPDATE = 2;
  public final static int GAIN_CHANGE_UPDATE = 1; 

  public AudioControllerEvent(int type, Object source) {
    super(type, source);
  }

  /**
   * A type other than the four constants reaches the default branch and calls no listener method,
   * so the event is dropped without notice.
   */
  public void deliver(AudioControllerListener l) {
    switch (getType()) {
      case AudioControllerEvent.GAIN_CHANGE_UPDATE: {
        l.gainChanged(this);
        break;
      }
      case AudioControllerEvent.VU_CHANGE_UPDATE: {
        l.vuChanged(this);
        break;
      }
      case AudioControllerEvent.SILENCE_DETECTED: {
        l.silenceDetected(this);
        break;
      }
      case AudioControllerEvent.VOICE_DETECTED: {
        l.voiceDetected(this);
        break;
      }
      default: {
        break;
      }
    }
  }

  public double getGain() {
    return gainLevel;
  }

  public void setGain(double gain) {
    gainLevel = gain;
  }
  
  public int getVUValue() {
    return vuValue;
  }
  
  public void setVUValue(int vU) {
    vuValue = vU;
  }
}
