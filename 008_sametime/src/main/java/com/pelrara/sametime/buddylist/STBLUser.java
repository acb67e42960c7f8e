package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/** A community user in a buddy list. */
public class STBLUser extends STUser implements BLUser
{
  public STBLUser(STId id, String name, String desc, String nickName)
  {
    super(id, name, desc, nickName);
  }

  public String getBLId()
  {
    // The list id is the id part of the user's STId.
    return getId().getId();
  }
}
