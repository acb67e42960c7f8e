package com.pelrara.sametime.appshare.event;

/**
 * This represents an adapter class for receiving
 * ShareWindow events. The methods in this class are empty; 
 * this class is provided as a convenience for easily creating 
 * listeners by extending this class and overriding only the 
 * methods of interest.
 *
 * @see AppShareAdapter
 *
 */
public class ShareWindowAdapter
    implements ShareWindowListener
{

//////////////////////////////////////////////////////////////////////
// Public and Protected
//////////////////////////////////////////////////////////////////////
  public ShareWindowAdapter()
  {
  }

//////////////////////////////////////////////////////////////////////
// ShareWindowListener interface methods
//////////////////////////////////////////////////////////////////////
  /**
   * This method is invoked when a control permission event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void controlPermissionChanged( ShareWindowEvent event )
  {
  }
  /**
   * This method is invoked when an invalid video mode event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void invalidVideoMode( ShareWindowEvent event )
  {
  }
  /**
   * This method is invoked when a window closed event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void windowClosed( ShareWindowEvent event )
  {
  }

}
