package com.ibm.collaboration.realtime.appshare;

/**
 * A viewer-side component to remote control a host. Objects implementing 
 * this interface are returned by calling the
 * {@link Viewer#getRemoteController} method.
 */
public interface RemoteController
{
	/**
	 * Button 1 used for mouse events.
	 */
	public final static int BUTTON1 = 1;

	/**
	 * Button 2 used for mouse events.
	 */
	public final static int BUTTON2 = 2;

	/**
	 * Button 3 used for mouse events.
	 */
	public final static int BUTTON3 = 3;

	/**
	 * Adds a <code>RemoteControllerListener</code>. Listeners are
	 * notified when remote control permission changes.
	 * @param listener the listener
	 */
	public void addListener(RemoteControllerListener listener);

	/**
	 * Removes a RemoteControllerListener
	 * @param listener the listener
	 */
	public void removeListener(RemoteControllerListener listener);

	/**
	 * Tells this object to send/stop key and mouse events to the host
	 * indicated by areRemoteControlKeyEventsAllowed. If allow is
	 * <code>true</code>, the viewer must be granted remote control
	 * permission via a call to @see setRemoteAccess(). Otherwise,
	 * an IllegalStateException is thrown. If allow is
	 * <code>false</code>, mouse and key events are stopped.
	 * @param allow if <code>true</code> activates remote control on author
	 */
	public void controlHost(boolean allow);

	/** 
	 * Sends a mouse move event to the host.  Note that this method will throw an 
	 * IllegalStateException if the viewer isn't connected and the 
	 * viewer doesn't have remote control permission for the shared 
	 * window associated with this remote controller.
	 * @param xPos the X coordinate of the mouse cursor
	 * @param yPos the Y coordinate of the mouse cursor
	 */
	public void moveMouse(int xPos, int yPos);

	/** 
	 * Sends a mouse button press to the host.  Note that this method will throw an 
	 * IllegalStateException if the viewer isn't connected and the 
	 * viewer doesn't have remote control permission for the shared 
	 * window associated with this remote controller.
	 * @param button the mouse button that was pressed
	 * @param xPos the X coordinate of the mouse cursor
	 * @param yPos the Y coordinate of the mouse cursor
	 */
	public void pressMouseButton(int button, int xPos, int yPos);

	/** 
	 * Sends a mouse button release to the host.  Note that this method will throw an 
	 * IllegalStateException if the viewer isn't connected and the 
	 * viewer doesn't have remote control permission for the shared 
	 * window associated with this remote controller.
	 * @param button the mouse button that was released
	 * @param xPos the X coordinate of the mouse cursor
	 * @param yPos the Y coordinate of the mouse cursor
	 */
	public void releaseMouseButton(int button, int xPos, int yPos);

	/** 
	 * Sends a key press to the host.  Note that this method will throw an 
	 * IllegalStateException if the viewer isn't connected and the 
	 * viewer doesn't have remote control permission for the shared 
	 * window associated with this remote controller.
	 * @param keyCode an int signifying the key that was pressed
	 * @param modifiers a bit mask signifying the modifier keys used
	 */
	public void pressKey(int keyCode, int modifiers);

	/**
	 * Sends a key release. Note that this method will throw an 
     * IllegalStateException if the viewer isn't connected and the 
     * viewer doesn't have remote control permission for the shared 
     * window associated with this remote controller.
     * @param keyCode an int signifying the key that was released
     * @param modifiers a bit mask signifying the modifier keys used
	 */
	public void releaseKey(int keyCode, int modifiers);
}
