package com.ibm.collaboration.realtime.appshare;

/**
 * Interface for listening for changes in remote control permission. A
 * RemoteControllerListener is added to a {@link RemoteController} by 
 * calling the {@link RemoteController#addListener} method.
 */
public interface RemoteControllerListener
{
	/**
	 * The remote control permission as passed to the callback when the service is granted or removed.
	 * @param permission if <code>true</code> then remote control of host is allowed, else restricted
	 */
	public void controlPermissionChanged(boolean permission);
}
