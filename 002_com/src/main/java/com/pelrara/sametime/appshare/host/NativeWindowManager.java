package com.pelrara.sametime.appshare.host;

/**
 * Window enumeration and lifecycle of the native sharing library. Check isLibraryLoaded() before
 * using any other method.
 */
public interface NativeWindowManager
{

  /**
   * Returns true if the applicationSharing library was loaded.
   *
   * @return boolean
   */
  public abstract boolean isLibraryLoaded();

  /**
   * Returns true if native application sharing is available.
   *
   * @return boolean
   */
  public abstract boolean isFrameSharingAvailable();

  /**
   * Returns an int handle for the window with the given title.
   */
  public abstract int getHandleByTitle(String title);

  /**
   * Get the title of the specified share-able window.
   *
   * @param handle the window handle
   */
  public abstract String getTitleByHandle(int handle);

  /**
   * Get the window handle of the shared frame.
   *
   * @param title the window title
   */
  public abstract int getSharedFrameHandle(String title);

  /**
   * Get the desktop window handle
   */
  public abstract int getDesktopHandle();

  /**
   * Get the window handle of the specified share-able window.
   *
   * @param index the window index
   */
  public abstract int getHandleByIndex(int index);

  /**
   * Get the title of the specified share-able window.
   *
   * @param index the window index
   */
  public abstract String getTitleByIndex(int index);

  /**
   * Delete the application window list
   */
  public abstract void deleteWindowList();

  /**
   * List the application windows that can be shared.
   *
   * @return a list for referencing all of the windows
   */
  public abstract int createWindowList();

  /**
   * Get the APPSHARE instance identifier.
   */
  public abstract int getInstanceId();

  /**
   * Shut down the APPSHARE instance.
   *
   */
  public abstract void shutdown();

  /**
   * Returns true if the native library is initialized.
   *
   */
  public abstract boolean isInitialized();
  
  /**
   * Initialize the native library.
   *
   */
  public abstract void initialize();
  
}
