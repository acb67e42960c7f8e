package com.pelrara.sametime.streamedmedia;

/**
 * Capture-side media control. Only the listener and write methods declare StreamedMediaException.
 */
public interface RecorderManager
{
  
  public void release();
  
  public int getHeight();
  
  public void addEventListener(PlayerSinkListener playerlistener) throws StreamedMediaException;
  
  public void addDataListener(RecorderSinkListener playerlistener) throws StreamedMediaException;
  
  public void removeDataListener(RecorderSinkListener rlistener) throws StreamedMediaException;
  
  public AudioController getAudioController();
  
  public AudioDeviceInfo selectAudioDevice(AudioDeviceInfo audioDeviceInfo, int i);
  
  public AudioDeviceInfo[] getAudioDevices();
  
  public void addFrameListener(RecorderSinkListener playerlistener) throws StreamedMediaException;
  
  public void writeData(byte[] data) throws StreamedMediaException;
  
  /**
   * Capture has its own start and stop calls, separate from start, stop and pause.
   */
  public void startCapture();
  
  public void start();
  
  public int getQuality();
  
  public void connect();
  
  public void setFrameRate(int frameRate);
  
  public VideoDeviceInfo selectVideoDevice(VideoDeviceInfo videoDeviceInfo, int deviceIndex);
  
  public void setWidth(int width);
  
  public void writeControl(byte[] data) throws StreamedMediaException;
  
  public void pause();
  
  public VideoDeviceInfo[] getVideoDevices();
  
  public int getFrameRate();
  
  public void setQuality(int quality);
  
  public void stop();

  public VideoController getVideoController();
  
  public void removeEventListener(PlayerSinkListener rlistener) throws StreamedMediaException;

  public void removeFrameListener(RecorderSinkListener rlistener) throws StreamedMediaException;

  /**
   * Microphone and speaker devices are configured together, along with a flag that turns audio on
   * or off.
   */
  public void configureAudio(boolean useAudio, AudioDeviceInfo microphoneInfo, AudioDeviceInfo speakerInfo);

  public int getWidth();

  public boolean isActive();

  public void stopCapture();
  
}
