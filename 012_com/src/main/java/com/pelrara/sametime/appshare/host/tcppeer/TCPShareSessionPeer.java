/*
 * Passes each ShareSessionPeer call unchanged to the UnixTCPAppshare given to the constructor and
 * returns that object's result as is. It holds no state besides that one reference, so any order
 * of calls a session needs comes from UnixTCPAppshare, not from here.
 */
package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.appshare.host.ShareSessionPeer;

/**
* TCPShareSessionPeer is a wrapper class for calls implemented in UnixTCPAppshare
*/

public class TCPShareSessionPeer implements ShareSessionPeer {
	
	/**
	 * Stored without a null check, so a null constructor argument fails only at the first
	 * forwarded call, with a NullPointerException.
	 */
	UnixTCPAppshare m_UnixAppshare;
		
	public TCPShareSessionPeer(UnixTCPAppshare unixAppshare) {
		m_UnixAppshare = unixAppshare;
	}
	
	/**
	* Start Share Session
	*/
	public int registerSession(int sessionHandle, int captureWindow) {
		return m_UnixAppshare.registerSession(sessionHandle, captureWindow);
	}

	public boolean isControlAllowed(int sessionHandle, int captureWindow) {
		return m_UnixAppshare.isControlAllowed(sessionHandle, captureWindow);
	}
	
	public boolean hasSwitchToEventOccurred(int windowHandle, int capturedWindowHandle) {
		return m_UnixAppshare.hasSwitchToEventOccurred(windowHandle, capturedWindowHandle);
	}
	
	public boolean isWindowClosed(int sessionHandle, int capturedWindowHandle) {
		return m_UnixAppshare.isWindowClosed(sessionHandle, capturedWindowHandle);
	}

	/**
	 * All four arguments, including the flag b1, go through in the same order, and the returned
	 * byte array is handed back untouched.
	 */
	public byte[] getWindowUpdate(int windowHandle, int clientWidth, int clientHeight, boolean b1) {
		return m_UnixAppshare.getWindowUpdate(windowHandle, clientWidth, clientHeight, b1);
	}
	
	/**
	 * Takes the same four leading arguments as getWindowUpdate, followed by the mouse values mx,
	 * my and mb.
	 */
	public byte[] getMouseUpdate(int windowHandle, int clientWidth, int clientHeight, boolean b1, int mx, int my, int mb) {
		return m_UnixAppshare.getMouseUpdate(windowHandle, clientWidth, clientHeight, b1, mx, my, mb);
	}


}
