package com.pelrara.sametime.buddylist;

/**
 * A group of a classic buddy list: its id in the list, name, description and whether it is shown
 * open.
 */
public abstract class BLGroup
{
  private String m_blId;
  private String m_name;
  private String m_desc;
  private boolean m_open;

  /**
   * Subclassed by PrivateGroup and PublicGroup. As BLXMLParser sets it, open is true only for the
   * attribute value "true".
   */
  protected BLGroup(String blId, String name, String desc, boolean open)
  {
    m_blId = blId;
    m_name = name;
    m_desc = desc;
    m_open = open;
  }

  public String getBLId()
  {
    return m_blId;
  }

  public String getName()
  {
    return m_name;
  }

  public String getDesc()
  {
    return m_desc;
  }

  public boolean getGroupOpenStatus()
  {
    return m_open;
  }
}
