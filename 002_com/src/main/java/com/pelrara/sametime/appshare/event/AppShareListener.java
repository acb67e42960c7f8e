package com.pelrara.sametime.appshare.event;

/**
 * This interface contains methods for receiving notification of 
 * events associated with application sharing sessions.
 *
 * @see AppShareAdapter
 */
public interface AppShareListener
{

//////////////////////////////////////////////////////////////////////
// Interface methods
//////////////////////////////////////////////////////////////////////
  /**
   * This method is invoked when the remote control permission
   * has changed.
   */
  public void controlPermissionChanged( AppShareEvent event );
  /**
   * This method is invoked when the presence of the host
   * has changed.
   */
  public void currentHostChanged( AppShareEvent event );
  /**
   * This method is invoked when the locale of the host has changed.
   */
  public void hostLocaleChanged( AppShareEvent event );
  /**
   * This method is invoked when the availability of sharing,
   * viewing and remote control is reported.
   */
  public void appshareAvailable( AppShareEvent event );

}
