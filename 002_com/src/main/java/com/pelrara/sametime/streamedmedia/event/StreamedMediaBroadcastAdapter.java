package com.pelrara.sametime.streamedmedia.event;

/**
 * A class that allows StreamedMediaBroadcast listener creation to be an instantiable class,
 * so stub functions do not need to be defined.
 * Classes extended from this must override those functions they wish to listen to.
 *
 *@see StreamedMediaBroadcastListener
 */
public class StreamedMediaBroadcastAdapter
    implements StreamedMediaBroadcastListener
{
  /**
   * Instantiate this adapter.
   */
  public StreamedMediaBroadcastAdapter()
  {
  }

  // StreamedMediaBroadcastListener

  public void streamControlNoStreamRenderer(StreamedMediaBroadcastEvent e)  {

  }
  /**
   * Every callback here has an empty body, so an event whose method a subclass does not override
   * is received and ignored.
   */
  public void streamControlFileOpenFailure(StreamedMediaBroadcastEvent e)  {

  }
  public void streamControlFileVersionInvalid(StreamedMediaBroadcastEvent e)  {

  }
  public void streamControlFileDoesNotExist(StreamedMediaBroadcastEvent e)  {

  }
  public void streamControlSecurityIsEnabled(StreamedMediaBroadcastEvent e)  {

  }

  public void streamControlOnDemandTimeLapsed( StreamedMediaBroadcastEvent e )
  {
  }
  public void streamControlOnDemandPaused( StreamedMediaBroadcastEvent e )
  {
  }

  public void streamControlOnDemandPlaying( StreamedMediaBroadcastEvent e )
  {
  }

  public void streamControlOnDemandBuffering( StreamedMediaBroadcastEvent e )
  {
  }

  public void streamControlOnDemandDuration( StreamedMediaBroadcastEvent e )
  {
  }

  /**
   * Any method added to StreamedMediaBroadcastListener needs a matching stub here. This class is
   * not abstract, so it will not compile until the stub exists.
   */
  public void streamControlPasswordRequired( StreamedMediaBroadcastEvent e ) {
  }


  public void streamControlPlay(StreamedMediaBroadcastEvent e)
  {
  }

  public void streamControlLost(StreamedMediaBroadcastEvent e)
  {
  }

  public void streamControlReleased(StreamedMediaBroadcastEvent e)
  {
  }

  public void streamControlFailed(StreamedMediaBroadcastEvent e)
  {
  }

  public void streamControlConnected(StreamedMediaBroadcastEvent e)
  {
  }

  public void streamControlConnecting(StreamedMediaBroadcastEvent e)
  {
  }

}
