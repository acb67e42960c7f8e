package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML that BLXMLWriter writes into the list of groups m_groupsList. The communities are
 * registered with the service, so users are filed under their community's name.
 */
class BLXMLParser
{
  Vector m_groupsList = new Vector();
  private BLServiceImpl m_service;

  BLXMLParser(BLServiceImpl service)
  {
    m_service = service;
  }

  /**
   * If parsing fails, the stack trace is printed and m_groupsList is left as it was; nothing is
   * thrown. A second call appends to the same list.
   */
  void InitXmlParser(String xml)
  {
    Element root;
    try
    {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    // Communities are registered first, because each user below looks up its community's name by
    // the id registered here.
    NodeList communities = root.getElementsByTagName("community");
    for (int i = 0; i < communities.getLength(); i++)
    {
      Element community = (Element)communities.item(i);
      String type = community.getAttribute("type");
      // "sametime" becomes "1" and "aol" becomes "2". Any other or missing type becomes "3".
      m_service.addCommunity(community.getAttribute("id"),
        type.equals("sametime") ? "1" : type.equals("aol") ? "2" : "3", community.getAttribute("name"));
    }
    NodeList groups = root.getElementsByTagName("group");
    for (int i = 0; i < groups.getLength(); i++)
    {
      Element group = (Element)groups.item(i);
      String id = group.getAttribute("id");
      String name = group.getAttribute("name");
      // Open only for exactly "true".
      boolean open = group.getAttribute("open").equals("true");
      // A public group takes the logged-in user's community name, and any user elements inside it
      // are not read.
      if (group.getAttribute("type").equals("public"))
      {
        m_groupsList.addElement(new PublicGroup(new STId(id,
          m_service.m_commService.getLogin().getMyUserInstance().getCommunityName()), name, "", open));
        continue;
      }
      Vector users = new Vector();
      // Matches user elements at any depth below this group.
      NodeList userNodes = group.getElementsByTagName("user");
      for (int j = 0; j < userNodes.getLength(); j++)
      {
        Element user = (Element)userNodes.item(j);
        String communityName = m_service.getCommunityName(user.getAttribute("community"));
        if ("aol".equals(m_service.getCommunityServerType(communityName)))
          users.addElement(new AimUser(user.getAttribute("id"), user.getAttribute("name"), "", user.getAttribute("nick")));
        else
          users.addElement(new STBLUser(new STId(user.getAttribute("id"), communityName),
            user.getAttribute("name"), "", user.getAttribute("nick")));
      }
      m_groupsList.addElement(new PrivateGroup(id, name, "", open, users));
    }
  }
}
