/*
 * Declares one callback for each of the seventeen StreamedMediaBroadcastEvent types, and deliver
 * calls exactly one of them per event. StreamedMediaBroadcastAdapter gives every method an empty
 * body, so a subclass overrides only the ones it needs. A new method here needs a matching
 * constant and case in deliver and a stub in the adapter; without them the adapter no longer
 * compiles and the callback is never reached.
 */
package com.pelrara.sametime.streamedmedia.event;

public interface StreamedMediaBroadcastListener
{

  public void streamControlNoStreamRenderer(StreamedMediaBroadcastEvent e);

  public void streamControlFileOpenFailure(StreamedMediaBroadcastEvent e);

  public void streamControlFileVersionInvalid(StreamedMediaBroadcastEvent e);

  public void streamControlFileDoesNotExist(StreamedMediaBroadcastEvent e);
  
  public void streamControlSecurityIsEnabled(StreamedMediaBroadcastEvent e);


  /**
   * The callbacks from here through streamControlOnDemandDuration answer type codes 12 down to 8.
   */
  public void streamControlOnDemandTimeLapsed( StreamedMediaBroadcastEvent e );

  public void streamControlOnDemandPaused( StreamedMediaBroadcastEvent e );

  public void streamControlOnDemandPlaying( StreamedMediaBroadcastEvent e );

  public void streamControlOnDemandBuffering( StreamedMediaBroadcastEvent e );

  public void streamControlOnDemandDuration( StreamedMediaBroadcastEvent e );

  public void streamControlPasswordRequired( StreamedMediaBroadcastEvent e );


  public void streamControlPlay(StreamedMediaBroadcastEvent e);

  public void streamControlLost(StreamedMediaBroadcastEvent e);

  public void streamControlReleased(StreamedMediaBroadcastEvent e);

  public void streamControlFailed(StreamedMediaBroadcastEvent e);

  public void streamControlConnected(StreamedMediaBroadcastEvent e);

  public void streamControlConnecting(StreamedMediaBroadcastEvent e);

}
