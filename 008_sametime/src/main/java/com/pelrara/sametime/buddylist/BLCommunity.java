package com.pelrara.sametime.buddylist;

/** A community the buddy list's users belong to: its id in the list, server type and name. */
class BLCommunity
{
  /**
   * Package-visible fields; BLXMLWriter reads them directly.
   */
  String m_Id;
  String m_serverType;
  String m_name;

  BLCommunity(String id, String serverType, String name)
  {
    m_Id = id;
    m_serverType = serverType;
    m_name = name;
  }
}
