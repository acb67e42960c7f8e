package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlPerson;

/**
 * A person of an XML buddy list. Two persons are equal when they have the same contact id and
 * are both external or both not.
 */
public class XmlPersonImpl implements XmlPerson, Cloneable
{
  private String contactId;
  private boolean external;
  private String gatewayCommunity;
  private String edition;
  private String displayName;
  private String uimCommunityId;
  private String sessionName;

  /**
   * The display name is not set here and stays null until setDisplayName.
   */
  public XmlPersonImpl(String contactId, boolean external, String gatewayCommunity, String edition,
      String uimCommunityId, String sessionName)
  {
    this.contactId = contactId;
    this.external = external;
    this.gatewayCommunity = gatewayCommunity;
    this.edition = edition;
    this.uimCommunityId = uimCommunityId;
    this.sessionName = sessionName;
  }

  public String getContactId()
  {
    return contactId;
  }

  public boolean isExternal()
  {
    return external;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public String getGatewayCommunity()
  {
    return gatewayCommunity;
  }

  public String getUimCommunityId()
  {
    return uimCommunityId;
  }

  public void setUimCommunityId(String uimCommunityId)
  {
    this.uimCommunityId = uimCommunityId;
  }

  public boolean equals(Object obj)
  {
    // Also false for null, so null never reaches the field access below.
    if (!(obj instanceof XmlPersonImpl))
      return false;
    XmlPersonImpl other = (XmlPersonImpl) obj;
    // String.valueOf turns a null id into "null". So two persons with null ids are equal when the
    // external flag matches, and a null id equals the text "null".
    return external == other.external && String.valueOf(contactId).equals(String.valueOf(other.contactId));
  }

  public int hashCode()
  {
    // Only the id is hashed. Persons differing just in the external flag collide but stay unequal,
    // and equal persons always hash alike.
    return String.valueOf(contactId).hashCode();
  }

  public String toString()
  {
    return contactId;
  }
}
