package com.pelrara.sametime.appshare.frame;

/**
 * This represents an adapter class for handling frame events.
 * <p>
 * This implementation class does not contain any implementation 
 * for its interface methods.
 */
public class FrameAdapter
    implements FrameListener
{

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////
  public FrameAdapter()
  {
  }

//////////////////////////////////////////////////////////////////////
// FrameListener interface methods
//////////////////////////////////////////////////////////////////////
  /**
   * This method is invoked when a frame removed event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameRemoved( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame detached event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameDetached( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame hidden event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameHidden( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame restored event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameRestored( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame moved event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameMoved( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame updated event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameUpdated( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame changed event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameChanged( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame resized event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameResized( FrameEvent event )
  {
  }
  /**
   * This method is invoked when a frame opened event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void frameOpened( FrameEvent event )
  {
  }

}
