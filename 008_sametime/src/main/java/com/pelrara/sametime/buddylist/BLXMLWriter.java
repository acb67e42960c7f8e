package com.pelrara.sametime.buddylist;

import java.util.Vector;

/**
 * Writes a buddy list as XML into a buffer: the communities first, then each group with its
 * users, which refer to their community by id. BLXMLParser reads the same layout.
 */
class BLXMLWriter
{
  /**
   * The caller owns the buffer; these methods only append to it. Call startDocument, then
   * addCommunities, then startGroup, addUser and endGroup for each group, then endDocument.
   */
  private StringBuffer m_buffer;

  BLXMLWriter(StringBuffer buffer)
  {
    m_buffer = buffer;
  }

  void startDocument()
  {
    m_buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><buddylist>");
  }

  void addCommunities(Vector communities)
  {
    for (int i = 0; i < communities.size(); i++)
    {
      BLCommunity community = (BLCommunity)communities.elementAt(i);
      m_buffer.append("<community id=\"").append(escape(community.m_Id))
        .append("\" type=\"").append(escape(community.m_serverType))
        .append("\" name=\"").append(escape(community.m_name)).append("\"/>");
    }
  }

  void startGroup(String id, String name, String type, String open)
  {
    // type and open are written unescaped, so pass plain values such as "public" or "true".
    m_buffer.append("<group id=\"").append(escape(id)).append("\" name=\"").append(escape(name))
      .append("\" type=\"").append(type).append("\" open=\"").append(open).append("\">");
  }

  void addUser(String communityId, String id, String name, String nickName)
  {
    m_buffer.append("<user community=\"").append(escape(communityId)).append("\" id=\"").append(escape(id))
      .append("\" name=\"").append(escape(name)).append("\" nick=\"").append(escape(nickName)).append("\"/>");
  }

  void endGroup()
  {
    m_buffer.append("</group>");
  }

  void endDocument()
  {
    m_buffer.append("</buddylist>");
  }

  private static String escape(String value)
  {
    // Null is written as an empty value.
    if (value == null)
      return "";
    // & is replaced first so the entities added after it are not escaped again. "<" becomes
    // "&lt;", not "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
