/*
 * Maps the ShareWindowFactoryPeer interface onto one UnixTCPAppshare that is created when the
 * class loads and held in a static field. Most methods forward straight to it and return its
 * result. The monitor methods are empty stubs, initialize ignores its path, and setSharingStrings
 * drops its last flag. returnUnixTCP hands out the same shared object, which is the type that the
 * TCPShareSessionPeer and TCPShareWindowPeer constructors take.
 */
package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.appshare.MonitorInfo;
import com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer;

/**
* TCPShareWindowFactoryPeer is a wrapper class for calls implemented in UnixTCPAppshare
*/


public class TCPShareWindowFactoryPeer implements ShareWindowFactoryPeer {
	
	/**
	 * Because the field is static, every factory instance works on this single UnixTCPAppshare.
	 * Calling initialize or shutdown on any one instance therefore acts on it for all of them.
	 */
	static UnixTCPAppshare m_UnixAppshare = new UnixTCPAppshare();
	

	/**
	 * Returns the shared static instance itself, not a new one, so callers all work with the same
	 * object.
	 */
	public UnixTCPAppshare returnUnixTCP() {
		return m_UnixAppshare;
	}
	
	public boolean isInitialized() {
		return m_UnixAppshare.isInitialized();
	}
	
	public boolean isFrameSharingAvailable() {
		return m_UnixAppshare.isFrameSharingAvailable();
	}
	
	
	/**
	* Monitor methods are not supported here and do nothing.
	*/
	public int createMonitorList() {return 0;}
	public void deleteMonitorList() {}
	/**
	 * Returns null for any index, so callers must handle a null MonitorInfo; createMonitorList
	 * likewise always reports 0.
	 */
	public MonitorInfo getMonitorInfo(int m) {return null;}
	public void highlightMonitor(int m,boolean doTrack) {}
	public void unHighlightMonitor(int m) {}

	/**
	* Reports the connection state.
	*/
	public boolean isLibraryLoaded() {
		// Gives the same answer as isConnectionActive, and no separate library check is made.
		return m_UnixAppshare.isConnectionActive();
	}
	
	public boolean isConnectionActive() {
		return m_UnixAppshare.isConnectionActive();
	}
	
	public int getInstanceId() {
		return m_UnixAppshare.getInstanceId();
	}

	/**
	* Initialize Share; the path is not used.
	*/
	public void initialize(String path) {
		m_UnixAppshare.initialize();
	}

	/**
	* Shutdown Share
	*/
	public void shutdown() {
		m_UnixAppshare.shutdown();
	}

	public int createWindowList() {
		return m_UnixAppshare.createWindowList();
	}

	public void deleteWindowList() {
		m_UnixAppshare.deleteWindowList();
	}
	
	/**
	 * Index and handle lookups are passed on as given, and no bounds or validity check is made
	 * here.
	 */
	public String getTitleByIndex(int uid) {
		return m_UnixAppshare.getTitleByIndex(uid);		
	}

	public int getHandleByIndex(int uid) {
		return m_UnixAppshare.getHandleByIndex(uid);
	}

	public int getDesktopHandle() {
		return m_UnixAppshare.getDesktopHandle();
	}

	public int getSharedFrameHandle(String name) {
		return m_UnixAppshare.getSharedFrameHandle(name);
	}

	public String getTitleByHandle(int handle) {
		return m_UnixAppshare.getTitleByHandle(handle);
	}	
	
	public int getHandleByTitle(String title) {
		return m_UnixAppshare.getHandleByTitle(title);
	}	

	public byte[] getIconByIndex(int uid) {
		return m_UnixAppshare.getIconByIndex(uid);
	}

	public byte[] getIconMaskByIndex(int uid) {
		return m_UnixAppshare.getIconMaskByIndex(uid);
	}

	/**
	* The trailing flag is not passed on.
	*/
	public void setSharingStrings(String title, String damaged, String control, String stop, String userWarnMsg,
			String userResponseMsg, String disconnectTitle, String disconnectStatus, boolean b) {
	 m_UnixAppshare.setSharingStrings(title, damaged, control, stop, userWarnMsg, userResponseMsg, disconnectTitle, disconnectStatus);
	}

}
