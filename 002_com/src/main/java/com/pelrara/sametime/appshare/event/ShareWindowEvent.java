package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.TypedValue;

/**
 * This represents an event for ShareWindow.
 *
 */
public class ShareWindowEvent extends TypedValue
{

  /**
   * Only meaningful for CONTROL_PERMISSION_CHANGED; the two-argument constructor leaves it false.
   */
  private boolean Control_Is_Allowed = false;

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////
  /**
   * This method invokes the appropriate method of the listener
   * to handle the event.
   */
  public void deliver( ShareWindowListener listener )
  {
    // Unknown types reach no listener method.
    switch( getType() )
    {
    case WINDOW_CLOSED:
      listener.windowClosed( this );
      break;
    case INVALID_VIDEO_MODE:
      listener.invalidVideoMode( this );
      break;
    case CONTROL_PERMISSION_CHANGED:
      listener.controlPermissionChanged( this );
      break;
    }
  }

  /**
   * Returns true if control is allowed.
   */
  public boolean isRemoteControlAllowed()
  {
    return Control_Is_Allowed;
  }

  /**
   * CONTROL PERMISSION CHANGED
   */
  public static final int CONTROL_PERMISSION_CHANGED = 3;
  /**
   * INVALID VIDEO MODE
   */
  public static final int INVALID_VIDEO_MODE = 2;
  /**
   * WINDOW CLOSED
   */
  public static final int WINDOW_CLOSED = 1;

  public ShareWindowEvent( boolean controlPermission, int state, Object errorObject )
  {
    super(state, errorObject);
    Control_Is_Allowed = controlPermission;
  }

  public ShareWindowEvent( int state, Object errorObject )
  {
    super(state, errorObject);
  }

}
