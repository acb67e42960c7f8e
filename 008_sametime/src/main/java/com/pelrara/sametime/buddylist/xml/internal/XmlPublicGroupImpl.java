package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.core.types.STGroup;

/**
 * A public ("public") or external ("external") group: it stands for a group of the directory,
 * so its id is the directory's group id and it holds no persons of its own.
 */
public class XmlPublicGroupImpl extends XmlBaseGroup implements XmlPublicGroup
{
  protected String edition;

  public XmlPublicGroupImpl(String id, String edition, String type, String uimCommunityId,
      boolean belongsToDefaultCommunity)
  {
    super(id);
    // The name starts as the id; the STGroup constructor overwrites it with the directory's name.
    this.name = id;
    this.edition = edition;
    // Not checked; getGroup passes any non-private type through unchanged.
    this.type = type;
    this.uimCommunityId = uimCommunityId;
    this.belongsToDefaultCommunity = belongsToDefaultCommunity;
  }

  public XmlPublicGroupImpl(STGroup group, String uimCommunityId, boolean belongsToDefaultCommunity)
  {
    // A group built from an STGroup is always public with an empty edition.
    this(group.getId().getId(), "", XmlGroupUtil.PUBLIC, uimCommunityId, belongsToDefaultCommunity);
    this.name = group.getName();
    this.description = group.getDesc();
  }

  /** The directory group id, not the path of names. */
  public String getId()
  {
    return id;
  }

  public String getType()
  {
    return type;
  }
}
