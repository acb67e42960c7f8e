/*
 * Holds a named buddy-list group, its ordered list of persons, display flags, a parent link and
 * community information. Persons are added without duplicates and can be filtered by community.
 * equals and clone compare or copy the person list in order. Two paths are built by walking up
 * parent links: one from names and one from ids.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to represent one Single Group Element
 */
public abstract class XmlBaseGroup implements XmlGroupInternal, Cloneable {

  /**
   * The id is used only by getNestedPath. getId builds its result from names.
   */
  protected String           id;
  protected String           name;
  protected String           description;
  protected String           type;
  protected boolean          isExpanded;
  protected boolean          showOnlineOnly;
  protected XmlGroup         parentGroup;
  /**
   * The order of this list matters, because equals compares persons position by position.
   */
  protected ArrayList        persons = new ArrayList(); // Arraylist of XmlPerson
  protected String           uimCommunityId;
  protected String sessionName;
  protected boolean belongsToDefaultCommunity = true;


  public XmlBaseGroup( String id ) {
    this.id = id;
  }

  /**
   * Joins the names up the parent chain: a group "Team" under "Work" yields "Work::Team"; a
   * top-level group yields just its name.
   */
  public String getId() {
    String path = name;
    if (getParentGroup() != null ){
      path = getParentGroup().getId()+"::"+name; 
    }
    return path;
  }

  public boolean isExpanded() {
    return this.isExpanded;
  }
  public void setExpanded(boolean expand) {
    this.isExpanded = expand;
  }
  
  public String getName() {
    return this.name;
  }
  
  public XmlGroup getGroup(){
      return this;
  }
  public void setName(String name) {
    this.name = name;
  }

  public String toString() {
    return name + " (" + getType() +")";
  }

  public XmlPerson[] getPersons() {
    return (XmlPerson[]) persons.toArray(new XmlPerson[persons.size()]);
  }

  /**
   * Keeps persons that have no community id, as well as those whose id matches. A null argument
   * therefore matches only persons without an id.
   */
  public XmlPerson[] getPersonsByUimCommunity(String aUimCommunityId) {
    
    ArrayList<XmlPerson> list = new ArrayList<XmlPerson>();
    
    Iterator<XmlPersonImpl> iterator = persons.iterator();
    while (iterator.hasNext()) {
        XmlPersonImpl person = iterator.next();
        if(person.getUimCommunityId() == null || (person.getUimCommunityId() != null && person.getUimCommunityId().equals(aUimCommunityId))) {
            list.add(person);
        }        
    }
    return list.toArray(new XmlPerson[list.size()]);
    }

  
  public boolean addPerson(XmlPerson xmlPerson) {
      return addPerson(xmlPerson, -1);
  }
  /**
   * Duplicates are rejected by equals and give false. An index from 0 to size inserts at that
   * position; any other index, such as -1, appends.
   */
  public boolean addPerson(XmlPerson xmlPerson, int index) {
      boolean result = false;
      if (!persons.contains(xmlPerson)) {
          
          if(index >= 0 && index <= persons.size()) {
              persons.add(index, xmlPerson);
              result = true;
          }
          else {
              result = persons.add(xmlPerson);
          }
      }
      return result;
  }

  public boolean containsPerson(XmlPerson xmlPerson) {
      return persons.contains(xmlPerson);
  }
  public void clearPersons() {
      setPersons(new ArrayList<XmlPerson>());
  }

  /**
   * Stores the caller's list itself, so later changes to either one affect the other.
   */
  public void setPersons(ArrayList aPersons) {
      persons = aPersons;
  }

  public boolean removePerson(XmlPerson xmlPerson) {
      return persons.remove(xmlPerson);
  }

  public int getPersonCount() {
      return persons.size();
  }
  public boolean showOnlineOnly() {
    return this.showOnlineOnly;
  }

  public void setShowOnlineOnly(boolean showOnlineOnly) {
      this.showOnlineOnly = showOnlineOnly;
  }

    public XmlGroup getParentGroup() {
      return parentGroup;
    }
    protected void setParentGroup(XmlGroup parentGroup) {
      this.parentGroup = parentGroup;
    }
    
    public String getDescription() {
      return description;
    }
    public void setDescription(String description) {
      this.description = description;
    }
    
    /**
     * Copies the person list so the clone can add or remove persons independently, but the person
     * objects and the parent group remain shared.
     */
    public Object clone() throws CloneNotSupportedException {
        XmlBaseGroup xbg = (XmlBaseGroup)super.clone();
        xbg.setPersons((ArrayList)persons.clone());
        return xbg;
    }
  
  /**
   * Two groups are equal only if this group's name is non-null, the names match and both hold
   * equal persons in the same order. A group with a null name is never equal, not even to itself.
   */
  public boolean equals( Object obj ) {

    if( null == obj ) 
    	return false;

    if( !(obj instanceof XmlBaseGroup)) 
    	return false;
    
    XmlBaseGroup group = (XmlBaseGroup)obj;
    
    String groupName = this.getName();
    
    if( null == groupName ) 
    	return false;
    
    if( !groupName.equals( group.getName())) 
    	return false;
       
    XmlPerson[] ownPersons = this.getPersons();
    XmlPerson[] otherPersons = group.getPersons();
    
    if( ownPersons.length != otherPersons.length )
      return false;
    
    for(int i = 0; i < ownPersons.length; i++) {
      
      XmlPerson ownPerson = ownPersons[i];
      XmlPerson otherPerson = otherPersons[i];
        
      if( !ownPerson.equals(otherPerson) )
        return false;      
    }
    return true;
  }

  /**
   * Works like equals but compares only the persons that getPersonsByUimCommunity returns for the
   * given id.
   */
  public boolean equalsByUimCommunity( Object obj, String aUimCommunityId ) {

      if( null == obj ) 
        return false;
      
      if( !(obj instanceof XmlBaseGroup)) 
        return false;
      
      XmlBaseGroup group = (XmlBaseGroup)obj;
      
      String groupName = this.getName();
      
      if( null == groupName ) 
        return false;
      
      if( !groupName.equals( group.getName())) 
        return false;
      
      XmlPerson[] ownPersons = this.getPersonsByUimCommunity(aUimCommunityId);
      XmlPerson[] otherPersons = group.getPersonsByUimCommunity(aUimCommunityId);
      
      if( ownPersons.length != otherPersons.length )
          return false;
      
      for(int i = 0; i < ownPersons.length; i++) {
        
      XmlPerson ownPerson = ownPersons[i];
      XmlPerson otherPerson = otherPersons[i];
        
        if( !ownPerson.equals(otherPerson) ) {
            return false;
          }          
      }      
      return true;
  }
  
  /**
   * A null session name marks the group as belonging to the default community. Otherwise the flag
   * is set by comparing with the session's community id, and it keeps its previous value if that
   * id is null.
   */
  public void setUimCommunityInfo(String aUimCommunityId, String aSessionName){
      
      uimCommunityId = aUimCommunityId;
      sessionName = aSessionName;
      
      if(sessionName == null) {
          belongsToDefaultCommunity = true;
      }
      else {
          String blComm = STSessionHelperMgr.getInstance().getSTSessionHelper(aSessionName).getXmlBlUimCommunityId();
          if(blComm != null) {
              belongsToDefaultCommunity = blComm.equals(aUimCommunityId);
          }
      }    
  }
        
  public String getUimCommunityId() {       
      return uimCommunityId;
  }
  
  /**
   * Works like getId but joins ids: id "b" under "a" gives "a::b".
   */
  public String getNestedPath() {
      String path = id;
      if (getParentGroup() != null ){
        path = getParentGroup().getNestedPath()+"::"+id; 
      }
      return path;
    }
}
