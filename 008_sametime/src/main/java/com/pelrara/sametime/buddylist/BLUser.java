package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;

/**
 * A user of a classic buddy list.
 */
public interface BLUser
{
  public String getBLId();

  /**
   * May be null: AimUser has none. getBLId is the list key.
   */
  public STId getId();

  public String getName();

  public String getNickName();
}
