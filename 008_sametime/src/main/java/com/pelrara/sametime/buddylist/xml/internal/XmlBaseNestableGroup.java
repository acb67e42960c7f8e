package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class XmlBaseNestableGroup extends XmlBaseGroup implements XmlNestableGroup {

    /**
     * Holds XmlGroup items; a group's parent is set when added through addSubGroup or addSubGroups
     * and cleared on removal.
     */
    private ArrayList subGroups = new ArrayList();
    
  protected XmlBaseNestableGroup(String aId) {
    super (aId);
    }
  
    /**
     * Returns a array of the nested subgroups.
     * @return A array of the nested subgroups.
     */
    public XmlGroup[] getSubGroups() {
        return (XmlGroup[]) subGroups.toArray (new XmlGroup[subGroups.size()]);
    }

    /**
     * Returns a list interface of the nested subgroups
     * @return An ArrayList containing all subgroups of this nested group
     */
    public ArrayList getSubGroupsAsList () {
        // Returns the live list; adding to it directly skips duplicate checks and does not set the
        // parent.
        return subGroups;
    }

    public XmlGroupInternal[] getSubGroupsByUimCommunity(String aUimCommunityId) {
        
        ArrayList<XmlGroupInternal> list = new ArrayList<XmlGroupInternal>();
        Iterator<XmlBaseGroup> iterator = subGroups.iterator();
        
        while (iterator.hasNext()){
            XmlBaseGroup group = iterator.next();
            // Subgroups with no community id are included for any community, matching the rule
            // used for persons.
            if(group.getUimCommunityId() == null || (group.getUimCommunityId() != null && group.getUimCommunityId().equals(aUimCommunityId))) {
                list.add(group);
            }        
        }
        return list.toArray(new XmlGroupInternal[list.size()]);
    }

    /**
     * Returns all contained persons (nested) within all subgroups (if there are any)
     * @return An array of all nested persons.
     */    
    public XmlPerson[] getAllPersons() {
        
        // A set, so a person held in several subgroups is returned once; order is not kept.
        Set<XmlPerson> result = new HashSet<XmlPerson>();
        
        XmlGroup[] groups = getSubGroups();
        
        for (int i = 0; i < groups.length; i++) {
        	XmlGroup currGroup = groups[i];
        	// Subgroups that are not nestable add none of their persons here.
        	if (currGroup instanceof XmlNestableGroup){
        		XmlPerson[] persons = ((XmlNestableGroup)currGroup).getAllPersons();
				result.addAll(Arrays.asList(persons));
			}        	
        }
        
        XmlPerson[] persons = getPersons();
        result.addAll(Arrays.asList(persons));
        
        return result.toArray(new XmlPerson[0]);        
    }
    
    
    protected void setSubGroups(ArrayList aGroups) {
        subGroups = aGroups; 
    }
    
/**
 * Adds a subgroup to the group.
 * @param xmlGroup Subgroup.
 * @return <b>true</b> When the added group didn't exists before within the group<br>
 * <b>false</b> When the group is already contained in the group.
 */
    public boolean addSubGroup(XmlGroup xmlGroup) {
        return addSubGroup (xmlGroup, -1);
    }

/**
 * Adds a subgroup to the group.
 * @param xmlGroup Subgroup.
 * @param pos Position Index of the group that will be added to the group.
 * @return <b>true</b> When the added group didn't exists before within the group<br>
 * <b>false</b> When the group is already contained in the group.
 */
    public boolean addSubGroup(XmlGroup xmlGroup, int pos) {

        boolean added = false;

        if (!subGroups.contains (xmlGroup)){
        	
            // A position outside 0..size appends rather than failing.
            if (pos >= 0 && pos <= subGroups.size()){
                subGroups.add (pos, xmlGroup);
                added = true;        		
           	}
           	else{
            	added = subGroups.add (xmlGroup);
           	}

			// The parent is set only after a real add, so a duplicate never changes its parent.
			if (added && xmlGroup instanceof XmlBaseGroup)
				((XmlBaseGroup)xmlGroup).setParentGroup (this);
        }
        return(added);
    }

/**
 * Adds subgroups to the group.<br>
 * Does the same as {@link #addSubGroups(XmlGroup[])}
 * @param xmlGroups Array of groups as <code>List</code>
 * @return <b>true</b> When the group didn't exists before within the group
 *@see #addSubGroups(XmlGroup[])
 **/
    public boolean addSubGroups(List xmlGroups) {
        if (xmlGroups != null) {
            return addSubGroups ((XmlGroup[]) xmlGroups.toArray(new XmlGroup[xmlGroups.size()]));
        } else{
            return false;
        }
    }

/**
 * Add an array of groups to this group.
 * @param xmlGroups Array of groups
 **/
    public boolean addSubGroups(XmlGroup[] xmlGroups) {
        boolean added = false;

        // Unlike addSubGroup, this always appends; a null array throws. Returns true if at least
        // one group was added.
        for (int i = 0; i < xmlGroups.length; i++) {
            XmlGroup bg = xmlGroups [i];
            if (!subGroups.contains (bg)) {
                if (subGroups.add (bg)) {
                    added = true;
                    if (bg instanceof XmlBaseGroup)
                        ((XmlBaseGroup)bg).setParentGroup (this);
                }
            }
        }
        return added;
    }
    
/**
 * Remove group.
 * @param xmlGroup The group that will be removed
 * @return <b>true</b> if group was removed.<br>
 * <b>false</b> if the group not exists within this group<br>
 **/
    public boolean removeSubGroup(XmlGroup xmlGroup) {
        boolean result = subGroups.remove(xmlGroup);  
        if (result && xmlGroup instanceof XmlBaseGroup)
          ((XmlBaseGroup)xmlGroup).setParentGroup (null);
        return result;
    }

/**
 * Checks whether the specified group is contained within the group. The optional 
 * argument indicating whether it should be checked recursively within all nested groups.
 * @param xmlGroup Group to check.
 * @param recursive If <b>true</b> the group will be also searched within all
 * subgroups of this group.
 * @return <b>false</b> If the given group is <code>null</code> or is not contained
 * within nested group; otherwise <b>true</b>.
 */
    public boolean containsSubGroup(XmlGroup xmlGroup, boolean recursive) {
        boolean result = false;

        if( null != xmlGroup ) {

            if (recursive){

                result = containsSubGroupRecursive(xmlGroup);
            }
            else{

                result = containsSubGroup(xmlGroup);
            }
        }
        return result;        
    }
    

/**
 * Checks whether the specified group is contained within the group.
 * @param xmlGroup Group to check.
 * @return <b>false</b> If the given group is not contained
 * within this group; otherwise <b>true</b>.
 */
    public boolean containsSubGroup(XmlGroup xmlGroup) {
        return subGroups.contains (xmlGroup);
    }
    
/**
 * Checks whether the specified sub-group is contained (recursively) within the group.
 * @param xmlGroup Group to check.
 * @return <b>false</b> If the given group is <code>null</code> or is not contained
 * within this group; otherwise <b>true</b>.
 */
    private boolean containsSubGroupRecursive(XmlGroup xmlGroup) {

        boolean result = false;

        Iterator it = subGroups.iterator();

        while ( it.hasNext() ) {

            XmlGroup nGroup = (XmlGroup)it.next();

            // Matches by equals, which compares names and members, not object identity.
            if ( nGroup.equals(xmlGroup) ) {
                
                result = true;
                break;
            }
            else if (XmlGroupUtil.isPrivateGroup(nGroup)){
                result = ((XmlPrivateGroup)nGroup).containsSubGroup(xmlGroup, true);
                if (result){
                    result = true;
                    break;                  
                }
            }            
        }
        
        return result;
    }

/**
 * Checks whether a sub-group with the specified name is contained within this group.
 * @param xmlGroupName Name of the group to check.
 * @return <b>false</b> If no group with the given name is contained
 * within this nested group; otherwise <b>true</b>.
 */
    public boolean containsSubGroup(final String xmlGroupName) {
        boolean result = false;

        Iterator it = subGroups.iterator();

        while (it.hasNext()) {

            XmlGroup xg = (XmlGroup)it.next();

            // A subgroup with a null name throws NullPointerException here.
            if ( xg.getName().equalsIgnoreCase(xmlGroupName) ) {
                
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
   * Returns the number of all persons within the group. This includes 
   * the direct sub-persons and those contained within all sub-groups.
 */
    public int getPersonCount(){
        // Unlike getAllPersons, a person in several subgroups is counted once per group that holds
        // it.
        int result = super.getPersonCount();
        Iterator it = subGroups.iterator();
        
        while(it.hasNext()){
            XmlGroup nGroup = (XmlGroup)it.next();
            if (nGroup instanceof XmlNestableGroup)
              result += ((XmlNestableGroup)nGroup).getPersonCount();
        }
        return result;
    }
    
    /**
     * Deep-copies XmlBaseGroup subgroups so they can change apart from the original; the copied
     * subgroups still point their parent at the original group.
     */
    public Object clone() throws CloneNotSupportedException {
        XmlBaseNestableGroup xbng = (XmlBaseNestableGroup)super.clone();
        ArrayList grps = new ArrayList();
        for(int i = 0; i<subGroups.size(); i++) {
        	XmlGroup xg = (XmlGroup)subGroups.get(i);
        	if(xg instanceof XmlBaseGroup)
        		grps.add(((XmlBaseGroup)xg).clone());
        	else
        		grps.add(xg);
        }
        xbng.setSubGroups(grps);
        return xbng;
    }

    /**
     * Subgroups must match in number and order before names and direct persons are compared.
     */
    public boolean equals( Object obj ) {

        if( null == obj ) 
        	return false;

        if( !(obj instanceof XmlBaseNestableGroup)) 
        	return false;
        
        XmlGroup[] ownSubGroups = this.getSubGroups();
        XmlGroup[] otherSubGroups = ((XmlBaseNestableGroup)obj).getSubGroups();
        
        if( ownSubGroups.length != otherSubGroups.length )
           return false;

        for(int i = 0; i < ownSubGroups.length; i++) {
            
            XmlGroup ownGroup = ownSubGroups[i];
            XmlGroup otherGroup = otherSubGroups[i];
        
            if( !ownGroup.equals(otherGroup) )
              return false;            
        }
        
        return super.equals(obj);
    }
    
    public boolean equalsByUimCommunity( Object obj, String aUimCommunityId) {

        if( null == obj ) 
          return false;

        if( !(obj instanceof XmlBaseNestableGroup)) 
          return false;
        
        // The same check using only subgroups that match the community, compared recursively for
        // that community.
        XmlGroupInternal[] ownSubGroups = this.getSubGroupsByUimCommunity(aUimCommunityId);
        XmlGroupInternal[] otherSubGroups = ((XmlBaseNestableGroup)obj).getSubGroupsByUimCommunity(aUimCommunityId);
        
        if( ownSubGroups.length != otherSubGroups.length )
           return false;

        for(int i = 0; i < ownSubGroups.length; i++) {
            
            XmlGroupInternal ownGroup = ownSubGroups[i];
            XmlGroupInternal otherGroup = otherSubGroups[i];
        
            if( !ownGroup.equalsByUimCommunity(otherGroup, aUimCommunityId) ) {
              return false;
            }
        }
        
        return(super.equalsByUimCommunity(obj, aUimCommunityId));
      }
    
}
