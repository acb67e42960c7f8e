package com.ibm.collaboration.realtime.appshare;

/**
 * Listener interface registered by application media implementations
 * on a {@link Viewer} object in order to be notified of events
 * related to that viewer.
 */
public interface ViewerEventListener
{

	/**
	 * A callback from the viewer to notify the client application
	 * that the viewer is ready for application sharing. This
	 * callback will be called during initialization and each
	 * time an availability change occurs.
	 */
	public void appshareAvailable();

	/**
	 * A callback from the viewer to notify the client application that
	 * the viewer cannot handle application sharing.
	 * @param errorCode an int signifying the reason why
	 * the viewer is not available.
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
	public void appshareNotAvailable(int errorCode);

	/**
	 * Notification of the progress in loading the viewer.
	 * @param currentProgressUpdateNo this progress event's number
	 * @param totalProgressUpdate the total number of progress events
	 * that will occur
	 */
	public void progressUpdate(int currentProgressUpdateNo, int totalProgressUpdate);

	/**
	 * Called by the Viewer to tell the client appplication to resize
	 * the view container.
	 * @param width  the number of pixels wide for the view container
	 * @param height the number of pixels high for the view container
	 */
	public void resizeContainer(int width, int height);

	/**
	 * A callback to notify the client application that the service
	 * has been left.
	 * @param reason int signifying the reason for leaving.
	 * @see com.ibm.collaboration.realtime.meeting.Meeting for a list of reasons. If the reason is UserAction,
	 * the service-provider objects are invalid.
	 */
	public void left(int reason);
}
