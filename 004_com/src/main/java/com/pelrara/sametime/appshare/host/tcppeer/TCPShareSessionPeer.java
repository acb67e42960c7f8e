package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.appshare.host.ShareSessionPeer;

/**
 * Every call is forwarded unchanged to the UnixTCPAppshare instance given to the constructor; this
 * class holds no state of its own.
 */
public class TCPShareSessionPeer implements ShareSessionPeer {

    UnixTCPAppshare m_UnixAppshare;


    public TCPShareSessionPeer(UnixTCPAppshare UnixTCP)
    {
        m_UnixAppshare = UnixTCP;
    }

    
    public int registerSession(int instanceId, int sessionId)
    {
        return m_UnixAppshare.registerSession(instanceId, sessionId);
    }

    /**
     * Determine if a session can send mouse and key events to a window.
     * 
     * @param sessionId STShareSession Id.
     * @param windowId Window associated with the session.
     *
     * @return <code>true</code> if control is allowed.
     */
    public boolean isControlAllowed(int sessionId, int windowId)
    {
        return m_UnixAppshare.isControlAllowed(sessionId,windowId);
    }

    

    /**
     * The argument order here is window first, then session, which is the reverse of
     * isControlAllowed.
     */
    public boolean hasSwitchToEventOccurred(int windowId, int sessionId)
    {
        return m_UnixAppshare.hasSwitchToEventOccurred(windowId, sessionId);
    }

    public boolean isWindowClosed(int windowId, int sessionId)
    {
        return m_UnixAppshare.isWindowClosed(windowId, sessionId);
    }

    /**
     * The packet size limit and the compression flag are passed straight through; any limit is
     * enforced by UnixTCPAppshare.
     */
    public byte[] getWindowUpdate(int window, int needsRedrawOnly, int MaxPacketSize, boolean isPartialCompressionAllowed)
    {
        return m_UnixAppshare.getWindowUpdate(window, needsRedrawOnly, MaxPacketSize, isPartialCompressionAllowed);
    }

    public byte[] getMouseUpdate(int window, int x, int y, boolean forceUpdate, int shape, int hotX, int hotY)
    {
        return m_UnixAppshare.getMouseUpdate(window, x, y, forceUpdate, shape, hotX, hotY);
    }
    
 
}
