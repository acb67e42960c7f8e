package com.pelrara.sametime.streamedmedia.event;

/**
 * A class that allows StreamedMedia listener creation to be an instantiable class,
 * so stub functions do not need to be defined.
 * Classes extended from this must override those functions they wish to listen to.
 *
 *@see StreamedMediaInteractiveListener
 */
public class StreamedMediaInteractiveAdapter
    implements StreamedMediaInteractiveListener
{
  /**
   * Instantiate this adapter.
   */
  public StreamedMediaInteractiveAdapter()
  {
  }

  // StreamedMediaInteractiveListener

  public void accessDenied( StreamedMediaInteractiveEvent e ) {

  }

  /**
   * Every body here is empty, so an event whose method a subclass does not override is received
   * and ignored.
   */
  public void tunnelingActivated( StreamedMediaInteractiveEvent e ) {

  }

  public void networkConnectionFailed( StreamedMediaInteractiveEvent e ) {

  }

  public void videoPlayerDeviceOpened( StreamedMediaInteractiveEvent e )
  {
  }

  public void videoRecorderDeviceOpened( StreamedMediaInteractiveEvent e )
  {
  }

  public void audioPlayerDeviceOpened( StreamedMediaInteractiveEvent e )
  {
  }

  public void audioRecorderDeviceOpened( StreamedMediaInteractiveEvent e )
  {
  }

  public void speakingModeChanged( StreamedMediaInteractiveEvent e )
  {
  }

  public void micDisabled( StreamedMediaInteractiveEvent e )
  {
  }

  public void micEnabled( StreamedMediaInteractiveEvent e )
  {
  }

  public void micRevoked( StreamedMediaInteractiveEvent e )
  {
  }

  public void micRevokeDisabled( StreamedMediaInteractiveEvent e )
  {
  }

  /**
   * Any change to StreamedMediaInteractiveListener needs a matching change here. This class is
   * concrete, so it will not compile while any method lacks a stub.
   */
  public void micRevokeEnabled( StreamedMediaInteractiveEvent e )
  {
  }

  public void micAcquired( StreamedMediaInteractiveEvent e )
  {
  }
}
