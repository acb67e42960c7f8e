/*
 * Declares per-session operations keyed by session ID and window ID: registering a session against
 * a monitor, querying control and closure, and pulling window and mouse updates as byte arrays,
 * each call taking a maximum buffer size.
 */
package com.pelrara.sametime.appshare.host;

public interface ShareSessionPeer
{
 public int registerSession(int nSessionId, int nMonitorId);
 
 public boolean isControlAllowed(int nSessionId, int nWindowId);
 
 public boolean isWindowClosed(int nSessionId, int nWindowId);
 
 public byte[] getWindowUpdate(int nSessionId, int nWindowId, int nMaxBufferSize, boolean unlockControl);

 public byte[] getMouseUpdate(int nSessionId, int nWindowId, int nMaxBufferSize, boolean connected, int x, int y, int b);
 
 public boolean hasSwitchToEventOccurred(int nSessionId, int nWindowId);
}
