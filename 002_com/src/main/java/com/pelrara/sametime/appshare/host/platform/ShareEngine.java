package com.pelrara.sametime.appshare.host.platform;

import com.pelrara.sametime.appshare.host.tcppeer.UnixTCPAppshare;

/**
 * The Unix sharing engine: the connection to the native helper process, under the names the
 * platform adapters call. setPosition, attachToWindow, getSharedFrameHandle and shutdown keep the
 * helper connection's own names.
 */
public class ShareEngine extends UnixTCPAppshare {

	/**
	 * Every method here only forwards to the inherited helper call and returns its result
	 * unchanged. A result means what the wrapped call reports, not what the outer name says:
	 * getSharedCount gives the desktop handle, checkPermission whether the window is closed.
	 */
	public void connect() {
		initialize();
	}

	public boolean isConnected() {
		return isConnectionActive();
	}

	public boolean isReady() {
		return isInitialized();
	}

	public int getSessionHandle() {
		return getInstanceId();
	}

	public boolean queryEnabled() {
		return isFrameSharingAvailable();
	}

	public int findWindow(String windowTitle) {
		return getHandleByTitle(windowTitle);
	}

	public String getWindowName(int windowHandle) {
		return getTitleByHandle(windowHandle);
	}

	public int getSharedCount() {
		return getDesktopHandle();
	}

	public int getAppCount() {
		// getWindowState and getWindowTitle read by index from the list createWindowList makes
		// here; releaseAll deletes that list through deleteWindowList.
		return createWindowList();
	}

	public int getWindowState(int index) {
		return getHandleByIndex(index);
	}

	public String getWindowTitle(int index) {
		return getTitleByIndex(index);
	}

	public void releaseAll() {
		deleteWindowList();
	}

	public int getWindowAttribute(int windowHandle, int instanceId) {
		return registerSession(windowHandle, instanceId);
	}

	public byte[] captureWindow(int windowHandle, int instanceId, int sessionId, boolean followingData) {
		return getWindowUpdate(windowHandle, instanceId, sessionId, followingData);
	}

	public byte[] captureRegion(int windowHandle, int instanceId, int sessionId, boolean followingData, int channel, int subChannel, int messageId) {
		return getMouseUpdate(windowHandle, instanceId, sessionId, followingData, channel, subChannel, messageId);
	}

	public boolean checkPermission(int windowHandle, int instanceId) {
		return isWindowClosed(windowHandle, instanceId);
	}

	public boolean requestAccess(int windowHandle, int instanceId) {
		return isControlAllowed(windowHandle, instanceId);
	}

	public int sendData(int windowHandle, byte[] data, int instanceId) {
		return postUserInput(windowHandle, data, instanceId);
	}

	public int setCursor(int windowHandle, int instanceId) {
		return detachFromWindow(windowHandle, instanceId);
	}

	public int setTopmost(int windowHandle, boolean allow) {
		return allowControl(windowHandle, allow);
	}

	public int setTitle(int windowHandle, String property) {
		return getIntProperty(windowHandle, property);
	}
}
