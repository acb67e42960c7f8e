package com.ibm.collaboration.realtime.appshare;

import java.util.List;

/**
 * Generic java interface for those who want to write Host objects for sharing purposes.
 */
public interface Host
{
	
	/**
	 * Bit mask used with method {@link #getCapabilities()} indicating that
	 * applications are available for sharing.
	 */
	public final static int SHARED_APPLICATION_AVAILABLE = 0x0002;

	/**
	 * Bit mask used with method {@link #getCapabilities()} indicating that
	 * desktop is available for sharing.
	 */
	public final static int SHARED_DESKTOP_AVAILABLE = 0x0004;
	
	/**
	 * Bit mask used with method {@link #getCapabilities()} indicating that
	 * frames are available for sharing.
	 */
	public final static int SHARED_FRAME_AVAILABLE = 0x0001;

	/**
	 * Bit mask used with method {@link #getCapabilities()} indicating that
	 * highlighting is available.
	 */
	public final static int HIGHLIGHTING_AVAILABLE = 0x0008;

	/**
	 * Toolbar available capability flag.
	 */
	public final static int TOOLBAR_AVAILABLE = 0x0010;

	/**
	 * Initializes Host object.
	 * @param connectionObjects objects necessary to connect to meeting hosted by service-provider.
	 * @throws IllegalArgumentException if connectionObjects doesn't represent a meeting handled by service-provider.
	 * @throws RuntimeException if this Host has already been initialized.
	 */
	public void init(Object[] connectionObjects);	

	/**
	 * Destroy an initialized Host object.
	 * @exception IllegalStateException if this object hasn't been initialized.
	 */
	public void destroy();
	
	/**
	 * Get available capabilities for scoop host. Client can bitwise AND the bits to find available capabilities
	 * 
	 * @return available capabilities.
	 * @exception IllegalStateException if this object hasn't been initialized.
	 */
	public int getCapabilities();

	/**
	 * Adds an AppShare listener
	 * @param listener the HostListener.
	 */
	public void addListener(HostListener listener);
	
	/**
	 * Removes an AppShare listener
	 * @param listener the HostListener.
	 */
	public void removeListener(HostListener listener);

	/**
	 * Get a list of windows under this host.
	 * @return a List of {@link ShareWindow} objects.
	 */
	public List getWindowList();
	
	/**
	 * Create a client window proxy for a top level window in the desktop.
	 * @return a ClientWindowProxy
	 */
	public ShareWindow createSharedDesktopWindow();

	/**
	 * Factory method to create a shared frame.
	 * @param name sharable region name.
	 * @param rgbColors a 6-element array indicate a desired color. Element 0 to 2 are
	 * the red, green and blue color values for the border color. Element 3 to 5 are
	 * the red, green and blue color values for the inside of the SharedFrame.
	 * @return a ServerWindowProxy
	 */
	public ShareWindow createSharedFrameWindow(String name, int[] rgbColors);

	/**
	 * Create a client window proxy for the shared application of the specified process id
	 * 
	 * @param pid the process id
	 * @return a ClientWindowProxy
	 */
	public ShareWindow createSharedApplicationWindow(int pid);

	
	/**
	 * The list of montiors to be shown
	 * 
	 * @return a list of monitorsProxies
	 */
	public List getMonitorsList();

	/**
	 * Highlights a monitor.
	 * @param id sharable monitor id.
	 * @param colorCode highlight flag passed to the sharing component.
	 */
	public void highlightMonitor(int id , boolean colorCode);
	
	/**
	 * UnHighlightMonitor.
	 * @param id sharable monitor id.
	 */
	public void unHighlightMonitor(int id);

}
