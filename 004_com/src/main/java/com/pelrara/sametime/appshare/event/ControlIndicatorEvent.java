/*
 * Reports a change in who controls the shared session. It carries the controller's initials
 * string, which is empty when nobody controls, and an optional state number.
 */
package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.STEvent;

public class ControlIndicatorEvent extends STEvent
{
  public static final int CONTROLLING_USER_CHANGED = 1;

  private String controllingUserString = null;
  /**
   * Stays -1 when the three-argument constructor is used. ControlIndicator passes the attribute's
   * leading digit, or 0 after a controller leaves.
   */
  private int _state = -1;

  public int getState() { return _state; }
  public void setState(int state) { _state = state; }

  public ControlIndicatorEvent(int id, String userThatHasControl, Object source)
  {
    super(id, source);
    controllingUserString = userThatHasControl;
  }

  public ControlIndicatorEvent(int id, String userThatHasControl, Object source, int state)
  {
    super(id, source);
    controllingUserString = userThatHasControl;
    _state = state;
  }

  public String getUserInControl()
  {
    return controllingUserString;
  }

  /**
   * Only CONTROLLING_USER_CHANGED is dispatched; any other id is dropped silently.
   */
  public void deliver(ControlIndicatorListener handler)
  {
    switch(getType())
    {
    case CONTROLLING_USER_CHANGED:
      handler.controllingUserChanged(this);
      break;
    }
  }
}
