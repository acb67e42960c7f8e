/*
 * Declares one callback for each of the fourteen StreamedMediaInteractiveEvent types, and deliver
 * calls one per event. StreamedMediaInteractiveAdapter supplies empty bodies so a subclass
 * overrides only what it needs.
 */
package com.pelrara.sametime.streamedmedia.event;

public interface StreamedMediaInteractiveListener
{
  public void accessDenied( StreamedMediaInteractiveEvent e );

  public void tunnelingActivated( StreamedMediaInteractiveEvent e );

  public void networkConnectionFailed( StreamedMediaInteractiveEvent e );

  public void videoPlayerDeviceOpened( StreamedMediaInteractiveEvent e );

  public void videoRecorderDeviceOpened( StreamedMediaInteractiveEvent e );

  public void audioPlayerDeviceOpened( StreamedMediaInteractiveEvent e );

  public void audioRecorderDeviceOpened( StreamedMediaInteractiveEvent e );

  public void speakingModeChanged( StreamedMediaInteractiveEvent e );

  public void micDisabled( StreamedMediaInteractiveEvent e );

  public void micEnabled( StreamedMediaInteractiveEvent e );

  public void micRevoked( StreamedMediaInteractiveEvent e );

  /**
   * Called for the MIC_REVOKE_UNAVAILABLE type, while micRevokeEnabled below is called for
   * MIC_REVOKE_AVAILABLE.
   */
  public void micRevokeDisabled( StreamedMediaInteractiveEvent e );

  public void micRevokeEnabled( StreamedMediaInteractiveEvent e );

  public void micAcquired( StreamedMediaInteractiveEvent e );
}
