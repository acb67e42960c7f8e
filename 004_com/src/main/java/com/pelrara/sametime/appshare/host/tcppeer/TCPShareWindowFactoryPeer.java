package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.appshare.MonitorInfo;
import com.pelrara.sametime.appshare.host.ShareWindowFactoryPeer;

/**
 * A ShareWindowFactoryPeer implementation
 */
public class TCPShareWindowFactoryPeer
    implements ShareWindowFactoryPeer
{
    /**
     * Static, so every factory instance and every peer built from returnUnixTCP() share one
     * connection.
     */
    static UnixTCPAppshare m_UnixAppshare = new UnixTCPAppshare();

    public  UnixTCPAppshare returnUnixTCP()
    {
        return m_UnixAppshare;
    }

    public boolean isInitialized()
    {
        return m_UnixAppshare.isInitialized();
    }

    /**
     * This reports the connection state rather than a library load, so it gives the same result as
     * isConnectionActive().
     */
    public boolean isLibraryLoaded()
    {
        return m_UnixAppshare.isConnectionActive();
    }

    public boolean isConnectionActive()
    {
        return m_UnixAppshare.isConnectionActive();
    }

    public int getInstanceId()
    {
        return m_UnixAppshare.getInstanceId();
    }


    /**
     * The port argument is ignored; UnixTCPAppshare.initialize() takes no parameters.
     */
    public void initialize( String port)
    {
        m_UnixAppshare.initialize();
    }

    public void shutdown()
    {
        m_UnixAppshare.shutdown();
    }
    
    
// Monitor Methods
    
    /**
     * Monitor lists are not supported.
     *
     * @return Always 0.
     */
    public int createMonitorList()
    {
        // Callers get an empty monitor list, so getMonitorInfo should never be reached with a
        // valid index.
        return 0;
    }

    /**
     * Not supported; does nothing.
     */    
    public void deleteMonitorList()
    {
    }

    /**
     * Monitor information is not supported.
     *
     * @param monitorIndex Reference to monitor.
     *
     * @return Always null.
     */
    public MonitorInfo getMonitorInfo(int monitorIndex)
    {
        return null;
    }

    
    /**
     * Not supported; does nothing.
     *
     * @param monitorIndex Index of monitor.
     * @param highlight Highlight flag.
     */
    public void highlightMonitor(int monitorIndex, boolean highlight)
    {
    }


    /**
     * Not supported; does nothing.
     *
     * @param monitorIndex Index of monitor.
     */
    public void unHighlightMonitor(int monitorIndex)
    {
    }    



// Window Methods
    
    /**
     * Builds list of windows.
     *
     * @return Integer that represents the number of windows.
     */
    public int createWindowList()
    {
        // The index-based getters below read this list, so call this first and deleteWindowList()
        // when finished.
        return m_UnixAppshare.createWindowList();
    }

    /**
     * Deletes the window list.
     */

    public void deleteWindowList()
    {
        m_UnixAppshare.deleteWindowList();
    }

    /**
     * Get the title for the window specified by index.
     *
     * @param windowIndex Reference to open window.
     *
     * @return A String object with the title of the window.
     */
    public String getTitleByIndex(int windowIndex)
    {
        return m_UnixAppshare.getTitleByIndex(windowIndex);
    }

    /**
     * Get the window handle for the window at the index specified by
     * the parameter. This method assumes a list of windows has
     * been compiled by an invocation of <code>createWindowList</code>.
     *
     * @return A integer value of the window handle.
     */
    public int getHandleByIndex(int windowIndex)
    {
        return m_UnixAppshare.getHandleByIndex(windowIndex);
    }

    /**
     * Returns a reference to the desktop.
     *
     * @return The handle of the desktop window.
     */
    public int getDesktopHandle()
    {
        return m_UnixAppshare.getDesktopHandle();
    }

    /**
     * Return the handle of the shared frame with the given title.
     *
     * @return An integer value of the frame handle.
     */
    public int getSharedFrameHandle( String windowTitle)
    {
        return m_UnixAppshare.getSharedFrameHandle(windowTitle);
    }

    /**
     * Get the title for the window specified by handle.
     *
     * @param windowHandle Reference to open window.
     *
     * @return A String object with the title of the window.
     */
    public String getTitleByHandle(int windowHandle)
    {
        return m_UnixAppshare.getTitleByHandle(windowHandle);
    }

    /**
     * Get the window handle for a window with the title specified by
     * the parameter. This method assumes a list of windows has
     * been compiled by an invocation of <code>createWindowList</code>.
     *
     * @return A integer value of the window handle.
     */
    public int getHandleByTitle(String windowTitle )
    {
        return m_UnixAppshare.getHandleByTitle(windowTitle);
    }

    /**
     * Ascertains if frame sharing is available on the native system.
     *
     * @return <code>true</code> if frame sharing is available on the native system. Otherwise
     *         return <code>false</code>.
     */
    public boolean isFrameSharingAvailable()
    {
        return m_UnixAppshare.isFrameSharingAvailable();
    }

    /**
     * Return an icon for the specified window index as a byte array.
     *
     * @param windowIndex Index of the open window.
     *
     * @return A byte array with the specified window's icon.
     */
    public byte[] getIconByIndex(int windowIndex)
    {
        return m_UnixAppshare.getIconByIndex(windowIndex);
    }

    /**
     * Return an icon mask for the specified window index as a byte array.
     *
     * @param windowIndex Index of the open window.
     *
     * @return A byte array with the specified window's icon mask.
     */
   public byte[] getIconMaskByIndex(int windowIndex)
    {
        return m_UnixAppshare.getIconMaskByIndex(windowIndex);
    }

    /**
     * Set the strings used in the application sharing
     * dialog, message windows and notifications.
     * The cursor support flag is ignored.
     */

    public void setSharingStrings(
        String sharingTitle,
        String sharingMessage,
        String startMessage,
        String stopMessage,
        String pauseMessage,
        String resumeMessage,
        String hostLabel,
        String viewerLabel,
        boolean support5BPPCursors)
    {
        // support5BPPCursors is dropped because UnixTCPAppshare's setSharingStrings takes only the
        // eight strings.
        m_UnixAppshare.setSharingStrings(sharingTitle, sharingMessage, startMessage, stopMessage, pauseMessage, resumeMessage, hostLabel, viewerLabel);
    }

}
