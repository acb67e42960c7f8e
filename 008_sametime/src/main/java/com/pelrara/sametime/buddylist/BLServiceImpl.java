/*
 * Turns buddy-list requests into storage calls and storage replies back into buddy-list events. A
 * BLEvent with id 10 queries the stored attribute, and id 11 serializes a BL and stores it. The
 * format depends on m_buddyListAttrKey: 8192 selects XML, and any other key selects the line-based
 * text format. Storage callbacks are matched against request ids kept in m_ReqIds, parsed back
 * into BL objects and reported as BLEvents with codes 101 to 108. Parsing users fills
 * m_BLCommunityList, which the XML writer later uses to map community names to ids.
 */
package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.storage.StorageEvent;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.storage.StorageServiceListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLServiceImpl
  extends STCompImpl
  implements StorageServiceListener
{
  /**
   * Text format: a version header line, then one line per group ("G", escaped id with a
   * one-character type appended, name, open flag), each followed by its user lines ("U", id with
   * server type, "::" and community, then name and nick name joined by a comma). Spaces inside
   * fields are written as ';' so that whitespace tokenizing keeps each field together.
   */
  private final String BL_FILE_VERSION_1 = "Version=3.1.3";
  private final String BL_FILE_VERSION_2 = "Version=3.1.2";
  private final String BL_GROUP = "G";
  private final String BL_USER = "U";
  private final String BL_GROUP_OPEN = "O";
  private final String BL_GROUP_CLOSED = "C";
  private final String BL_PRIVATE_GROUP = "2";
  private final String BL_PUBLIC_GROUP = "3";
  private final char BL_BLANK_REPLACE = ';';
  private final String BL_COMMUNITY_DELIMITER = "::";
  private final String BL_NICK_NAME_DELIMITER = ",";
  private final char BL_DELIMITER = ' ';
  private final String BL_SAMETIME_SERVER_TYPE = "1";
  private final String BL_AOL_SERVER_TYPE = "2";
  private final String BL_SIP_SERVER_TYPE = "3";
  
  static final int BUDDY_LIST_ATTR_KEY = 0;
  static final int XML_BUDDY_LIST_ATTR_KEY = 8192;
  /**
   * Upper bound, in characters, on the serialized buddy list handed to storage; setBuddyList
   * truncates anything longer.
   */
  private static int MAX_STRING_LENGTH_TO_STORAGE=60000;
  
  /**
   * Static, so setBuddyListAttrKey on any instance changes the key used by all of them, for
   * reading and writing alike.
   */
  static int m_buddyListAttrKey = BUDDY_LIST_ATTR_KEY;
  private final String DEFAULT_PRIVATE_GROUP_NAME = "Work";
  /**
   * Rebuilt on every XML read, so its group list only ever holds the result of the latest parse.
   */
  private BLXMLParser BLXMLHandler = null;
  /**
   * BLCommunity entries in insertion order; addCommunity derives a default id from the list size,
   * so entries are only ever appended.
   */
  private Vector m_BLCommunityList = new Vector();
  private StorageService m_storage;
  CommunityService m_commService;
  /**
   * Request ids returned by storage, each stored as both key and value; a callback is handled only
   * if its id is found here.
   */
  private Hashtable m_ReqIds = new Hashtable();
  
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.buddylist");
  /**
   * Registering as a storage listener makes the attr callbacks below arrive at this object.
   */
  public BLServiceImpl(STSession session)
    throws DuplicateObjectException
  {
    super("com.pelrara.sametime.buddylist.BLComp", session);
    m_storage = ((StorageService)session.getCompApi("com.pelrara.sametime.storage.StorageComp"));
    m_storage.addStorageServiceListener(this);
    m_commService = ((CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase"));
  }
  
  protected void start()
  {
    if(m_logger.isLoggable(Level.FINER))
      m_logger.logp(Level.FINER,getClass().getName(),"start",this + " Started");
  }
  
  protected void stop()
  {
    super.stop();
    if(m_logger.isLoggable(Level.FINER))
      m_logger.logp(Level.FINER,getClass().getName(),"stop",this + " Stopped");
  }
  
  /**
   * Only ids 10 and 11 are handled; any other BLEvent id is ignored, and non-BLEvent events go to
   * the superclass.
   */
  protected void processSTEvent(STEvent event)
  {
    if ((event instanceof BLEvent))
    {
      BLEvent blEvent = (BLEvent)event;
      switch (blEvent.getId())
      {
      case 10: 
        getBuddyList();
        break;
      case 11: 
        setBuddyList(blEvent.getBL());
      }
    }
    else
    {
      super.processSTEvent(event);
    }
  }
  
  void getBuddyList()
  {
    // The reply arrives later through attrQueried, which looks the id up without removing it, so
    // query ids stay in the table.
    Integer requestId = m_storage.queryAttr(m_buddyListAttrKey);
    m_ReqIds.put(requestId, requestId);
  }
  
  private void setBuddyList(BL bl)
  {
    String buffer;
    // The literal 8192 is the same value as XML_BUDDY_LIST_ATTR_KEY.
    if (m_buddyListAttrKey == 8192) {
    	buffer = convertBLToXML(bl);
    } else {
    	buffer = convertBLToString(bl);
    }
  
    // An empty buffer comes back when the BL is null; the converter has already sent event 106, so
    // nothing is stored.
    if(buffer.equals("")){
    	return;
    }
    
    // Too long for storage: cut after the last comma within the limit and notify listeners
    if(buffer.length() > MAX_STRING_LENGTH_TO_STORAGE)
    {
    	// Example: a 70000-character buffer with its last comma within the limit at index 59990
    	// keeps 59991 characters ending at that comma. If there is no comma in the first 60000
    	// characters, lastIndexOf gives -1 and the buffer becomes empty.
    	String tmp = buffer.substring(0, MAX_STRING_LENGTH_TO_STORAGE);
    	buffer = tmp.substring(0, tmp.lastIndexOf(",") + 1);
    	sendEvent(new BLEvent(this, 108));
    }
    
    if(m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER,getClass().getName(),"setBuddyList",
        		"BLServiceImpl.setBuddyList--> buffer : " + buffer);
    
    STAttribute blAttr = new STAttribute(m_buddyListAttrKey, buffer);
    
    Integer requestId = m_storage.storeAttr(blAttr);
    // attrStored removes this id, so each store reply is handled once.
    m_ReqIds.put(requestId, requestId);
  }
  
  /**
   * Returns null for null input, a rejected version header, an empty string (nextToken throws and
   * the exception is caught) or text with no group lines. The XML path returns a BL even when it
   * holds no groups.
   */
  protected BL readBuddyList(String blString)
  {
    String line = "";
    String version = "";
    Object tokenizer = null;
    BLGroup currentGroup = null;Object parsed = null;
    boolean noGroupYet = true;
    Vector groups = new Vector();
    Vector users = new Vector();
    boolean versionOk = true;
    if (blString != null) {
      if (m_buddyListAttrKey == 8192)
      {
        // Each read builds a new parser, so the groups returned are those of this blString.
        BLXMLHandler = new BLXMLParser(this);
        BLXMLHandler.InitXmlParser(blString);
        return new BL(BLXMLHandler.m_groupsList);
      }
      try
      {
        // Because "\r\n" are both delimiters, blank lines are skipped, so every line handed to
        // parseString has at least one character.
        tokenizer = new StringTokenizer(blString, "\r\n");
        
        version = ((StringTokenizer)tokenizer).nextToken();
        // A leading "?" on the header is stripped before the version check.
        if (version.startsWith("?"))
        {
          version = version.substring(1);
        }
        
        versionOk = checkVersion(version);
        if (versionOk)
        {
          if(m_logger.isLoggable(Level.FINER))
              m_logger.logp(Level.FINER,getClass().getName(),"readBuddyList",
            		  "BLServiceImpl.readBuddyList--> BuddyList : " + blString);
          while (((StringTokenizer)tokenizer).hasMoreTokens())
          {
            line = ((StringTokenizer)tokenizer).nextToken();
            parsed = parseString(line, version);
            // Users are collected until the next group line closes the current group. Users that
            // appear before the first group are attached to that first group, because the vector
            // is not reset until a group has been seen.
            if ((parsed != null) && ((parsed instanceof BLGroup)))
            {
              if (!noGroupYet) {
                groups.addElement(createGroupWithUsers(currentGroup, users));
                users = new Vector();
              }
              currentGroup = (BLGroup)parsed;
              
              noGroupYet = false;
            }
            else if ((parsed != null) && ((parsed instanceof BLUser)))
            {
              BLUser user = (BLUser)parsed;
              users.addElement(user);
            }
          }
          // Flushes the last group, which no following group line would close.
          if (!noGroupYet) {
            groups.addElement(createGroupWithUsers(currentGroup, users));
          }
        }
      }
      catch (NoSuchElementException e)
      {
        e.printStackTrace();
      }
    }
    if (groups.size() > 0) {
      return new BL(groups);
    }
    return null;
  }
  
  /**
   * Rebuilds a private group so that it carries the collected users. Public groups are returned
   * unchanged, so user lines that follow a public group are dropped.
   */
  BLGroup createGroupWithUsers(BLGroup group, Vector users)
  {
    if ((group != null) && (!(group instanceof PublicGroup)) && (users != null)) {
      group = new PrivateGroup(group.getBLId(), group.getName(), group.getDesc(), group.getGroupOpenStatus(), users);
    }
    return group;
  }
  
  /**
   * Lines that start with neither "G" nor "U" yield null and are ignored by readBuddyList.
   */
  private Object parseString(String line, String version)
  {
    Object result = null;
    if (line.substring(0, 1).equals("G")) {
      result = parseGroupString(line.substring(1));
    } else if (line.substring(0, 1).equals("U")) {
      result = parseUserString(line.substring(1));
    }
    return result;
  }
  
  /**
   * Trace for " 12;a2 My;Friends O": id "12 a", type "2", name "My Friends", open. Every token
   * between the first and the last is part of the name. A type other than "2" or "3" gives null,
   * and missing tokens print the exception and return null.
   */
  private BLGroup parseGroupString(String groupString)
  {
    Object group = null;
    String groupType = "";
    String groupId = "";
    String groupName = "";
    try
    {
      StringTokenizer tokenizer = new StringTokenizer(groupString);
      String token = tokenizer.nextToken();
      
      // The last character of the first token is the group type and the rest is the id.
      groupId = token.substring(0, token.length() - 1);
      groupType = token.substring(token.length() - 1, token.length());
      
      groupId = groupId.replace(';', ' ');
      int remaining = tokenizer.countTokens();
      while (remaining > 1)
      {
        token = tokenizer.nextToken();
        if (groupName.equals("")) {
          groupName = token;
        } else {
          groupName = groupName + ' ' + token;
        }
        remaining--;
      }
      groupName = groupName.replace(';', ' ');
      
      token = tokenizer.nextToken();
      // Only the first character matters; anything but "O" means closed.
      token = token.substring(0, 1);
      if (groupType.equals("2")) {
        group = new PrivateGroup(groupId, groupName, "", token.equals("O"), null);
      } else if (groupType.equals("3")) {
        // Public groups take their community from the logged-in user's instance.
        group = new PublicGroup(new STId(groupId, m_commService.getLogin().getMyUserInstance().getCommunityName()), groupName, "", token.equals("O"));
      }
    }
    catch (NoSuchElementException e)
    {
      e.printStackTrace();
    }
    return (BLGroup)group;
  }
  
  /**
   * Trace for " jdoe1::Acme;Corp John;Doe,JD": user id "jdoe", server type "1", community "Acme
   * Corp", name "John Doe", nick name "JD". This yields an STBLUser.
   */
  private BLUser parseUserString(String userString)
  {
    Object user = null;
    String token = "";
    String serverType = "";
    String nickName = "";
    String communityName = "";
    String userId = "";
    int index = -1;
    try
    {
      StringTokenizer tokenizer = new StringTokenizer(userString);
      token = tokenizer.nextToken();
      token = token.replace(';', ' ').trim();
      
      index = token.indexOf("::");
      if (index != -1)
      {
        // The single character just before "::" is the server type, which is why writers append it
        // directly to the id.
        serverType = token.substring(index - "1".length(), index);
        
        communityName = token.substring(index + "::".length());
        
        userId = token.substring(0, index - "1".length());
      }
      else
      {
        // Without "::", the last character is the server type and the community stays empty, so
        // addCommunity files it under its default name.
        serverType = token.substring(token.length() - 1);
        userId = token.substring(0, token.length() - 1);
      }
      token = tokenizer.nextToken();
      token = token.replace(';', ' ').trim();
      
      // Name and nick name are separated by a comma; a second comma takes precedence
      index = token.indexOf(",");
      // Examples: "Doe,John,JD" gives name "Doe,John" and nick "JD"; "John," gives name "John" and
      // an empty nick; text with no comma is all name with an empty nick.
      if (token.endsWith(","))
      {
        index = token.length() - 1;
      }
      if (index != -1)
      {
        int nextIndex = token.indexOf(",", index + 1);
        if (nextIndex >= 0) {
          index = nextIndex;
        }
        if (index < token.length() - 1) {
          nickName = token.substring(index + 1, token.length());
        }
        token = token.substring(0, index);
      }
      if (serverType.equals("1"))
      {
        STId stId = new STId(userId, communityName);
        user = new STBLUser(stId, token, "", nickName);
      }
      else if (serverType.equals("2"))
      {
        user = new AimUser(userId, token, "", nickName);
      }
      // Runs even for unknown server types, which create no user but register a "sip" community.
      addCommunity(null, serverType, communityName);
    }
    catch (NoSuchElementException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return (BLUser)user;
  }
  
  private boolean checkVersion(String version)
  {
    boolean valid = false;
    // Trimming lets a header with trailing whitespace still match.
    version = version.trim();
    if ((version.equals("Version=3.1.3")) || (version.equals("Version=3.1.2"))) {
      valid = true;
    }
    return valid;
  }
  
  /**
   * Example: a private, open group with id "1" and name "My Friends" becomes "G 12 My;Friends O".
   * A ';' already present in a name reads back as a space.
   */
  private String createGroupString(BLGroup group)
  {
    String result = new String();
    String blId = group.getBLId();
    String name = group.getName();
    String openStatus = group.getGroupOpenStatus() ? "O" : "C";
    
    String groupType = group instanceof PrivateGroup ? "2" : "3";
    
    String escapedId = blId.replace(' ', ';');
    name = name.replace(' ', ';');
    result = "G " + escapedId + groupType + ' ' + name + ' ' + openStatus;
    return result;
  }
  
  /**
   * Example: an STUser "jdoe" in "Acme Corp" named "John Doe" with nick "JD" becomes "U
   * jdoe1::Acme;Corp John;Doe,JD". AimUsers get type "2" and a fixed, already escaped community.
   * Any other user type is written with an empty id and an empty type.
   */
  String createUserString(BLUser user)
  {
    String result = new String();
    String serverType = new String();
    String community = new String();
    String userId = new String();
    String name = user.getName();
    String nickName = user.getNickName();
    if ((user instanceof STUser))
    {
      STUser stUser = (STUser)user;
      userId = stUser.getId().getId();
      serverType = "1";
      community = stUser.getId().getCommunityName();
    }
    else if ((user instanceof AimUser))
    {
      userId = ((AimUser)user).getBLId();
      serverType = "2";
      community = "AOL;Instant;Messenger";
    }
    userId = userId.replace(' ', ';');
    name = name.replace(' ', ';');
    nickName = nickName.replace(' ', ';');
    community = community.replace(' ', ';');
    result = "U " + userId + serverType + "::" + community + ' ' + name + "," + nickName;
    return result;
  }
  
  public void attrQueried(StorageEvent event)
  {
    if (m_ReqIds.get(event.getRequestId()) != null) {
      if (event.getRequestResult() == 0)
      {
        Enumeration attrs = event.getAttrList().elements();
        STAttribute blAttr = null;
        // Takes the first attribute whose key matches. If none matches, no event is sent at all.
        while ((attrs.hasMoreElements()) && (blAttr == null))
        {
          STAttribute attr = (STAttribute)attrs.nextElement();
          if (attr.getKey() == m_buddyListAttrKey) {
            blAttr = attr;
          }
        }
        if (blAttr == null) {
          return;
        }
        BL bl = readBuddyList(blAttr.getString());
        // The BL may be null when parsing fails; failures send 104 with the storage result code
        // instead.
        sendEvent(new BLEvent(this, 103, bl));
      }
      else
      {
        sendEvent(new BLEvent(this, 104, event.getRequestResult()));
      }
    }
  }
  
  public void attrStored(StorageEvent event)
  {
    if (m_ReqIds.remove(event.getRequestId()) != null) {
      if (event.getRequestResult() == 0)
      {
        Enumeration attrs = event.getAttrList().elements();
        STAttribute blAttr = null;
        while ((attrs.hasMoreElements()) && (blAttr == null))
        {
          STAttribute attr = (STAttribute)attrs.nextElement();
          if (attr.getKey() == m_buddyListAttrKey) {
            blAttr = attr;
          }
        }
        if (blAttr == null) {
          return;
        }
        if(m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER,getClass().getName(),"attrStored",
            		"BLServiceImple.attrStored : readBuddyList");
        // On success the stored string is parsed again, and listeners receive 105 with the result;
        // a failed store sends 106.
        BL bl = readBuddyList(blAttr.getString());
        
        sendEvent(new BLEvent(this, 105, bl));
      }
      else
      {
        sendEvent(new BLEvent(this, 106));
        
        return;
      }
    }
  }
  
  public void serviceAvailable(StorageEvent event)
  {
    sendEvent(new BLEvent(this, 102));
  }
  
  public void serviceUnavailable(StorageEvent event)
  {
    sendEvent(new BLEvent(this, 101));
  }
  
  public void attrUpdated(StorageEvent event)
  {
    int[] updatedKeys = event.getUpdatedKeys();
    // Sends 107 at most once per update; the list is not reloaded here.
    for (int i = 0; i < updatedKeys.length; i++) {
      if (updatedKeys[i] == m_buddyListAttrKey)
      {
        sendEvent(new BLEvent(this, 107));
        return;
      }
    }
  }
  
  protected String convertBLToString(BL bl)
  {
    if (bl == null)
    {
      sendEvent(new BLEvent(this, 106));
      return "";
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version=3.1.3");
    buffer.append("\r\n");
    if (bl.getblGroups() != null)
    {
      Enumeration groupEnum = bl.getblGroups().elements();
      while (groupEnum.hasMoreElements())
      {
        BLGroup group = (BLGroup)groupEnum.nextElement();
        String groupString = createGroupString(group);
        buffer.append(groupString);
        buffer.append("\r\n");
        // Public groups write only their group line, with no members.
        if ((group instanceof PrivateGroup))
        {
          PrivateGroup privateGroup = (PrivateGroup)group;
          if (privateGroup.getUsersInGroup() != null)
          {
            Enumeration userEnum = privateGroup.getUsersInGroup().elements();
            while (userEnum.hasMoreElements())
            {
              BLUser user = (BLUser)userEnum.nextElement();
              String userString = createUserString(user);
              buffer.append(userString);
              buffer.append("\r\n");
            }
          }
        }
      }
    }
    return buffer.toString();
  }
  
  protected String convertBLToXML(BL bl)
  {
    if (bl == null)
    {
      sendEvent(new BLEvent(this, 106));
      return "";
    }
    StringBuffer buffer = new StringBuffer();
    // The writer appends into buffer, so the result is read from it after endDocument.
    BLXMLWriter mWriter = new BLXMLWriter(buffer);
    
    mWriter.startDocument();
    // The community table is written first, from whatever parsing has added so far.
    mWriter.addCommunities(m_BLCommunityList);
    if (bl.getblGroups() != null)
    {
      Enumeration groupEnum = bl.getblGroups().elements();
      while (groupEnum.hasMoreElements())
      {
        BLGroup group = (BLGroup)groupEnum.nextElement();
        String openStatus = "false";
        if (group.getGroupOpenStatus()) {
          openStatus = "true";
        }
        if ((group instanceof PrivateGroup))
        {
          PrivateGroup privateGroup = (PrivateGroup)group;
          mWriter.startGroup(group.getBLId(), group.getName(), "private", openStatus);
          if (privateGroup.getUsersInGroup() != null)
          {
            Enumeration userEnum = privateGroup.getUsersInGroup().elements();
            while (userEnum.hasMoreElements())
            {
              BLUser user = (BLUser)userEnum.nextElement();
              String name = user.getName();
              String nickName = user.getNickName();
              String userId = null;
              String community = null;
              // Every user that is not an AimUser is cast to STUser.
              if ((user instanceof AimUser))
              {
                userId = ((AimUser)user).getBLId();
                
                community = "AOL;Instant;Messenger";
              }
              else
              {
                STUser stUser = (STUser)user;
                userId = stUser.getId().getId();
                community = stUser.getId().getCommunityName();
              }
              // Null when the community was never registered by addCommunity.
              String communityId = getCommunityID(community);
              mWriter.addUser(communityId, userId, name, nickName);
            }
          }
          mWriter.endGroup();
        }
        else
        {
          mWriter.startGroup(group.getBLId(), group.getName(), "public", openStatus);
          mWriter.endGroup();
        }
      }
    }
    mWriter.endDocument();
    return buffer.toString();
  }
  
  public void setBuddyListAttrKey(int attrKey)
  {
    m_buddyListAttrKey = attrKey;
  }
  
  protected String getCommunityID(String name)
  {
    // An empty name maps to the same default that addCommunity registers, so users parsed without
    // a community still resolve.
    if (name.equals(""))
    {
      m_commService.getLogin().getServer().getName();
      name = "community.example";
    }
    for (int i = 0; i < m_BLCommunityList.size(); i++) {
      if (name.equals(((BLCommunity)m_BLCommunityList.elementAt(i)).m_name)) {
        return ((BLCommunity)m_BLCommunityList.elementAt(i)).m_Id;
      }
    }
    return null;
  }
  
  protected String getCommunityServerType(String name)
  {
    for (int i = 0; i < m_BLCommunityList.size(); i++) {
      if (name.equals(((BLCommunity)m_BLCommunityList.elementAt(i)).m_name)) {
        return ((BLCommunity)m_BLCommunityList.elementAt(i)).m_serverType;
      }
    }
    return null;
  }
  
  protected String getCommunityName(String ID)
  {
    for (int i = 0; i < m_BLCommunityList.size(); i++) {
      if (ID.equals(((BLCommunity)m_BLCommunityList.elementAt(i)).m_Id)) {
        return ((BLCommunity)m_BLCommunityList.elementAt(i)).m_name;
      }
    }
    // Unknown ids fall back to the default community name rather than null.
    return "community.example";
  }
  
  /**
   * Names are unique: the first registration of a name wins, and later calls leave it unchanged.
   * With a null ID, the entry gets the current list size, so the third community added this way
   * gets "2".
   */
  protected void addCommunity(String ID, String serverType, String name)
  {
    if (name.equals(""))
    {
      m_commService.getLogin().getServer().getName();
      name = "community.example";
    }
    for (int i = 0; i < m_BLCommunityList.size(); i++) {
      if (name.equals(((BLCommunity)m_BLCommunityList.elementAt(i)).m_name)) {
        return;
      }
    }
    if (ID == null) {
      ID = String.valueOf(m_BLCommunityList.size());
    }
    String str = "sametime";
    // "1" maps to "sametime", "2" to "aol", and anything else to "sip".
    if (serverType.equals("1")) {
      str = "sametime";
    } else if (serverType.equals("2")) {
      str = "aol";
    } else {
      str = "sip";
    }
    BLCommunity community = new BLCommunity(ID, str, name);
    m_BLCommunityList.add(community);
  }
}
