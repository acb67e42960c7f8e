package com.pelrara.sametime.appshare.event;

/**
 * This interface contains methods for receiving notification of 
 * a received string.
 *
 * @see StringEvent
 *
 */
public interface StringEventListener
{

//////////////////////////////////////////////////////////////////////
// Interface methods
//////////////////////////////////////////////////////////////////////
  public void stringReceived( StringEvent event );

}
