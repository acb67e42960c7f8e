package com.ibm.collaboration.realtime.appshare;

/**
 * Interface that serves as a listener for events related to a {@link Host} object.
 */
public interface HostListener
{
	/**
	 * Called to indicate that this AppShare meeting is available for use.  This method may
	 * be called multiple times during the lifetime of this Host, namely if this host leaves
	 * the meeting and re-enters.
	 */
	public void appshareAvailable();
	
	/**
	 * Notification callback to indicate that an initialization progress event has occurred.
	 * @param currentProgressUpdateNo this progress event's number
	 * @param totalProgressUpdate the total number of progress events that will occur
	 */
	public void progressUpdate(int currentProgressUpdateNo, int totalProgressUpdate);
	
	/**
	 * Called to indicate that AppShare for this meeting isn't available (perhaps it has been
	 * disabled or something failed during initialization).
	 * @param reason the reason for this disabling
	 * @see AppshareConstant#SERVER_SIDE_SUPPORT_REQUIRED
     * @see AppshareConstant#CLIENT_SIDE_SUPPORT_REQUIRED
     * @see AppshareConstant#FAILED_FRAME_SHARING_INITIALIZATION
     * @see AppshareConstant#FAILED_APP_GW_INITIALIZATION
     * @see AppshareConstant#APP_GW_AVAILABLE_BUT_APP_SHARING_DISABLED
     * @see AppshareConstant#SHARING_SESSION_NOT_STARTED 
	 * @see AppshareConstant#VIEWER_SIDE_LOW_MEMORY 
	 * @see AppshareConstant#MEETING_SOCKET_ERROR_NO_LONGER_AVAILABLE
	 * @see AppshareConstant#SERVER_NO_LONGER_AVAILABLE 
	 * @see AppshareConstant#SERVER_SIDE_LOW_MEMORY    
	 */
	public void appshareNotAvailable(int reason);

	/**
	 * A callback to notify this Host object that the viewer wants to
	 * remote control the host, and it should process the specified key
	 * event. To maximize performance, AppShare will not
	 * check that the viewer is authorized to remote control the host, or
	 * that the host is in remote control mode when this method is called.
	 * When this callback is issued, the host should check if remote
	 * control is enabled and possibly discard the event objet
	 * frequently.
	 * @param keyCode key code that represents the real key which was pressed.
	 * @param keyChar request key char, if any.
	 * @param modifiers extra modifier keys used
	 */
	public void remoteControlKeyEvent(
		int keyCode,
		char keyChar,
		int modifiers);

	/**
	 * A callback to notify this Host object that the viewer is in
	 * the process of remote controlling the host.
	 * AppShare will not check that the host is in remote control mode
	 * when this method is called.  When this callback is issued, the host
	 * should check if the viewer is driving it, and discard the event objet
	 * frequently if it isn't being driven.
	 * @param expectRemoteControlKeyEvents <code>true</code> if 
	 * remote viewer is active.
	 */
	public void remoteViewerDriving(boolean expectRemoteControlKeyEvents);
	
	/**
	 * Called to indicate that a failure or user action occurred that caused this
	 * Host to leave the AppShare meeting.
	 * @param reason the reason for this departure event (@see com.ibm.collaboration.realtime.meeting.Meeting
	 * for a list of reasons). If the reason is UserAction, the service-provider objects 
	 * are now invalid.
	 */
	public void left(int reason);
}
