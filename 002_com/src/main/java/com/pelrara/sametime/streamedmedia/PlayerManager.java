/*
 * Declares the playback-side controls for six channels: audio, video, data, sharing, URL and
 * application. Each channel has a set and clear sink pair for PlayerSinkListener, an on...Event
 * registration for RecorderSinkListener, a send method for raw bytes, a start call and its own
 * controller getter. The data, sharing, URL and application channels also take a set...State with
 * a buffer time. Audio and video device listing and selection sit alongside, with one stop and one
 * close covering all channels.
 */
package com.pelrara.sametime.streamedmedia;

public interface PlayerManager
{
  public void setDataState(int bufferTime);
  
  public ChatController getSharingController();
  
  /**
   * Every set...Sink here has a matching clear...Sink of the same kind; the on...Event kinds take
   * RecorderSinkListener.
   */
  public void setAudioSink(PlayerSinkListener sink);
  
  public void clearAudioSink(PlayerSinkListener source);
  
  public void setVideoSink(PlayerSinkListener sink);
  
  public void clearVideoSink(PlayerSinkListener source);
  
  public void setSharingState(int bufferTime);
  
  public void setDataSink(PlayerSinkListener sink);
  
  public void clearDataSink(PlayerSinkListener source);
  
  public void startAudio();
  
  public void setUrlState(int bufferTime);
  
  public QuestionController getApplicationController();
  
  public void onAudioEvent(RecorderSinkListener listener);
  
  public void onVideoEvent(RecorderSinkListener listener);
  
  public void onDataEvent(RecorderSinkListener listener);
  
  public void onSharingEvent(RecorderSinkListener listener);
  
  /**
   * The send methods take a whole array with no offset or length, so the array must be sized to
   * its content.
   */
  public void sendAudioData(byte[] key);
  
  public void startVideo();
  
  public AudioController getAudioController();
  
  public void sendData(byte[] key);
  
  public void sendVideoData(byte[] key);
  
  public void setSharingSink(PlayerSinkListener sink);
  
  /**
   * Device selection differs by kind: audio returns an AudioDeviceInfo, while video is opened with
   * openVideo and returns nothing.
   */
  public AudioDeviceInfo selectAudioDevice(AudioDeviceInfo ainfo, int i);
  
  public void sendSharingData(byte[] key);
  
  public void openVideo(VideoDeviceInfo videoDeviceInfo, int i);
  
  public void startData();

  public AudioDeviceInfo[] getAudioDevices();

  public void onUrlEvent(RecorderSinkListener listener);

  public void setApplicationState(int bufferTime);

  public void sendUrlData(byte[] key);

  public void setUrlSink(PlayerSinkListener sink);

  public void sendApplicationData(byte[] key);

  public void clearUrlSink(PlayerSinkListener source);

  public void clearSharingSink(PlayerSinkListener source);

  public void startSharing();

  public VideoDeviceInfo[] getVideoDevices();

  public void startUrl();

  public void onApplicationEvent(RecorderSinkListener listener);

  public void setApplicationSink(PlayerSinkListener sink);

  public VideoController getVideoController();

  /**
   * The URL channel's controller is a VideoView, so it also hands back an AWT component to place
   * in a layout.
   */
  public VideoView getUrlController();

  public void clearApplicationSink(PlayerSinkListener source);

  public DataController getDataController();

  public void startApplication();

  public void stop();

  public void close();
}
