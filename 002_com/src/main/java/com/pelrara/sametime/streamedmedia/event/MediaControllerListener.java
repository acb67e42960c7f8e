/*
 * Callback interface with one method per MediaControllerEvent type; MediaControllerEvent.deliver
 * picks which to call, and MediaControllerAdapter gives empty bodies for all seven.
 */
package com.pelrara.sametime.streamedmedia.event;

public interface MediaControllerListener
{
  public void monitorInactivated( MediaControllerEvent e );

  public void monitorActivated( MediaControllerEvent e );

  public void monitorResumed( MediaControllerEvent e );

  public void monitorPaused( MediaControllerEvent e );

  public void streamResumed( MediaControllerEvent e );

  public void streamPaused( MediaControllerEvent e );

  public void stateChanged( MediaControllerEvent e );

}
