package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlCommunity;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes an XML buddy list in the form XmlBuddyListParser reads: a "buddylist" element holding
 * its "community" configurations and its root "group" elements; a private group holds its
 * "person" elements and its sub-groups.
 */
public class XmlBuddyListWriter
{
  /**
   * Holds no state and each call builds its own generator, so one instance serves all callers.
   */
  private static XmlBuddyListWriter instance = new XmlBuddyListWriter();

  private XmlBuddyListWriter()
  {
  }

  public static XmlBuddyListWriter getInstance()
  {
    return instance;
  }

  /** Writes the list as UTF-8 to the stream, indenting each level by the given spaces. */
  public void writeBuddyList(XmlBuddyList buddyList, int indent, OutputStream out) throws IOException
  {
    // Encodes as UTF-8 to match the declaration XmlGenerator writes. The writer is flushed, not
    // closed, so the caller's stream stays open.
    Writer writer = new OutputStreamWriter(out, "UTF8");
    write(buddyList, indent, writer);
    writer.flush();
  }

  /** The list as XML text, or null if it cannot be written. */
  public String getBuddyListAsString(XmlBuddyList buddyList, int indent)
  {
    StringWriter writer = new StringWriter();
    try
    {
      write(buddyList, indent, writer);
    }
    catch (IOException e)
    {
      // Null tells the caller the text could not be written.
      return null;
    }
    return writer.toString();
  }

  private void write(XmlBuddyList buddyList, int indent, Writer writer) throws IOException
  {
    XmlGenerator generator = new XmlGenerator(writer, indent, true);
    XmlAttribs attribs = new XmlAttribs();
    // Only XmlBuddyListImpl carries version, lastUpdated and communities; other lists are written
    // with groups only. Null values are left out by the generator.
    if (buddyList instanceof XmlBuddyListImpl)
    {
      XmlBuddyListImpl impl = (XmlBuddyListImpl) buddyList;
      attribs.put("version", impl.getVersion());
      attribs.put("lastUpdated", impl.getLastUpdated());
    }
    // Left open so the root groups nest inside; closed by endElement at the end.
    generator.addElement("buddylist", attribs, false);
    if (buddyList instanceof XmlBuddyListImpl)
    {
      for (Iterator i = ((XmlBuddyListImpl) buddyList).getCommunityConfigs().iterator(); i.hasNext();)
      {
        XmlCommunity c = (XmlCommunity) i.next();
        XmlAttribs ca = new XmlAttribs();
        ca.put("id", c.getId());
        ca.put("name", c.getName());
        ca.put("providerId", c.getProviderId());
        ca.put("host", c.getHost());
        ca.put("port", String.valueOf(c.getPort()));
        ca.put("userId", c.getUserId());
        ca.put("username", c.getUsername());
        generator.addElement("community", ca, true);
      }
    }
    XmlGroup[] groups = buddyList.getRootGroups();
    for (int i = 0; i < groups.length; i++)
    {
      writeGroup(generator, groups[i]);
    }
    generator.endElement("buddylist");
  }

  private void writeGroup(XmlGenerator generator, XmlGroup group) throws IOException
  {
    XmlAttribs attribs = new XmlAttribs();
    attribs.put("type", group.getType());
    // Only nestable groups get children and a closing tag. Any other group is written as an empty
    // element.
    boolean nested = group instanceof XmlBaseNestableGroup;
    if (group instanceof XmlBaseGroup)
    {
      XmlBaseGroup base = (XmlBaseGroup) group;
      // Description and uimCommunityId are written here because the parser reads them back.
      attribs.put("id", base.id);
      attribs.put("name", base.getName());
      attribs.put("description", base.getDescription());
      attribs.put("uimCommunityId", base.getUimCommunityId());
    }
    else
    {
      attribs.put("id", group.getId());
      attribs.put("name", group.getName());
    }
    // "true" or "false", which the parser reads with Boolean.valueOf.
    attribs.put("expanded", String.valueOf(group.isExpanded()));
    generator.addElement("group", attribs, !nested);
    if (nested)
    {
      XmlBaseNestableGroup ng = (XmlBaseNestableGroup) group;
      // Persons are written before sub-groups; the parser accepts either order.
      XmlPerson[] persons = ng.getPersons();
      for (int i = 0; i < persons.length; i++)
      {
        XmlAttribs pa = new XmlAttribs();
        pa.put("id", persons[i].getContactId());
        pa.put("external", String.valueOf(persons[i].isExternal()));
        pa.put("displayName", persons[i].getDisplayName());
        pa.put("gatewayCommunity", persons[i].getGatewayCommunity());
        // Only XmlPersonImpl carries uimCommunityId; other persons omit it.
        if (persons[i] instanceof XmlPersonImpl)
          pa.put("uimCommunityId", ((XmlPersonImpl) persons[i]).getUimCommunityId());
        generator.addElement("person", pa, true);
      }
      XmlGroup[] subGroups = ng.getSubGroups();
      for (int i = 0; i < subGroups.length; i++)
      {
        writeGroup(generator, subGroups[i]);
      }
      // Matches the open start tag written above, keeping the generator's depth balanced.
      generator.endElement("group");
    }
  }
}
