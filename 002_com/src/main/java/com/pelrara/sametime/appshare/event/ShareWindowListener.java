package com.pelrara.sametime.appshare.event;

/**
 * This interface contains methods for receiving notification of 
 * ShareWindow events.
 *
 * @see ShareWindowAdapter
 *
 */
public interface ShareWindowListener
{

//////////////////////////////////////////////////////////////////////
// Interface methods
//////////////////////////////////////////////////////////////////////
  public void controlPermissionChanged( ShareWindowEvent event );

  /**
   * Invoked for INVALID_VIDEO_MODE events.
   */
  public void invalidVideoMode( ShareWindowEvent event );

  /**
   * Invoked for WINDOW_CLOSED events.
   */
  public void windowClosed( ShareWindowEvent event );

}
