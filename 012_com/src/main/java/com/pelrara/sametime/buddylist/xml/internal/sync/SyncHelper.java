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
 * Synchronizer utility class for the Sametime buddylist API.
 */
public class SyncHelper {
	private Logger logger = Logger.getLogger("com.pelrara.sametime.buddylist");

	/* Singleton instance */
	private static SyncHelper _instance = null;

	private String sessionName;

	private int groupDepth = 0;

	private boolean containsChanges;

	/** Creates a helper for the given session. */
	public SyncHelper(String name) {
		this.sessionName = name;
	}

	/**
	 * Get the singleton instance of this class.
	 * 
	 * @return SyncHelper instance
	 */
	public static SyncHelper getInstance(String sessionName) {
		// The first call creates the shared instance, and a call with another session's name
		// replaces it with one for that session.
		if (_instance == null || !_instance.sessionName.equals(sessionName)) {
			_instance = new SyncHelper(sessionName);
		}

		return _instance;
	}

	/**
	 * Resolves two XmlBuddyList objects and performs a merge (union) of the
	 * two. The resulting XmlBuddyList object contains the union set of Groups
	 * and people.
	 * 
	 * @param local
	 *            XmlBuddyList object load from a local source
	 * @param imported
	 *            XmlBuddyList object load from a imported source
	 * 
	 * @return XmlBuddyList object with merged contents
	 */
	public XmlBuddyList resolveImportedBuddyList(XmlBuddyList local, XmlBuddyList imported) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "resolveImportedBuddyList",
					"Resolving imported buddylist.");
		}

		// Create HashMap to store the local groups names and XmlGroups.
		List localGroups = local.getRootGroupsAsList();
		// Groups are keyed by name, so if two local root groups share a name, the later one
		// replaces the earlier one in the map; the earlier ones are kept in the result as they are.
		HashMap localGroupsMap = new HashMap();
		List duplicateLocalGroups = new ArrayList();

		for (Iterator iter = localGroups.iterator(); iter.hasNext();) {
			XmlGroup localGroup = (XmlGroup) iter.next();
			Object previousLocalGroup = localGroupsMap.put(localGroup.getName(), localGroup);
			if (previousLocalGroup != null) {
				duplicateLocalGroups.add(previousLocalGroup);
			}
		}

		// Perform necessary operation on imported and local groups
		List mergedGroupsList = processImportedGroups(localGroupsMap, imported.getRootGroupsAsList());
		mergedGroupsList.addAll(duplicateLocalGroups);

		// Create buddylist object.
		XmlBuddyList mergedBuddyList = new XmlBuddyListImpl(sessionName);
		// resetRootGroups takes an array, so the merged list is copied into one in the same order.
		XmlGroup[] mergedGroups = new XmlGroup[mergedGroupsList.size()];

		for (int i = 0; i < mergedGroupsList.size(); i++) {
			mergedGroups[i] = (XmlGroup) mergedGroupsList.get(i);
		}

		mergedBuddyList.resetRootGroups(mergedGroups);

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "resolveImportedBuddyList",
					"Finished resolving imported buddylist.");
		}
		return mergedBuddyList;
	}

	/**
	 * Recursively processes imported groups and resolves overlap with local
	 * groups.
	 * 
	 * @param localGroups
	 *            local groups keyed by name
	 * @param importedGroups
	 *            imported groups
	 * 
	 * @return the merged list of groups
	 */
	private List processImportedGroups(HashMap localGroups, List importedGroups) {
		List newGroups = new ArrayList();
		List overlappingGroups = new ArrayList();

		for (Iterator iter = importedGroups.iterator(); iter.hasNext();) {
			XmlGroup importedGroup = (XmlGroup) iter.next();
			// An imported group matches a local group only by exact, case-sensitive name.
			XmlGroup localGroup = (XmlGroup) localGroups.get(importedGroup.getName());

			/**
			 * If there isn't a local group with the same name as an imported
			 * group, then display the imported group. When there is a match we
			 * need to combine the local and imported content.
			 */
			if (null == localGroup) {
				// Found new imported group
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups",
							"Found new imported group: ");
				}
				newGroups.add(importedGroup);
				// A group new to the local list counts as a change to the buddylist.
				markChange();
			} else {
				// Found overlapping group. Need to handle different type
				// cases
				if (groupTypesMatch(localGroup, importedGroup)) {
					// Both groups are of the same type. Their contents are
					// merged later on.
					overlappingGroups.add(importedGroup);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups",
								"Found overlapping group: " + importedGroup.getName());
					}
				} else {
					// Group types do not match. Need to handle different
					// group types
					// instead of just adding the imported group.
					if (XmlGroupUtil.isExternalGroup(localGroup) && XmlGroupUtil.isPrivateGroup(importedGroup)) {
						// The local group is of type external group and the
						// imported is of type private. The imported group is
						// skipped.
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups",
									"Found overlapping private and external group " + importedGroup.getName());
						}
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups",
									"Found new imported group: " + importedGroup.getName());
						}
						newGroups.add(importedGroup);
						markChange();
					}
				}
			}

		}

		// The first pass only sorts the imported groups into new and overlapping ones; this second
		// pass builds the merged list.
		return processImportedGroups(localGroups, newGroups, overlappingGroups);
	}

	/**
	 * Combines the new imported groups, the local groups without an imported
	 * match and the resolved overlapping groups.
	 * 
	 * @param localGroups
	 *            local groups
	 * @param newGroups
	 *            new imported groups
	 * @param overlappingGroups
	 *            overlapping groups
	 * @return the combined list of groups
	 */
	private List processImportedGroups(HashMap localGroups, List newGroups, List overlappingGroups) {
		// Local groups without an overlapping match are always kept.
		boolean hasOverlappingGroups = false;

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", getDepth() + "New imported groups count: "
					+ newGroups.size());
			logger.logp(Level.FINE, this.getClass().getName(), "processImportedGroups", getDepth()
					+ "Not displaying local buddylist. Reason: " + overlappingGroups.size());
		}

		// Result order: new imported groups first, then unmatched local groups, then the resolved
		// overlapping groups.
		List results = new ArrayList();
		results.addAll(newGroups);

		// loop over overlapping groups
		HashMap foundMatchMap = new HashMap();
		for (Iterator iter = overlappingGroups.iterator(); iter.hasNext();) {
			XmlGroup importedGroup = (XmlGroup) iter.next();
			// Removing from the caller's map is deliberate. After this loop localGroups holds only
			// the local groups with no imported match, and foundMatchMap holds the matched ones.
			XmlGroup localGroup = (XmlGroup) localGroups.remove(importedGroup.getName());
			if (localGroup != null) {
				foundMatchMap.put(localGroup.getName(), localGroup);
			}
		}

		for (Iterator iter = localGroups.values().iterator(); iter.hasNext();) {
			XmlGroup localGroup = (XmlGroup) iter.next();

			if (hasOverlappingGroups == false) {
				results.add(localGroup);
			} else {
				removeGroup(localGroup);
			}
		}

		// foundMatchMap holds only the local groups removed above, so every overlapping imported
		// group finds its local counterpart there by name.
		List overlappingList = resolveOverlappingGroups(foundMatchMap, overlappingGroups);
		results.addAll(overlappingList);

		return results;
	}

	private List resolveOverlappingGroups(HashMap existingGroups, List importedGroups) {
		List results = new ArrayList();
		List uimPublicGroups = new ArrayList();

		// loop over overlapping groups
		for (Iterator iter = importedGroups.iterator(); iter.hasNext();) {
			XmlGroup importedGroup = (XmlGroup) iter.next();
			XmlGroup existingGroup = (XmlGroup) existingGroups.get(importedGroup.getName());
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingGroups", "Resolving overlapping "
						+ importedGroup.getType() + " group: " + importedGroup.getName());
			}

			// Type names are compared case-sensitively here, while groupTypesMatch ignores case.
			// An overlapping group whose type is neither "private" nor "public" is kept as its
			// local group.
			if ("private".equals(importedGroup.getType())) {
				results.add(resolveOverlappingPrivateGroup((XmlPrivateGroup) existingGroup,
						(XmlPrivateGroup) importedGroup));
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingGroups",
							"Added resolved private group: " + importedGroup.getName());
				}
			} else if ("public".equals(importedGroup.getType())) {
				XmlPublicGroup existingPublicGroup = (XmlPublicGroup) existingGroup;
				XmlPublicGroup importedPublicGroup = (XmlPublicGroup) importedGroup;
				((XmlBaseGroup) existingPublicGroup).getUimCommunityId();
				((XmlBaseGroup) importedPublicGroup).getUimCommunityId();
				uimPublicGroups.add(importedGroup);
				// Any overlapping public group counts as a change.
				markChange();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "removeGroup", "Added imported public group: "
							+ importedGroup.getName());
				}
				// Both the local and the imported public group are kept, so the result holds two
				// groups with the same name.
				results.add(existingPublicGroup);
				results.add(importedPublicGroup);
			} else if (existingGroup != null) {
				// other group types keep the local group.
				results.add(existingGroup);
			}
		}

		return results;
	}

	/**
	 * Handles the various combinations on person + group matches.
	 * 
	 * In this case we have two groups with the same name here but either the
	 * local or imported content may be null.
	 * 
	 * @param localGroup
	 *            the local group
	 * @param importedGroup
	 *            the imported group
	 * @return the local group with the imported content merged in
	 */
	private XmlGroup resolveOverlappingPrivateGroup(XmlPrivateGroup localGroup, XmlPrivateGroup importedGroup) {
		// The local group is changed in place and returned; no copy is made.
		XmlPrivateGroup result = localGroup;

		if (false) {
			XmlPerson[] xmlPersons = localGroup.getPersons();
			for (int i = 0; i < xmlPersons.length; i++) {
				XmlPerson person = xmlPersons[i];
				String uimCommunityId = ((XmlPersonImpl) person).getUimCommunityId();
				if (null != uimCommunityId) {
					boolean personMatched = groupContainsPerson(importedGroup, person);
					if (!personMatched) {
						localGroup.removePerson(person);
						markChange();
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup",
									"Removed existing person: " + person.getDisplayName());
						}
					}
				}
			}
		}

		// Handle imported people
		XmlPerson[] xmlPersons = importedGroup.getPersons();
		for (int i = 0; i < xmlPersons.length; i++) {
			XmlPerson person = xmlPersons[i];
			// A person counts as present if a member of the group or any of its subgroups has the
			// same contact id and the same external flag.
			boolean personMatched = groupContainsPerson(localGroup, person);
			if (!personMatched) {
				localGroup.addPerson(person);
				markChange();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup",
							"Added imported person: " + person.getDisplayName());
				}
			}
		}

		// Make sure the expanded state is always up to date
		localGroup.setExpanded(importedGroup.isExpanded());

		// Handle overlapping group content
		List importedSubGroups = getSubGroupsList(importedGroup);

		if (importedSubGroups.size() > 0) {
			HashMap localSubGroupsMap = getSubGroupsMap(localGroup);

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup",
						"Processing overlapping subgroups for group: " + localGroup.getName());
			}

			// Increase group nesting level
			groupDepth++;
			// The depth counter only feeds the "[depth:n] " log prefix. Each nesting level
			// recurses through the same merge steps as the root groups.
			List subGroupResults = processImportedGroups(localSubGroupsMap, importedSubGroups);
			// Decrease group nesting level
			groupDepth--;

			// The recursive result also contains the local subgroups that are already attached, so
			// containsSubGroup stops them from being added a second time.
			for (Iterator iter = subGroupResults.iterator(); iter.hasNext();) {
				XmlGroup importedSubGroup = (XmlGroup) iter.next();
				if (false == localGroup.containsSubGroup(importedSubGroup)) {
					localGroup.addSubGroup(importedSubGroup);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, this.getClass().getName(), "resolveOverlappingPrivateGroup",
								"Added imported subgroup: " + importedSubGroup.getName());
					}
				}
			}
		} else {
			int displayModelCount = 0;
			List localSubGroups = getSubGroupsList(localGroup);

			if (localSubGroups.size() > 0 && displayModelCount != 0) {
				int idx = 0;
				while (idx < localSubGroups.size()) {
					XmlGroup subGroup = (XmlGroup) localSubGroups.get(idx);
					removeGroup(subGroup);
					idx++;
				}
			}
		}

		return result;
	}

	/**
	 * Wraps XmlPrivateGroup#getSubGroups() into an ArrayList object.
	 * 
	 * @param privateGroup
	 *            the group whose subgroups are listed
	 * @return list of subgroups
	 */
	private List getSubGroupsList(XmlPrivateGroup privateGroup) {
		List resultList = new ArrayList();
		XmlGroup[] subGroups = privateGroup.getSubGroups();

		// A new list is built so callers can change it without touching the group's array.
		for (int i = 0; i < subGroups.length; i++) {
			resultList.add(subGroups[i]);
		}

		return resultList;
	}

	/**
	 * Wraps XmlPrivateGroup#getSubGroups() into a HashMap object.
	 * 
	 * @param privateGroup
	 *            the group whose subgroups are mapped
	 * @return subgroups keyed by name
	 */
	private HashMap getSubGroupsMap(XmlPrivateGroup privateGroup) {
		HashMap resultMap = new HashMap();
		XmlGroup[] subGroups = privateGroup.getSubGroups();

		for (int i = 0; i < subGroups.length; i++) {
			XmlGroup subGroup = subGroups[i];
			// Subgroups with the same name collapse to the last one in the map.
			resultMap.put(subGroup.getName(), subGroup);
		}

		return resultMap;
	}

	/**
	 * Determines whether the specified person existes in the list of persons.
	 * 
	 * @param group
	 *            the group to search, including its subgroups
	 * @param person
	 *            the person to look for
	 * @return true if a person with the same contact id and external flag exists
	 */
	private boolean groupContainsPerson(XmlPrivateGroup group, XmlPerson person) {
		boolean foundMatch = false;
		((XmlPersonImpl) person).getUimCommunityId();
		XmlPerson[] allPersons = group.getAllPersons();
		// TODO: There is a risk here that we will find a person's match in
		// a subgroup and leave the wrong person at the first level.
		for (int i = 0; i < allPersons.length; i++) {
			XmlPerson xmlPerson = allPersons[i];
			// Every person checked needs a non-null contact id, because equals is called on it.
			if (xmlPerson.getContactId().equals(person.getContactId())
					&& person.isExternal() == xmlPerson.isExternal()) {
				foundMatch = true;
			}
			if (foundMatch) {
				break;
			}
		}

		return foundMatch;
	}

	/**
	 * Removes the specified group from the buddylist. Handles group cleanup
	 * before removal.
	 * 
	 * @param group
	 *            the group to remove
	 */
	private void removeGroup(XmlGroup group) {
		boolean displayLocalGroups = true;

		if (group instanceof XmlPublicGroup) {
			XmlPublicGroup publicGroup = (XmlPublicGroup) group;
		}

		if (displayLocalGroups == false) {
			return;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "removeGroup", "Removing existing group "
					+ group.getName());
		}

		if (group instanceof XmlNestableGroup) {
			// A nestable group's parent is cast to XmlNestableGroup, and it is detached only when
			// that parent is a private group. Root groups with no parent are left as they are.
			XmlNestableGroup parentGroup = (XmlNestableGroup) group.getParentGroup();
			if (null != parentGroup) {
				// if parent group is a private group then remove the local group.
				if (parentGroup instanceof XmlPrivateGroup) {
					((XmlPrivateGroup) parentGroup).removeSubGroup(group);
				}
			}
		}

		// The change is recorded even when the group had no private parent to detach from.
		markChange();
	}

	private String getDepth() {
		// Example: at nesting level 2 this gives "[depth:2] ".
		return "[depth:" + this.groupDepth + "] ";
	}

	/**
	 * Determines whether the two specified groups are of the same type.
	 * 
	 * @param group1
	 *            first group
	 * @param group2
	 *            second group
	 * @return true if both types are equal, ignoring case
	 */
	private boolean groupTypesMatch(XmlGroup group1, XmlGroup group2) {
		// Both groups must return a non-null type, or this call throws NullPointerException.
		// "Private" and "private" count as a match.
		return group1.getType().equalsIgnoreCase(group2.getType());
	}

	/**
	 * The flag only moves from false to true. Nothing in this class resets it, so a shared
	 * instance keeps reporting changes from earlier merges.
	 */
	private void markChange() {
		if (false == this.containsChanges) {
			this.containsChanges = true;
		}
	}

	/**
	 * Indicates whether the synchronization changed the buddylist.
	 * 
	 * @return true if any change was recorded by the SyncHelper.
	 */
	boolean containsChanges() {
		return containsChanges;
	}
}
