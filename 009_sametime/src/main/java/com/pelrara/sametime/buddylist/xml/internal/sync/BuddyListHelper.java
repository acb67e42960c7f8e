package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.BL;
import com.pelrara.sametime.buddylist.BLGroup;
import com.pelrara.sametime.buddylist.BLUser;
import com.pelrara.sametime.buddylist.PrivateGroup;
import com.pelrara.sametime.buddylist.PublicGroup;
import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBaseGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListImpl;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;
import com.pelrara.sametime.buddylist.xml.internal.XmlPersonImpl;
import com.pelrara.sametime.core.types.STId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts buddy lists between the Sametime BL model, the XML model and the line-based .dat text
 * format. The .dat form is one "G" line per group followed by "U" lines for the people in it,
 * under a "Version=" header.
 */
public class BuddyListHelper
{
   private static final Logger logger = Logger.getLogger(BuddyListHelper.class.getPackage().getName()) ;
   protected static final String DAT_VERSION_STRING_312 = "3.1.2";
   protected static final String DAT_VERSION_STRING_313 = "3.1.3";
   private static BuddyListHelper helper;
   
   BuddyListHelper()
   {
      
   }
   
   /**
    * Lazy singleton with no synchronization. Two threads calling this at first use can each create
    * an instance; the class holds no state, so either one works.
    */
   public static BuddyListHelper getInstance()
   {
      if (helper == null)
         helper = new BuddyListHelper();
      return helper;
   }
   
   
   /** Create an XmlBuddyListModel that is equivalent to a BuddyListModel
    * @param theBlParam - the buddy list to be used to construct the XmlBuddyListModel
    * @return - an XmlBuddyListModel equivalent to the one passed in.
    */
   public XmlBuddyList createBuddyListModel(BL theBlParam, String myBLDB_uimCommunityId, String defaultUimCommunityId)
   {
      XmlBuddyListImpl xmlBL;
      xmlBL = new XmlBuddyListImpl(defaultUimCommunityId);

      // A null source gives an empty XML list that still carries the default community id.
      if (null == theBlParam)
         return xmlBL;
      
      // Two passes are needed. Every group must be converted and put in the map by name before any
      // parent lookup, because a child can come before its parent in the vector.
      Vector groups = theBlParam.getblGroups();
      // Put the Xml groups into a hashmap.
      HashMap xmlGroups = new HashMap(groups.size());
      ArrayList xmlGroupList = new ArrayList(groups.size());
      for (Iterator i = groups.iterator(); i.hasNext(); )
      {
         BLGroup g = (BLGroup)i.next();
         XmlGroup xmlGroup = getGroup(g, myBLDB_uimCommunityId, defaultUimCommunityId);
         xmlGroupList.add(xmlGroup);
         // Keyed by group name. A later group with the same name replaces the earlier one, so only
         // the last one can act as a parent. For nested private groups, getPrivateGroup has
         // already set the name to the full "a::b" path.
         xmlGroups.put(xmlGroup.getName(), xmlGroup);
      }

      // Process the imported groups and add them onto the xmlBL.
      for (Iterator i = xmlGroupList.iterator(); i.hasNext(); )
      {
         XmlGroup xmlG = (XmlGroup)i.next();
         // Each converted group is taken in source order, so every group is processed once even
         // when names repeat or nested private groups were stored under their "::" path.
         processImportedGroups(xmlG, xmlGroups, xmlBL);
      }
      return xmlBL;
   }
   
  
   /** makes the appropriate gentype of XmlGroup object, Private or Public.
    * Does not process any subgroups of the group. 
    * @param bl_Group The Sametime BLGroup object to create the XmlGroup object from.
    * @return the newly created XmlGroup (Private or Public).
    */
   private XmlGroup getGroup(BLGroup bl_Group, String myBLDB_uimCommunityId, String defaultUimCommunityId)
   {
      XmlGroup result = null;
      // Any other group type leaves the result null. The caller's getName() on it would then
      // throw.
      if (bl_Group instanceof PrivateGroup)
         result = getPrivateGroup ((PrivateGroup)bl_Group, myBLDB_uimCommunityId, defaultUimCommunityId);
      else if (bl_Group instanceof PublicGroup)
         result = getPublicGroup((PublicGroup)bl_Group, myBLDB_uimCommunityId);
      
      return result;               
   }

   private XmlPublicGroup getPublicGroup(PublicGroup blGroup, String myBLDB_uimCommunityId)
   {
      // get the groups name, blId, and userList
      String blId = blGroup.getBLId();
      STId g_id = blGroup.getId();
      String name = (blGroup).getName();
      boolean isGroupExpanded = blGroup.getGroupOpenStatus();
    
      if (logger.isLoggable(Level.FINER))
         logger.logp(Level.FINER, getClass().getName(), "getPublicGroup", "PUBLIC GROUP [name=" + name + "] [ID=" + g_id.getId() + "] [blId=" + blId +
               "] [expanded=" + new Boolean(isGroupExpanded) + "]");

      // Public groups are keyed by their STId string rather than the BL id, and tagged only with
      // the list's own community id. They also carry no members.
      XmlPublicGroup xmlGroup = (XmlPublicGroup)XmlGroupUtil.getGroup("public", g_id.getId(), myBLDB_uimCommunityId);
      xmlGroup.setExpanded(isGroupExpanded);
      xmlGroup.setName(name);
      return xmlGroup;
   }
   
   
   /** Makes a new XmlPrivateGroup holding the group's users and returns it. Subgroups are not added.
    * @param bl_Group The Sametime group to be converted.
    * @return the XmlPrivateGroup constructed from the Sametime group.
    */
   private XmlPrivateGroup getPrivateGroup(PrivateGroup bl_Group, String myBLDBUimCmtyId, String defaultUimCommunityId)
   {
      String name = bl_Group.getName();
      String blId = bl_Group.getBLId();
      String desc = bl_Group.getDesc();
      boolean isGroupExpanded = bl_Group.getGroupOpenStatus();
      
      if (logger.isLoggable(Level.FINER))
         logger.logp(Level.FINER, getClass().getName(), "getPrivateGroup", "PRIVATE GROUP [name=" + name + "] [blId=" + blId +
               "] [expanded=" + new Boolean(isGroupExpanded) + "] [desc=" + desc + "]");

      
      // if blId contains $ICTNESTED$ replace it. Nested names use ::
      if (blId.indexOf("$ICTNESTED$") > -1)
         name = blId.replaceAll("\\$ICTNESTED\\$", "::");
      // The BL id is used unchanged, so the "$ICTNESTED$" markers stay in the id.
      XmlPrivateGroup xmlGroup = XmlGroupUtil.getNewPrivateGroup(bl_Group.getBLId());
      
      /*
       *  UIM community tagging
       */
      XmlBaseGroup grp = (XmlBaseGroup)xmlGroup;
      grp.setUimCommunityInfo(myBLDBUimCmtyId, defaultUimCommunityId);
      
      xmlGroup.setExpanded(isGroupExpanded);
      xmlGroup.setName(name);
      
      // process the users and add them to the returned group.
      for (Iterator j = bl_Group.getUsersInGroup().iterator(); j.hasNext(); )
      {
         BLUser stUser = (BLUser)j.next();
         XmlPerson xmlPerson = getPerson(stUser, myBLDBUimCmtyId, defaultUimCommunityId);
         xmlGroup.addPerson(xmlPerson);
      }
      
      return xmlGroup;
   }
   
   private XmlPerson getPerson(BLUser user, String myBLDB_uimCommunityId, String defaultUimCommunityId)
   {
      String blId = user.getBLId();
      STId sId = user.getId();
      String displayName = getDisplayName(user);
      if (logger.isLoggable(Level.FINER))
         logger.logp(Level.FINER, getClass().getName(), "getPrivateGroup", "USER [blId=" + blId + "] [name=" + displayName + "] [STId=" + sId.getId() + "]");

      XmlPerson xmlPerson = null;
      String id_obj = sId.getId();
      if (isExternal(sId))
      {
         // Strips the "@E " prefix. For example, "@E bob@x" becomes the external id "bob@x".
         String extID = id_obj.substring("@E ".length());
         String tmpCmtyName = sId.getCommunityName();
         // A null community name is stored as "" so the person always has a non-null community
         // field.
         if (null != tmpCmtyName && tmpCmtyName.length() > 0)
            xmlPerson = new XmlPersonImpl(extID, true, tmpCmtyName, "", myBLDB_uimCommunityId, defaultUimCommunityId);
         else
            xmlPerson = new XmlPersonImpl(extID, true, "","", myBLDB_uimCommunityId, defaultUimCommunityId);
      }
      else
      {
         String tmpCmtyName = sId.getCommunityName();
         if (null != tmpCmtyName && tmpCmtyName.length() > 0)
            xmlPerson = new XmlPersonImpl(id_obj, false, tmpCmtyName, "", myBLDB_uimCommunityId, defaultUimCommunityId);
         else
            xmlPerson = new XmlPersonImpl(id_obj, false, "", "", myBLDB_uimCommunityId, defaultUimCommunityId);
      }
      xmlPerson.setDisplayName(displayName);
      return xmlPerson;
   }
   
    
   private boolean isExternal(STId sId)
   {
      boolean retVal = false;
      String id = sId.getId();
      if (id.startsWith("@E "))
         retVal = true;
      return retVal;
   }
   
   /* If we have a nickname, use it for the persons display name.
    * Otherwise just use the person's name.
    */
   private String getDisplayName(BLUser user)
   {
      String name = user.getName();
      String nickName = user.getNickName();
      String displayName;
      // A nickname of only whitespace counts as absent. The name returned can still be null if the
      // user has no name.
      if ((null != nickName) && !("".equals(nickName.trim())))
         displayName = nickName;
      else
         displayName = name;
      return displayName;
   }
   
   private void processImportedGroups(XmlGroup importedGroup, HashMap allImportedGroups, XmlBuddyList xmlBuddyList)
   {
      String groupName = importedGroup.getName();
      // Only the last "::" is split. For "a::b::c", the name becomes "c" and the parent is looked
      // up under "a::b", which is a full path key.
      if (groupName.indexOf("::") > -1)
      // all parent names need to be removed from the name and added on as subGroups
      {
         int index = groupName.lastIndexOf("::");
         importedGroup.setName(groupName.substring(index + 2));
         XmlGroup pParent = (XmlGroup)allImportedGroups.get(groupName.substring(0, index));
         // If we do not have the parent group, or the parent group is a public group, add to root.
         if ( (null == pParent) || (XmlGroupUtil.isPrivateGroup(pParent) == false))
            xmlBuddyList.addRootGroup(importedGroup);
         else // we have a non-null and private parent group, so add as subgroup.
            ((XmlPrivateGroup)pParent).addSubGroup(importedGroup);
      }
      else // no parents so add to root list.
         xmlBuddyList.addRootGroup(importedGroup);      
   }
   
   public XmlBuddyList parseDatToXml(String buddyListData, String defaultUimCommunityId)
   {
      XmlBuddyListImpl xmlBL;
      xmlBL = new XmlBuddyListImpl(defaultUimCommunityId);
      try
      {
         StringReader strReader = new StringReader(buddyListData);
         BufferedReader in = new BufferedReader(strReader);
         // The first line must mention "3.1.2" or "3.1.3". Any other version leaves the list
         // empty. An empty input makes readLine return null, and the resulting
         // NullPointerException is logged and also gives an empty list.
         String version = in.readLine();
         if (version.indexOf(DAT_VERSION_STRING_312) != -1)
            parseDatFile(xmlBL, in);
         else if (version.indexOf(DAT_VERSION_STRING_313) != -1)
            parseDatFile(xmlBL, in);
      }
      catch(Exception e)
      {
         if (logger.isLoggable(Level.INFO))
            logger.logp (Level.INFO, getClass().getName(), "parseDatToXml" , "Exception: ", e);
      }
      return xmlBL;
   }
   

   protected void parseDatFile(XmlBuddyList xmlBuddyList, BufferedReader bufReader)
      throws IOException
   {
      String record = null;
      XmlPrivateGroup currentPG = null;
      String defaultCmtyId = ((XmlBuddyListImpl)xmlBuddyList).getDefaultUimCommunityId();
      
      /*
       * This hashtable contains a list of all groups added to the buddy list and allows 
       * us to get parent references
       * for subgroups
       */
      Hashtable allGroups = new Hashtable();
   
      // An empty line matches neither record type and is skipped.
      while ((record = bufReader.readLine()) != null )
      {
         // process the record. If it is a group then it will have a G at the beginning of the record.
         if (record.startsWith("G"))
         {
            try
            {
                DatGroup dGroup = new DatGroup(record, defaultCmtyId);
                XmlGroup xmlGroup = dGroup.getGroup();

                // Stored under the short name left after the "::" split. Parent lookups use only
                // the segment just before the last "::", so two groups with the same short name in
                // different places can be confused.
                allGroups.put(xmlGroup.getName(), xmlGroup);

                // Add to the buddy list - parent may not exist yet.
                if (dGroup.getParentGroupName() == null)
                {
                    xmlBuddyList.addRootGroup(xmlGroup);
                }
                else
                {
                    // Check for a parent group in the list 
                    XmlGroup parentGroup = (XmlGroup)allGroups.get(dGroup.getParentGroupName());

                    if ((parentGroup == null) || (!XmlGroupUtil.isPrivateGroup(parentGroup)))
                    {
                        xmlBuddyList.addRootGroup(xmlGroup);
                    }
                    else
                    {
                        ((XmlPrivateGroup)parentGroup).addSubGroup(xmlGroup);
                    }
                }                        
                
                // A public group does not reset currentPG. Its "U" lines, if any, attach to the
                // last private group read.
                if (XmlGroupUtil.isPrivateGroup(xmlGroup))
                {
                    currentPG = (XmlPrivateGroup)xmlGroup;
                }

            }
            catch(Exception e)
            {
                if (logger.isLoggable(Level.INFO))
                    logger.logp (Level.INFO, getClass().getName(), "parseDatFile" , "Exception getting names from user consent IM: ", e);
            }
         }
         // if it is a person then we need to add the person to the last private group parsed from the file.
         else if (record.startsWith("U"))
         {
            try
            {
                DatUser dUser = new DatUser(record, defaultCmtyId);
                XmlPerson xmlPerson = dUser.getPerson();
                // People listed before any private group are dropped.
                if ((null != currentPG) && (null != xmlPerson))
                    currentPG.addPerson(xmlPerson);
            }
            catch(Exception e)
            {
                if (logger.isLoggable(Level.INFO))
                    logger.logp (Level.INFO, getClass().getName(), "parseDatFile" , "No users found in user consent IM. ", e);
            }
         }
      }
      // Each record's failure is caught on its own, so one bad "G" or "U" line skips only that
      // line.
      allGroups.clear();
   }
   

   
   public String parseXmlToDat(XmlBuddyList xbl)
   {
      String datString = getDatString(xbl);
      return datString;
   }
   
   /**
    * Returns null if writing fails.
    */
   private String getDatString(XmlBuddyList compositeGroups)
   {
      String datString = null;
      try
      {
         StringWriter sw = new StringWriter();
         BufferedWriter buffWriter = new BufferedWriter(sw);
         exportBuddyList(compositeGroups, buffWriter);
         datString = sw.toString(); 
         
      }
      catch(IOException e)
      {
         if (logger.isLoggable(Level.INFO))
            logger.logp (Level.INFO, getClass().getName(), "getDatString" , "Exception: ", e);
      }
      return datString;  
   }
   
   public void exportBuddyList(XmlBuddyList xbl, File datFile)
   {
      try
      {
         // The writer is closed only by writeList on success. If an exception occurs before that,
         // the file handle stays open.
         FileWriter fw = new FileWriter(datFile);
         BufferedWriter buffWriter = new BufferedWriter(fw);
         exportBuddyList(xbl, buffWriter);
      }
      catch(IOException e)
      {
         if (logger.isLoggable(Level.INFO))
            logger.logp (Level.INFO, getClass().getName(), "exportBuddyList" , "Exception: ", e);
      }
      
   }

   /**
    * The writer is closed once done, so it cannot be reused after this call.
    */
   public void exportBuddyList(XmlBuddyList group, BufferedWriter writer) throws IOException
   {
      String defaultCommunityId = ((XmlBuddyListImpl)group).getDefaultUimCommunityId();
      XmlGroup[] topGroups = group.getRootGroups();
      
      ArrayList allGroups = new ArrayList();
            
      for (int i =0; i < topGroups.length; i++)
      {
          XmlGroup next = topGroups[i];
          // The community filter applies to public groups only. acceptCommunity currently accepts
          // everything.
          if (XmlGroupUtil.isPublicGroup(next))
          {
              // Only write out if the uimCommunity is accepted
              if (acceptCommunity(defaultCommunityId, ((XmlBaseGroup)next).getUimCommunityId()))
              {
                  DatGroup theGroup = new DatGroup(next);
                  allGroups.add(theGroup);
              }
          }
          else
          {
              DatGroup theGroup = new DatGroup(next);
              allGroups.add(theGroup);
          }   
      }

      writeList(writer, allGroups, defaultCommunityId);
   }

   private void writeList(BufferedWriter writer, List groups, String communityId) throws IOException
   {
      // The header is written as "Version=3.1.3". The reader only checks that the first line
      // contains the version text.
      writer.write("Version="+DAT_VERSION_STRING_313);
      writer.newLine();
      for (Iterator i = groups.iterator(); i.hasNext(); ) 
          writeList(writer, (DatGroup)i.next(), communityId);
      writer.close();
   }
   
   /**
    * Writes the group line, then its members, then its subgroups depth-first. This puts each
    * parent before its children, which parseDatFile needs in order to nest them.
    */
   private void writeList(BufferedWriter writer, DatGroup group, String communityId) throws IOException
   {
      String fileEntry = group.getFileEntry();
      writer.write(fileEntry);
      writer.newLine();
      
      // Don't write out users of public groups
      if (!XmlGroupUtil.isPublicGroup(group.getGroup()))
      {
          // write the list of users to the list
          for (Iterator i = group.getMembers().iterator(); i.hasNext(); )
          {
              DatUser next = (DatUser)i.next(); 
               
              // Only write out if the uimCommunity is accepted
              String userCommunityId = ((XmlPersonImpl)next.getPerson()).getUimCommunityId();
              if (acceptCommunity(communityId, userCommunityId))
              {
                  writer.write(next.getFileEntry());
                  writer.newLine();
              }
          }
      }
      
      // write out sub groups from the subgroup list
      for (Iterator i = group.getSubGroups().iterator(); i.hasNext(); )
      {
          // Only write out if the uimCommunity is accepted
         DatGroup nextDG = (DatGroup)i.next(); 
         
         XmlGroup nextXGroup = nextDG.getGroup();
         if (XmlGroupUtil.isPublicGroup(nextXGroup))
         {
            if (acceptCommunity(communityId, ((XmlBaseGroup)nextXGroup).getUimCommunityId()))
               writeList(writer, nextDG, communityId);
         }
         else
            writeList(writer, nextDG, communityId);
      }
  
   }

   private boolean acceptCommunity(String groupCommunity, String userCommunity)
   {
      // every community is currently accepted
      return true;
   }
}
