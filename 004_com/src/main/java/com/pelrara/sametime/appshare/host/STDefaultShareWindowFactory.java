/*
 * Supplies a ShareWindowFactoryPeer that does nothing. It reports not initialized, no library
 * loaded and no frame sharing, and returns 0 for every handle, id and list creation. It returns
 * null for every title, icon, mask and monitor info, and its setup, teardown, string and highlight
 * methods have empty bodies.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.MonitorInfo;

public class STDefaultShareWindowFactory
  implements ShareWindowFactoryPeer
{
  public void initialize(String paramString) {}
  
  public void shutdown() {}
  
  /**
   * Returns false even after initialize, because initialize keeps no state.
   */
  public boolean isInitialized()
  {
    return false;
  }
  
  public boolean isLibraryLoaded()
  {
    return false;
  }
  
  public void setSharingStrings(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, boolean paramBoolean) {}
  
  public boolean isFrameSharingAvailable()
  {
    return false;
  }
  
  public int getDesktopHandle()
  {
    return 0;
  }
  
  public int getInstanceId()
  {
    return 0;
  }
  
  public int getSharedFrameHandle(String paramString)
  {
    return 0;
  }
  
  /**
   * Builds no list and returns 0, so deleteWindowList has nothing to release.
   */
  public int createWindowList()
  {
    return 0;
  }
  
  public void deleteWindowList() {}
  
  public int getHandleByTitle(String paramString)
  {
    return 0;
  }
  
  /**
   * Returns null rather than an empty string, so callers must check for null before using the
   * title.
   */
  public String getTitleByHandle(int paramInt)
  {
    return null;
  }
  
  public String getTitleByIndex(int paramInt)
  {
    return null;
  }
  
  public int getHandleByIndex(int paramInt)
  {
    return 0;
  }
  
  public byte[] getIconByIndex(int paramInt)
  {
    return null;
  }
  
  public byte[] getIconMaskByIndex(int paramInt)
  {
    return null;
  }
  
  public int createMonitorList()
  {
    return 0;
  }
  
  public void deleteMonitorList() {}
  
  /**
   * Returns null for every index, including those that createMonitorList's 0 might suggest are
   * invalid.
   */
  public MonitorInfo getMonitorInfo(int paramInt)
  {
    return null;
  }
  
  public void highlightMonitor(int paramInt1, boolean paramBoolean) {}
  
  public void unHighlightMonitor(int paramInt) {}
}
