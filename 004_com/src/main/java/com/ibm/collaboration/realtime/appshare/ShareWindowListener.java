package com.ibm.collaboration.realtime.appshare;

/**
 * Interface used to listen to events on a {@link ShareWindow} object.
 */
public interface ShareWindowListener
{
    /**
     * Notifies this listener that the associated window has been closed.
     * No new viewers can connect to this window after this callback has
     * been executed. (Existing viewers remain connected, however).
     * @param serverWindowProxy the window object in question
     */
	public void windowRemoved(ShareWindow serverWindowProxy);
	
    /**
     * Notifies this listener that a viewer browsing this window has requested
     * that the host start or stop remote controlling it.
     * @param status if <code>true</code>, allow remote
     * control, otherwise disallow remote control.  If certain types of windows (e.g., windows
     * that don't support Windows messaging to support remoting like frames), no viewers can
     * ever remote control them. In such cases, this notification is called with a 
     * <code>true</code> value as soon as a viewer connects to the window.
     */
	public void remotelyControlled(boolean status);
}
