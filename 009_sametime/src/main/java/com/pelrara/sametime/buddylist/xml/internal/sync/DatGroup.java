package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One group line of a .dat file, built either by parsing a "G" line or by wrapping an XmlGroup for
 * export.
 */
class DatGroup extends DatItem
{
   private XmlGroup  group;
   private String parentGroupName;

   
   /* Wraps an existing XmlGroup
    */
   protected DatGroup(XmlGroup newGroup)
   {
      group = newGroup;
   }
   

   /* A convenience method to get a DatGroup from a line of the file
    */
   protected DatGroup (String fileLine, String defaultUimCommunityId)
   {
      parseGroupLine(fileLine, defaultUimCommunityId);
   }

   protected void parseGroupLine(String fileLine, String defaultUimCommunityId)
   {
      XmlGroup grp;
      StringTokenizer st = new StringTokenizer(fileLine, " ");

      // With fewer than three tokens, group stays null. The caller's getGroup().getName() then
      // throws, and parseDatFile catches and skips that line.
      if (st.countTokens() < 3)
      {
          return; // TO DO: Should validate
      }
      
      st.nextToken(); //the G not needed
      // ';' stands for a space inside tokens. The last character of this token is the type. For
      // example, "my;grp2" gives id "my grp" and type '2'.
      String tmpStr = st.nextToken().replace(';', ' ');
      char type = tmpStr.charAt(tmpStr.length() -1);
      String groupID = tmpStr.substring(0,tmpStr.length() -1);
      String groupName = st.nextToken().replace(';', ' '); // to do: keep ';' and pass it through as a param in set name.
      if (groupID.indexOf("$ICTNESTED$") > -1)
      {
      // if blId contains $ICTNESTED$ replace it. Nested names use ::
         groupID = groupID.replaceAll("\\$ICTNESTED\\$", "::");
         // A nested id overrides the name token, so that the "::" path drives the parent lookup
         // below.
         groupName = groupID;
         
      }
      // With no state token the group is open. Any token other than "O" (ignoring case) means
      // closed.
      boolean isExpanded = true;
      
      // if we have more tokens, get the expanded/closed status
      if (st.hasMoreTokens())
      {
         if ("O".equalsIgnoreCase(st.nextToken().trim()))
            isExpanded = true;
         else 
            isExpanded = false;
      }
      
      // create the proper gen object
      if (type == '3')
      {
         grp = XmlGroupUtil.getGroup("public", groupID, defaultUimCommunityId);
      }
      else
      {
         // A "$ICTDYN$" prefix marks an external group, and the prefix is stripped from its id.
         if (groupID.startsWith("$ICTDYN$"))
           grp = XmlGroupUtil.getGroup("external", groupID.substring("$ICTDYN$".length()), defaultUimCommunityId);
         else
            grp = XmlGroupUtil.getNewPrivateGroup(groupID);
      }
      
      if (groupName.indexOf("::") > -1)
      {
         String pName = null;
         String[] parents = groupName.split("::");
         // There is a parent group
         if (parents.length >= 2)
         {
            // Get the name preceding the last ::
            pName = parents[parents.length - 2];
            // Get the last group name without the parent
            groupName = parents[parents.length - 1];
         }
         parentGroupName = pName;            
      }
      
      grp.setName(groupName);
      grp.setExpanded(isExpanded);
      
      group = grp;
   }
   
   /* XML code does not build parent/child relationships as we import lists.
    * We need the name so we know we correctly place subgroups. 
    */
   protected String getParentGroupName()
   {
      return parentGroupName;
   }

   protected XmlGroup getGroup()
   {
      return group;
   }
   

   /** Constructs the string to place in a grp.dat file of this object. Does NOT construct sub directory info.
    * @return A string to place in a grp.dat file that is similar to the following
    * G sample_group2 sample_group O
    */
    @Override
    protected String getFileEntry()
    {
       String name = getName();
       StringBuffer sb = new StringBuffer();
       sb.append("G ");
       sb.append(getId());
       // type suffix: 2 for private or external groups, 3 for public groups
       if ( XmlGroupUtil.isPrivateGroup(group) || XmlGroupUtil.isExternalGroup(group))
          sb.append(2);
       else
          sb.append(3);
       sb.append(' ');
       sb.append(name);
       sb.append(' ');
       if (group.isExpanded())
          sb.append('O');   // "O" for open.
       else
          sb.append('C');   // "C" for close.    
       return sb.toString();
    }

   private String getName(XmlGroup theGroup)
   {
       StringBuffer name = new StringBuffer(); 
       XmlGroup parent = theGroup.getParentGroup();
       if (parent != null)
       {
           name.append(getName(parent));
           name.append("::");
       }
       String groupName = theGroup.getName();
       // getName returns the full "::" path from the root group down to this group.
       name.append(tokenize(groupName));
       return name.toString();
   }

   private String getName()
   {
       return getName(group);
   }
   
   /* The ID is used to make the file entries: the id of a public group,
    * otherwise the full nested group name.
    */
   private String getId()
   {
      String id = null;
      
      if (XmlGroupUtil.isPublicGroup(group))
         id = ((XmlPublicGroup)group).getId();
      else
      {
         id = getName(group);
         if (XmlGroupUtil.isExternalGroup(group))
            id = "$ICTDYN$" + id;
      }
      // For non-public groups, the id written is the full path name, not the group's own id;
      // external ones carry the "$ICTDYN$" prefix so they are read back as external groups.
      return tokenize(id);
   }

   protected List getSubGroups()
   {
      List subGroups = new ArrayList();
      if (XmlGroupUtil.isPrivateGroup(group))
      {
          XmlPrivateGroup pg = (XmlPrivateGroup)group;
          XmlGroup[] children = pg.getSubGroups();
          for (int i=0; i < children.length; i++)
              subGroups.add(new DatGroup(children[i]));
      }
      return subGroups;
   }
   
   protected List getMembers()
   {
      // Assumes the group is nestable. The only caller does not call this for public groups.
      XmlPerson[] children = ((XmlNestableGroup)group).getPersons();
      List members = new ArrayList(children.length);
      for (int i=0; i < children.length; i++)
          members.add(new DatUser(children[i]));
      
      return members;
   }
       
}
