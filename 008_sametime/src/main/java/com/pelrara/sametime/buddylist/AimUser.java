package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;

/** A buddy list user of the AOL server type; it has a user id but no community id. */
public class AimUser implements BLUser
{
  private String m_id;
  private String m_name;
  private String m_desc;
  private String m_nickName;

  public AimUser(String id, String name, String desc, String nickName)
  {
    m_id = id;
    m_name = name;
    m_desc = desc;
    m_nickName = nickName;
  }

  public String getBLId()
  {
    return m_id;
  }

  /**
   * Always null, because this user has no community id. Callers must identify it by getBLId
   * instead.
   */
  public STId getId()
  {
    return null;
  }

  public String getName()
  {
    return m_name;
  }

  public String getNickName()
  {
    return m_nickName;
  }
}
