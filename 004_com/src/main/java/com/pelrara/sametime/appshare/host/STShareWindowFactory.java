/*
 * Wraps a native app-sharing library behind the ShareWindowFactoryPeer calls, with each Java
 * method forwarding to a private native method along with this object's instance id. initialize
 * must run first: it loads the library once per JVM, recorded in a static flag shared by every
 * instance, and then asks the native side for a fresh instance id for this object. Window and
 * monitor queries follow a build, read-by-index, delete sequence: create the list, read entries by
 * index, then delete the list. Load failures are logged, not thrown, and guarded calls then return
 * defaults such as 0 or null.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.MonitorInfo;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STNativeLibLoader;
import com.pelrara.sametime.util.STNativeLibResourceKeys;

import java.util.MissingResourceException;

/**
 * The factory peer
 * 
 */
public class STShareWindowFactory implements ShareWindowFactoryPeer, STNativeLibResourceKeys {

	/**
	 * Used only by initialize, to report failures while loading the library.
	 */
	private final static STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STShareWindowFactory.class);

	/**
	 * Static, so once any instance loads the library every instance sees it as loaded and skips
	 * loading; nothing in this class sets it back to false.
	 */
	private static boolean m_bLibraryLoaded = false;

	/**
	 * Zero marks "no native instance"; m_instanceId keeps it until initialize runs with the
	 * library loaded.
	 */
	private final static int INVALID_INSTANCE_ID = 0;
	/**
	 * Sent as the first argument to every native call, which tells the native side which
	 * instance's lists and state to use.
	 */
	private int m_instanceId = INVALID_INSTANCE_ID;
	
	/**
	 * Loads the native library if needed and initializes a native instance.
	 * @param libraryDirectory
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#initialize(java.lang.String)
	 */
	public synchronized void initialize(String libraryDirectory) {
		
		//
		// Load the AppShareLibrary dll (if it has not already been loaded)
		//
		if(!isLibraryLoaded()) {
			// Both caught errors are only logged, so the flag stays false, the check below skips
			// native init, and m_instanceId stays 0.
			try {
				STNativeLibLoader.loadNativeLib(libraryDirectory, APPSHARE_LIBRARY);
				setLibraryLoaded(true);
			} catch (UnsatisfiedLinkError e) {
				diagnostics.exceptionOutput("initialize", e);
			} catch (MissingResourceException e) {
				diagnostics.exceptionOutput("initialize", e);
			}
		}

		//
		// Always call the native initialization method, because each proxy
		// has a separate instance of STShareWindowFactory.
		//
		if(isLibraryLoaded()) {
			// Runs even when another instance already loaded the library, so each object gets its
			// own id; calling initialize twice on one object just stores the newer id, and
			// shutdown releases only the current one.
			setInstanceId(nativeInitLibrary());
		}
	}
	
	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#isInitialized()
	 */
	public boolean isInitialized() {
		// Reports the shared library flag rather than this object's id, so it is true even for an
		// instance whose initialize never ran, once any other instance loaded the library.
		return isLibraryLoaded();
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#shutdown()
	 */
	public synchronized void shutdown() {
		//
		// Shut down the native instance of this factory.
		//
		if(isLibraryLoaded()) {
			// Only the native instance is released; the static flag and m_instanceId are left as
			// they are, so isInitialized still returns true afterwards.
			nativeShutdownLibrary(getInstanceId());
		}
	}

	/**
	 * True if the AppShareLibrary is loaded
	 * @return boolean
	 */
	public boolean isLibraryLoaded() {
		return m_bLibraryLoaded;
	}

	/**
	 * @param loaded
	 */
	protected void setLibraryLoaded(boolean loaded) {
		m_bLibraryLoaded = loaded;
	}

	/**
	 * @return int
	 */
	public int getInstanceId() {
		return m_instanceId;
	}

	/**
	 * @param instanceId
	 */
	protected void setInstanceId(int instanceId) {
		m_instanceId = instanceId;
	}

	/**
	 * Builds the native list of shareable windows for this instance.
	 * @return int
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#createWindowList()
	 */
	public int createWindowList() {
		// Stays 0 when the library is not loaded, so a caller looping up to the returned count
		// reads nothing.
		int windowCount = 0;
		if(isLibraryLoaded()) {
			// The count fixes the valid indices 0 to count-1 for the by-index calls until
			// deleteWindowList runs; for example 3 means indices 0, 1 and 2.
			windowCount = nativeCreateWindowList(getInstanceId());
		}
		return windowCount;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#deleteWindowList()
	 */
	public void deleteWindowList() {
		if(isLibraryLoaded()) {
			// Frees the list built by createWindowList; by-index reads after this have no list to
			// read from.
			nativeDeleteWindowList(getInstanceId());
		}
	}

	/**
	 * Returns the title for the window at the index specified
	 * 
	 * @return String
	 */
	public String getTitleByIndex(int index) {

		String title = null;
		if(isLibraryLoaded()) {
			// title stays null when the library is not loaded.
			title = nativeGetTitleByIndex(getInstanceId(), index);
		}
		return title;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getHandleByIndex(int)
	 */
	public int getHandleByIndex(int index) {
		// Unlike createWindowList, there is no library check here; the proxy calls it only inside
		// its isInitialized block while the window list exists.
		int handle = nativeGetHandleByIndex(getInstanceId(), index);
		return handle;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getDesktopHandle()
	 */
	public int getDesktopHandle() {
		// Also unchecked; the proxy reaches it only after isInitialized returns true.
		int theDesktopHandle = nativeGetDesktopHandle(getInstanceId());
		return theDesktopHandle;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getSharedFrameHandle(java.lang.String)
	 */
	public int getSharedFrameHandle(String className) {
		int theSharedFrameHandle = nativeGetSharedFrameHandle(getInstanceId(), className);
		return theSharedFrameHandle;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getTitleByHandle(int)
	 */
	public String getTitleByHandle(int windowHandle) {
		// The proxy reads a null result as "no such window" and creates nothing.
		String title = nativeGetTitleByHandle(getInstanceId(), windowHandle);
		return title;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getHandleByTitle(java.lang.String)
	 */
	public int getHandleByTitle(String title) {
		// The proxy reads a result of 0 as "not found".
		int handle = nativeGetHandleByTitle(getInstanceId(), title);
		return handle;
	}

	/**
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#isFrameSharingAvailable()
	 */
	public boolean isFrameSharingAvailable() {
		// ALWAYS ALLOW SHARING FRAMES ON WINDOWS PLATFORM
		return true;
	}

	/**
	 * @param index
	 * @return byte[]
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getIconByIndex(int)
	 */
	public byte[] getIconByIndex(int index) {
		// Reads from the same native list and index as getTitleByIndex, so it is only meaningful
		// between createWindowList and deleteWindowList.
		return nativeGetIconByIndex(getInstanceId(), index);
	}

	/**
	 * @param index
	 * @return byte[]
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getIconMaskByIndex(int)
	 */
	public byte[] getIconMaskByIndex(int index) {
		return nativeGetIconMaskByIndex(getInstanceId(), index);
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#setSharingStrings(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public void setSharingStrings(String windowTitle, String windowTitleUS, String windowFinalTitle, String windowFinalTitleUS, String dontEscape, String markDesktop, String personalize, String personalizeUS, boolean bAlreadyInitialized) {
		// Skipped silently when the library is not loaded; otherwise all nine values are passed
		// through unchanged.
		if(isLibraryLoaded())
		{
			nativeSetSharingStrings(getInstanceId(), windowTitle, windowTitleUS, windowFinalTitle, windowFinalTitleUS, dontEscape, markDesktop, personalize, personalizeUS, bAlreadyInitialized);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#createMonitorList()
	 */
	public int createMonitorList() {
		int iMonitorCount = -1;
		
		// The -1 start is always overwritten by the native count, which the proxy uses to size its
		// list and to bound indices before deleteMonitorList.
		iMonitorCount = nativeCreateMonitorList(getInstanceId());
		
		return iMonitorCount;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#getMonitorInfo(int)
	 */
	public MonitorInfo getMonitorInfo(int monitorIndex) {
		MonitorInfo monitorInfo_struct = new MonitorInfo();
		
		// The native call fills the fields of the new MonitorInfo in place and returns the
		// monitor's name, which is then stored in its name field.
		monitorInfo_struct.name = nativeGetMonitorInfo(getInstanceId(), monitorIndex, monitorInfo_struct);
		
		return monitorInfo_struct;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#deleteMonitorList()
	 */
	public void deleteMonitorList() {
		// Frees the list built by createMonitorList.
		nativeDeleteMonitorList(getInstanceId());
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#highlightMonitor(int, boolean)
	 */
	public void highlightMonitor(int monitorIndex, boolean bHideOnSelf) {
		nativeHighlightMonitor(getInstanceId(), monitorIndex, bHideOnSelf);
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer#unHighlightMonitor(int)
	 */
	public void unHighlightMonitor(int monitorIndex) {
		nativeUnhighlightMonitor(getInstanceId(), monitorIndex);
	}
	
	/**
	 * Returns the id stored by initialize; every other native method takes that id as its first
	 * argument.
	 */
	private native int 		nativeInitLibrary();
	private native int 		nativeShutdownLibrary(int myInstance);
	private native int 		nativeCreateWindowList(int myInstance);
	private native void 	nativeDeleteWindowList(int myInstance);
	private native String 	nativeGetTitleByIndex(int myInstance, int windowIndex);
	private native int 		nativeGetHandleByIndex(int myInstance, int windowIndex);
	private native int   	nativeGetDesktopHandle(int myInstance);
	private native int   	nativeGetSharedFrameHandle(int myInstance, String className);
	private native String 	nativeGetTitleByHandle(int myInstance, int windowHandle);
	private native int 		nativeGetHandleByTitle(int myInstance, String title);
	private native byte[] 	nativeGetIconByIndex(int myInstance, int windowIndex);
	private native byte[] 	nativeGetIconMaskByIndex(int myInstance, int windowIndex);
	private native void		nativeSetSharingStrings(int myInstance, String sWindowTitle, String sWindowTitleUS, String sWindowFinalTitle, String sWindowFinalTitleUS, String sDontEscape, String sMarkDesktop, String sPersonalValue, String sPersonalValueUS, boolean bAlreadyInitialized);
	private native int		nativeCreateMonitorList(int myInstance);
	private native String    nativeGetMonitorInfo(int myInstance, int monitorIndex, MonitorInfo monitorInfo_struct);
	private native void		nativeDeleteMonitorList(int myInstance);
	private native void		nativeHighlightMonitor(int myInstance, int monitorIndex, boolean bHide);
	private native void		nativeUnhighlightMonitor(int myInstance, int monitorIndex);
}
