/*
 * Loads the appshare native library once per JVM and wraps its calls. initialize loads the library
 * through STNativeLibLoader and then stores the instance id that nativeInitLibrary returns. Every
 * later wrapper passes that id back as its first native argument. The loaded flag is static and
 * shared by all instances, while the instance id belongs to each object. A second factory
 * therefore skips loading but still gets its own id from nativeInitLibrary. Some wrappers check
 * the flag and fall back to 0, null or doing nothing when the library is absent; the rest call
 * native code directly.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.MonitorInfo;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STNativeLibLoader;
import com.pelrara.sametime.util.STNativeLibResourceKeys;

import java.util.MissingResourceException;

public class STShareWindowFactory implements ShareWindowFactoryPeer, STNativeLibResourceKeys {
	/**
	 * Used only to log the two load failures caught in initialize.
	 */
	private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STShareWindowFactory.class);
	
	/**
	 * Flag indicating the library has been loaded
	 */
	private static boolean	libraryLoaded = false;
	/**
	 * Instance id returned by the native library.
	 */
	private int	            instanceId = 0;
	
	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#initialize(java.lang.String)
	 */
	public synchronized void initialize(String resourceLoc) {
		// Loading is skipped when the static flag is already set, so later instances reuse the
		// library that is already loaded.
		if (!isLibraryLoaded()) {
			try {
				// APPSHARE_LIBRARY comes from STNativeLibResourceKeys, which this class
				// implements.
				STNativeLibLoader.loadNativeLib(resourceLoc, APPSHARE_LIBRARY);
				setLibraryLoaded(true);
			} catch (UnsatisfiedLinkError ule) {
				diagnostics.exceptionOutput("initialize", ule);	
			} catch (MissingResourceException mre) {
				diagnostics.exceptionOutput("initialize", mre);
			}
		}
		// This runs on every call while the library is loaded, so calling initialize twice asks
		// native code for a new instance id and overwrites the old one.
		if (isLibraryLoaded())
			setInstanceId(nativeInitLibrary());
	}
	
	/**
	 * @return if the libray is intialized
	 */
	public boolean isInitialized() {
		// Reflects only the shared load flag, not whether this object's nativeInitLibrary ran.
		return isLibraryLoaded();
	}
	
	/**
	 * Shutdown the appshare library.
	 */
	public synchronized void shutdown() {
		// Shutdown does not clear the static flag or the instance id, so isInitialized still
		// returns true afterwards.
		if (isLibraryLoaded()) { 
			// The int returned by the native shutdown is discarded.
			nativeShutdownLibrary(getInstanceId());
		}
	}
	
	/**
	 * @return native lib is loaded
	 */
	public boolean isLibraryLoaded() {
		return libraryLoaded;
	}
	
	/**
	 * @param aLibraryLoaded sets Library loaded flag to aLibraryLoaded.
	 */
	protected void setLibraryLoaded(boolean aLibraryLoaded) {
		// Writes the static field, which changes the result of isLibraryLoaded for every instance.
		STShareWindowFactory.libraryLoaded = aLibraryLoaded;
	}
	
	/**
	 * @return Instance id
	 */
	public int getInstanceId() {
		return instanceId;
	}
	
	/**
	 * Sets the instance ID
	 * @param aInstanceId
	 */
	protected void setInstanceId(int aInstanceId) {
		instanceId = aInstanceId;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#createWindowList()
	 */
	public int createWindowList() {
		// Stays 0 when the library is not loaded, so callers see an empty window list.
		int count = 0;
		if (isLibraryLoaded()) {
			count = nativeCreateWindowList(getInstanceId()); 
		} 
		return count;
	}
	
	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#deleteWindowList()
	 */
	public void deleteWindowList() {
		if (isLibraryLoaded()) {
			nativeDeleteWindowList(getInstanceId());
		} 
	}
	
	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getTitleByIndex(int)
	 */
	public String getTitleByIndex(int idx) {
		// Null is returned when the library is not loaded.
		String title = null;
		if (isLibraryLoaded()) {
			title = nativeGetTitleByIndex(getInstanceId(), idx); 
		}
		return title;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getHandleByIndex(int)
	 */
	public int getHandleByIndex(int idx) {
		// Unlike the guarded wrappers above, this call and the ones that follow do not check
		// isLibraryLoaded, so without the library they throw UnsatisfiedLinkError.
		return nativeGetHandleByIndex(getInstanceId(), idx); 
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getDesktopHandle()
	 */
	public int getDesktopHandle() {
		return nativeGetDesktopHandle(getInstanceId());
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getSharedFrameHandle(java.lang.String)
	 */
	public int getSharedFrameHandle(String className) {
		return nativeGetSharedFrameHandle(getInstanceId(), className);
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getTitleByHandle(int)
	 */
	public String getTitleByHandle(int handle) {
		return nativeGetTitleByHandle(getInstanceId(), handle);
	}
	
	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getHandleByTitle(java.lang.String)
	 */
	public int getHandleByTitle(String title) {
		return nativeGetHandleByTitle(getInstanceId(), title);
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#isFrameSharingAvailable()
	 */
	public boolean isFrameSharingAvailable() {
		// A constant true that is not queried from native code.
		return true;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getIconByIndex(int)
	 */
	public byte[] getIconByIndex(int idx) {
		return nativeGetIconByIndex(getInstanceId(), idx);
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getIconMaskByIndex(int)
	 */
	public byte[] getIconMaskByIndex(int idx) {
		return nativeGetIconMaskByIndex(getInstanceId(), idx);
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#setSharingStrings(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public void setSharingStrings(String panicSharedText, 
								   String panicReRequestText, 
								   String panicNotAvailableText,
								   String systemNeedEmulationText,
								   String controlLevelNeedEmulationText,
								   String coverStillVisibleText,
								   String removeFromShowText,
								   String switchToText,
								   boolean graphicApproval) {
		
		// When the library is not loaded, the strings and the approval flag are silently dropped.
		if (isLibraryLoaded()) {
			nativeSetSharingStrings(getInstanceId(),
									panicSharedText, 
									panicReRequestText, 
									panicNotAvailableText,
									systemNeedEmulationText,
									controlLevelNeedEmulationText,
									coverStillVisibleText,
									removeFromShowText,
									switchToText,
									graphicApproval);
		}		
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#createMonitorList()
	 */
	public int createMonitorList() {
		return nativeCreateMonitorList(getInstanceId());
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getMonitorInfo(int)
	 */
	public MonitorInfo getMonitorInfo(int monitorIndex) {
		// A fresh object is handed to native code together with the index, and the string that
		// native code returns is then written into name.
		MonitorInfo monitorInfo = new MonitorInfo();
		monitorInfo.name = nativeGetMonitorInfo(getInstanceId(), monitorIndex, monitorInfo);
		return monitorInfo;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#deleteMonitorList()
	 */
	public void deleteMonitorList() {
		nativeDeleteMonitorList(getInstanceId());
	}

	/**
	 * @param monitorIndex
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#highlightMonitor(int, boolean)
	 */
	public void highlightMonitor(int monitorIndex, boolean showBorder) {
		nativeHighlightMonitor(getInstanceId(), monitorIndex, showBorder);
	}

	/**
	 * @param monitorIndex
	 */
	public void unHighlightMonitor(int monitorIndex) {
		nativeUnhighlightMonitor(getInstanceId(), monitorIndex);
	}

	/**
	 * Returns the instance id that initialize stores; its int result is the only value kept by the
	 * Java side.
	 */
	private native int nativeInitLibrary();

	private native int nativeShutdownLibrary(int instanceId);

	private native int nativeCreateWindowList(int instanceId);

	private native void nativeDeleteWindowList(int instanceId);

	private native String nativeGetTitleByIndex(int instanceId, int Idx);

	private native int nativeGetHandleByIndex(int instanceId, int Idx);

	private native int nativeGetDesktopHandle(int instance);

	private native int nativeGetSharedFrameHandle(int instance, String frameClassName);

	private native String nativeGetTitleByHandle(int instanceId, int handle);
	
	private native int nativeGetHandleByTitle(int instanceId, String title);

	private native byte[] nativeGetIconByIndex(int instanceId, int idx);

	private native byte[] nativeGetIconMaskByIndex(int instanceId, int idx);
	
	private native void nativeSetSharingStrings(int instanceId, String panicSharedText, 
			   						   			String panicReRequestText, 
			   						   			String panicNotAvailableText,
			   						   			String systemNeedEmulationText,
			   						   			String controlLevelNeedEmulationText,
			   						   			String coverStillVisibleText,
			   						   			String removeFromShowText,
			   						   			String switchToText,
			   						   			boolean graphicApproval);
	
	private native int nativeCreateMonitorList(int instanceId);
	
	private native String nativeGetMonitorInfo(int instanceId, int monitorIndex, MonitorInfo monitorInfo);
	
	private native void nativeDeleteMonitorList(int instanceId);

	private native void nativeHighlightMonitor(int instanceId, int monitorIndex, boolean showBoarder);

	private native void nativeUnhighlightMonitor(int instanceId, int monitorIndex);
}
