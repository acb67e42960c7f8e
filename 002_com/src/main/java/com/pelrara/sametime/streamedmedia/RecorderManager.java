/*
 * Declares the capture side: listing, matching and setting audio and video devices, running audio
 * and video separately, and taking raw byte arrays through writeAudioData and writeVideoData.
 * Audio also has pause, resume and reset, while video only starts and stops. RecorderSinkListener
 * outputs can be added and removed per kind, but PlayerSinkListener listeners can only be added;
 * every add, remove and write may throw StreamedMediaException. Bitrates, frame counts, a target
 * CPU load and session-wide calls such as resync, shared or floor mode, stop and close complete
 * it.
 */
package com.pelrara.sametime.streamedmedia;

public interface RecorderManager
{
  
  public void stopVideo();
  
  public int getTargetCpuLoad();
  
  public void addVideoListener(PlayerSinkListener videoListener) throws StreamedMediaException;
  
  public void addVideoOutput(RecorderSinkListener recorderSinkListener) throws StreamedMediaException;
  
  public void removeVideoOutput(RecorderSinkListener recorderSinkListener) throws StreamedMediaException;
  
  public AudioController getAudioController();
  
  /**
   * Matching takes a wanted device plus one number, a sample rate for audio and a width for video,
   * and returns a device info of the same kind.
   */
  public AudioDeviceInfo matchAudioDevice(AudioDeviceInfo deviceInfo, int sampleRate);
  
  public AudioDeviceInfo[] getAudioDevices();
  
  public void addAudioOutput(RecorderSinkListener recorderSinkListener) throws StreamedMediaException;
  
  public void writeVideoData(byte[] data) throws StreamedMediaException;
  
  /**
   * Audio and video each have their own start and stop calls.
   */
  public void startVideo();
  
  public void stopAudio();
  
  public int getVideoFrameCount();
  
  public void resetAudio();
  
  public void setTargetCpuLoad(int targetCpuLoad);
  
  public VideoDeviceInfo matchVideoDevice(VideoDeviceInfo deviceInfo, int width);
  
  public void setVideoBitrate(int videoFrameCount);
  
  public void writeAudioData(byte[] data) throws StreamedMediaException;
  
  public void resumeAudio();
  
  public VideoDeviceInfo[] getVideoDevices();
  
  public int getAudioFrameCount();
  
  public void setAudioBitrate(int audioFrameCount);
  
  public void pauseAudio();

  public VideoController getVideoController();
  
  public void addAudioListener(PlayerSinkListener audioListener) throws StreamedMediaException;

  public void removeAudioOutput(RecorderSinkListener recorderSinkListener) throws StreamedMediaException;

  /**
   * Microphone and speaker devices are configured together, along with the echo cancel flag.
   */
  public void setAudioDevices(boolean echoCancel, AudioDeviceInfo recInfo, AudioDeviceInfo playInfo);

  public int getSessionId();

  /**
   * This is the only running-state query; video has no matching check.
   */
  public boolean isAudioRunning();

  public void startAudio();

  public void enableSinks();

  public void disableSinks();

  public void resync();

  public void setSharedMode();

  public void setFloorMode();

  public void stopTalking();

  public void stop();

  public void close();
  
}
