/*
 * Adapts the ShareWindowPeer interface onto a UnixTCPAppshare object handed in by the caller. Most
 * methods pass their arguments unchanged to that object and return its result, so the only state
 * kept here is that reference. allowNewCompressionTypes does nothing at all.
 */
package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.appshare.host.ShareWindowPeer;

public class TCPShareWindowPeer implements ShareWindowPeer {
    /**
     * Set only by the constructor; every forwarding call below goes through this reference.
     */
    UnixTCPAppshare m_UnixAppshare;

    public TCPShareWindowPeer(UnixTCPAppshare UnixTCP)
    {
        m_UnixAppshare = UnixTCP;
    }


    /**
     * The returned int is whatever the delegate reports; nothing is checked or translated here.
     */
    public int setPosition(int desktopWindow, int windowHandle, int hasReferenceTo, int label, int rect, int obj, boolean scale)
    {
        return m_UnixAppshare.setPosition(desktopWindow, windowHandle, hasReferenceTo, label, rect, obj, scale);
    }

    /**
     * Only the first eight arguments are forwarded; OSVersion, isDrawEventSupported and WMAttached
     * are accepted but never passed on, so changing them has no effect.
     */
    public int attachToWindow(int desktopWindow, int windowHandle, int hasReferenceTo, int label, String rect, String obj, String yieldsImageScalingValue, int revision, int OSVersion, String isDrawEventSupported, int WMAttached)
    {
        return m_UnixAppshare.attachToWindow(desktopWindow, windowHandle, hasReferenceTo, label, rect, obj, yieldsImageScalingValue, revision);
    }

    public int detachFromWindow(int desktopWindow, int windowHandle)
    {
        return m_UnixAppshare.detachFromWindow(desktopWindow, windowHandle);
    }

    /**
     * The byte array and int go to the delegate as they stand, with no copy or validation.
     */
    public int postUserInput(int desktopWindow, byte[] windowHandle, int hasReferenceTo)
    {
        return m_UnixAppshare.postUserInput(desktopWindow, windowHandle, hasReferenceTo);
    }

    public int getIntProperty(int desktopWindow, String windowHandle)
    {
        return m_UnixAppshare.getIntProperty(desktopWindow, windowHandle);
    }

    public int allowControl(int desktopWindow, boolean windowHandle)
    {
        return m_UnixAppshare.allowControl(desktopWindow, windowHandle);
    }

    public void allowNewCompressionTypes(int windowHandle, boolean allow)
    {
        // Not supported by this peer.
    }

    public void highlightWindow(int desktopWindow, int shareWindow)
    {
        m_UnixAppshare.highlightWindow(desktopWindow, shareWindow);
    }

    public void unhighlightWindow(int desktopWindow, int shareWindow)
    {
        m_UnixAppshare.unhighlightWindow(desktopWindow, shareWindow);
    }

}
