/*
 * Event whose type code deliver uses to pick the listener callback.
 */
package com.pelrara.sametime.util.event;

import com.pelrara.sametime.util.STEvent;

public class STActivityAttributeManagerEvent extends STEvent
{
  public static final int ATTRIBUTES_COMPLETED = 1;

  public STActivityAttributeManagerEvent(int type, Object source)
  {
    super(type, source);
  }

  /**
   * Only type 1 (ATTRIBUTES_COMPLETED) reaches the listener; any other type calls nothing.
   */
  public void deliver(STActivityAttributeManagerListener l)
  {
    switch (getType())
    {
    case 1:
        l.attributesCompleted(this);
        break;
    }
  }
}
