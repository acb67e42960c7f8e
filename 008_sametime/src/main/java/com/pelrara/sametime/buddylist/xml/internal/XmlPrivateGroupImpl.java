package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

/**
 * A private group: persons and nested sub-groups of the user's own.
 */
public class XmlPrivateGroupImpl extends XmlBaseNestableGroup implements XmlPrivateGroup
{
  public XmlPrivateGroupImpl(String id)
  {
    super(id);
    // Fixes the type, so isPrivateGroup holds for every instance.
    this.type = XmlGroupUtil.PRIVATE;
  }

  public String getType()
  {
    return type;
  }
}
