package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBaseGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListImpl;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;
import com.pelrara.sametime.buddylist.xml.internal.XmlPersonImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges an imported buddy list into a local one, keyed by group name at each level. Change
 * tracking accumulates in containsChanges across every call on the same instance and is never
 * reset here.
 */
public class SyncHelper {

	/** Singleton instance. */
	private static SyncHelper		_instance	= null;
	private String sessionName;

	private Logger	logger			= Logger.getLogger("com.pelrara.sametime.buddylist");
	private int						groupDepth = 0; // used for tracking resolve group logic (nested private groups).
	private boolean containsChanges;

	public SyncHelper(String sessionName) {
		this.sessionName = sessionName;
	}

	/**
	 * @return a singleton instance of this class.
	 */
	public static SyncHelper getInstance(String sessionName) {
		// A call with another session's name gets a new instance for that session; the check is
		// not synchronized.
		if (_instance == null || !_instance.sessionName.equals(sessionName)) {
			_instance = new SyncHelper(sessionName);
		}
		return _instance;
	}

	/**
	 * Resolves an imported buddylist with the current user's buddylist:
	 * 1) root groups are matched by name
	 * 2) matching groups of the same type are resolved as overlapping groups
	 * 3) imported groups without a matching local group of the same type are added
	 *
	 * @param localBuddyList
	 * @param importedBuddyList
	 * @return resolved buddylist.
	 */
	public XmlBuddyList resolveImportedBuddyList(XmlBuddyList localBuddyList, XmlBuddyList importedBuddyList) {

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "resolveImportedBuddyList", "Resolving imported buddylist.");
		}

		// Root groups are keyed by name, so when two local root groups share a name only the last
		// one is kept for matching; the earlier ones are kept in the result as they are.
		List localBuddyListRootGroups = localBuddyList.getRootGroupsAsList();
		HashMap localGroupHashMap = new HashMap();
		List duplicateLocalGroups = new ArrayList();
		XmlGroup curLocalGroup;
		Iterator i = localBuddyListRootGroups.iterator();
		while (i.hasNext()) {
			curLocalGroup = (XmlGroup) i.next();
			Object previousLocalGroup = localGroupHashMap.put(curLocalGroup.getName(), curLocalGroup);
			if (previousLocalGroup != null) {
				duplicateLocalGroups.add(previousLocalGroup);
			}
		}

		// The local map is consumed: processImportedGroups removes overlapping entries from it, so
		// it must not be reused after this call.
		List resolvedGroups = processImportedGroups(localGroupHashMap, importedBuddyList.getRootGroupsAsList());
		resolvedGroups.addAll(duplicateLocalGroups);
		XmlBuddyList resolvedBuddyList = new XmlBuddyListImpl(sessionName);
		// The result is a new list object; the local groups it contains are the same objects, and
		// overlapping private groups are changed in place.
		XmlGroup[] resolvedGroupArray = new XmlGroup[resolvedGroups.size()];
		for (int c = 0; c < resolvedGroups.size(); c++) {
			resolvedGroupArray[c] = (XmlGroup) resolvedGroups.get(c);
		}
		resolvedBuddyList.resetRootGroups(resolvedGroupArray);

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "resolveImportedBuddyList", "Finished resolving imported buddylist.");
		}

		return resolvedBuddyList;
	}

	/**
	 * Processes the imported groups and identifies new groups and existing groups based on name and type matching.
	 * 
	 * @param localGroupHashMap
	 * @param importedGroups
	 * @return List of resolved groups.
	 */
	private List processImportedGroups(HashMap localGroupHashMap, List importedGroups) {

		ArrayList newImportedGroups = new ArrayList();
		ArrayList overlappingImportedGroups = new ArrayList();

		Iterator i = importedGroups.iterator();

		XmlGroup curImportedGroup;
		XmlGroup matchingLocalGroup;

		while (i.hasNext()) {
			curImportedGroup = (XmlGroup) i.next();
			// Matching is by exact, case-sensitive name, while groupTypesMatch compares types
			// ignoring case.
			matchingLocalGroup = (XmlGroup) localGroupHashMap.get(curImportedGroup.getName());
			// if there are no matching groups
			if (null == matchingLocalGroup) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", "Found new imported group: ");
				}
				newImportedGroups.add(curImportedGroup);
				markChange();
			}
			else {
				// if there are matching groups, check for qualifying group type

				// even if groups names are identical, only groups of the same type are treated as overlapping.
				if (groupTypesMatch(matchingLocalGroup, curImportedGroup)) {
					overlappingImportedGroups.add(curImportedGroup);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", "Found overlapping group: "
								+ curImportedGroup.getName());
					}
				}
				else {
					// An imported private group whose name matches a local external group is
					// dropped entirely: it is neither added nor resolved.
					if ((XmlGroupUtil.isExternalGroup(matchingLocalGroup)) && (XmlGroupUtil.isPrivateGroup(curImportedGroup))) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups",
									"Found overlapping private and external group " + curImportedGroup.getName());
						}
						// Skips both the new-group list and markChange, so this case alone never
						// flags the list as changed.
						continue;
					}
					// if group type doesn't match, then we consider it to be a new group
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", "Found new imported group: "
								+ curImportedGroup.getName());
					}
					// Same name but a different type yields two groups with that name side by side
					// in the result.
					newImportedGroups.add(curImportedGroup);
					markChange();
				}
			}
		}
		// Order of the result is new imported groups, then untouched local groups, then resolved
		// overlapping ones.
		return (processImportedGroups(localGroupHashMap, newImportedGroups, overlappingImportedGroups));
	}

	/**
	 * Combines the new imported groups, the remaining local groups and the resolved overlapping groups.
	 * Rules:
	 * 1) new imported groups are added.
	 * 2) local groups that don't overlap with imported groups are kept.
	 * 3) overlapping groups are resolved against their local counterparts.
	 * 
	 * @param localGroupHashMap
	 * @param newImportedGroups
	 * @param overlappingImportedGroups
	 * @return List of resolved groups.
	 */
	private List processImportedGroups(HashMap localGroupHashMap, List newImportedGroups, List overlappingImportedGroups) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", getDepth() + "New imported groups count: "
					+ newImportedGroups.size());
			logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", getDepth()
					+ "Not displaying local buddylist. Reason: " + overlappingImportedGroups.size());
		}

		// firstGroup is never changed, so remaining local groups are always kept and removeGroup
		// is never reached from here.
		int firstGroup = 0; // while zero, remaining local groups are kept instead of removed.
		List resolvedGroups = new ArrayList();

		// add new groups from imported buddylist.
		resolvedGroups.addAll(newImportedGroups);

		// move the local groups that overlap with imported groups out of the local map.
		HashMap matchingLocalGroups = new HashMap();
		Iterator overlappingCurrentUserGroupsIterator = overlappingImportedGroups.iterator();
		while (overlappingCurrentUserGroupsIterator.hasNext()) {
			// Removing from the caller's map is what leaves only the non-overlapping local groups
			// for the next loop. A null result happens when the same imported name appears twice,
			// since the first pass already removed it.
			XmlGroup curCurrentUserGroup = (XmlGroup) localGroupHashMap.remove(((XmlGroup) overlappingCurrentUserGroupsIterator.next()).getName());
			if (curCurrentUserGroup != null) {
				matchingLocalGroups.put(curCurrentUserGroup.getName(), curCurrentUserGroup);
			}
		}

		// the remaining local groups do not overlap with imported group names.
		Iterator nonOverlappingCurrentUserGroupsIterator = localGroupHashMap.values().iterator();
		while (nonOverlappingCurrentUserGroupsIterator.hasNext()) {
			XmlGroup curNonOverlappingCurrentUserGroup = (XmlGroup) nonOverlappingCurrentUserGroupsIterator.next();
			// HashMap iteration order is unspecified, so the order of kept local groups in the
			// result is not stable.
			if (firstGroup == 0) {
				resolvedGroups.add(curNonOverlappingCurrentUserGroup);
			}
			else {
				removeGroup(curNonOverlappingCurrentUserGroup);
			}
		}

		// resolve matching overlapping groups
		resolvedGroups.addAll(resolveOverlappingGroups(matchingLocalGroups, overlappingImportedGroups));

		return resolvedGroups;
	}

	/**
	 * Resolves overlapping groups. For Private groups, the people will be combined.
	 * For Public groups, both the local and the imported group are kept.
	 *  
	 * @param localGroupHashMap
	 * @param importedGroups
	 * @return list of combined groups.
	 */
	private List resolveOverlappingGroups(HashMap localGroupHashMap, List importedGroups) {
		List resolvedGroups = new ArrayList();
		List newGroups= new ArrayList();
		
		Iterator i = importedGroups.iterator();
		XmlGroup curImportedGroup;
		XmlGroup curLocalGroup;
		while (i.hasNext()) {
			curImportedGroup = (XmlGroup) i.next();
			// Every imported group here had a same-named, same-typed local group when it was
			// classified. A duplicate imported name still finds its entry, because
			// matchingLocalGroups is never removed from.
			curLocalGroup = (XmlGroup) localGroupHashMap.get(curImportedGroup.getName());

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingGroups", "Resolving overlapping "
						+ curImportedGroup.getType() + " group: " + curImportedGroup.getName());
			}

			// Type strings are compared case-sensitively here, though matching used
			// equalsIgnoreCase; an overlapping group whose type is neither exactly "private" nor
			// "public" is kept as its local group.
			if ("private".equals(curImportedGroup.getType())) {
				resolvedGroups.add(resolveOverlappingPrivateGroup(((XmlPrivateGroup) curLocalGroup), ((XmlPrivateGroup) curImportedGroup)));
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingGroups", "Added resolved private group: "
							+ curImportedGroup.getName());
				}
			}
			else if ("public".equals(curImportedGroup.getType())) {
				XmlPublicGroup localPublicGroup = ((XmlPublicGroup) curLocalGroup);
				XmlPublicGroup importedPublicGroup = ((XmlPublicGroup) curImportedGroup);
				
				((XmlBaseGroup)localPublicGroup).getUimCommunityId();
				((XmlBaseGroup)importedPublicGroup).getUimCommunityId();
				
				// public groups are always kept side by side
				resolvedGroups.add(localPublicGroup);
				// Both copies are kept, so the result holds two public groups with the same name,
				// and this alone marks the list as changed.
				resolvedGroups.add(importedPublicGroup);
				newGroups.add(importedPublicGroup);
				markChange();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "removeGroup",
					        "Added imported public group: " + importedPublicGroup.getName());
				}
			}
			else if (curLocalGroup != null) {
				// other group types keep the local group.
				resolvedGroups.add(curLocalGroup);
			}
		}
		return resolvedGroups;
	}

	/** 
	 * Resolves overlapping private groups. The union of the users in the local and remote groups will be taken. 
	 * Removed Users and Groups will not force the deletion of the overlapping group.
	 */
	private XmlGroup resolveOverlappingPrivateGroup(XmlPrivateGroup localPrivateGroup, XmlPrivateGroup importedPrivateGroup) {

		// Resolved and local are the same object, so every change below mutates the caller's local
		// group.
		XmlPrivateGroup resolvedPrivateGroup = localPrivateGroup; // use the local group as a starting point (as it has changes)
		
		// removal of local persons missing from the imported group is disabled.
		if(false) {
			XmlPerson[] localRegularPersons = localPrivateGroup.getPersons();
			int x = 0;
			for (; x < localRegularPersons.length;x++) {
				XmlPerson localPerson = localRegularPersons[x];
				String uimCommunityId = ((XmlPersonImpl) localPerson).getUimCommunityId();
				if(uimCommunityId != null) {
					if(!groupContainsPerson(importedPrivateGroup,localPerson)) {
						// remove this person from the buddylist
						localPrivateGroup.removePerson(localPerson);
						markChange();
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup", "Removed existing person: "
									+ localPerson.getDisplayName());
						}						
					}
				}
			}
		}
		
		// Add any new remote persons to the local group.
		XmlPerson[] importedPersons = importedPrivateGroup.getPersons();
		// Adds only persons not already present by contact id and external flag; local persons
		// missing from the import are kept.
		int i = 0;
		for (; i < importedPersons.length;i++) {
			XmlPerson importedPerson = importedPersons[i];
				if (!groupContainsPerson(localPrivateGroup,importedPerson)) {
					localPrivateGroup.addPerson(importedPerson);
					markChange();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup", "Added imported person: "
								+ importedPerson.getDisplayName());
					}
			}
		}

		// persist the attribute that determines if the group is 'displayed' or not.
		resolvedPrivateGroup.setExpanded(importedPrivateGroup.isExpanded());

		// here we process the imported subgroups.
		List importedSubGroups = getSubGroupsList(importedPrivateGroup);
		if (importedSubGroups.size() > 0) {
			// here we process the current user's group.
			HashMap localGroupHashMap = getSubGroupsMap(localPrivateGroup);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup",
						"Processing overlapping subgroups for group: " + localPrivateGroup.getName());
			}
			// groupDepth only feeds the depth prefix in log messages; recursion repeats the same
			// name and type matching one level down.
			groupDepth++;
			List resolvedSubGroups = processImportedGroups(localGroupHashMap, importedSubGroups);
			groupDepth--;

			// should have a list of 'new' groups to add from the remote buddylist
			Iterator subGroupIterator = resolvedSubGroups.iterator();
			while (subGroupIterator.hasNext()) {
				XmlGroup curSubGroup = (XmlGroup) subGroupIterator.next();
				// Keeps local subgroups returned in the resolved list from being added twice,
				// along with resolved private subgroups, which are the same local objects.
				if (!localPrivateGroup.containsSubGroup(curSubGroup)) {
					// only add subgroups that are not already present.
					localPrivateGroup.addSubGroup(curSubGroup);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup",
								"Added imported subgroup: " + curSubGroup.getName());
					}
				}
			}
		}
		else {
			// Because needToTrack stays false, local subgroups are kept even when the import has
			// none.
			boolean needToTrack = false; // removal of local subgroups is disabled while this is false.
			List localSubGroupList = getSubGroupsList(localPrivateGroup);
			if (localSubGroupList.size() > 0 && needToTrack) {
				// remove all local subgroups when there are no imported subgroups.
				for (int s = 0; s < localSubGroupList.size(); s++) {
					removeGroup((XmlGroup)localSubGroupList.get(s));
				}
			}
		}
		return resolvedPrivateGroup;
	}

	/**
	 * Retrieve subgroups for a group.
	 * 
	 * @param xmlGroup
	 * @return XmlGroup List
	 */
	private List getSubGroupsList(XmlPrivateGroup xmlGroup) {
		ArrayList list = new ArrayList();
		XmlGroup[] xmlSubGroups = xmlGroup.getSubGroups();
		for (int i = 0; i < xmlSubGroups.length; i++) {
			list.add(xmlSubGroups[i]);
		}
		return list;
	}

	/**
	 * Retrieve subgroups for a group.
	 * 
	 * @param xmlGroup
	 * @return HashMap of XmlGroups. Group names are the keys.
	 */
	private HashMap getSubGroupsMap(XmlPrivateGroup xmlGroup) {
		HashMap map = new HashMap();
		XmlGroup[] xmlSubGroups = xmlGroup.getSubGroups();
		for (int i = 0; i < xmlSubGroups.length; i++) {
			XmlGroup curSubGroup = xmlSubGroups[i];
			map.put(curSubGroup.getName(), curSubGroup);
		}
		return map;
	}

	/**
	 * Checks if a group already contains a user, matching by contact id and the external flag
	 * across all persons of the group.
	 * 
	 * @param xmlGroup
	 * @param xmlPerson
	 * @return true of the 'group' contains the xml person.
	 */
	private boolean groupContainsPerson(XmlPrivateGroup xmlGroup, XmlPerson xmlPerson) {

		boolean groupContainsPerson = false;

		((XmlPersonImpl)xmlPerson).getUimCommunityId();
		// getAllPersons is used rather than getPersons, so the check covers more than the regular
		// persons that resolution adds.
		XmlPerson[] xmlPersons = xmlGroup.getAllPersons();
		int i = 0;
		while ((!groupContainsPerson) && (i < xmlPersons.length)) {
			String contactId = xmlPerson.getContactId();
			boolean isXMLPersonExternal = xmlPerson.isExternal();
			boolean isCurrentPersonExternal = xmlPersons[i].isExternal();
			// A null contact id on an existing person throws here. A person counts as present only
			// if both contact id and external flag match.
			groupContainsPerson = ((xmlPersons[i].getContactId().equals(contactId)) && (isXMLPersonExternal == isCurrentPersonExternal));
			i++;
		}
		return groupContainsPerson;
	}

	/**
	 * Removes an existing group.
	 * 
	 * @param xmlGroup
	 */
	private void removeGroup(XmlGroup xmlGroup) {
		boolean remove = true;

		// remove is always true, so the early return below is never taken.
		if (xmlGroup instanceof XmlPublicGroup) {
			XmlPublicGroup xmlPublicGroup = (XmlPublicGroup) xmlGroup;
		}

		if (!remove) {
			// do not need to process as group is not in the displayed buddylist.
			return;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "removeGroup", "Removing existing group " + xmlGroup.getName());
		}

		if (xmlGroup instanceof XmlNestableGroup) {
			XmlNestableGroup groupParent = (XmlNestableGroup) xmlGroup.getParentGroup();
			// Only subgroups of a private parent are detached; root groups only mark a change.
			if (null != groupParent && groupParent instanceof XmlPrivateGroup) {
				// detach the subgroup from its parent private group.
				((XmlPrivateGroup) groupParent).removeSubGroup(xmlGroup);
			}
		}
		markChange();
	}

	/**
	 * Log message helper method. Prepends a group counter to the message.
	 * Intended to show the 'level' being processed in the tree while debugging.
	 * 
	 * @return String that represents a 'depth' indicator.
	 */
	private String getDepth() {
		return "[depth:" + groupDepth + "] ";
	}

	/**
	 * Does the group type match.
	 * 
	 * @param group
	 * @param group1
	 * @return true if the group types match. False otherwise.
	 */
	private boolean groupTypesMatch(XmlGroup group, XmlGroup group1) {
		return group.getType().equalsIgnoreCase(group1.getType());
	}
	/**
	 * Change tracking method.
	 */
	private void markChange() {
		// The flag only goes from false to true; nothing here clears it.
		if (!containsChanges) {
			containsChanges = true;
		}
	}
	/**
	 * Change helper method.
	 * 
	 * @return true if the buddylist has changed.
	 */
	boolean containsChanges() {
		return containsChanges;
	}
}
