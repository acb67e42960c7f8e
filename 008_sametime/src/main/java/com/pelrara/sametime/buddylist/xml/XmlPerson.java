package com.pelrara.sametime.buddylist.xml;

/**
 * One person of a private group of an XML buddy list.
 */
public interface XmlPerson
{
  public String getContactId();

  /**
   * Written and read back as the "external" attribute by the XML writer and parser.
   */
  public boolean isExternal();

  public String getDisplayName();

  public void setDisplayName(String displayName);

  public String getGatewayCommunity();
}
