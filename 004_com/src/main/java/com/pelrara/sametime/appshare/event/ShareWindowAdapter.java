/*
 * Gives empty bodies for all four ShareWindowListener callbacks, so a subclass overrides only the
 * ones it needs.
 */
package com.pelrara.sametime.appshare.event;

public class ShareWindowAdapter implements ShareWindowListener
{

  public ShareWindowAdapter()
  {
  }

  public void windowClosed(ShareWindowEvent shareWindowEvent)
  {
  }

  public void invalidVideoMode(ShareWindowEvent shareWindowEvent)
  {
  }

  public void controlPermissionChanged(ShareWindowEvent shareWindowEvent)
  {
  }

  public void switchToEvent(ShareWindowEvent shareWindowEvent)
  {
  }
}
