/*
 * Contract for a group that holds people and further groups, with sub-group lookups by object or
 * id, an optional recursive search, and adds of one group, one at an index or several at once,
 * each reporting a boolean result.
 */
package com.pelrara.sametime.buddylist.xml;

import java.util.ArrayList;

public interface XmlNestableGroup extends XmlGroup
{

  public XmlGroup[] getSubGroups();

  public int getPersonCount();

  public XmlPerson[] getPersons();

  public XmlPerson[] getAllPersons();

  public boolean containsSubGroup(XmlGroup subGroup);

  public boolean containsSubGroup(XmlGroup subGroup, boolean recurse);

  public boolean containsSubGroup(String subGroupId);

  public boolean addSubGroup(XmlGroup subGroup);

  public boolean addSubGroup(XmlGroup subGroup, int index);

  public boolean addSubGroups(XmlGroup[] sg);

  public boolean removeSubGroup(XmlGroup subGroup);

  public ArrayList getSubGroupsAsList();

}
