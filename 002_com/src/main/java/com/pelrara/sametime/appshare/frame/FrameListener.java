package com.pelrara.sametime.appshare.frame;

/**
 * This interface contains methods for receiving notification of 
 * events associated with shared windows.
 *
 * @see FrameAdapter
 */
public interface FrameListener
{

//////////////////////////////////////////////////////////////////////
// Interface methods
//////////////////////////////////////////////////////////////////////
  /**
   * This method is invoked after a frame has been removed.
   */
  public void frameRemoved( FrameEvent event );
  /**
   * This method is invoked after a frame has been detached.
   */
  public void frameDetached( FrameEvent event );
  /**
   * This method is invoked after a frame has been hidden.
   */
  public void frameHidden( FrameEvent event );
  /**
   * This method is invoked after a frame has been restored 
   * from a hidden state.
   */
  public void frameRestored( FrameEvent event );
  /**
   * This method is invoked after frame move.
   */
  public void frameMoved( FrameEvent event );
  /**
   * This method is invoked on a frame update event.
   */
  public void frameUpdated( FrameEvent event );
  /**
   * This method is invoked on a frame state change event.
   */
  public void frameChanged( FrameEvent event );
  /**
   * This method is invoked if the frame window size changed.
   */
  public void frameResized( FrameEvent event );
  /**
   * This method is invoked after a new frame is opened.
   */
  public void frameOpened( FrameEvent event );

}
