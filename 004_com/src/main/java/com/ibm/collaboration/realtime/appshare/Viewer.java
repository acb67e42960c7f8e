package com.ibm.collaboration.realtime.appshare;

/**
 * See {@link #init(Object[] connectionObjects)} comment.
 */
public interface Viewer
{

	/**
	 * Initializes an instance of the Viewer on a
	 * {@link ViewerEventListener}.
	 * @param connectionObjects objects used to connect to the
	 * application sharing service.
	 * @throws IllegalArgumentException if connectionObjects doesn't
	 * represent a service that is part of a live meeting.
	 * @throws RuntimeException if this object has already
	 * been initialized.  To re-initialize this object, invoke
	 * {@link #destroy()} first.
	 */
	public void init(Object[] connectionObjects);

	/**
	 * Destroy an initialized Viewer object.
	 * @throws IllegalStateException if this object hasn't been
	 * initialized.
	 */
	public void destroy();

	/**
	 * Checks whether a connection object refers to an AppShare
	 * meeting or not.
	 * @param connectionObjects the objects used to connect to
	 * the AppShare service.
	 * @return <code>true</code> if these connection objects 
	 * provide access to a meeting of type AppShare.
	 * @throws IllegalArgumentException if connectionObjects does not identify a
	 * valid meeting.
	 */
	public boolean isAppshareMeeting(Object[] connectionObjects);

	/**
	 * Obtains a <code>RemoteController</code> object that allows remote
	 * control of a shared browser.
	 * @return a RemoteController object that allows remote control
	 * of a shared browser.
	 */
	public RemoteController getRemoteController();

	/**
	 * Adds a ViewerEventListener to this Viewer.
	 * @param listener a ViewerEventListener for this viewer
	 */
	public void addEventListener(ViewerEventListener listener);

	/**
	 * Adds a ViewerDataListener to this viewer.
	 * @param listener a ViewerDataListener for this viewer
	 */
	public void addDataListener(ViewerDataListener listener);

	/**
	 * Removes a ViewerEventListener to this Viewer.
	 * @param listener a ViewerEventListener for this viewer
	 */
	public void removeEventListener(ViewerEventListener listener);

	/**
	 * Remove a ViewerDataListener to this viewer.
	 * @param listener a ViewerDataListener for this viewer
	 */
	public void removeDataListener(ViewerDataListener listener);
}
