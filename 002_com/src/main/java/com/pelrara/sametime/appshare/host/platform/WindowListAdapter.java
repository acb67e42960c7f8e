package com.pelrara.sametime.appshare.host.platform;

import com.pelrara.sametime.appshare.host.NativeWindowManager;

/**
 * Wrap ShareEngine methods with the NativeWindowManager interface
 *  
 */
public class WindowListAdapter implements NativeWindowManager {
	/**
	 * Built in the constructor. Every method here calls into it directly.
	 */
	ShareEngine engine = null;

	public void shutdown() {
		engine.shutdown();
	}

	/**
	 * Reports the engine's queryEnabled result.
	 */
	public boolean isFrameSharingAvailable() {
        return engine.queryEnabled();
	}

	public int getHandleByTitle(String windowTitle) {
		return engine.findWindow(windowTitle);
	}

	public String getTitleByHandle(int windowHandle) {
		return engine.getWindowName(windowHandle);
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.NativeWindowManager#getSharedFrameHandle(java.lang.String)
	 */
	public int getSharedFrameHandle(String frameTitle) {
		return this.engine.getSharedFrameHandle(frameTitle); 
	} 

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.NativeWindowManager#getDesktopHandle()
	 */
	public int getDesktopHandle() {
		//Lookup desktop handle
		return engine.getSharedCount();
	}
	
	public WindowListAdapter() {
		this.engine = new ShareEngine();
		}
	public void initialize() {
		engine.connect();
	}
	public int getInstanceId() {
        return engine.getSessionHandle();
	}
	public boolean isSharingReady() {
		return engine.isConnected();
	}
	/**
	 * isLibraryLoaded and isInitialized both return engine.isReady().
	 */
	public boolean isLibraryLoaded() {
		return engine.isReady();
	}
	public void deleteWindowList() {
        this.engine.releaseAll();
	}
	public int getHandleByIndex(int nextIndex) {
    	// The handle for an index comes from getWindowState.
    	return this.engine.getWindowState(nextIndex);
	}
	public String getTitleByIndex(int nextIndex) {
		return this.engine.getWindowTitle(nextIndex);
	}

	/**
	 * Returns the engine's app count. Titles and handles are then read by index up to that count.
	 */
	public int createWindowList() {
		return this.engine.getAppCount();
	}

	public boolean isInitialized() {
		return engine.isReady();
	}

	public ShareEngine getEngine() {
		return this.engine;
	}

}
