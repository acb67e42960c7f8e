package com.pelrara.sametime.appshare.host.platform;

import com.pelrara.sametime.appshare.host.WindowHostApi;

/**
 * Wrap ShareEngine methods with the WindowHostApi interface
 *  
 */
public class RenderAdapter implements WindowHostApi {
	/**
	 * Every WindowHostApi call is forwarded to this engine. Method names differ on each side, so
	 * the mapping below is the contract.
	 */
	ShareEngine delegate;
	public RenderAdapter(ShareEngine shareEngine) {
		delegate = shareEngine;
	}
	/**
	 * The mouse update is produced by the engine's captureRegion with the same arguments.
	 */
	public byte[] getMouseUpdate(int windowHandle, int top, int left, boolean ctrlAllowed, int flags, int x, int y) {
		return this.delegate.captureRegion(windowHandle, top, left, ctrlAllowed, flags, x, y);
	}
	public byte[] getWindowUpdate(int windowHandle, int top, int left, boolean ctrlAllowed) {
		return this.delegate.captureWindow(windowHandle, top, left, ctrlAllowed);
	}

	/**
	 * Returns the result of checkPermission for the window and instance.
	 */
	public boolean isWindowClosed(int windowHandle, int instanceId) {
		return this.delegate.checkPermission(windowHandle, instanceId); 
	}
	
	public boolean isControlAllowed(int windowHandle, int instanceId) {
		return this.delegate.requestAccess(windowHandle, instanceId);
	}

	/**
	 * Returns the engine's window attribute for nextIndex.
	 */
	public int registerSession(int windowHandle, int nextIndex) {
		return this.delegate.getWindowAttribute(windowHandle, nextIndex);
	}
}
