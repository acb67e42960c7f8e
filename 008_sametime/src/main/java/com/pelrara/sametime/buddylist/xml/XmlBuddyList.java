package com.pelrara.sametime.buddylist.xml;

import java.util.List;

/**
 * A buddy list: root groups holding sub-groups and persons.
 */
public interface XmlBuddyList
{
  public void addRootGroup(XmlGroup group);

  public void removeRootGroup(XmlGroup group);

  /**
   * XmlBuddyListWriter writes the root groups in the order of this array.
   */
  public XmlGroup[] getRootGroups();

  public List getRootGroupsAsList();

  public void resetRootGroups(XmlGroup[] groups);
}
