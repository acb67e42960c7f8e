package com.pelrara.sametime.buddylist.xml;

/**
 * A group of the user's own, holding persons and sub-groups.
 */
public interface XmlPrivateGroup extends XmlNestableGroup
{
  /**
   * The writer writes a group's persons before its sub-groups.
   */
  public boolean addPerson(XmlPerson person);

  public boolean containsPerson(XmlPerson person);

  public boolean removePerson(XmlPerson person);
}
