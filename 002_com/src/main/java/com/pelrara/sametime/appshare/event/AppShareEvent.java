package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.TypedValue;

import java.util.Vector;

/**
 * This class represents a event object for receiving notification
 * of events associated with application sharing sessions.
 *
 * @see AppShareAdapter
 */
public class AppShareEvent extends TypedValue
{

  /**
   * Each constructor sets only some of these fields, and the rest stay false, 0 or null. Read only
   * the getters that match the event type.
   */
  private boolean Viewer_Enabled = false;
  private boolean Host_Enabled = false;
  private boolean Drive_Enabled = false;
  private boolean Library_Loaded = false;
  private boolean Allowed_To_Drive = false;
  private boolean Host_Is_Present = false;

  private int Host_Locale_Id = 0;
  private int Event_Tag = 0;
  private Vector IME_Action_List = null;

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////
  /**
   * This method invokes the appropriate method of the listener
   * to handle the event.
   */
  public void deliver( AppShareListener listener )
  {
    // Unknown types reach no listener method.
    switch( getType() )
    {
    case APPSHARE_AVAILABLE:
      listener.appshareAvailable( this );
      break;
    case HOST_PRESENT:
      listener.currentHostChanged( this );
      break;
    case HOSTS_LOCALE:
      listener.hostLocaleChanged( this );
      break;
    case DRIVE_PERMISSION_CHANGED:
      listener.controlPermissionChanged( this );
      break;
    }
  }

  /**
   * Returns whether the AppShare library is loaded or not.
   */
  public boolean isLibraryLoaded()
  {
    return Library_Loaded;
  }
  /**
   * Returns whether remote control is available or not.
   */
  public boolean isRemoteControlAvailable()
  {
    return Drive_Enabled;
  }
  /**
   * Returns whether sharing is available or not.
   * 
   */
  public boolean isSharingAvailable()
  {
    return Host_Enabled;
  }
  /**
   * Returns whether viewing is available or not.
   */
  public boolean isViewerAvailable()
  {
    return Viewer_Enabled;
  }
  /**
   * Returns whether remote control is allowed.
   */
  public boolean allowedToRemoteControl()
  {
    return Allowed_To_Drive;
  }
  /**
   * Returns whether the host is present or not.
   */
  public boolean isHostPresent()
  {
    return Host_Is_Present;
  }
  /**
   * Returns vector of IME actions.
   */
  public Vector getIMEActionList()
  {
    return IME_Action_List;
  }
  /**
   * Returns locale id of the host.
   */
  public int getHostLocaleId()
  {
    return Host_Locale_Id;
  }

  /**
   * Drive permission value
   */
  public static final int DRIVE_PERMISSION_CHANGED = 4;
  /**
   * Host's current locale
   */
  public static final int HOSTS_LOCALE = 3;
  /**
   * Specify whether the host is present or not.
   */
  public static final int HOST_PRESENT = 2;
  /**
   * Application sharing availability
   */
  public static final int APPSHARE_AVAILABLE = 1;

  public AppShareEvent( boolean typedValue, int state, Object errorObject )
  {
    super(state, errorObject);
    // One boolean serves two meanings. For HOST_PRESENT it is host presence, and for any other
    // state it is drive permission, so APPSHARE_AVAILABLE must use the four-flag constructor
    // instead.
    if (HOST_PRESENT == state)
    {
      Host_Is_Present = typedValue;
    }
    else
    {
      Allowed_To_Drive = typedValue;
    }
  }
  /**
   * Used for HOSTS_LOCALE. The vector is stored as given and may be null.
   */
  public AppShareEvent( int integerValue, Vector vector, int state, Object errorObject )
  {
    super(state, errorObject);
    Host_Locale_Id = integerValue;
    IME_Action_List = vector;
  }
  /**
   * Note the argument order: viewer, host, remote control, library, which differs from the field
   * order.
   */
  public AppShareEvent(boolean viewerAvailable, boolean hostAvailable, boolean remoteControlAllowed, boolean libraryLoaded, int state, Object errorObject)
  {
    super(state, errorObject);
    Host_Enabled = hostAvailable;
    Viewer_Enabled = viewerAvailable;
    Drive_Enabled = remoteControlAllowed;
    Library_Loaded = libraryLoaded;
  }

}
