package com.pelrara.sametime.buddylist.xml;

/**
 * One group of an XML buddy list. Its type is "private", "public" or "external".
 */
public interface XmlGroup
{
  public String getId();

  public String getName();

  public void setName(String name);

  /**
   * XmlBuddyListParser builds a private group only for XmlGroupUtil.PRIVATE, and a public group
   * for any other type.
   */
  public String getType();

  public boolean isExpanded();

  public void setExpanded(boolean expand);

  public XmlGroup getParentGroup();

  public String getNestedPath();
}
