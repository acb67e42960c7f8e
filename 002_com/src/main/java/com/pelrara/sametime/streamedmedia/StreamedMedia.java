/*
 * Gives access to data, video and audio controllers, each as a player and a recorder, and to the
 * video and audio device lists for each side.
 */
package com.pelrara.sametime.streamedmedia;

public
interface StreamedMedia {

/**
 * Activity type codes telling video from audio; they differ only in the last hex digit.
 */
public static final int VIDEO_ACTIVITY_TYPE = 0x9104;

public static final int AUDIO_ACTIVITY_TYPE = 0x9103;

public DataController getDataPlayer();

public DataController getDataRecorder();

public VideoController getVideoPlayer();

public VideoController getVideoRecorder();

public AudioController getAudioPlayer();

public AudioController getAudioRecorder();

public VideoDeviceInfo[] getVideoPlayerDeviceInfo();

public VideoDeviceInfo[] getVideoRecorderDeviceInfo();

public AudioDeviceInfo[] getAudioPlayerDeviceInfo();

public AudioDeviceInfo[] getAudioRecorderDeviceInfo();

}
