package com.ibm.collaboration.realtime.appshare;

/**
 * ShareWindow representing a shareable window.
 */
public interface ShareWindow
{
	/**
     * Window type returned by {@link #getType()}.
     * This constant indicates a shareable application window.
	 */
	public final static int WINDOW_TYPE_APPLICATION = 2;

	/**
	 * Window type returned by {@link #getType()}.
	 * This constant indicates a desktop.
	 */
	public final static int WINDOW_TYPE_DESKTOP = 1;

	/**
	 * Window type returned by {@link #getType()}.
	 * This constant indicates a shared frame.
	 */
	public final static int WINDOW_TYPE_SHARED_FRAME = 0;
	
	/**
	 * Adds a ShareWindowListener to receive events on this ShareWindow.
	 * @param listener the ShareWindowListener
	 */
	public void addListener(ShareWindowListener listener);
	
	/**
	 * Removes a ShareWindowListener from this ShareWindow.
	 * @param listener the ShareWindowListener
	 */
	public void removeListener(ShareWindowListener listener);

	/**
	 * Shares a server window specified by this ServerWindowProxy
	 * @param enableRemoteControl the initial RemoteControl mode
	 */
	public void startSharing(boolean enableRemoteControl);

	/**
	 * Shares a server window specified by this ServerWindowProxy
	 * @param enableRemoteControl the initial RemoteControl mode
	 * @param remoteControlMaxViewers thr number of viewers to allow remote control for
	 */
	public void startSharing(boolean enableRemoteControl, int remoteControlMaxViewers);

	/**
	 * Stops sharing a server window specified by this ServerWindowProxy
	 */
	public void stopSharing();

	/**
	 * Allows or disallows remote control into a shared window. If the shared window
	 * isn't currently being shared, then this method returns without doing anything.
	 * @param enable if <code>true</code>, enables remoteControl
	 */
	public void allowRemoteControl(boolean enable);
	
	/**
	 * Turns on highlighting for a shared window. If the shared window
	 * isn't currently being shared, then this method returns without doing anything.
	 * @param clsid the class id of the highlighter tool
	 * @param optionsList color information
	 * @param optionsListSize the size of colort element
	 * @param visible if ture, enables highlight
	 */
	public void highlight(String clsid, int[] optionsList, int optionsListSize, boolean visible);

	/**
	 * Turns off highlighting for a shared window. If the shared window
	 * isn't currently being shared, then this method returns without doing anything.
	 */
	public void unhighlight();

	/**
	 * Name property for this window.
	 * @return the window name.
	 */
	public String getName();

	/**
	 * Type property for this window. Value will be one of WINDOW_TYPE_SHARED_FRAME,
	 * WINDOW_TYPE_APPLICATION, WINDOW_TYPE_DESKTOP.
	 * @return the window type.
	 */
	public int getType();

	/**
	 * @return the window handle.
	 */
	public int getHandle();

	/**
	 * Returns the icon for the window that this proxy represents
	 * @return the icon if available in byte[] array and null
	 * if unavailable.
	 */
	public Object getIcon();

	/**
	 * Returns the icon mask for the window that this proxy represents
	 * @return the icon if available in byte[] array and null
	 * if unavailable.
	 */
	public Object getIconMask();

}
