/*
 * Declares the application-sharing component of a meeting: listeners, availability checks for
 * viewing, hosting, frame sharing and remote control, and factories for desktop, frame, window and
 * monitor share targets. In AppShareImpl, the window, monitor, control indicator and viewer calls
 * return null or false until its controllers have been built.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.AppShareListener;
import com.pelrara.sametime.appshare.viewer.ViewerController;
import com.pelrara.sametime.conference.MeetingComponent;

import java.util.List;

public interface AppShare extends MeetingComponent {
	public final static int APPSHARE_ACTIVITY_TYPE = 37122;

	public void addAppShareListener(AppShareListener appShareListener);

	public void removeAppShareListener(AppShareListener appShareListener);

	public boolean isViewerAvailable();

	public boolean isSharingAvailable();

	public boolean isFrameSharingAvailable();

	public boolean isRemoteControlAvailable();

	public ViewerController getViewerController();

	public boolean controlRemoteApp(boolean drive);

	public ShareWindow createDesktopWindow();

	public ShareWindow createSharedFrame(String frameKey);

	public List createWindowList();

	public ShareWindow createWindowFromHandle(int handle);
	
	public void setScaled(boolean scaled);


	public ControlIndicator getControlIndicator();
	
	public List createMonitorList();
	public void highlightMonitor(int index, boolean palette);
	public void unHighlightMonitor(int index);
}
