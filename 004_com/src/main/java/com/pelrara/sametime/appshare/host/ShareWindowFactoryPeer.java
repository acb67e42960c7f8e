/*
 * Declares the factory-level operations for window sharing: loading and shutting down a library,
 * building a window list read by index, looking up titles and handles, fetching icons and masks,
 * setting user-facing strings, and building a monitor list with highlighting.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.MonitorInfo;

public interface ShareWindowFactoryPeer
{
 //--- SharedWindowFactory lifetime routines ...
 public void initialize(String library);
 
 public boolean isInitialized();
 
 public void shutdown();
  
 public int getInstanceId();

 /**
  * Window and monitor lists each come as a trio of create, read-by-index and delete declarations.
  */
 public int createWindowList();
 
 public void deleteWindowList();

 public String getTitleByIndex(int window_index);
 
 public int getHandleByIndex(int window_index);
 
 public int getDesktopHandle();

 public int getSharedFrameHandle(String title);

 public String getTitleByHandle(int window_handle);
 
 public int getHandleByTitle(String title);
 
 public boolean isFrameSharingAvailable();

 public boolean isLibraryLoaded();
 
 public byte[] getIconByIndex(int iconIndex);
 
 public byte[] getIconMaskByIndex(int iconIndex);
 
 /**
  * Takes eight text strings, plus a flag whose name ties it to showing the failed window query
  * message.
  */
 public void setSharingStrings(String capturingAndSnapshot, 
                               String capturingAndRegAggressive,
                               String capturingAndRegModerate,
                               String scheduledForegroundCapture,
                               String updateWindowListText,
                               String failedWindowQueryMessage,
                               String failedSSTViewMessage, 
                               String failedFrameQueryMessage,
                               boolean showFailedWindowQueryMessage );

 public int createMonitorList();
 
 public MonitorInfo getMonitorInfo(int iMonitor);
 
 public void deleteMonitorList();

 public void highlightMonitor(int monitorHandle, boolean noControl);

 public void unHighlightMonitor(int monitorHandle);
}
