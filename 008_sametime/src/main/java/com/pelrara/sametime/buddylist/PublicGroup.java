package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;

/**
 * A directory group in a classic buddy list; its list id is the directory group's id.
 */
public class PublicGroup extends BLGroup
{
  private STId m_id;

  public PublicGroup(STId id, String name, String desc, boolean open)
  {
    // The list id comes from id, so id must not be null.
    super(id.getId(), name, desc, open);
    m_id = id;
  }

  public STId getId()
  {
    return m_id;
  }
}
