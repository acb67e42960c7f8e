package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.AppShareListener;
import com.pelrara.sametime.conference.MeetingComponent;

import java.awt.Component;

/** AppShare provides application sharing functionality to a Sametime meeting.
 */
public interface AppShare extends MeetingComponent
{
	/**
	 * AppShareManager registers this in its constructor as the activity type it handles.
	 */
	public static final int APPSHARE_ACTIVITY_TYPE = 0x9102;

	/**
	 * In AppShareManager this resets the viewer and returns true only when remote control is
	 * available and sharing is active. Otherwise it returns false and does nothing.
	 */
	public abstract boolean controlRemoteApp(boolean on);

	/** createDesktopWindow creates a ShareWindow object for the host's desktop.
	 * @return the desktop window to be shared
	 */
	public ShareWindow createDesktopWindow();

	public ShareWindow createSharedFrame(String APPLICATION_NAME);

	public ShareWindow[] createWindowArray();

	/**
	 * createWindowFromHandle
	 * 
	 * The handle of the window we want to find
	 * @param handle
	 * @return
	 */
	public ShareWindow createWindowFromHandle(int handle);

	/** This method determines whether or not frame sharing is supported in the current session.
	 * @return the frame sharing availability
	 */
	public boolean isFrameSharingAvailable();

	/**
	 * In AppShareManager this is null until connected with viewing available. The component is
	 * built once, so later flag values are ignored.
	 */
	public Component getViewableComponent(boolean scaling);

	/**
	 * This method determines whether or not remote control is available.
	 * @return
	 */
	public boolean isRemoteControlAvailable();

	/**
	 * False until the availability has been set.
	 */
	public boolean isSharingAvailable();

	public boolean isViewerAvailable();

	/** This method adds a listener to recieve events for this object.
	 * 
	 * @param ael
	 */
	public void addAppShareListener(AppShareListener ael);

	/** This method removes a listener from this object.
	 * 
	 * @param ael
	 */
	public void removeAppShareListener(AppShareListener ael);
}
