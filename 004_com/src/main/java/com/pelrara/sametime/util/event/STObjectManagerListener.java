/*
 * Receives object-added and object-removed notifications, which STObjectManagerEvent.deliver picks
 * by the event's type code.
 */
package com.pelrara.sametime.util.event;

import java.util.EventListener;

public interface STObjectManagerListener
  extends EventListener
{
  public abstract void objectAdded(STObjectManagerEvent event);

  public abstract void objectRemoved(STObjectManagerEvent event);
}
