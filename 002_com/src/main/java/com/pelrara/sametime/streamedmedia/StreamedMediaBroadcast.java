package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastListener;
import com.pelrara.sametime.util.pac.PACService;

/**
 * Broadcast session with its own connect, start, pause and stop lifecycle. It adds URL, question
 * and chat controllers to the StreamedMedia controllers.
 */
public
interface StreamedMediaBroadcast extends StreamedMedia {

/**
 * An affinity id is also passed directly to every connect overload.
 */
public void setAffinityId(String affinityId);

public String getAffinityId();

/**
 * Gets the URL recorder for this <code>StreamedMediaBroadcast</code>
 * @see com.pelrara.sametime.streamedmedia.VideoView
 * @return The <code>VideoView</code>.
 */
public VideoView getURLRecorder();

/**
 * Gets the URL player for this <code>StreamedMediaBroadcast</code>
 * @see com.pelrara.sametime.streamedmedia.VideoView
 * @return The <code>VideoView</code>.
 */
public VideoView getURLPlayer();

/**
 * Gets the <code>QuestionController</code> for this <code>StreamedMediaBroadcast</code>
 * @see com.pelrara.sametime.streamedmedia.QuestionController
 * @return The <code>QuestionController</code>.
 */
public QuestionController getQuestionRecorder();

/**
 * Gets the <code>QuestionController</code> for this <code>StreamedMediaBroadcast</code>
 * @see com.pelrara.sametime.streamedmedia.QuestionController
 * @return The <code>QuestionContoller</code>.
 */
public QuestionController getQuestionPlayer();

/**
 * Gets the <code>ChatController</code> for this <code>StreamedMediaBroadcast</code>
 * @see com.pelrara.sametime.streamedmedia.ChatController
 * @return The <code>ChatController</code>.
 */
public ChatController getChatRecorder();

/**
 * Gets the <code>ChatController</code> for this <code>StreamedMediaBroadcast</code>
 * @see com.pelrara.sametime.streamedmedia.ChatController
 * @return The <code>ChatController</code>.
 */
public ChatController getChatPlayer();

/**
 * Stops the broadcast.
 */
public void stopStream();

/**
 * Pauses the broadcast.
 */
public void pauseStream();

/**
 * Starts the broadcast.
 */
public void startStream(int flags);

/**
 * Starts the broadcast.
 */
public void startStream();

/**
 * Removes a <code>StreamedMediaBroadcastListener</code>
 * @param listener The <code>StreamedMediaBroadcastListener</code>
 */
public void removeStreamedMediaBroadcastListener(StreamedMediaBroadcastListener listener);

/**
 * Adds a <code>StreamedMediaBroadcastListener</code>
 * @param listener The <code>StreamedMediaBroadcastListener</code>
 */
public void addStreamedMediaBroadcastListener(StreamedMediaBroadcastListener listener);

/**
 * Each connect overload also takes its own password argument.
 */
public void setPassword(String password);

/**
 * Disconnects the <code>StreamedMediaBroadcast</code> session.
 */
public void disconnect();

/**
 * Connects the StreamedMediaBroadcast.
 */
public void connect( PACService pac, String strFabricServerName, int nPort, String strProxyServerName, int nProxyServerPort, String strLoginID, String strPassword, String strDisplayName, String affinityId, int nUriMask, int capabilitiesValue, int urlMode, int videoCallMode ) throws StreamedMediaException;

/**
 * Connects the StreamedMediaBroadcast.
 */
public void connect( PACService pac, String strFabricServerName, int nPort, String strProxyServerName, int nProxyServerPort, String strLoginID, String strPassword, String strDisplayName, String affinityId, String strTokenContentType, int nUriMask, int capabilitiesValue, int urlMode, int videoCallMode ) throws StreamedMediaException;

/**
 * This overload adds strEncryptKey after nUriMask. Several neighbouring parameters share the type
 * int or String, so a swapped pair still compiles; callers must keep the exact order.
 */
public void connect( PACService pac, String strFabricServerName, int nPort, String strProxyServerName, int nProxyServerPort, String strLoginID, String strPassword, String strDisplayName, String affinityId, String strTokenContentType, int nUriMask, String strEncryptKey, int capabilitiesValue, int urlMode, int videoCallMode ) throws StreamedMediaException;

/**
 * Unlike StreamedMediaInteractive, these take one device each and declare no
 * StreamedMediaException.
 */
public void initAudio( AudioDeviceInfo deviceInfo );

public void initVideo( VideoDeviceInfo deviceInfo );

}
