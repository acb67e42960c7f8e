package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlCommunity;
import com.pelrara.sametime.buddylist.xml.XmlGroup;

import java.util.ArrayList;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML buddy list written by XmlBuddyListWriter. A document that cannot be read gives a
 * list marked as failed to parse, holding what was read before the fault.
 */
public class XmlBuddyListParser extends DefaultHandler
{
  private static final Logger logger = Logger.getLogger("com.pelrara.sametime.buddylist.xml");

  private XmlBuddyListImpl buddyList;
  private ArrayList communities = new ArrayList();
  /**
   * Open groups, innermost on top. New persons and sub-groups go into the top group; an empty
   * stack means root level.
   */
  private Stack groups = new Stack();

  public XmlBuddyListParser(String sessionName)
  {
    buddyList = new XmlBuddyListImpl(sessionName);
  }

  public void parse(InputSource source)
  {
    try
    {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Neither external entities nor external DTDs are loaded, so the parse reads only the given
      // source.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      spf.newSAXParser().parse(source, this);
    }
    catch (Exception e)
    {
      // Any failure, including an unsupported feature, marks the list failed. Groups read before
      // the fault stay in it.
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, e.getMessage(), e);
      buddyList.setFailedParse(true);
    }
  }

  public XmlBuddyListImpl getBuddyList()
  {
    return buddyList;
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    if (qName.equals("buddylist"))
    {
      // Null when the attribute is absent.
      buddyList.setVersion(atts.getValue("version"));
      buddyList.setLastUpdated(atts.getValue("lastUpdated"));
    }
    else if (qName.equals("community"))
    {
      XmlCommunity c = new XmlCommunity();
      c.setId(atts.getValue("id"));
      c.setName(atts.getValue("name"));
      c.setProviderId(atts.getValue("providerId"));
      c.setHost(atts.getValue("host"));
      // A non-numeric port throws, which ends the parse and marks the list failed.
      if (atts.getValue("port") != null)
        c.setPort(Integer.parseInt(atts.getValue("port")));
      c.setUserId(atts.getValue("userId"));
      c.setUsername(atts.getValue("username"));
      communities.add(c);
    }
    else if (qName.equals("group"))
    {
      // the communities come first, so the default community is known before groups are added
      if (groups.isEmpty() && buddyList.getCommunityConfigs().isEmpty() && !communities.isEmpty())
        buddyList.setCommunityConfigs(communities);
      String type = atts.getValue("type");
      XmlBaseGroup group;
      // Any type other than private gives a public group.
      if (XmlGroupUtil.PRIVATE.equals(type))
        group = new XmlPrivateGroupImpl(atts.getValue("id"));
      else
        group = new XmlPublicGroupImpl(atts.getValue("id"), "", type, null, true);
      group.setName(atts.getValue("name"));
      group.setDescription(atts.getValue("description"));
      group.uimCommunityId = atts.getValue("uimCommunityId");
      // False when the attribute is missing or anything but "true", case-insensitively.
      group.setExpanded(Boolean.valueOf(atts.getValue("expanded")).booleanValue());
      // A sub-group's enclosing group must be nestable. Otherwise the cast throws and the parse is
      // marked failed.
      if (groups.isEmpty())
        buddyList.addRootGroup(group);
      else
        ((XmlBaseNestableGroup) groups.peek()).addSubGroup(group);
      // Every group is pushed, so each end tag's pop matches its start.
      groups.push(group);
    }
    else if (qName.equals("person") && !groups.isEmpty())
    {
      // Reached only inside a group; a person at root level is ignored.
      XmlPersonImpl person = new XmlPersonImpl(atts.getValue("id"),
          Boolean.valueOf(atts.getValue("external")).booleanValue(), atts.getValue("gatewayCommunity"), "",
          atts.getValue("uimCommunityId"), null);
      person.setDisplayName(atts.getValue("displayName"));
      ((XmlBaseGroup) groups.peek()).addPerson(person);
    }
  }

  public void endElement(String uri, String localName, String qName)
  {
    // Communities are also set at the end, for a list that has communities but no groups.
    if (qName.equals("group"))
      groups.pop();
    else if (qName.equals("buddylist") && buddyList.getCommunityConfigs().isEmpty() && !communities.isEmpty())
      buddyList.setCommunityConfigs(communities);
  }
}
