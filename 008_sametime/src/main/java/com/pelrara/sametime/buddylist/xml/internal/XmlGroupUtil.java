package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

/**
 * Tells the group types apart and makes new groups of a type.
 */
public class XmlGroupUtil
{
  public static final String PRIVATE = "private";
  public static final String PUBLIC = "public";
  public static final String EXTERNAL = "external";

  /**
   * Only static helpers; never instantiated.
   */
  private XmlGroupUtil()
  {
  }

  public static boolean isPrivateGroup(XmlGroup group)
  {
    // The constant is compared first, so a group whose type is null gives false instead of
    // throwing.
    return PRIVATE.equals(group.getType());
  }

  public static boolean isPublicGroup(XmlGroup group)
  {
    return PUBLIC.equals(group.getType());
  }

  public static boolean isExternalGroup(XmlGroup group)
  {
    return EXTERNAL.equals(group.getType());
  }

  /**
   * A new group of the type ("private", "public" or "external") with the id; public and external
   * groups belong to the given UIM community.
   */
  public static XmlGroup getGroup(String type, String id, String uimCommunityId)
  {
    if (PRIVATE.equals(type))
    {
      return getNewPrivateGroup(id);
    }
    // Every type other than "private" lands here, even an unknown one, and is kept as given. The
    // name starts as the id, the edition is empty and the group counts as in the default
    // community.
    return new XmlPublicGroupImpl(id, "", type, uimCommunityId, true);
  }

  public static XmlPrivateGroup getNewPrivateGroup(String id)
  {
    XmlPrivateGroupImpl group = new XmlPrivateGroupImpl(id);
    // A new private group is named after its id until it is renamed.
    group.setName(id);
    return group;
  }
}
