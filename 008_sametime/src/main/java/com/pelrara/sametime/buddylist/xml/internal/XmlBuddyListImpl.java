/*
 * Holds a buddy list in memory as an ordered list of root groups plus community settings, and
 * answers searches, removals and collections over the group tree. Groups recognised as private can
 * hold subgroups, so every tree walk descends through getSubGroups of those groups and treats
 * other groups as leaves. Adding a root group first fills in a missing UIM community ID on the
 * group, its persons and its subgroups, using getDefaultUimCommunityId. That default is resolved
 * lazily from a "Sametime" community passed to setCommunityConfigs, the session helper found by
 * sessionName, the first configured community, or a newly built community, and is written back to
 * the session helper so both hold the same value.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlCommunity;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XmlBuddyListImpl implements XmlBuddyList,Cloneable{
	/**
	 * Root groups in insertion order; the order matters to equals, and addRootGroup keeps equal
	 * groups from appearing twice.
	 */
	private ArrayList rootGroups;
	private String lastUpdated;
	/**
	 * XmlCommunity entries; replaced as a whole by setCommunityConfigs and appended to by
	 * getDefaultUimCommunityId when none exist.
	 */
	private List communityConfigs;
	private String version;
	// Use the lazy approach - initialized when we get a non-null default UimCommunityId
	// from setCommunityConfigs(), or from the first call to getDefaultUimCommunityId(),
	// whichever comes first.
	private String sessionName;
	/**
	 * Null means not yet resolved; once it is non-null, getDefaultUimCommunityId returns it
	 * without asking the session helper again.
	 */
	private String defaultUimCommunityId = null;
	// special flag to use for parse error
	private boolean failedParse = false;
	private Logger m_logger =
	           Logger.getLogger("com.pelrara.sametime.buddylist");
	/**
	 * sessionName is the key for every STSessionHelperMgr lookup; both lists start empty, so the
	 * default community can be resolved before any config is set.
	 */
	public XmlBuddyListImpl(String sessionName){
		rootGroups = new ArrayList();
		communityConfigs = new ArrayList();
		this.sessionName = sessionName;
	}
	
	/**
	 * Community IDs are filled in before the duplicate check, so a group that is then rejected as
	 * a duplicate has still been updated.
	 */
	public void addRootGroup(XmlGroup xmlGroup) {
		if(null == xmlGroup) return;
		validateDefaultCommunity(xmlGroup);
		//only if it doesn't contains
		if(!rootGroups.contains(xmlGroup)){
			rootGroups.add(xmlGroup);
		}
		
	}

	/**
	 * A null group is ignored, and only the first group equal to the argument is removed.
	 */
	public void removeRootGroup(XmlGroup xmlGroup) {
		if(null == xmlGroup) return;
		if(rootGroups.contains(xmlGroup)){
			rootGroups.remove(xmlGroup);
		}
	}


	/**
	 * Returns a fresh array, so changing the array leaves the list alone, though the group objects
	 * are shared.
	 */
	public XmlGroup[] getRootGroups() {
		return (XmlGroup[])rootGroups.toArray(new XmlGroup[rootGroups.size()]);
	}
	
	/**
	 * A group with a null community ID matches any provider; an empty-string ID does not. For
	 * provider "a" and roots with IDs null, "a" and "b", the first two are returned. Every root
	 * must be an XmlBaseGroup for the cast to succeed.
	 */
	public XmlGroup[] getRootGroupsByUimCommunity(String providerId) {
		ArrayList arr = new ArrayList(); 
		Iterator i = rootGroups.iterator();
		while(i.hasNext()){
			XmlBaseGroup group = (XmlBaseGroup)i.next();
			if(group.getUimCommunityId() == null ||
					group.getUimCommunityId() != null && group.getUimCommunityId().equals(providerId)){
				arr.add(group);
			}
		}
		return (XmlGroup[])arr.toArray(new XmlGroup[arr.size()]);
	}
	
	/**
	 * Searches root level only, ignoring case; the first match in insertion order wins, and null
	 * is returned when nothing matches.
	 */
	public XmlGroup getRootGroup(String name) {
		Iterator it = rootGroups.iterator();
		XmlGroup group = null;
		while(it.hasNext()){
			XmlGroup g = (XmlGroup)it.next();
			if(g.getName().equalsIgnoreCase(name)){
				group = g;
				break;
			}
		   
		}
		return group;
	}

	/**
	 * Only private root groups are searched, so persons held only in other kinds of root group are
	 * not found; the loop stops at the first hit.
	 */
	public boolean containsPerson(XmlPerson person) {
		boolean result = false;
		
		XmlGroup[] rootGroups = getRootGroups();
		for (int i = 0; i < rootGroups.length; i++) {
			XmlGroup group = (XmlGroup)rootGroups[i];
			if(XmlGroupUtil.isPrivateGroup(group)){
				result = containsPerson((XmlPrivateGroup)group,person);
				if(result){ 
					break;
				}
			}
		}
		return result;	
	}

	/**
	 * Checks the group's own persons first, then walks the subgroups depth-first and stops at the
	 * first private subgroup where the person is found.
	 */
	private boolean containsPerson(XmlPrivateGroup group, XmlPerson person) {
		
        if(group.containsPerson(person)){
        	return true;
        }
        boolean result = false;
        
		XmlGroup[] groups = group.getSubGroups();
		for (int i = 0; i < groups.length; i++) {
			 XmlGroup subGroup = groups[i];
			 if(XmlGroupUtil.isPrivateGroup(subGroup)){
				 if(((XmlPrivateGroup)subGroup).containsPerson(person)){
					result = true;
					break;   
				 }
				
			 }
			 if(!result && XmlGroupUtil.isPrivateGroup(subGroup)){
				result = containsPerson((XmlPrivateGroup)subGroup, person);
				if(result) break;  
			}
		}
		return result;
		
	}

	/**
	 * Each group is compared by equals before its subgroups are searched, so a match at any depth
	 * ends the search.
	 */
	public boolean containsGroup(XmlGroup flGroup) {
		boolean result = false;
		XmlGroup[] rootGroups = getRootGroups();
		for (int i = 0; i < rootGroups.length; i++) {
			XmlGroup group = (XmlGroup)rootGroups[i];
			if(group.equals(flGroup)){
				result = true;
				break;
			}
			if(group instanceof XmlPrivateGroup){
				result = containsGroup((XmlPrivateGroup)group,flGroup);
				if(result){
					break;
				}
			}
		}
		return result;
	}

	private boolean containsGroup(XmlPrivateGroup group,XmlGroup flGroup) {
		boolean result = false;
		XmlGroup[] groups = group.getSubGroups();
		for (int i = 0; i < groups.length; i++) {
			XmlGroup g = groups[i];
			if(g.equals(flGroup)){
				result = true;
				break;
			}
			if(g instanceof XmlPrivateGroup){
				result = containsGroup((XmlPrivateGroup)g,flGroup);
				if(result){
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Removes the person from every private group at every depth, not just from the first group
	 * that holds it.
	 */
	public void removePerson(XmlPerson person) {
		XmlGroup[] rootGroups = getRootGroups();
		for (int i = 0; i < rootGroups.length; i++) {
			XmlGroup group = (XmlGroup)rootGroups[i];
			if(group instanceof XmlPrivateGroup){
				removePerson((XmlPrivateGroup)group, person);
			}
		}
		
	}

	/**
	 * Post-order: subgroups are cleaned before this group itself.
	 */
	private void removePerson(XmlPrivateGroup group, XmlPerson person) {
		XmlGroup[] subGroups = group.getSubGroups();
		for (int i = 0; i < subGroups.length; i++) {
			XmlGroup subGroup = subGroups[i];
			if(subGroup instanceof XmlPrivateGroup){
				removePerson((XmlPrivateGroup) subGroup,person);
			}
		}
		if(group.containsPerson(person)){
			group.removePerson(person);
		}
		
		
	}

	/**
	 * Returns the live list, so changes made through it skip addRootGroup's community fill-in and
	 * duplicate check.
	 */
	public List getRootGroupsAsList() {
		return rootGroups;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Only root groups count, so a list whose root groups hold nothing is still not empty.
	 */
	public boolean isEmpty(){
		boolean result = true;
		if(rootGroups.size() > 0){
			result = false;
		}
		return result;
	}
	public List getCommunityConfigs() {
		return communityConfigs;
	}
	/**
	 * The list is stored without copying and must be non-null, since size() is called on it;
	 * getDefaultUimCommunityId may later add to this same list.
	 */
	public void setCommunityConfigs(List communityConfigs) {
		this.communityConfigs = communityConfigs;
 	   if (communityConfigs.size() > 0)
       {
          Iterator itr = communityConfigs.iterator();
          while (itr.hasNext())
          {
             XmlCommunity xmlComm = (XmlCommunity)itr.next();
          	// The first entry whose provider ID equals "Sametime", ignoring case, becomes the
          	// default and replaces any value already resolved. If no entry matches, the earlier
          	// default stays.
          	if (xmlComm != null && 
          			xmlComm.getProviderId().equalsIgnoreCase("Sametime")){
          		defaultUimCommunityId = xmlComm.getId();
          		STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).setXmlBlUimCommunityId(defaultUimCommunityId);
          		if(m_logger.isLoggable(Level.FINEST)) 
                     m_logger.finest("Setting default XML buddylist UIM community ID to [" + defaultUimCommunityId + "]");
          		break;
          	}
          }
       }
	}
	/**
	 * Only root groups are dropped; community configs, version and the resolved default community
	 * remain.
	 */
	public void clear() {
		rootGroups.clear();
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

    /**
     * A new list replaces the old one, so a list taken earlier from getRootGroupsAsList is no
     * longer attached. Each group passes through addRootGroup, so nulls and duplicates are skipped
     * and community IDs filled in.
     */
    public void resetRootGroups(XmlGroup[] groups) {
        rootGroups = new ArrayList();
        if (null != groups) {
            for (int i = 0; i < groups.length; i++) {
                this.addRootGroup(groups[i]);
            }
        }
    }
    /**
     * The cast relies on every group whose type is "private" being an XmlPrivateGroup.
     */
    public XmlPrivateGroup[] getAllPrivateGroups() {
       XmlGroup[] groups = getAllGroups("private");

       XmlPrivateGroup[] results = new XmlPrivateGroup[groups.length];
       for (int i = 0; i < groups.length; i++) {
          results[i] = (XmlPrivateGroup)groups[i];
       }

       return results;
    }

    public XmlPublicGroup[] getAllPublicGroups() {
       XmlGroup[] groups = getAllGroups("public");

       XmlPublicGroup[] results = new XmlPublicGroup[groups.length];
       for (int i = 0; i < groups.length; i++) {
          results[i] = (XmlPublicGroup)groups[i];
       }

       return results;
    }

    public XmlGroup[] getAllGroups() {
       return getAllGroups(null);
    }
    
    /**
     * A null type collects every group; otherwise types are matched exactly and case-sensitively.
     */
    private XmlGroup[] getAllGroups(String type) {
       ArrayList groups = new ArrayList();
       XmlGroup[] rootGroups = this.getRootGroups();
       for (int i = 0; i < rootGroups.length; i++) {
          getAllGroups(type,rootGroups[i],groups);
       }
       return (XmlGroup[])groups.toArray(new XmlGroup[groups.size()]);
    }

    /**
     * Pre-order: a group is added before its subgroups, and subgroups are searched even when the
     * parent's type does not match.
     */
    private void getAllGroups(String type,XmlGroup group, List groups) {
        if (null == type) {
            groups.add(group);
        } else if (type.equals(group.getType())) {
            groups.add(group);
        }	
        if(XmlGroupUtil.isPrivateGroup(group)){
            XmlGroup[] subGroups = ((XmlPrivateGroup)group).getSubGroups();
             for (int i = 0; i < subGroups.length; i++) {
                getAllGroups(type,subGroups[i],groups);
            }
        }
    }

    /**
     * Searches the roots in order and returns the first group found, or null.
     */
    public XmlGroup getGroupById(java.lang.String id) {
    	XmlGroup result = null;
        XmlGroup[] rootGroups = this.getRootGroups();
        for (int i = 0; i < rootGroups.length; i++) {
            result = getGroupById(rootGroups[i],id);
            if (null != result) {
                break;
            }
        }
        return result;
    }

    /**
     * A match stops the search below that group; otherwise the private group's subgroups are
     * searched depth-first.
     */
    public XmlGroup getGroupById(XmlGroup group, java.lang.String id) {
    	XmlGroup result = null;
        if (group.getId().equals(id)) {
            result = group;
        } else {
        	if(XmlGroupUtil.isPrivateGroup(group)){
        		XmlGroup[] subGroups = ((XmlPrivateGroup)group).getSubGroups();
            	for (int i = 0; i < subGroups.length; i++) {
            	    result = getGroupById(subGroups[i],id);
            	    if (null != result) {
            	        break;
            	    }
            	}
        	}
            
        }
        return result;
    }
    
    public XmlPerson[] getAllPersons(boolean distinct) {
       return getAllPersons(null,distinct);
    }
    
    /**
     * A null or empty types array means no filter.
     */
    public XmlPerson[] getAllPersons(String[] types,boolean distinct) {
       List typesList = null;
       if ((null != types) && (types.length > 0)) {
           typesList = new ArrayList();
           for (int i = 0; i < types.length; i++) {
        	   typesList.add(types[i]);
           }
       }
       List persons = new ArrayList();
       XmlGroup[] rootGroups = this.getRootGroups();
       for (int i = 0; i < rootGroups.length; i++) {
          getAllPersons(rootGroups[i],persons,typesList,distinct);
       }
       return (XmlPerson[])persons.toArray(new XmlPerson[persons.size()]);
    }
    
    private void getAllPersons(XmlGroup group, List persons,List types,boolean distinct) {
        boolean include = true;
        if(null != types){
        	// When a group's type is not in the filter, its own persons are skipped, but its
        	// subgroups are still searched.
        	if(!types.contains(group.getType())){
        		include = false;
        	}
        	
        }
        // Only nestable groups contribute persons; a type-filtered group contributes none but is
        // still descended.
        if (include && group instanceof XmlNestableGroup) {
          XmlPerson[] groupPersons = ((XmlNestableGroup)group).getPersons();
          if ((null != groupPersons) && (groupPersons.length > 0)) {
             for (int i = 0; i < groupPersons.length; i++) {
                // Duplicates are found with contains, so a person in two groups appears once when
                // distinct is true and twice when it is false.
                if (distinct) {
                   if (!persons.contains(groupPersons[i])) {
                      persons.add(groupPersons[i]);
                   }
                } else {
                   persons.add(groupPersons[i]);
                }
             }
          }
       }
       
       if(XmlGroupUtil.isPrivateGroup(group)){
           XmlGroup[] subGroups = ((XmlPrivateGroup)group).getSubGroups();
           for (int i = 0; i < subGroups.length; i++) {
              getAllPersons(subGroups[i],persons,types,distinct);
           }
        }
    }
    
    /**
     * Compares only root groups, pairwise and in order; lastUpdated, version and community configs
     * are ignored.
     */
    public boolean equals(Object obj) {
        if ((null == obj) || !(obj instanceof XmlBuddyListImpl)) {
            return false;
        }

        XmlGroup[] thisRootGroups = this.getRootGroups();
        XmlGroup[] thatRootGroups = ((XmlBuddyListImpl)obj).getRootGroups();
        if (thisRootGroups.length != thatRootGroups.length) {
            return false;
        }
        
        for (int i = 0; i < thisRootGroups.length; i++) {
            // This assumes that groups are in the same order.
            if (!thisRootGroups[i].equals(thatRootGroups[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean equalsClassicList(XmlBuddyList obj) {
    	// Reads the field directly rather than through getDefaultUimCommunityId; while it is still
    	// null, only groups with a null community ID are kept.
    	XmlGroup[] thisRootGroups = getRootGroupsByUimCommunity(defaultUimCommunityId);
        XmlGroup[] thatRootGroups = ((XmlBuddyListImpl)obj).getRootGroups();
        if (thisRootGroups.length != thatRootGroups.length) {
            return false;
        }
        
        for (int i = 0; i < thisRootGroups.length; i++) {
            XmlGroup thisGroup = thisRootGroups[i];
            XmlGroup thatGroup = thatRootGroups[i];
            // A pair in which either group is not an XmlBaseNestableGroup is skipped, so it never
            // causes a mismatch.
            if (thisGroup instanceof XmlBaseNestableGroup && thatGroup instanceof XmlBaseNestableGroup) {
	            // This assumes that groups are in the same order.
	            if (!((XmlBaseNestableGroup)thisGroup).equalsByUimCommunity((XmlBaseNestableGroup)thatGroup, defaultUimCommunityId)) {
	                return false;
	            }
            }
        }
        return true;
    }

    /**
     * Unlike getRootGroupsByUimCommunity, this treats an empty-string ID the same as null. Calling
     * getDefaultUimCommunityId here may trigger the lazy resolution and its write to the session
     * helper.
     */
    private void validateDefaultCommunity(XmlGroup xmlGroup)
    {
        // Set default UimCommunityId if not set
        if (xmlGroup != null) {
            XmlBaseGroup xmlBaseGroup = (XmlBaseGroup)xmlGroup;
            if (xmlBaseGroup.getUimCommunityId() == null || xmlBaseGroup.getUimCommunityId().equals(""))
                xmlBaseGroup.setUimCommunityInfo(getDefaultUimCommunityId(), sessionName);
            
            if (XmlGroupUtil.isPrivateGroup(xmlGroup)){
	        	// Each person is cast to XmlPersonImpl and given only the community ID, while
	        	// groups also receive sessionName through setUimCommunityInfo.
	        	XmlPerson[] persons=((XmlPrivateGroup)xmlGroup).getAllPersons();
	        	for (int i = 0; i < persons.length; i++) {
					XmlPersonImpl xmlPerson = (XmlPersonImpl)persons[i];
	                if (xmlPerson.getUimCommunityId() == null || xmlPerson.getUimCommunityId().equals(""))
	                    xmlPerson.setUimCommunityId( getDefaultUimCommunityId() );
	            } 
	        	XmlGroup[] subGroups=((XmlPrivateGroup)xmlGroup).getSubGroups();
	        	for (int i = 0; i < subGroups.length; i++) {
	        		XmlGroup subNestableGroup = (XmlGroup)subGroups[i];
	        		validateDefaultCommunity(subNestableGroup);
	        	}
            }
        }
    }
    
    /**
     * Resolution order: the session helper's stored ID, then the first configured community, then
     * a new community with a random "st" ID built from the session's host and user details. Only
     * those last two cases write back to the session helper.
     */
    public String getDefaultUimCommunityId()
    {
        if (defaultUimCommunityId == null)
        {
            defaultUimCommunityId = STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUimCommunityId();

            if (defaultUimCommunityId == null || defaultUimCommunityId.equals(""))
            {
            	if(communityConfigs.size() > 0){
            		XmlCommunity firstCommunity = (XmlCommunity)communityConfigs.get(0);
                    // When the first config entry is null, the default keeps whatever the session
                    // helper returned, possibly null, so a later call tries again.
                    if (firstCommunity != null)
                        defaultUimCommunityId = firstCommunity.getId();
            	} else{//use default there's no community configured
            		XmlCommunity firstCommunity = new XmlCommunity();
            		//create ones
            		Random r = new Random();
            		// Math.abs leaves Integer.MIN_VALUE negative, so in that one case the ID
            		// carries a minus sign; for nextInt() = -5 the ID is "st5".
            		int index  = Math.abs(r.nextInt());
            		defaultUimCommunityId = "st" + index;
            		firstCommunity.setId(defaultUimCommunityId);
            		firstCommunity.setHost(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getHost());
            		firstCommunity.setProviderId("Sametime");
            		firstCommunity.setName(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getHost() + ":" + STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserName());
            		firstCommunity.setUserId(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserId());
            		firstCommunity.setUsername(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserName());
            		// The new community is added to communityConfigs, so later callers see one
            		// configured community.
            		communityConfigs.add(firstCommunity);
            	}
            	STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).setXmlBlUimCommunityId(defaultUimCommunityId);
            }
        }
        return defaultUimCommunityId;
    }
    
    /**
     * Nothing else in this class reads or sets this flag.
     */
    protected void setFailedParse(boolean failed) {
        failedParse = failed;
    }

    protected boolean failedParse() {
        return failedParse;
    }
}
