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

class DatGroup extends DatItem {
  private XmlGroup group;
  private String parentGroupName;

  protected DatGroup(XmlGroup group) {
    this.group = group;
  }

  protected DatGroup(String datGroupLine,String defaultCommunity) {// create group from
    // .dat syntax
    parseGroupLine(datGroupLine,defaultCommunity);
  }

  /**
   * Parses a .dat group line.
   * 
   * @param datGroupLine .dat syntax: "G IDGROUP_TYPE NAME [O|C]"
   * <ul>
   * <li>G: String constant "G"</li>
   * <li>ID: internal group name, semicolons for blanks</li>
   * <li>GROUP_TYPE: single character appended to ID, "2" = private, "3" = public
   * <li>NAME: display name with special characters, semicolons for blanks</li>
   * <li>O|C: optional open or closed flag</li>
   * </ul>
   */
  protected void parseGroupLine(String datGroupLine,String defaultCommunity) {
    // Lines with fewer than three tokens leave group null, so getGroup returns null and the
    // caller's use of it throws.
    StringTokenizer st = new StringTokenizer(datGroupLine," ");
    if (st.countTokens() < 3) {
      return;
    }
    // skip row indicator
    st.nextToken();
    // get type
    String id = st.nextToken().replace(';',' ');
    // The type is the last character of the id token, e.g. "Friends2" gives id "Friends" and type
    // '2'.
    char type = id.charAt(id.length() - 1);
    id = id.substring(0,id.length() - 1);
    // get name
    String name = st.nextToken().replace(';',' ');
    // handle nested group names marked with '$ICTNESTED$'
    if (id.indexOf("$ICTNESTED$") > -1) {
      id = id.replaceAll("\\$ICTNESTED\\$","::");
      // A nested marker in the id overrides the name token with the full "::" path.
      name = id;
    }
    // parse expanded status
    boolean expanded = true;
    if (st.hasMoreTokens()) {

      String closedFlag = st.nextToken().trim();
      // Any flag other than "O" (case ignored) means collapsed; a missing flag means expanded.
      expanded = ("O".equalsIgnoreCase(closedFlag));
    }
    if (type == '3') {
        group = XmlGroupUtil.getGroup("public", id,defaultCommunity);
    } else {
      if (id.startsWith("$ICTDYN$")) {
          // Private ids prefixed "$ICTDYN$" become external groups with the prefix removed.
          group = XmlGroupUtil.getGroup("external", id.substring("$ICTDYN$"
              .length()),defaultCommunity);
      } else {
        group = XmlGroupUtil.getNewPrivateGroup(id);
      }
    }
    // handle nested group names containing '::'
    if (name.indexOf("::") > -1) {
      String[] names = name.split("::");
      String newName = name;
      String parentName = null;
      if (names.length >= 2) {
        // Only the immediate parent is kept: "a::b::c" gives parent "b" and name "c".
        parentName = names[names.length - 2];
        newName = names[names.length - 1];
      }
      this.parentGroupName = parentName;
      name = newName;
    }
    group.setName(name);
    group.setExpanded(expanded);
  }

  protected String getParentGroupName() {
    return parentGroupName;
  }

  protected XmlGroup getGroup() {
    return group;
  }

  protected String getFileEntry() {
    String name = getName();
    StringBuffer sb = new StringBuffer();
    sb.append("G ");
    sb.append(getId());

    if (XmlGroupUtil.isPrivateGroup(group)
        || XmlGroupUtil.isExternalGroup(group)) {
      // External groups are written as type 2 like private ones; on reading back, only the
      // "$ICTDYN$" prefix makes them external again.
      sb.append(2);
    } else {
      sb.append(3);
    }
    sb.append(' ');
    sb.append(name);
    sb.append(' ');
    if (group.isExpanded()) {
      sb.append('O');
    } else {
      sb.append('C');
    }
    return sb.toString();
  }

  /**
   * Returns the group name with affixed parent group names, if any.
   * 
   * @return the fully-qualified name
   */
  private String getName(XmlGroup g) {
    StringBuffer name = new StringBuffer();
    XmlGroup parent = g.getParentGroup();
    if (parent != null) {
      // Builds the full path recursively, e.g. child "c" of "b" of "a" gives "a::b::c", with
      // spaces turned to semicolons.
      name.append(getName(parent));
      name.append("::");
    }
    name.append(tokenize(g.getName()));
    return name.toString();
  }

  private String getName() {
    return (getName(group));
  }

  /**
   * Returns the group Id.
   * 
   * @return the group Id
   */
  private String getId() {
    String id = null;
    if (XmlGroupUtil.isPublicGroup(group)) {
      id = ((XmlPublicGroup) group).getId();
    } else {
      // Private and external group ids are their full path, so the id encodes nesting; external
      // ids also carry the "$ICTDYN$" prefix so they are read back as external groups.
      id = getName(group);
      if (XmlGroupUtil.isExternalGroup(group)) {
        id = "$ICTDYN$" + id;
      }
    }
    return tokenize(id);
  }

  /**
   * Returns sublist of groups
   * 
   * @return list of sub-groups
   */
  protected List<DatGroup> getSubGroups() {
    List<DatGroup> subGroups = new ArrayList<DatGroup>();
    if (XmlGroupUtil.isPrivateGroup(group)) {
      XmlGroup[] sgs = ((XmlPrivateGroup) group).getSubGroups();
      for (int i = 0; i < sgs.length; i++) {
        subGroups.add(new DatGroup(sgs[i]));
      }
    }
    return subGroups;
  }

  /**
   * Returns the .dat items for the group members.
   * 
   * @return the group members
   */
  protected List<DatUser> getMembers() {
    // Cast fails for groups that are not nestable; callers skip public groups.
    XmlNestableGroup nGroup = (XmlNestableGroup) group;
    XmlPerson[] persons = nGroup.getPersons();
    List<DatUser> users = new ArrayList<DatUser>(persons.length);
    for (int i = 0; i < persons.length; i++) {
      XmlPerson person = persons[i];
      users.add(new DatUser(person));
    }
    return users;
  }

}
