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

/**
 * XmlBuddyList represents a local persisted buddylist. The model consists of
 * the root groups which contain subgroups and persons. To get a list of all
 * persons across all groups, see getAllPersons(). To flatten the model, see
 * getAllGroups().
 */
public class XmlBuddyListImpl implements XmlBuddyList, Cloneable {
	private ArrayList rootGroups;
	private String version;
	private String lastUpdated;
	private List communityConfigs;
	
	private String defaultUimCommunityId = null;
	
	private boolean failedParse = false;
	
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.buddylist");

	
	private String sessionName;

	/**
	 * constructor
	 */
	public XmlBuddyListImpl(String sessionName) {
		rootGroups = new ArrayList();
		communityConfigs = new ArrayList();
		this.sessionName = sessionName;
	}

	/**
	 * Add the specified group to the list of root groups.
	 * 
	 * @param group XmlGroup to be added to the buddy list.
	 */
	public void addRootGroup(XmlGroup group) {
		if (null == group) {
			return;
		}
		
		//Sanity check to validate XML blist creation
		validateDefaultCommunity(group);
		

		// Duplicates are rejected by equals(), and this runs after validateDefaultCommunity. So a
		// group that is already present still has its blank community ids filled in.
		if (!rootGroups.contains(group)) {
			rootGroups.add(group);
		}		
	}

	/**
	 * Remove the specified group from the list of root groups.
	 * 
	 * @param group XmlGroup to be removed from the list of groups.
	 */
	public void removeRootGroup(XmlGroup group) {
		if (null == group) {
			return;
		}

		if (rootGroups.contains(group)) {
			rootGroups.remove(group);
		}
	}

	/**
	 * Get the root groups of this buddy list.
	 * 
	 * @return XmlGroup[] Returns the root XmlGroups of this list.
	 */
	public XmlGroup[] getRootGroups() {
		XmlGroup[] groups = (XmlGroup[]) rootGroups
				.toArray(new XmlGroup[rootGroups.size()]);

		return groups;
	}

	public XmlGroup[] getRootGroupsByUimCommunity(String uimCommunityId) {
		ArrayList groups = new ArrayList();
		XmlGroup[] groupArray;
		

		for (Iterator iterator = rootGroups.iterator(); iterator.hasNext();) {
			XmlBaseGroup group = (XmlBaseGroup) iterator.next();
			// Groups with no community id are included for every requested id, including null.
			if (group.getUimCommunityId() == null || 
						(group.getUimCommunityId() != null && group.getUimCommunityId().equals(uimCommunityId))) {
				groups.add(group);
			}
		}
		groupArray = (XmlGroup[]) groups.toArray(new XmlGroup[groups.size()]);
		
		return groupArray;
	}
	
	
	/**
	 * Finds the XmlGroup with the specified name in the root list of groups. The
	 * list of groups is not flattened, so subgroups are not searched. The
	 * search is case-insensitive.
	 * 
	 * To find groups within subgroups, use getAllGroups() or getSubGroups() of
	 * the group. Note, the names don't have to be unique, it simply retrieves
	 * the first match in the list.
	 * 
	 * @param name The name of the group to find.
	 * @return XmlGroup Group with the specified name or null if no group is
	 *         found.
	 */
	public XmlGroup getRootGroup(String name) {
		XmlGroup group = null;

		for (Iterator iterator = rootGroups.iterator(); iterator.hasNext();) {
			XmlGroup tmp = (XmlGroup) iterator.next();
			// Returns the first name match, ignoring case. A null group name throws, while a null
			// argument simply never matches.
			if (tmp.getName().equalsIgnoreCase(name)) {
				group = tmp;
				break;
			}
		}

		return group;
	}

	/**
	 * Searches through the groups to determine if XmlPerson exists in the list.
	 * 
	 * @param person
	 *            Person to search for.
	 * @return boolean True if the person exists, false otherwise.
	 */
	public boolean containsPerson(XmlPerson person) {
		XmlGroup group = null;
		boolean contains = false;
		XmlGroup[] groups = getRootGroups();

		// used private groups, but may need public groups to search
		for (int i = 0; i < groups.length; i++) {
			// Only private root groups are searched for persons.
			group = groups[i];
			if (XmlGroupUtil.isPrivateGroup(group)) {
				contains = containsPerson((XmlPrivateGroup) group, person);
				if (contains) {
					break;
				}
			}
		}

		return contains;
	}

	/**
	 * Search PrivateXmlGroup for XmlPerson
	 */
	private boolean containsPerson(XmlPrivateGroup group, XmlPerson person) {
		boolean contains = false;

		if (group.containsPerson(person)) {
			contains = true;
		} else {
			// get subgroups
			contains = false;
			XmlGroup subgroup = null;
			XmlGroup[] subgroups = group.getSubGroups();
			for (int i = 0; i < subgroups.length; i++) {
				subgroup = subgroups[i];
				if (XmlGroupUtil.isPrivateGroup(subgroup)) {
					contains = ((XmlPrivateGroup) subgroup)
							.containsPerson(person);
					if (contains) {
						break;
					}
				}

				// if didn't find person in this subgroup, check recursively
				if (!contains && XmlGroupUtil.isPrivateGroup(subgroup)) {
					contains = containsPerson((XmlPrivateGroup) subgroup,
							person);
					if (contains) {
						break;
					}
				}
			}
		}
		return contains;

	}

	/**
	 * containsGroup
	 * 
	 * @param params group to search for
	 * @return true if the group is a root group or a subgroup at any depth
	 */
	public boolean containsGroup(XmlGroup params) {
		XmlGroup group = null;
		boolean contains = false;
		XmlGroup[] groups = getRootGroups();

		// used private groups, but may need public groups to search
		for (int i = 0; i < groups.length; i++) {
			group = groups[i];

			// check root level group
			if (group.equals(params)) {
				contains = true;
				break;
			}

			// check recursively
			if (group instanceof XmlPrivateGroup) {
				contains = containsGroup((XmlPrivateGroup) group, params);
				if (contains) {
					break;
				}
			}

		}

		return contains;
	}

	/**
	 * containsGroup
	 * 
	 * @param group group whose subgroups are searched
	 * @param params group to search for
	 * @return true if the group is found among the subgroups
	 */
	private boolean containsGroup(XmlPrivateGroup group, XmlGroup params) {
		boolean contains = false;

		// get subgroups
		contains = false;
		XmlGroup subgroup = null;
		XmlGroup[] subgroups = group.getSubGroups();
		for (int i = 0; i < subgroups.length; i++) {
			subgroup = subgroups[i];

			// check equality
			if (subgroup.equals(params)) {
				contains = true;
				break;
			}

			// if group is private, check recursively
			if (subgroup instanceof XmlPrivateGroup) {
				contains = containsGroup((XmlPrivateGroup) subgroup, params);
				if (contains) {
					break;
				}
			}
		}

		return contains;

	}

	/**
	 * Removes the specified person from all groups and subgroups.
	 * 
	 * @param person XmlPerson to be removed from the model.
	 */
	public void removePerson(XmlPerson person) {
		XmlGroup[] groups = getRootGroups();

		// only private groups can contain persons
		XmlGroup group = null;
		for (int i = 0; i < groups.length; i++) {
			group = groups[i];
			if (group instanceof XmlPrivateGroup) {
				removePerson((XmlPrivateGroup) group, person);
			}
		}
	}

	// Helper method to removePerson() method.
	// Removes the specified person from specified group if it exists and then
	// dives into subgroups
	private void removePerson(XmlPrivateGroup group, XmlPerson person) {
		XmlGroup[] groups = group.getSubGroups();
		XmlGroup subgroup = null;

		// dive into subgroups first
		for (int i = 0; i < groups.length; i++) {
			subgroup = groups[i];
			if (subgroup instanceof XmlPrivateGroup) {
				removePerson((XmlPrivateGroup) subgroup, person);
			}
		}

		// remove person from this group if they exist
		if (group.containsPerson(person)) {
			group.removePerson(person);
		}
	}

	/**
	 * Get the a list of the root buddy list groups.
	 */
	public List getRootGroupsAsList() {
		// This returns the live backing list, so changes made through it skip the null, duplicate
		// and community checks in addRootGroup.
		return rootGroups;
	}

	/**
	 * Returns the last updated date/time of the document
	 */
	public String getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Set the updated date.
	 */
	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Return true if there are no groups in the list
	 */
	public boolean isEmpty() {
		// Only root groups count. A list whose root groups are all empty is not empty.
		boolean rv = true;
		if (rootGroups.size() > 0)
			rv = false;
		return rv;
	}

	public List getCommunityConfigs() {
		return communityConfigs;
	}

	public void setCommunityConfigs(List communityConfigs) {
		// The list is kept as given, not copied. A null list throws on the size check.
		this.communityConfigs = communityConfigs;
		
		if (communityConfigs.size() > 0) {			
			for (Iterator iterator = communityConfigs.iterator(); iterator.hasNext();) {
				XmlCommunity community = (XmlCommunity) iterator.next();
				// Only the first community whose provider id matches "Sametime" (ignoring case)
				// becomes the default. If none match, the earlier default is kept. A null provider
				// id would throw.
				if (community != null && community.getProviderId().equalsIgnoreCase("Sametime")) {
					defaultUimCommunityId = community.getId();
					STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).setXmlBlUimCommunityId(defaultUimCommunityId);
					if (m_logger.isLoggable(Level.FINEST)) {
						m_logger.finest("Setting default XML buddylist UIM community ID to [" + defaultUimCommunityId + "]");
					}
					break;
				}
			}
		}
	}

	/**
	 * clear
	 */
	public void clear() {
		rootGroups.clear();
	}

	// /////////////////////////////////////////////////////
	// Utility Methods
	// /////////////////////////////////////////////////////

	/**
	 * Returns the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Set the version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Reset the root groups
	 */
	public void resetRootGroups(XmlGroup[] groups) {
		// A fresh list is created, so callers holding the list from getRootGroupsAsList() keep
		// seeing the old groups. Null entries are dropped by addRootGroup.
		rootGroups = new ArrayList();
		if (null != groups) {
			for (int i = 0; i < groups.length; i++) {
				addRootGroup(groups[i]);
			}
		}
	}

	/**
	 * Get all the private groups
	 */
	public XmlPrivateGroup[] getAllPrivateGroups() {
		// The "private" and "public" type strings must match what getType() returns, or the casts
		// below would fail or the results would be empty.
		XmlGroup[] baseGroups = getAllGroups("private");
		XmlPrivateGroup[] groups = new XmlPrivateGroup[baseGroups.length];

		for (int i = 0; i < baseGroups.length; i++) {
			groups[i] = (XmlPrivateGroup) baseGroups[i];
		}

		return groups;
	}

	/**
	 * Get all the public groups
	 */
	public XmlPublicGroup[] getAllPublicGroups() {
		XmlGroup[] baseGroups = getAllGroups("public");
		XmlPublicGroup[] groups = new XmlPublicGroup[baseGroups.length];

		for (int i = 0; i < baseGroups.length; i++) {
			groups[i] = (XmlPublicGroup) baseGroups[i];
		}

		return groups;
	}

	/**
	 * Get the all groups in a flattened list, including root groups and
	 * subgroups
	 */
	public XmlGroup[] getAllGroups() {
		return getAllGroups(null);
	}

	// get the flattened list of groups based on type
	// type null returns all
	private XmlGroup[] getAllGroups(String type) {
		ArrayList groups = new ArrayList();

		XmlGroup[] rootGroups = getRootGroups();
		for (int i = 0; i < rootGroups.length; i++) {
			getAllGroups(type, rootGroups[i], groups);
		}

		XmlGroup[] xmlGroups = (XmlGroup[]) groups.toArray(new XmlGroup[groups
				.size()]);
		return xmlGroups;
	}

	// recursively collect the groups of the given type
	private void getAllGroups(String type, XmlGroup group, List groups) {
		// add group to list based on type
		if (null == type) {
			groups.add(group);
		} else if (type.equals(group.getType())) {
			groups.add(group);
		}

		// add to subgroups
		if (XmlGroupUtil.isPrivateGroup(group)) {
			XmlGroup[] subgroups = ((XmlPrivateGroup) group).getSubGroups();
			for (int i = 0; i < subgroups.length; i++) {
				getAllGroups(type, subgroups[i], groups);
			}
		}
	}

	/**
	 * Get the group with id
	 */
	public XmlGroup getGroupById(String id) {
		XmlGroup group = null;
		XmlGroup[] rootGroups = getRootGroups();
		for (int i = 0; i < rootGroups.length; i++) {
			group = getGroupById(rootGroups[i], id);
			if (null != group) {
				break;
			}
		}

		return group;
	}

	/**
	 * Get the group with id
	 */
	public XmlGroup getGroupById(XmlGroup group, String id) {
		XmlGroup childGroup = null;

		// A group with a null id throws here. The search is depth-first, and the first match in
		// root order wins.
		if (group.getId().equals(id)) {
			return group;
		}

		if (XmlGroupUtil.isPrivateGroup(group)) {
			XmlGroup[] subgroups = ((XmlPrivateGroup) group).getSubGroups();
			for (int i = 0; i < subgroups.length; i++) {
				childGroup = getGroupById(subgroups[i], id);
				if (null != childGroup) {
					break;
				}
			}
		}

		return childGroup;
	}

	/**
	 * Get all the persons in the buddy list
	 */
	public XmlPerson[] getAllPersons(boolean skipDups) {
		return getAllPersons(null, skipDups);
	}

	/**
	 * Get persons based on type. Null means ALL
	 */
	public XmlPerson[] getAllPersons(String[] types, boolean skipDups) {
		List typeList = null;
		if ((null != types) && (types.length > 0)) {
			typeList = new ArrayList();
			for (int i = 0; i < types.length; i++) {
				typeList.add(types[i]);
			}
		}
		List persons = new ArrayList();

		XmlGroup[] groups = getRootGroups();
		for (int i = 0; i < groups.length; i++) {
			getAllPersons(groups[i], persons, typeList, skipDups);
		}

		XmlPerson[] personArray = (XmlPerson[]) persons
				.toArray(new XmlPerson[persons.size()]);
		return personArray;
	}

	// recursively collect the persons of the group and its subgroups
	private void getAllPersons(XmlGroup group, List persons, List types,
			boolean skipDups) {
		// if type is null, add all, if not null add based on type; subgroups are
		// searched either way
		boolean include = true;
		if (null != types) {
			if (!types.contains(group.getType())) {
				include = false;
			}
		}

		// get all of the persons in this group
		if (include && group instanceof XmlNestableGroup) {
			XmlPerson[] groupPersons = ((XmlNestableGroup) group).getPersons();
			if (null != groupPersons && groupPersons.length > 0) {
				for (int i = 0; i < groupPersons.length; i++) {
					// skipDups uses List.contains, which is equals-based and linear per person, so
					// collecting is quadratic in the number of persons.
					if (skipDups) {
						if (!persons.contains(groupPersons[i])) {
							persons.add(groupPersons[i]);
						}
					} else {
						persons.add(groupPersons[i]);
					}
				}
			}
		}

		// add to subgroups
		if (XmlGroupUtil.isPrivateGroup(group)) {
			XmlGroup[] subgroups = ((XmlPrivateGroup) group).getSubGroups();
			for (int i = 0; i < subgroups.length; i++) {
				getAllPersons(subgroups[i], persons, types, skipDups);
			}
		}
	}

	/**
	 * equals
	 */
	public boolean equals(Object object) {
		// Compares root groups by position and by equals(). Versions, dates and community configs
		// are ignored. hashCode is not overridden to match.
		boolean equals = false;

		if (null != object && object instanceof XmlBuddyListImpl) {
			XmlGroup[] groups = getRootGroups();
			XmlGroup[] otherGroups = ((XmlBuddyListImpl) object)
					.getRootGroups();

			if (groups.length != otherGroups.length) {
				return false;
			}
			for (int i = 0; i < groups.length; i++) {
				if (!groups[i].equals(otherGroups[i])) {
					return false;
				}
			}
			equals = true;
		}

		return equals;
	}
	
	public boolean equalsClassicList(XmlBuddyList blist) {
		boolean equals = true;
		// Only root groups with no community id or with the default id take part, and they are
		// compared by position against all root groups of the other list. So order and filtering
		// must line up on both sides.
		XmlGroup[] firstArr =  this.getRootGroupsByUimCommunity(defaultUimCommunityId);
		
		// The argument must be an XmlBuddyListImpl, otherwise a ClassCastException is thrown.
		XmlBuddyListImpl xmlBlist = (XmlBuddyListImpl) blist;
		XmlGroup[] secondArr = xmlBlist.getRootGroups();

		if (firstArr.length != secondArr.length) {
			return false;
		}
		
		for (int i = 0; i < firstArr.length; i++) {
			XmlGroup firstGroup = firstArr[i];
			XmlGroup secondGroup = secondArr[i];
			
			// Pairs where either group is not a nestable base group are skipped and count as
			// equal.
			if (firstGroup instanceof XmlBaseNestableGroup && secondGroup instanceof XmlBaseNestableGroup) {
				if (!((XmlBaseNestableGroup) firstGroup).equalsByUimCommunity((XmlBaseNestableGroup) secondGroup, defaultUimCommunityId)) {
					return false;
				}				
			}
		}
		
		return equals;
	}
	

	/**
	 * Walks the group tree top-down and fills any null or empty community id on groups and, for
	 * private groups, on every person and subgroup. The first blank entry triggers
	 * getDefaultUimCommunityId(), which may contact the session helper or create a community
	 * config.
	 */
	private void validateDefaultCommunity(XmlGroup rootGroup) {
		XmlPerson person;
		XmlBaseGroup xmlBaseGroup;
		if (rootGroup != null) {
			xmlBaseGroup = (XmlBaseGroup) rootGroup;
			if (xmlBaseGroup.getUimCommunityId() == null || xmlBaseGroup.getUimCommunityId().equals("")) {
				xmlBaseGroup.setUimCommunityInfo(getDefaultUimCommunityId(), sessionName);
			}
			if (XmlGroupUtil.isPrivateGroup(rootGroup)) {
				XmlPerson[] persons = ((XmlPrivateGroup)rootGroup).getAllPersons();
				for (int j=0; j< persons.length; j++) {
					person = persons[j];
					if (((XmlPersonImpl)person).getUimCommunityId() == null || ((XmlPersonImpl)person).getUimCommunityId().equals("")) {
						((XmlPersonImpl)person).setUimCommunityId(getDefaultUimCommunityId());	
					}
				}
				
				XmlGroup[] xmlGroups = ((XmlPrivateGroup)rootGroup).getSubGroups();
				for (int i=0; i< xmlGroups.length;i++) {
					validateDefaultCommunity(xmlGroups[i]);
				}
			}
		}
	}

	
	/**
	 * @return Returns the defaultUimCommunityId.
	 */
	public String getDefaultUimCommunityId() {
		// The default id is resolved lazily and cached. Order: this field, then the session
		// helper's stored id, then the first community config, else a new generated community. Any
		// id found through the fallbacks is written back to the session helper.
		if (defaultUimCommunityId == null) {
			defaultUimCommunityId = STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUimCommunityId();
			if (defaultUimCommunityId == null || (defaultUimCommunityId.equals(""))) {
				// An entry that exists but is null leaves the id null here, and null is then
				// stored back to the session helper.
				if (communityConfigs.size() > 0) {
					XmlCommunity xmlComm = (XmlCommunity) communityConfigs.get(0);
					if (xmlComm != null) {
						defaultUimCommunityId = xmlComm.getId();
					}
				} else {
					XmlCommunity xmlCommunity = new XmlCommunity();
					// Math.abs(Integer.MIN_VALUE) stays negative, so the suffix can carry a minus
					// sign. For example nextInt() = 12345 gives "st12345", but MIN_VALUE gives
					// "st-2147483648".
					int randomId = Math.abs((new Random()).nextInt());
					defaultUimCommunityId = "st" + randomId;
					xmlCommunity.setId(defaultUimCommunityId);
					xmlCommunity.setHost(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getHost());
					xmlCommunity.setProviderId("Sametime");
					xmlCommunity.setName(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getHost()+":"+STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserName());
					xmlCommunity.setUserId(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserId());
					xmlCommunity.setUsername(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserName());
					// The generated community is appended to communityConfigs, so a later call
					// finds it as the first entry and reuses the same id.
					communityConfigs.add(xmlCommunity);			
				}
				STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).setXmlBlUimCommunityId(defaultUimCommunityId);
			}
		}
		return defaultUimCommunityId;
	}

	/**
	 * @param failedParse The failedParse to set.
	 */
	protected void setFailedParse(boolean failedParse) {
		this.failedParse = failedParse;
	}

	/**
	 * @return Returns the failedParse.
	 */
	protected boolean failedParse() {
		return failedParse;
	}
}
