/*
 * Forwards the per-window actions of ShareWindowPeer to the UnixTCPAppshare given to the
 * constructor. Arguments and return codes pass through unchanged, with two exceptions:
 * attachToWindow drops its last three arguments, and allowNewCompressionTypes has an empty body.
 */
package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.appshare.host.ShareWindowPeer;

/**
* TCPShareWindowPeer is a wrapper class for calls implemented in UnixTCPAppshare
*/
public class TCPShareWindowPeer implements ShareWindowPeer {
	
	
	/**
	 * Set only by the constructor; no null check is made, so a missing instance shows up as a
	 * NullPointerException at the first forwarded call.
	 */
	UnixTCPAppshare m_UnixAppshare;
		
	public TCPShareWindowPeer(UnixTCPAppshare unixAppshare) {
		m_UnixAppshare = unixAppshare;
	}
	
	public int setPosition(int sessionHandle, int captureWindow, int x, int y, int width, int height, boolean windowMaximized) {
		return m_UnixAppshare.setPosition(sessionHandle, captureWindow, x, y, width, height, windowMaximized);
	}
	
	/**
	* Only the first eight arguments are passed on.
	*/
	public int attachToWindow(int sessionHandle, int captureWindow, int remoteX, int remoteY, String title, String controls, String icon, int iceFlags, int clipFlags, String clipCtrls, int clipFreq) {
		// clipFlags, clipCtrls and clipFreq are never forwarded, so clipping options set by the
		// caller have no effect on this path.
		return m_UnixAppshare.attachToWindow(sessionHandle, captureWindow, remoteX, remoteY, title, controls, icon, iceFlags);
	}

	public int detachFromWindow(int sessionHandle, int captureWindow) {
		return m_UnixAppshare.detachFromWindow(sessionHandle, captureWindow);
	}

	/**
	 * The buffer and its length are passed together, and nothing here checks that inputLength fits
	 * within ba.
	 */
	public int postUserInput(int sessionHandle, byte[] ba, int inputLength) {
		return m_UnixAppshare.postUserInput(sessionHandle, ba, inputLength);
	}

	public int getIntProperty(int captureWindow, String cap) { 
		return m_UnixAppshare.getIntProperty(captureWindow, cap);		
	}

	public int allowControl(int sessionHandle, boolean allowControl) {
		return m_UnixAppshare.allowControl(sessionHandle, allowControl);
	}

	public void highlightWindow(int sessionHandle, int captureWindow) {
		m_UnixAppshare.highlightWindow(sessionHandle, captureWindow);
	}

	/**
	* Not supported; does nothing.
	*/
	public void allowNewCompressionTypes(int sessionHandle, boolean b) {}

	/**
	 * The counterpart of highlightWindow above; it takes the same session and window arguments and
	 * forwards them directly.
	 */
	public void unhighlightWindow(int sessionHandle, int captureWindow) {
		m_UnixAppshare.unhighlightWindow(sessionHandle, captureWindow);
	}

}
