package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;

/**
 * Base <code>Media</code> interface.
 */
public
interface MediaController {

/**
 * getState reports one of these codes, from UNINITIALIZED at 0 up to NETWORK_FAILURE at 4.
 */
public static final int MEDIA_CONTROLLER_NETWORK_FAILURE = 4;

/**
 * The <code>MediaController</code> is in an invalid state.
 */
public static final int MEDIA_CONTROLLER_INVALID = 3;

/**
 * The MediaController is active but not currently working properly. For example,
 * capture failure.
 */
public static final int MEDIA_CONTROLLER_UNAVAILABLE = 2;

/**
 * The <code>MediaController</code> is initialized.
 */
public static final int MEDIA_CONTROLLER_INITIALIZED = 1;

/**
 * The <code>MediaController</code> is uninitialized.
 */
public static final int MEDIA_CONTROLLER_UNINITIALIZED = 0;

/**
 * Removes a <code>MediaControllerListener</code>
 * @param listener The <code>MediaControllerListener</code>.
 */
public void removeMediaControllerListener(MediaControllerListener listener);

/**
 * Adds a <code>MediaControllerListener</code>
 * @param listener The <code>MediaControllerListener</code>.
 */
public void addMediaControllerListener(MediaControllerListener listener);

/**
 * Checks to see if a recorder monitor is paused.
 * @return <code>true</code> if it is paused; <code>false</code> otherwise.
 */
public boolean isMonitorPaused();

/**
 * Resumes the monitor.
 */
public void resumeMonitor();

/**
 * Pauses the monitor.
 */
public void pauseMonitor();

/**
 * Checks to see if the recorder stream is paused.
 * @return <code>true</code> if it is paused; <code>false</code> otherwise.
 */
public boolean isStreamPaused();

/**
 * The RAP-prefixed calls sit beside the plain pause and resume calls. Every implementation must
 * provide both sets.
 */
public void RAPflushStream();

/**
 * Resumes the recorder stream.
 */
public void resumeStream();

public void RAPresumeStream(boolean flushStream);

/**
 * Pauses the recorder stream.
 */
public void pauseStream();

public void RAPpauseStream();

/**
 * Gets the current state of the <code>MediaController</code>
 * @return The current state of the <code>MediaController</code>.
 */
public int getState();

}
