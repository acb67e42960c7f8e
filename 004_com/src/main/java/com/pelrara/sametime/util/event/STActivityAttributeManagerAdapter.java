/*
 * No-op base for the listener, so subclasses override only the callbacks they need.
 */
package com.pelrara.sametime.util.event;

public abstract class STActivityAttributeManagerAdapter
  implements STActivityAttributeManagerListener
{
  public void attributesCompleted(STActivityAttributeManagerEvent attributemanagerevent)
  {
  }
}
