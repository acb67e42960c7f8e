/*
 * Interactive streamed media for a meeting place. It joins the meeting component contract with the
 * player and recorder accessors of StreamedMedia. It adds speaking-mode control, microphone grab,
 * release and revoke calls, echo cancellation, audio loopback and device setup.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.conference.MeetingComponent;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveListener;

public
interface StreamedMediaInteractive extends MeetingComponent, StreamedMedia {
	
/**
 * The two values accepted by setSpeakingMode and returned by getSpeakingMode.
 */
public static final int REQUEST_MIC_SPEAKING_MODE = 1;

public static final int AUTOMATIC_SPEAKING_MODE = 0;

public boolean isLibraryLoaded();

public boolean isEchoCancelEnabled();

public void setEchoCancelState( boolean enabled );

public void removeStreamedMediaInteractiveListener( StreamedMediaInteractiveListener listener );

public void addStreamedMediaInteractiveListener( StreamedMediaInteractiveListener listener );

public void setAudioLoopback( boolean state );

public void revokeMicRequest();

public void releaseMicRequest();

public void grabMicRequest();

public int getSpeakingMode();

public void setSpeakingMode( int mode );

/**
 * Each init call takes the player and recorder device together and can fail with
 * StreamedMediaException.
 */
public void initVideo( VideoDeviceInfo playerDevice, VideoDeviceInfo recorderDevice ) throws StreamedMediaException;

public void initAudio( AudioDeviceInfo playerDevice, AudioDeviceInfo recorderDevice ) throws StreamedMediaException;

} // StreamedMediaInteractive
