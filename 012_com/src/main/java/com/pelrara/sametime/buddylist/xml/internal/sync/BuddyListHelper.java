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
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates an XML buddy list model from a Sametime BL. Exports an XML buddy list
 * model in .dat format. Also imports .dat text into an XML buddy list model.
 */
public class BuddyListHelper {
  private final static Logger     logger   = Logger
                                               .getLogger(BuddyListHelper.class
                                                   .getPackage()
                                                   .getName());
  protected final static String   DAT_VERSION_STRING_312 = "3.1.2";
  protected final static String   DAT_VERSION_STRING_313 = "3.1.3";
  private final Hashtable<String, XmlGroup>       groups = new Hashtable<String, XmlGroup>();
  private static BuddyListHelper  helper;
  private String                  sessionName;
  
  private static HashMap<String, BuddyListHelper> m_blHelpers = new HashMap<String, BuddyListHelper>();
  
  /*package*/BuddyListHelper(String name) {
    this.sessionName = name;
  }
  
  /**
   * One helper per session name, created on first request and kept for the life of the class; the
   * map is a plain HashMap with no locking, so concurrent first calls for one name may each build
   * a helper.
   */
  public static BuddyListHelper getInstance(String sessionName) {
    BuddyListHelper blHelper = (BuddyListHelper) m_blHelpers.get(sessionName);
    if (blHelper == null) {
      blHelper = new BuddyListHelper(sessionName);
      m_blHelpers.put(sessionName, blHelper);
    }
    return blHelper;
  }

  public XmlBuddyList createBuddyListModel(BL buddyList,String communityId) {
    XmlBuddyListImpl xmlBuddyList = new XmlBuddyListImpl(sessionName);  	  
    
    if(null == buddyList) {
    	// No buddy list retrieved: return an empty model
    	return xmlBuddyList;
    }
    
    // Groups are converted in two passes: every group is built and indexed by name first, so the
    // second pass can find a parent whatever its position in the vector.
    Vector<BLGroup> importedGroups = buddyList.getblGroups();
    HashMap<String, XmlGroup> xmlGroups = new HashMap<String, XmlGroup>(importedGroups
        .size());
    List<XmlGroup> xmlGroupList = new ArrayList<XmlGroup>(importedGroups.size());

    for (BLGroup abstractGroup : importedGroups) {
      XmlGroup xmlGroup = getGroup(abstractGroup,communityId);
      xmlGroupList.add(xmlGroup);
      // Keyed by the name set during conversion, which for nested private groups is the full
      // "parent::child" path; a duplicate name replaces the earlier entry.
      xmlGroups.put(xmlGroup.getName(), xmlGroup);
    }

    for (XmlGroup xmlGroup : xmlGroupList) {
      // Each converted group is taken in source order, so every group is processed once even
      // when names repeat or nested private groups were stored under their "::" path.
      processImportedGroups(xmlGroup, xmlGroups, xmlBuddyList);
    }
    return xmlBuddyList;
  }

  private XmlGroup getGroup(BLGroup importedGroup,String communityId) {
    XmlGroup xmlGroup = null;
    if (importedGroup instanceof PrivateGroup) {
      xmlGroup = getPrivateGroup((PrivateGroup) importedGroup,communityId);
    } else if (importedGroup instanceof PublicGroup) {
      xmlGroup = getPublicGroup((PublicGroup) importedGroup,communityId);
    }
    return xmlGroup;
  }
  

  private XmlPublicGroup getPublicGroup(PublicGroup group,String communityId) {
    String blId = group.getBLId();
    STId STId = group.getId();
    String name = group.getName();
    boolean expanded = group.getGroupOpenStatus();
    if (logger.isLoggable(Level.FINER)) {
      logger.logp(Level.FINER, this.getClass().getName(), "getPublicGroup",
          "PUBLIC GROUP [name=" + name + "] [ID=" + STId.getId() + "] [blId="
              + blId + "] [expanded=" + new Boolean(expanded) + "]");
    }
    // The cast assumes XmlGroupUtil returns a public group for the "public" type.
    XmlPublicGroup xmlGroup = 
      (XmlPublicGroup) XmlGroupUtil.getGroup("public", STId.getId(),communityId);
    xmlGroup.setExpanded(expanded);
    xmlGroup.setName(name);
    return xmlGroup;
  }

  private XmlPrivateGroup getPrivateGroup(PrivateGroup privateGroup,String communityId) {
    String name = privateGroup.getName();
    String blId = privateGroup.getBLId();
    String desc = privateGroup.getDesc();
    boolean expanded = privateGroup.getGroupOpenStatus();
    if (logger.isLoggable(Level.FINER)) {
      logger.logp(Level.FINER, this.getClass().getName(), "getPrivateGroup",
          "PRIVATE GROUP [name=" + name + "] [blId=" + blId + "] [expanded="
              + new Boolean(expanded) + "] [desc=" + desc + "]");
    }
    // handle nested group names marked with '$ICTNESTED$'
    if (blId.indexOf("$ICTNESTED$") > -1) {
      // The display name is rebuilt from the BL id, so "a$ICTNESTED$b" becomes "a::b";
      // processImportedGroups later splits this path to find the parent.
      name = blId.replaceAll("\\$ICTNESTED\\$", "::");
    }
    XmlPrivateGroup xmlGroup = XmlGroupUtil.getNewPrivateGroup(privateGroup
        .getBLId());
    ((XmlBaseGroup) xmlGroup).setUimCommunityInfo(communityId,sessionName);
    xmlGroup.setExpanded(expanded);
    xmlGroup.setName(name);
    Vector<BLUser> users = privateGroup.getUsersInGroup();
    for (BLUser user : users) {
      xmlGroup.addPerson(getPerson(user,communityId));
    }
    return xmlGroup;
  }

  private XmlPerson getPerson(BLUser user,String communityId) {
    String blId = user.getBLId();
    STId STId = user.getId();
    String name = getDisplayName(user);

    if (logger.isLoggable(Level.FINER)) {
      logger.logp(Level.FINER, this.getClass().getName(), "getPrivateGroup",
          "USER [blId=" + blId + "] [name=" + name + "] [STId="
              + STId.getId() + "]");
    }

    XmlPerson xmlPerson = null;
    String id = STId.getId();
    if (isExternal(STId)) {
      // Strips the "@E " marker that isExternal tested for, so "@E bob" is stored as "bob" with
      // the external flag set.
      id = id.substring("@E ".length());
      String communityName = STId.getCommunityName();
      if(null != communityName && communityName.length()>0)
        xmlPerson= new XmlPersonImpl(id, true, communityName,"",communityId,sessionName);
      else
        xmlPerson= new XmlPersonImpl(id, true,"","",communityId,sessionName);
    } else {
      String communityName =STId.getCommunityName();
      if(null != communityName && communityName.length()>0)
        xmlPerson= new XmlPersonImpl(id, false, communityName,"",communityId,sessionName);
      else
        xmlPerson= new XmlPersonImpl(id, false,"","",communityId,sessionName);
    }
    xmlPerson.setDisplayName(name);
    return xmlPerson;
  }

  private boolean isExternal(STId STId) {
    boolean external = false;
    if (STId.getId().startsWith("@E ")) {
      external = true;
    }
    return external;
  }

  private String getDisplayName(BLUser user) {
    String loginName = user.getName();
    String displayName = user.getNickName();
    
    // A nickname that is null, empty or only blanks falls back to the login name.
    if(null != displayName && !"".equals(displayName.trim()))
    	return displayName;
    else
    	return loginName;
  }

  private void processImportedGroups(XmlGroup xmlGroup,
      HashMap<String, XmlGroup> groups, XmlBuddyList buddyList) {
    // handle nested group names containing '::'
    String groupName = xmlGroup.getName();
    if (groupName.indexOf("::") > -1) {
      // Only the last "::" separates parent from child, so "a::b::c" gives child "c" and parent
      // path "a::b", matching the full-path keys built earlier.
      int index = groupName.lastIndexOf("::");
      String adjustedName = groupName.substring(index + 2);
      xmlGroup.setName(adjustedName); // update UI name
      String parentName = groupName.substring(0, index);
      // A missing parent, or a public one, makes the group a root group instead of dropping it.
      XmlGroup parentGroup = groups.get(parentName);
      if (null != parentGroup && (XmlGroupUtil.isPrivateGroup(parentGroup))) { // only private groups take sub groups
        ((XmlPrivateGroup) parentGroup).addSubGroup(xmlGroup);
      } else {
        // default to root-level group
        buddyList.addRootGroup(xmlGroup);
      }
    } else {
      buddyList.addRootGroup(xmlGroup);
    }
  }
  
  
//------------------------------------------------------------------------
  /**
	 * Parses a dat file into an XmlBuddyList.
	 * 
	 * @param datText
	 *          the dat file text
	 */
	public XmlBuddyList parseDatToXml(String datText) {
		XmlBuddyListImpl xmlBuddyList = new XmlBuddyListImpl(sessionName);
		try {
			BufferedReader reader = new BufferedReader(new StringReader(datText));
			// The first line must carry the version; empty text gives a null line, whose exception
			// is caught below and yields an empty model.
			String version = reader.readLine();
			// Both known versions share one parser; text with any other version yields an empty
			// model.
			if (version.indexOf(DAT_VERSION_STRING_312) != -1) {
			  // PARSE DAT 3.1.2
				parseDatFile(xmlBuddyList, reader);
      } else if (version.indexOf(DAT_VERSION_STRING_313) != -1) {
        // PARSE DAT 3.1.3
        parseDatFile(xmlBuddyList, reader);
      } 
		} catch (Exception e) {
			if(logger.isLoggable(Level.INFO)) {
			  logger.logp(Level.INFO, this.getClass().getName(), "parseDatToXml",
					"Exception: ", e);
			}			
		}
		return xmlBuddyList;
	}

	private XmlGroup getGroup(String name) {
		if (name == null)
			return null;
		XmlGroup group = groups.get(name);
		return group;
	}

	/**
   * Constructs model from .dat format. NOTE: does not import the presence
   * 
   * @param importedBl the model to construct
   * @param reader the reader for the .dat model
   * @throws IOException upon I/O error
   */
  protected void parseDatFile(XmlBuddyList importedBl, BufferedReader reader)
      throws IOException {
    XmlGroup xmlGroup = null;
    // Only private groups receive users, so a "U" line after a public group is added to the
    // preceding private group.
    XmlPrivateGroup lastGroup = null;
    // Default uimCommunityId
    String defaultUimCommunityId = ((XmlBuddyListImpl)importedBl).getDefaultUimCommunityId();    
    String line;
    while ((line = reader.readLine()) != null) {
      // An empty line matches neither record type and is skipped.
      if (line.startsWith("G")) {
        try {
          DatGroup importedGroup = new DatGroup(line,defaultUimCommunityId);
          xmlGroup = importedGroup.getGroup();
          
          // The name index is instance state shared across calls; it holds the short display name,
          // so parents are matched by their last name segment.
          groups.put(xmlGroup.getName(), xmlGroup);
          
          if (importedGroup.getParentGroupName() == null) {
            importedBl.addRootGroup(xmlGroup);
          } else {
            // A parent must appear earlier in the file than its child, otherwise the child becomes
            // a root group.
            XmlGroup parent = getGroup(importedGroup.getParentGroupName());
            if (parent != null
                && XmlGroupUtil.isPrivateGroup(parent)) {
              ((XmlPrivateGroup) parent).addSubGroup(xmlGroup);
            } else {
              importedBl.addRootGroup(xmlGroup);
            }
          }
          if (XmlGroupUtil.isPrivateGroup(xmlGroup)) {
            lastGroup = (XmlPrivateGroup) xmlGroup;
          }
        } catch (Exception e) {
          if(logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, this.getClass().getName(), "parseDatFile",
              "Exception getting names from user consent IM: ", e);
          }          
        }
      } else if (line.startsWith("U")) {
        try {
          // add the user to the last private group seen
          DatUser importedPerson = new DatUser(line,defaultUimCommunityId);
          XmlPerson xmlPerson = importedPerson.getPerson();
          if (null != lastGroup && null != xmlPerson) {
            lastGroup.addPerson(xmlPerson);
          }
        } catch (Exception e) {
          if(logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, this.getClass().getName(), "parseDatFile",
              "No users found in user consent IM. ", e);
          }          
        }
      }
    }
    // Cleared so groups from one parse are not found as parents in the next.
    groups.clear();
    return;
  }

  /**
	 * Parses an XmlBuddyList into a .dat file format.
	 * 
	 * @param xmlBuddyList
	 *          the buddy list to export
	 */
	public String parseXmlToDat(XmlBuddyList xmlBuddyList) {
		return getDatString(xmlBuddyList);
	}

	/**
	 * Returns a .dat version of a buddy list.
	 * 
	 * @param buddyList
	 *          the buddy list whose dat string is desired
	 * @return the buddy list as .dat text
	 */
	private String getDatString(XmlBuddyList buddyList) {
		String datText = null;
		try {
			// Create an in-memory stream
			StringWriter stringWriter = new StringWriter();
			exportBuddyList(buddyList, new BufferedWriter(stringWriter));
			datText = stringWriter.toString();
		} catch (IOException e) {
		  if(logger.isLoggable(Level.INFO)) {
			  logger.logp(Level.INFO, this.getClass().getName(), "getDatString",
					"Exception: ", e);  
		  }		  
		}
		// Null when writing fails.
		return datText;
	}

	/**
	 * Exports a buddy tree to a .dat file.
	 * 
	 * @param xmlBuddyList
	 *          the buddy list to export
	 * @param file
	 *          the .dat file
	 */
	public void exportBuddyList(XmlBuddyList xmlBuddyList,File file) {
		try {
			// writeList closes the writer, which also closes the file.
			FileWriter fr = new FileWriter(file);
			exportBuddyList(xmlBuddyList, new BufferedWriter(fr));
		} catch (IOException e) {
			if(logger.isLoggable(Level.INFO)) {
			  logger.logp(Level.INFO, this.getClass().getName(), "exportBuddyList",
					"Exception: ", e);  
			}			
		}
	}

	  /**
	   * Only group data is written; presence is not exported.
	   */
	  public void exportBuddyList(XmlBuddyList buddyList, BufferedWriter writer) throws IOException {
	    List<DatGroup> rootGroups = new ArrayList<DatGroup>();
	    // Default uimCommunityId
	    String defaultUimCommunityId = ((XmlBuddyListImpl)buddyList).getDefaultUimCommunityId();
	    XmlGroup[] exportedRootGroups = buddyList.getRootGroups();
	    for (int i = 0; i < exportedRootGroups.length; i++) {
	      XmlGroup rootGroup = exportedRootGroups[i];
	      if(XmlGroupUtil.isPublicGroup(rootGroup)) {
            if(acceptCommunity(defaultUimCommunityId,((XmlBaseGroup)rootGroup).getUimCommunityId()))
              rootGroups.add(new DatGroup(rootGroup));
	      } else {
            rootGroups.add(new DatGroup(rootGroup));  
	      }
	    }
	    writeList(writer, rootGroups,defaultUimCommunityId);
	  }
  /**
   * Writes a list of {@link DatGroup}s to a writer in .dat format.
   * 
   * @param writer the writer to receive .dat text
   * @param xmlRootGroups the list of groups to write
   * @throws IOException upon I/O error
   */
  private void writeList(BufferedWriter writer, List<DatGroup> xmlRootGroups,String defaultCommunityId)
      throws IOException {
    // Output is always tagged 3.1.3, which parseDatToXml accepts.
    writer.write("Version=" + DAT_VERSION_STRING_313);
    writer.newLine();
    for (DatGroup xmlGroup : xmlRootGroups) {
      writeList(writer, xmlGroup,defaultCommunityId);
    }
    // Closes the caller's writer, so it can't be used after export.
    writer.close();
  }

  /**
   * Writes a {@link DatGroup} and its contents to a writer in .dat format.
   * 
   * @param writer the writer to receive .dat text
   * @param xmlRootGroup the group to write
   * @throws IOException upon I/O error
   */
  private void writeList(BufferedWriter writer, DatGroup xmlRootGroup,String defaultCommunityId)
      throws IOException {
    writer.write(xmlRootGroup.getFileEntry());
    writer.newLine();

    // Public group members are not written; their membership is not part of the file.
    if (!XmlGroupUtil.isPublicGroup(xmlRootGroup.getGroup())) { // no members for
      // public groups
      for (DatUser xmlMember : xmlRootGroup.getMembers()) {
        // The cast assumes every member is an XmlPersonImpl.
        if(acceptCommunity(defaultCommunityId,((XmlPersonImpl)xmlMember.getPerson()).getUimCommunityId())) {
          writer.write(xmlMember.getFileEntry());
          writer.newLine();
        }
      }
    }
    for (DatGroup subGroup : xmlRootGroup.getSubGroups()) {
      XmlGroup group = subGroup.getGroup();
      if(XmlGroupUtil.isPublicGroup(group)) {
        if(acceptCommunity(defaultCommunityId,((XmlBaseGroup)group).getUimCommunityId()))
          writeList(writer, subGroup,defaultCommunityId); // recurse
      } else {
        writeList(writer, subGroup,defaultCommunityId); // recurse
      }
    }

  }
  
  /**
   * Always accepts, so every group and member is written regardless of community.
   */
  private boolean acceptCommunity(String defaultCommunity,String uimCommunityId) {
	  return(true);
  }
}
