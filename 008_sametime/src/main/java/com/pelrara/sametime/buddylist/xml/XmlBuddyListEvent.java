package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of the XML buddy list service: a list retrieved (3) or stored (7), a retrieval (4) or
 * store (8) failed with a reason, the stored list changed (107), the service went down (101) or
 * up (102).
 */
public class XmlBuddyListEvent extends STEvent
{
  /**
   * Null unless made with the list constructor.
   */
  private XmlBuddyList buddyList;
  /**
   * 0 unless made with the reason constructor.
   */
  private int reason;

  public XmlBuddyListEvent(Object source, int id)
  {
    super(source, id);
  }

  public XmlBuddyListEvent(Object source, int id, int reason)
  {
    super(source, id);
    this.reason = reason;
  }

  public XmlBuddyListEvent(Object source, int id, XmlBuddyList buddyList)
  {
    super(source, id);
    this.buddyList = buddyList;
  }

  public XmlBuddyList getBuddyList()
  {
    return buddyList;
  }

  public int getReason()
  {
    return reason;
  }
}
