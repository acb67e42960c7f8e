package com.pelrara.sametime.buddylist;

import java.util.Vector;

/**
 * A group of the user's own in a classic buddy list, holding its users (BLUser).
 */
public class PrivateGroup extends BLGroup
{
  private Vector m_users;

  public PrivateGroup(String blId, String name, String desc, boolean open, Vector users)
  {
    super(blId, name, desc, open);
    // Null becomes an empty vector, so getUsersInGroup never returns null.
    m_users = users != null ? users : new Vector();
  }

  public Vector getUsersInGroup()
  {
    return m_users;
  }
}
