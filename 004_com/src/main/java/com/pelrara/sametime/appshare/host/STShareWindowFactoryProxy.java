/*
 * Gives callers ShareWindow objects and monitor lists without their caring which platform does the
 * work. The first call that needs a peer picks one by operating system and keeps it, so every
 * later call, and every STShareWindowProxy created here, uses that peer and its instance id. Most
 * public methods check isInitialized first and otherwise return null or do nothing, so initialize
 * must run before windows or monitors can be listed. Lists follow the peer's create,
 * read-by-index, delete sequence, and those methods are synchronized so two threads on one proxy
 * cannot interleave on a native list.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.MonitorInfo;
import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.host.tcppeer.TCPShareWindowFactoryPeer;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.util.STNativeLibResourceKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 *<code>STShareWindowFactoryProxy</code> is a proxy that lists out all the 
 * <code>ShareWindow</code>s.
 */

public class STShareWindowFactoryProxy implements STNativeLibResourceKeys {

	/**
	 * Handed to every window created here; their share and unshare calls go through it.
	 */
	private STShareController m_shareController = null;

	/**
	 * Created lazily; always read it through getShareWindowFactoryPeer, never directly.
	 */
	private ShareWindowFactoryPeer m_shareWindowFactoryPeer = null;
	
	private Logger logger = Logger.getLogger(STShareWindowFactoryProxy.class.getName());

	/**
	 * Creates a proxy that works with the given share controller.
	 */
	public STShareWindowFactoryProxy(STShareController theShareController) {
		setShareController(theShareController);
	}

	public synchronized void initialize(String applicationLibraryPath){
		// Calling this also creates the peer on first use.
		getShareWindowFactoryPeer().initialize(applicationLibraryPath);
	}
	
	public synchronized void shutdown() {
		getShareWindowFactoryPeer().shutdown();
	}
	public boolean isInitialized(){
		// For the Windows peer this is true as soon as any instance has loaded the library.
		return getShareWindowFactoryPeer().isInitialized();
	}
	
	public STShareController getShareController() {
		return m_shareController;
	}

	protected void setShareController(STShareController theShareController) {
		m_shareController = theShareController;
	}

	/**
	 * Returns a list of available shareable windows.
	 *
	 * @return a list of the ShareWindow objects, or null if not initialized
	 */
	public synchronized List createWindowList()
	{
		// Stays null when not initialized, so callers must tell null (not ready) apart from an
		// empty list (no windows).
		List theWindowList = null;
		if (isInitialized()){
			ShareWindow window = null;
			int numberOfWindows = 0;
			int loop = 0;
	        // Builds the peer's native list; the returned count bounds the index reads below.
	        numberOfWindows = getShareWindowFactoryPeer().createWindowList();
            theWindowList = new ArrayList(numberOfWindows);
	    
			// Every read by index happens before deleteWindowList, because each reads the native
			// list just built; a count of 3 gives three type-2 proxies for indices 0, 1 and 2.
			for (loop = 0; loop < numberOfWindows; loop++) {
				// type 2: normal window
				window = new STShareWindowProxy(getShareWindowFactoryPeer(), 
						getShareWindowFactoryPeer().getInstanceId(), 
						getShareController(), 
						2, 
						getShareWindowFactoryPeer().getHandleByIndex(loop),
						getShareWindowFactoryPeer().getTitleByIndex(loop),
						getIcon(loop),
						getIconMask(loop));

				theWindowList.add(window);
			}
			// Frees the native list once all entries have been copied into proxies.
			getShareWindowFactoryPeer().deleteWindowList();
		}
		return theWindowList;
	}
	
	private byte[] getIcon(int index) {
		return getShareWindowFactoryPeer().getIconByIndex(index);
	}
	
	private byte[] getIconMask(int index) {
		return getShareWindowFactoryPeer().getIconMaskByIndex(index);
	}

	/**
	 * Windows built here carry no icon or mask, and the method returns null when not initialized.
	 */
	protected ShareWindow createShareWindow(int theWindowType, int theHandle, String theName)
	{
		ShareWindow window = null;
		if (isInitialized()){
			window = new STShareWindowProxy(getShareWindowFactoryPeer(),
				getShareWindowFactoryPeer().getInstanceId(),
				getShareController(),
				theWindowType,
				theHandle,
				theName, null, null);
		}
		return window;
	}


	/** Creates a share window for the frame of the given class (type 0). */
	public ShareWindow createSharedFrame(String theFrameClass)
	{
		ShareWindow window = null;
		if (isInitialized()){
			// The handle is used as returned, even if 0; unlike createWindowByHandle, there is no
			// not-found check here.
			int sharedFrameHandle = getShareWindowFactoryPeer().getSharedFrameHandle(theFrameClass);
			window = createShareWindow(0, sharedFrameHandle, "Shared Frame");
		}
		return window;
	}

	/** Creates a share window for the desktop (type 1). */
	public ShareWindow createDesktopWindow()
	{
		ShareWindow window = null;
		if (isInitialized()){
			int desktopHandle = getShareWindowFactoryPeer().getDesktopHandle();
			window = createShareWindow(1, desktopHandle, "Desktop");
			logger.info("created share window");
		}
		return window;
	}

	/** Creates a normal share window (type 2) for the given handle. */
	public ShareWindow createWindowByHandle(int theHandle)
	{
		ShareWindow window = null;
		if (isInitialized()){
			// A null title means the handle is unknown, so the method returns null rather than a
			// window.
			String theWindowName = getShareWindowFactoryPeer().getTitleByHandle(theHandle);
			if (theWindowName != null)
				window = createShareWindow(2, theHandle, theWindowName);
		}
		return window;
	}

	/** Creates a normal share window (type 2) for the given title. */
	public ShareWindow createWindowByTile(String theWindowTitle)
	{
		ShareWindow window = null;
		if (isInitialized()){
			// A handle of 0 means no window has that title; the window created keeps the caller's
			// title.
			int theHandle = getShareWindowFactoryPeer().getHandleByTitle(theWindowTitle);
			if (theHandle != 0)
				window = createShareWindow(2, theHandle, theWindowTitle);
		}
		return window;
	}

	public boolean isLibraryLoaded() {
		return getShareWindowFactoryPeer().isLibraryLoaded();
	}

	public boolean isFrameSharingAvailable() {
		return getShareWindowFactoryPeer().isFrameSharingAvailable();
	}

	public void setSharingStrings(String sWindowTitle, String sWindowTitleUS, String sWindowFinalTitle, String sWindowFinalTitleUS, String sDontEscape, String sMarkDesktop, String sPersonalValue, String sPersonalValueUS, boolean bAlreadyInitialized) {
		getShareWindowFactoryPeer().setSharingStrings(sWindowTitle, sWindowTitleUS, sWindowFinalTitle, sWindowFinalTitleUS, sDontEscape, sMarkDesktop, sPersonalValue, sPersonalValueUS, bAlreadyInitialized);
	}

	public synchronized List createMonitorList() {
		int iMonitorCount = -1;
		List theMonitorList = null;
		MonitorInfo monitorInfo = null;
		
		if (isInitialized()) {
			iMonitorCount = getShareWindowFactoryPeer().createMonitorList();
			// The count must not be negative, since ArrayList throws IllegalArgumentException for
			// a negative capacity.
			theMonitorList = new ArrayList(iMonitorCount);
			for(int i=0; i<iMonitorCount; i++) {
				monitorInfo = getShareWindowFactoryPeer().getMonitorInfo(i);
				theMonitorList.add(monitorInfo);
			}
			// Frees the native monitor list after every MonitorInfo has been read.
			getShareWindowFactoryPeer().deleteMonitorList();
			return theMonitorList;
		}
		else
			return theMonitorList;
		
	}

	public void highlightMonitor(int monitorIndex, boolean bHideOnSelf) {
		if (isInitialized()) {
			getShareWindowFactoryPeer().highlightMonitor(monitorIndex, bHideOnSelf);
		}
	}

	public void unHighlightMonitor(int monitorIndex) {
		if (isInitialized()) {
			getShareWindowFactoryPeer().unHighlightMonitor(monitorIndex);
		}
	}
	
	/**
	 * Synchronized so two threads cannot create two peers; each proxy owns its own peer, so two
	 * proxies get separate native instance ids.
	 */
	protected synchronized ShareWindowFactoryPeer getShareWindowFactoryPeer() {
		if (m_shareWindowFactoryPeer == null)
		{
			// The Unix flag is checked first, so it wins if both flags are set; when neither is
			// set, STDefaultShareWindowFactory is used.
			if ( StaticProps.m_bUnixOS)
				m_shareWindowFactoryPeer = new TCPShareWindowFactoryPeer();
			else if ( StaticProps.m_bWindowsOS)
				m_shareWindowFactoryPeer = new STShareWindowFactory();
			else
				m_shareWindowFactoryPeer = new STDefaultShareWindowFactory();
		}
		return m_shareWindowFactoryPeer;
	}
}
