/*
 * Passes each public call unchanged to a private native method with the same arguments, so all
 * session work happens in native code: registering a session, fetching mouse and window updates as
 * byte arrays, and polling whether the window closed, whether control is allowed and whether a
 * switch-to event occurred. The class keeps no state, so the caller supplies the instance id and
 * window handle on every call.
 */
package com.pelrara.sametime.appshare.host;

public class STShareSession implements ShareSessionPeer {

	public int registerSession(int instanceId, int handle) {
		return nativeRegisterSession(instanceId, handle);
	}

	public byte[] getMouseUpdate(int instanceId, int handle, int sessionId, boolean isFirstMouseEvent, int mouseX, int mouseY, int cursorType)
	{
		// The mouse position, cursor type and first-event flag go to native code as they are, and
		// the returned bytes are passed back untouched.
		return nativeGetMouseUpdate(instanceId, handle, sessionId, isFirstMouseEvent, mouseX, mouseY, cursorType);
	}
	
	public byte[] getWindowUpdate(int instanceId, int handle, int sessionId, boolean bUseNegotiatedUpdate) {
		return nativeGetWindowUpdate(instanceId, handle, sessionId, bUseNegotiatedUpdate);
	}

	public boolean isWindowClosed(int instanceId, int handle) {
		return nativeIsWindowClosed(instanceId, handle);
	}

	public boolean isControlAllowed(int instanceId, int handle) {
		return nativeIsControlAllowed(instanceId, handle);
	}

	public boolean hasSwitchToEventOccurred(int instanceId, int handle) {
		return nativeHasSwitchToEventOccurred(instanceId, handle);
	}

	/**
	 * These natives resolve only after the appshare library is loaded, for example through
	 * STShareWindowFactory.initialize; before that, the JVM throws UnsatisfiedLinkError.
	 */
	private native boolean nativeIsControlAllowed(int instanceId, int windowHandle);

	private native boolean nativeHasSwitchToEventOccurred(int instanceId, int windowHandle);

	private native boolean nativeIsWindowClosed(int instanceId, int windowHandle);
		
	private native int nativeRegisterSession(int instanceId, int windowHandle);

	/**
	 * UID here receives the sessionId argument of getWindowUpdate.
	 */
	private native byte[] nativeGetWindowUpdate(int instanceId, int windowHandle, int UID, boolean bUseNegotiatedUpdate);
	
	private native byte[] nativeGetMouseUpdate(int instanceId, int windowHandle, int sessionID, boolean isFirstMouseEvent, int mouseX, int mouseY, int cursorType);
}
