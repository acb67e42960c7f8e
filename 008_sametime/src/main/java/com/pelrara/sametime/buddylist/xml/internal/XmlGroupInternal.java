package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;

/**
 * The side of a group that only the buddy list code uses.
 */
public interface XmlGroupInternal extends XmlGroup
{
  /**
   * Equality against another group, given a UIM community id; see the implementing classes for
   * what takes part.
   */
  public boolean equalsByUimCommunity(Object obj, String aUimCommunityId);
}
