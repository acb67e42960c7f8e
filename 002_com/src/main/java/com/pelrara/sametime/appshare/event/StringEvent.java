package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.TypedValue;

/**
 * This class delivers a string event.
 *
 * @see StringEventListener
 *
 */
public class StringEvent
  extends TypedValue
{

  private String value = null;

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////
  /**
   * This method invokes the appropriate method of the listener
   * to handle the event.
   */
  public void deliver( StringEventListener listener )
  {
    // Only TYPE_STRING is delivered; any other type reaches no listener method.
    switch( getType() )
    {
    case TYPE_STRING:
      listener.stringReceived( this );
      break;
    }
  }

  public String getValue()
  {
    return value;
  }

  public static final int TYPE_STRING = 1;

  public StringEvent( int state, String value, Object errorObject )
  {
    super(state, errorObject);
    // The value may be null.
    this.value = value;
  }

}
