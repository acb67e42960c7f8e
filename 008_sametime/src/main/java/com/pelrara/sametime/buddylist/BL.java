package com.pelrara.sametime.buddylist;

import java.util.Vector;

/**
 * A buddy list in the classic form: its groups (BLGroup) in order.
 */
public class BL
{
  private Vector m_groups;

  public BL(Vector groups)
  {
    m_groups = groups;
  }

  /**
   * Returns the held vector itself, so changes to it change this list.
   */
  public Vector getblGroups()
  {
    return m_groups;
  }
}
