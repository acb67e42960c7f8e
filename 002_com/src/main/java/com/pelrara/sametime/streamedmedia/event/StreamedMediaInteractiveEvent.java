/*
 * Represents one interactive-media notification as an integer type and a reference value kept by
 * TypedValue, plus optional payload fields: a speaking mode and audio and video device info. The
 * producer fills these before delivery. deliver then routes the event by type to one
 * StreamedMediaInteractiveListener callback. The payload fields are not checked against the type,
 * so a listener may find them at their defaults. Unknown types are ignored with nothing logged,
 * unlike in the broadcast event.
 */
package com.pelrara.sametime.streamedmedia.event;

import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.util.TypedValue;

public class StreamedMediaInteractiveEvent
    extends TypedValue
{
  //
  // StreamedMedia interactive event types.
  //

  public static final int ACCESS_DENIED = 14;
  public static final int TUNNELING_ACTIVATED = 13;
  public static final int NETWORK_CONNECTIVITY_FAILURE = 12;
  
  public static final int VIDEO_PLAYER_DEVICE_OPENED = 11;
  public static final int VIDEO_RECORDER_DEVICE_OPENED = 10;

  public static final int AUDIO_PLAYER_DEVICE_OPENED = 9;
  public static final int AUDIO_RECORDER_DEVICE_OPENED = 8;
  public static final int SPEAKING_MODE_CHANGED = 7;
  public static final int MIC_DISABLED = 6;
  public static final int MIC_ENABLED = 5;
  public static final int MIC_REVOKED = 4;
  /**
   * This code is delivered to micRevokeDisabled, and MIC_REVOKE_AVAILABLE below is delivered to
   * micRevokeEnabled, so the constant and callback names do not match.
   */
  public static final int MIC_REVOKE_UNAVAILABLE = 3;
  public static final int MIC_REVOKE_AVAILABLE = 2;
  public static final int MIC_ACQUIRED = 1;

  /**
   * Defaults to 0, and setSpeakingMode checks no range, so any int passes through to listeners.
   */
  private int speakingMode = 0;
  /**
   * Both device-info fields stay null until their setters are called, and deliver does not require
   * them, so a callback may read null from either getter.
   */
  private VideoDeviceInfo videoDeviceInfo;
  private AudioDeviceInfo audioDeviceInfo;

  /**
   * Create a new StreamedMedia event with the specific type and value.
   *
   * @param type Type defining details of this streamed media event.
   * @param value Reference value associated with type.
   */
  public StreamedMediaInteractiveEvent(int type, java.lang.Object value)
  {
    super(type, value);
    // uninitialize
    audioDeviceInfo = null;
    videoDeviceInfo = null;
  }

  /**
   * Notifies the specified listener of this event's occurrence.
   *
   * @param l Listener notified.
   * @see StreamedMediaInteractiveListener
   */
  public void deliver(StreamedMediaInteractiveListener l)
  {
    // For example, an event of type MIC_REVOKED, value 4, reaches only micRevoked.
    switch (getType())
    {
      case ACCESS_DENIED: {
        l.accessDenied( this );
        break;
      }

      case TUNNELING_ACTIVATED: {
        l.tunnelingActivated( this );
        break;
      }

      case NETWORK_CONNECTIVITY_FAILURE: {
        l.networkConnectionFailed( this );
        break;
      }

      case VIDEO_PLAYER_DEVICE_OPENED:
      {
        l.videoPlayerDeviceOpened( this );
        break;
      }

      case VIDEO_RECORDER_DEVICE_OPENED:
      {
        l.videoRecorderDeviceOpened( this );
        break;
      }

      case AUDIO_PLAYER_DEVICE_OPENED:
      {
        l.audioPlayerDeviceOpened( this );
        break;
      }

      case AUDIO_RECORDER_DEVICE_OPENED:
      {
        l.audioRecorderDeviceOpened( this );
        break;
      }

      case SPEAKING_MODE_CHANGED:
      {
        l.speakingModeChanged( this );
        break;
      }

      case MIC_DISABLED:
      {
        l.micDisabled( this );
        break;
      }

      case MIC_ENABLED:
      {
        l.micEnabled( this );
        break;
      }

      case MIC_REVOKED:
      {
        l.micRevoked( this );
        break;
      }

      case MIC_REVOKE_UNAVAILABLE:
      {
        l.micRevokeDisabled( this );
        break;
      }

      case MIC_REVOKE_AVAILABLE:
      {
        l.micRevokeEnabled( this );
        break;
      }

      case MIC_ACQUIRED:
      {
        l.micAcquired( this );
        break;
      }
      // Types outside 1 to 14 land here and call no listener method, with nothing logged.
      default:
        break;
    }
  }

  public VideoDeviceInfo getVideoDeviceInfo()
  {
    return videoDeviceInfo;
  }

  public void setVideoDeviceInfo( VideoDeviceInfo vidDevInfo )
  {
    videoDeviceInfo = vidDevInfo;
  }

  public AudioDeviceInfo getAudioDeviceInfo()
  {
    return audioDeviceInfo;
  }

  public void setAudioDeviceInfo( AudioDeviceInfo audDevInfo )
  {
    audioDeviceInfo = audDevInfo;
  }

  public int getSpeakingMode()
  {
    return speakingMode;
  }

  public void setSpeakingMode( int iSpkMode )
  {
    speakingMode = iSpkMode;
  }
}
