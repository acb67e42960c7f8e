/*
 * Event reporting that an object was added or removed, carrying the object's name and the object
 * itself; deliver maps the type code to the matching listener method.
 */
package com.pelrara.sametime.util.event;

import com.pelrara.sametime.util.STEvent;

public class STObjectManagerEvent extends STEvent
{
  public static final int OBJECT_ADDED = 1;
  public static final int OBJECT_REMOVED = 2;
  private String Object_Name = null;

  private Object Object = null;

  /**
   * Stores the name and object through the protected setters; neither is checked, so either may be
   * null.
   */
  public STObjectManagerEvent(int type, String objectName, Object object, Object source)
  {
    super(type, source);

    setObjectName(objectName);
    setObject(object);
  }

  protected void setObjectName(String objectName)
  {
    this.Object_Name = objectName;
  }

  public String getObjectName()
  {
    return this.Object_Name;
  }

  protected void setObject(Object object)
  {
    this.Object = object;
  }

  public Object getObject()
  {
    return this.Object;
  }

  /**
   * Type 1 calls objectAdded and type 2 calls objectRemoved; any other code invokes nothing.
   */
  public void deliver(STObjectManagerListener l)
  {
    switch (getType()) { 
    case 1:
      l.objectAdded(this);
      return;
    case 2:
      l.objectRemoved(this);
      return; 
    }
  }
}
