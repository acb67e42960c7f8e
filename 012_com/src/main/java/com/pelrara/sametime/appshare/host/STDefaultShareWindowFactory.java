/*
 * Implements ShareWindowFactoryPeer with no behaviour at all. Every query returns 0, null or
 * false, and every other method has an empty body. Callers therefore see no monitors, windows,
 * icons, titles or handles, and the peer reports that its library is not loaded, not initialized
 * and that frame sharing is unavailable.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.MonitorInfo;

public class STDefaultShareWindowFactory implements ShareWindowFactoryPeer
{

public int createMonitorList()
	{
	return 0;
	}
	
public void deleteMonitorList() {}

public  int createWindowList()
	{
	return 0;
	}
	
public void deleteWindowList() {}

public MonitorInfo getMonitorInfo(int iIndex)
	{
	return null;
	}

public int getDesktopHandle()
	{
	return 0;
	}

public int getHandleByIndex(int iIndex)
	{
	return 0;
	}

public void highlightMonitor(int hHandle, boolean bForce) {}

public void unHighlightMonitor(int hHandle) {}

public byte[] getIconByIndex(int iIndex)
	{
	return null;
	}

public byte[] getIconMaskByIndex(int iIndex)
	{
	return null;
	}

public int getInstanceId()
	{
	return 0;
	}

public int getSharedFrameHandle(String sTitle)
	{
	return 0;
	}

public String getTitleByHandle(int nHandle)
	{
	return null;
	}

public String getTitleByIndex(int iIndex)
	{
	return null;
	}

public void initialize(String cachePath) {}

/**
 * Returning false here and from the two status checks below lets callers detect that this peer
 * cannot share anything.
 */
public boolean isFrameSharingAvailable()
	{
	return false;
	}

public boolean isInitialized()
	{
	return false;
	}

public boolean isLibraryLoaded()
	{
	return false;
	}

public void setSharingStrings(
		String sAltF4,
		String sAltF4Msg,
		String s32k,
		String sPropertyActiveWnd,
		String sShareWnd,
		String sShareAll,
		String sAnyDll,
		String w98CachePath,
		boolean bHighPriMouse)
		{
		}

public void shutdown() {}
public int getHandleByTitle(String sTitle) { return 0; }

}
