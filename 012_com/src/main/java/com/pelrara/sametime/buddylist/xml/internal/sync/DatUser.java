package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.internal.XmlPersonImpl;

import java.util.StringTokenizer;

/**
 * User that has methods to parse .dat-format lines and to create .dat-format lines.
 */
class DatUser extends DatItem {
  private XmlPerson person;

  protected DatUser(XmlPerson person) {
    this.person = person;
  }

  protected DatUser(String datLine,String defaultCommunity) {
    parseUserLine(datLine,defaultCommunity);
  }

  protected XmlPerson getPerson() {
    return person;
  }
  private void parseUserLine(String datLine,String defaultCommunity) {
    // start parsing after type
    String st = datLine.substring(datLine.indexOf(' ')+1); 
    // get logon
    int spacePos = st.indexOf(' ');
    String id = st.substring(0,spacePos);
    // get name and/or chat desc
    String attributes = st.substring(spacePos+1);
    String communityId =null;
    // skip AOL Instant Messenger contacts
    if (id.indexOf("::AOL;Instant;Messenger") == -1) { 
      boolean std = false;
      
      st = id;
      // ICT ID FORMATS: from Direct Dials and Email Database
      // TYPE   |FORMAT
      //-----------------------
      // LN     = "cn=<user>/o=<org>","<display name>"  1::lowercase hex type 2 
      // DIRECT = "CN=<USER>/O=<ORG>"                   1::case-sensitive type 2
      // DIRECT = "CN=<USER>/O=<ORG>","<DISPLAY NAME>"  1::case-insensitive type 2
      // INTNET = "name@host.example"                   mixed case, no 1 
      // EMAIL DB == "<display name>","name@host.example"  mixed case no 1
      if ((id.indexOf("1::") > -1)) { // direct dial or email db
        // An id like "jdoe1::Gateway" gives "jdoe" and community "Gateway"; the trailing '1' is
        // the type that getFileEntry appends.
        String tmp[] = id.split("::");
        st = tmp[0];
        // remove last character (which is 1)
        id = st.substring(0,st.length()-1);              
        // If id split a second time, then have the community
        if(tmp.length>1)
          communityId = tmp[1].replace(';',' ');
      } else if (id.charAt(id.length()-1) == '1') { 
        id = id.substring(0,id.length()-1); // remove the 1 char
      }
      String idReal = id.replace(';',' ');
      if (idReal.startsWith("@E")) {
        std = true;
        // Drops "@E" plus one separator character, matching the "@E;" prefix written by getId.
        idReal = idReal.substring("@E".length()+1);
      }
      String name = "";
      String chatName = "";
      int eq = attributes.indexOf(',');
      if (eq != -1) {
        // must search further to gobble description field
        int ch = attributes.indexOf(',',eq+1);
        if (ch >= 0) {
          eq = ch;
        }
        name = attributes.substring(0,eq);
        name = name.replace(';',' ');
        // if there is anything after the comma, use it as the name
        chatName = attributes.substring(eq+1);
        // Any text after the chosen comma replaces the name; getFileEntry ends the entry with a
        // comma so the name is read from before it.
        if (null != chatName && chatName.length() > 0)
        	name = chatName.replace(';',' ');
      }
      String nameAndCommunity = name; 
      if(null != communityId && communityId.length()>0)
        person = new XmlPersonImpl(idReal,std,communityId,"",defaultCommunity,null);
      else
        person = new XmlPersonImpl(idReal,std,"","",defaultCommunity,null);

      person.setDisplayName(nameAndCommunity);
    }
  }
  
  protected String getFileEntry() {
    StringBuffer sb = new StringBuffer();
    sb.append("U ");
    sb.append(getId());
    // Every user is written with type '1' and a "::" community part, even when the community is
    // empty.
    sb.append(1); // type
    sb.append("::");
    sb.append(getGatewayCommunityName());
    sb.append(" ");
    sb.append(getDisplayName());
    sb.append(',');
    return sb.toString();
  }

  /**
   * Returns the user id.
   * 
   * @return the user id
   */
  private String getId() {
    String id = null;
    if (person.isExternal()) {
      id = "@E;" + person.getContactId();
    } else {
      id = person.getContactId();
    }
    return tokenize(id);
  }

  /**
   * Returns the user name.
   * 
   * @return the user name
   */
  private String getDisplayName() {
  	String dispName = person.getDisplayName();
	if (null == dispName) {
	    // Without a display name the contact id is written in readable form.
	    dispName = person.getContactId();
	    dispName = beautifyContactId(dispName);
	}
	return tokenize(dispName);
  }
  /**
   * Get the gateway community the user belongs to.
   * 
   * @return the gateway community name for the user, or an empty string
   */
  private String getGatewayCommunityName() {
  	String rc = null;
  	String name = person.getGatewayCommunity();
  	if(null == name) {
  		rc = "";
  	} else {
  		rc = tokenize(name);
  	}
  	return rc;
  	
  }

  /**
   * Return a more user-friendly version of a contact id.  
   * user-friendly version,
   *  convert "CN=Joe User/O=Org" to "Joe User/Org"
   *  convert "uid=user,ou=users,o=example.com" to "user/users/example.com"
   * @param ContactId Contact to compute user-friendly name for.
   * @return user-friendly version of contact id.
   */
  private static String beautifyContactId(String ContactId) {
    String cid = ContactId;
    if (cid == null)
      return null;
    // The prefix test ignores case, so "CN=" and "uid=" ids are both shortened.
    if (cid.toLowerCase().indexOf("cn=") == 0 || cid.toLowerCase().indexOf("uid=") == 0) {
      StringTokenizer st = new StringTokenizer(cid, "/,");
      StringBuffer buf = new StringBuffer();
      while (st.hasMoreTokens()) {
        String s = st.nextToken();
        // Keeps the text after each "=", so "CN=Joe User/O=Org" becomes "Joe User/Org".
        buf.append(s.substring(s.indexOf("=") + 1));
        if (st.hasMoreTokens())
          buf.append("/");
      }
      cid = buf.toString();
    }
    return cid;
  }
}
