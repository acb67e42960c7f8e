/*
 * Implements RecorderManager by forwarding each call to one of four objects built in the
 * constructor: the native audio and video devices, and the StreamAudioRecorder and VideoRecorder
 * that drive them. A random session id chosen at construction is passed whenever a device is
 * opened through matchVideoDevice or matchAudioDevice. If construction fails partway, the objects
 * not yet built stay null. Every forwarding method then does nothing or returns 0, false or null.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.RecorderManager;
import com.pelrara.sametime.streamedmedia.RecorderSinkListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.util.TimerManager;

import java.util.Random;

public class StreamedMediaRecorder
implements RecorderManager
{
  /**
   * Random id fixed for the recorder's life and passed to both controllers when they open devices.
   */
  private int sessionId;

  /**
   * 2 to the power 32 as a double, 4294967296.0.
   */
  public static final double UINT32_RANGE = Math.pow( 2, 32 );

  private VideoRecorder videoController;
  private StreamAudioRecorder audioController;

  private NativeVideoDevice videoSource = null;
  private NativeAudioDevice audioSource = null;

  public StreamedMediaRecorder( String audioType, TimerManager timers )
  {
    this.videoSource = null;
    this.audioController = null;
    this.videoController = null;

    // Seeded from the clock; nextInt may return any int, negative values included.
    Random randGen = new Random( System.currentTimeMillis() );
    this.sessionId = randGen.nextInt();

    // Any Throwable from the four constructions is caught and ignored; fields assigned before the
    // failing step keep their objects.
    try {
    this.audioSource = new NativeAudioDevice( audioType );
    this.videoSource = new NativeVideoDevice( audioType );

    this.audioController = new StreamAudioRecorder(
      this.audioSource, timers );
    this.videoController = new VideoRecorder(
      this.videoSource, timers );
    } catch (Throwable t) {
    }
  }

  public void setTargetCpuLoad( int targetCpuLoad )
  {
    // The CPU load target goes to the native video device, not the controller; without a device
    // the call is ignored.
    if( null != this.videoSource )
    {
      this.videoSource.setTargetCPULoad( targetCpuLoad );
    }
  }

  /**
   * Returns 0 when no video device exists.
   */
  public int getTargetCpuLoad()
  {
    int targetCpuLoad = 0;

    if( null != this.videoSource )
    {
      targetCpuLoad = this.videoSource.getTargetCPULoad();
    }

    return( targetCpuLoad );
  }

  public int getVideoFrameCount()
  {
    int videoFrameCount = 0;

    if( null != this.videoController )
    {
      videoFrameCount = this.videoController.getBitRate();
    }

    return( videoFrameCount );
  }

  public void setVideoBitrate( int videoFrameCount )
  {
    if( null != this.videoController )
    {
      this.videoController.setBitRate( videoFrameCount );
    }
  }

  public void stopVideo()
  {
    if( null != this.videoController )
    {
      this.videoController.resetCapture();
    }
  }

  public void startVideo()
  {
    if( null != this.videoController )
    {
      this.videoController.close();
    }
  }

  /**
   * Opens the video controller for the given device and width under this recorder's session id,
   * and returns null when there is no controller.
   */
  public VideoDeviceInfo matchVideoDevice(
    VideoDeviceInfo deviceInfo, int width )
  {
    VideoDeviceInfo matchInfo = null;

    if( null != this.videoController )
    {
      matchInfo = this.videoController.open(
        deviceInfo, width, this.sessionId);
    }

    return( matchInfo );
  }

  /**
   * Registers the listener as the video controller's video sink.
   */
  public void addVideoListener( PlayerSinkListener videoListener )
    throws StreamedMediaException
  {
    if( null != this.videoController )
    {
      this.videoController.setVideoSink( videoListener );
    }
  }

  public void addVideoOutput( RecorderSinkListener recorderSinkListener )
    throws StreamedMediaException
  {
    if( null != this.videoController )
    {
      this.videoController.setPreviewSink( recorderSinkListener );
    }
  }

  public void removeVideoOutput( RecorderSinkListener recorderSinkListener )
    throws StreamedMediaException
  {
    if( null != this.videoController )
    {
      this.videoController.setStreamSink( recorderSinkListener );
    }
  }

  /**
   * The echo-cancel setting is applied only when both device infos are non-null; otherwise the
   * call is ignored.
   */
  public void setAudioDevices(
    boolean echoCancel, AudioDeviceInfo recInfo, AudioDeviceInfo playInfo )
  {
    if( null != this.audioController )
    {
      if( recInfo != null && playInfo != null )
      {
        this.audioController.setEchoCancel( echoCancel, recInfo, playInfo );
      }
    }
  }

  /**
   * Turns the audio controller's VU off; disableSinks makes the same call.
   */
  public void stopAudio()
  {
    if( null != this.audioController )
    {
      this.audioController.disableVU();
    }
  }

  public void resetAudio()
  {
    if( null != this.audioController )
    {
      this.audioController.enableVU();
    }
  }

  /**
   * Frames per packet from the audio controller, or 0 without one.
   */
  public int getAudioFrameCount()
  {
    int audioFrameCount = 0;

    if( null != this.audioController )
    {
      audioFrameCount = this.audioController.getFramesPerPacket();
    }

    return( audioFrameCount );
  }

  /**
   * The value sets the audio controller's frames per packet.
   */
  public void setAudioBitrate( int audioFrameCount )
  {
    if( null != this.audioController )
    {
      this.audioController.setFramesPerPacket( audioFrameCount );
    }
  }

  public boolean isAudioRunning()
  {
    boolean isSilenceSuppressed = false;

    if( null != this.audioController )
    {
      isSilenceSuppressed =  this.audioController.isSilenceSuppressed();
    }

    return( isSilenceSuppressed );
  }

  public void resumeAudio()
  {
    if( null != this.audioController )
    {
      this.audioController.setSilenceSuppressionOff2();
    }
  }

  public void pauseAudio()
  {
    if( null != this.audioController )
    {
      this.audioController.setSilenceSuppressionOn2();
    }
  }

  public void addAudioListener( PlayerSinkListener audioListener )
    throws StreamedMediaException
  {
    if( null != this.audioController )
    {
      this.audioController.setConfigSink( audioListener );
    }
  }

  public void addAudioOutput( RecorderSinkListener recorderSinkListener )
    throws StreamedMediaException
  {
    if( null != this.audioController )
    {
      this.audioController.setPacketSink( recorderSinkListener );
    }
  }

  public void removeAudioOutput( RecorderSinkListener recorderSinkListener )
    throws StreamedMediaException
  {
    if( null != this.audioController )
    {
      this.audioController.setRtpSink( recorderSinkListener );
    }
  }

  public void startAudio()
  {
    if( null != this.audioController )
    {
      this.audioController.closeRecorder();
    }
  }

  /**
   * Opens the audio recorder for the device and sample rate under the shared session id, and
   * returns null without a controller.
   */
  public AudioDeviceInfo matchAudioDevice(
    AudioDeviceInfo deviceInfo, int sampleRate )
  {
    AudioDeviceInfo matchInfo = null;

    if( null != this.audioController )
    {
      matchInfo = this.audioController.openRecorder(
        deviceInfo, sampleRate, this.sessionId);
    }

    return( matchInfo );
  }

  /**
   * May return null if construction failed.
   */
  public VideoController getVideoController()
  {
    return( this.videoController );
  }

  public AudioController getAudioController()
  {
    return( this.audioController );
  }

  /**
   * Returns null, not an empty array, when the video device was not created.
   */
  public VideoDeviceInfo[] getVideoDevices()
  {
    VideoDeviceInfo[] deviceInfo = null;

    if( null != this.videoSource )
    {
      deviceInfo = this.videoSource.getDeviceInfo();
    }

    return( deviceInfo );
  }

  public AudioDeviceInfo[] getAudioDevices()
  {
    AudioDeviceInfo[] deviceInfo = null;

    if( null != this.audioSource )
    {
      deviceInfo = this.audioSource.getDeviceInfo();
    }

    return( deviceInfo );
  }

  public void writeVideoData( byte[] data ) throws StreamedMediaException
  {
    if( null != this.videoController )
    {
      this.videoController.setEncryptionKey( data );
    }
  }

  public void writeAudioData( byte[] data ) throws StreamedMediaException
  {
    if( null != this.audioController )
    {
      this.audioController.setEncryptionKey( data );
    }
  }

  public int getSessionId()
  {
    return( sessionId );
  }

  /**
   * Affects only the audio controller's VU; the video controller is not touched.
   */
  public void enableSinks()
  {
    if( null != this.audioController )
    {
      this.audioController.enableVU();
    }
  }

  public void disableSinks()
  {
    if( null != this.audioController )
    {
      this.audioController.disableVU();
    }
  }

  /**
   * Calls resetCapture on the video controller only.
   */
  public void resync()
  {
    if( null != this.videoController )
    {
      this.videoController.resetCapture();
    }
  }

  // Shared mode detects the talker by voice, so silence suppression is on.
  public void setSharedMode()
  {
    if( null != this.audioController )
    {
      this.audioController.setSilenceSuppressionOn2();
    }
  }

  /**
   * Turns silence suppression off, the opposite of setSharedMode; resumeAudio makes the same call.
   */
  public void setFloorMode()
  {
    if( null != this.audioController )
    {
      this.audioController.setSilenceSuppressionOff2();
    }
  }

  /**
   * Flushes the audio stream through RAPflushStream; video is unaffected.
   */
  public void stopTalking()
  {
    if( null != this.audioController )
    {
      this.audioController.RAPflushStream();
    }
  }

  /**
   * Pauses the audio stream before the video stream, and skips each one whose controller is null.
   */
  public void stop()
  {
    if( null != this.audioController )
    {
      this.audioController.RAPpauseStream();
    }
    if( null != this.videoController )
    {
      this.videoController.RAPpauseStream();
    }
  }

  public void close()
  {
    if( null != this.audioController )
    {
      this.audioController.closeRecorder();
    }
    if( null != this.videoController )
    {
      this.videoController.close();
    }
  }
}
