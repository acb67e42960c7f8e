package com.pelrara.sametime.streamedmedia.event;

/**
 * A class that allows MediaController listener creation to be an instantiable class,
 * so stub functions do not need to be defined.
 * Classes extended from this must override those functions they wish to listen to.
 *
 *@see MediaControllerListener
 */
public class MediaControllerAdapter
    implements MediaControllerListener
{
  /**
   * Instantiate this adapter.
   */
  public MediaControllerAdapter()
  {
  }

  // MediaControllerListener

  public void monitorInactivated( MediaControllerEvent e )
  {
  }

  /**
   * Every callback here has an empty body. A subclass overrides only the events it needs, and any
   * event it does not override is received and ignored.
   */
  public void monitorActivated( MediaControllerEvent e )
  {
  }

  public void monitorResumed( MediaControllerEvent e )
  {
  }

  public void monitorPaused( MediaControllerEvent e )
  {
  }

  public void streamResumed( MediaControllerEvent e )
  {
  }

  public void streamPaused( MediaControllerEvent e )
  {
  }

  public void stateChanged( MediaControllerEvent e )
  {
  }
}
