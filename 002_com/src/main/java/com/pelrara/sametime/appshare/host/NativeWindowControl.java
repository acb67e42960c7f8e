package com.pelrara.sametime.appshare.host;

/**
 * Native methods for driving a shared window.
 */
public interface NativeWindowControl
{
  /**
   * Post user input to a shared window.
   *
   * @param sessionId the session identifier
   */
  public int postUserInput(int sessionId, byte[] bytes, int flags);

  /**
   * Retrieve an integer property of a specific window.
   *
   * @param handle the window handle
   * @param index the key of the value to retrieve
   */
  public int getIntProperty(int handle, String index);

  /**
   * Attach to a shared window.
   *
   * @param sessionId the session identifier
   */
  public int attachToWindow(int sessionId, int x, int y, int options, String windowClass, String windowTitle, String executable, int inUse, int windowHandle);

  /**
   * Set a window's position and state
   *
   * @param sessionId the session identifier
   */
  public int setPosition(int sessionId, int reserved, int bottom, int right, int top, int left, boolean state);

  /**
   * Detach from a shared window.
   *
   */
  public int detachFromWindow(int index, int secondsToWait);

  /**
   * Turns remote control of the session's window on or off.
   */
  public int allowControl(int sessionId, boolean controlOn);

}
