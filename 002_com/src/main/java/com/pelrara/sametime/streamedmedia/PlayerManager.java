package com.pelrara.sametime.streamedmedia;

/**
 * Playback-side media control: listener registration, device and channel selection, transport
 * control and raw writes.
 */
public interface PlayerManager
{
  public void setVolume(int audioVolume);
  
  public ChatController getCaptureDevice();
  
  /**
   * Every add...Listener here has a matching remove...Listener of the same kind. Event-style kinds
   * take PlayerSinkListener; data, buffer and frame kinds take RecorderSinkListener.
   */
  public void addSessionListener(PlayerSinkListener plistener);
  
  public void removeSessionListener(PlayerSinkListener rlistener);
  
  public void addErrorListener(PlayerSinkListener playerlistener);
  
  public void removeErrorListener(PlayerSinkListener rlistener);
  
  public void setChannel(int channelNum);
  
  public void addEventListener(PlayerSinkListener playerlistener);
  
  public void removeEventListener(PlayerSinkListener rlistener);
  
  public void start();
  
  public void setQuality(int quality);
  
  public QuestionController getStream();
  
  public void addDataListener(RecorderSinkListener playerlistener);
  
  public void removeDataListener(RecorderSinkListener playerlistener);
  
  public void removeBufferListener(RecorderSinkListener rlistener);
  
  public void addBufferListener(RecorderSinkListener playerlistener);
  
  /**
   * The write methods take a whole array with no offset or length, so the array must be sized to
   * its content.
   */
  public void writePacket(byte[] packet);
  
  public void resume();
  
  public AudioController getAudioController();
  
  public void writeData(byte[] data);
  
  public void writeFrame(byte[] data);
  
  public void addStateListener(PlayerSinkListener playerlistener);
  
  public AudioDeviceInfo selectAudioDevice(AudioDeviceInfo ainfo, int i);
  
  public void writeBytes(byte[] bytes);
  
  public void setVideoDevice(VideoDeviceInfo videoDeviceInfo, int i);
  
  public void close();

  public AudioDeviceInfo[] getAudioDevices();

  public void addFrameListener(RecorderSinkListener playerlistener);

  public void setBufferSize(int bufferSize);

  public void writeRaw(byte[] data);

  public void addMediaListener(PlayerSinkListener playerlistener);

  public void writeControl(byte[] data);

  public void removeMediaListener(PlayerSinkListener rlistener);

  public void removeStateListener(PlayerSinkListener playerlistener);

  public void stop();

  public VideoDeviceInfo[] getVideoDevices();

  public void pause();

  public void removeFrameListener(RecorderSinkListener rlistener);

  public void addTransportListener(PlayerSinkListener playerlistener);

  public VideoController getVideoController();

  public VideoView getMediaController();

  public void removeTransportListener(PlayerSinkListener rlistener);

  public DataController getDataController();

  public void connect();
}
