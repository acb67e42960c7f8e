package com.pelrara.sametime.appshare.event;

/**
 * This represents an adapter class for handling application
 * sharing events.
 * <p>
 * This implementation class does not contain any implementation 
 * for its interface methods.
 */
public class AppShareAdapter
    implements AppShareListener
{

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////
  public AppShareAdapter()
  {
  }

//////////////////////////////////////////////////////////////////////
// AppShareListener interface methods
//////////////////////////////////////////////////////////////////////
  /**
   * This method is invoked when a control permission event has been
   * received for this component.
   * <p>
   * The default implementation has no actions.
   */
  public void controlPermissionChanged( AppShareEvent event )
  {
  }
  /**
   * This method is invoked when a host present event has been
   * received for this component. 
   * <p>
   * The default implementation has no actions.
   */
  public void currentHostChanged( AppShareEvent event )
  {
  }
  /**
   * This method is invoked when the host's locale changes.
   * <p>
   * The default implementation has no actions.
   */
  public void hostLocaleChanged( AppShareEvent event )
  {
  }
  /**
   * This method is invoked when an APPSHARE_AVAILABLE event has been
   * received for this component. 
   * <p>
   * The default implementation has no actions.
   */
  public void appshareAvailable( AppShareEvent event )
  {
  }

}
