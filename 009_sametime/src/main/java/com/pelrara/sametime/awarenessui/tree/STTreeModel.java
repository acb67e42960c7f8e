package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.guiutils.tree.EmptyNode;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeEvent;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.names.NamesEvent;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STTreeModel extends AwarenessModel implements AttributeListener {

	private String m_publicEmptyNode;

	private String m_privateEmptyNode;

	private Hashtable m_usersOnWatchQue = new Hashtable();

	private boolean addingUser = false;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awarenessui.tree");

	private static final boolean RETRIEVE_FIRST = true;

	private static final boolean RETRIEVE_ALL = false;

	public STTreeModel(STSession sess) {
		super(sess);

		m_publicEmptyNode = m_res.getString("PUBLIC_EMPTY_NODE");
		m_privateEmptyNode = m_res.getString("PRIVATE_EMPTY_NODE");
	}

	public STWatchedUser[] getSelectedUsers(Vector selectedNodes) {
		Vector justUsers = new Vector();
		for (Enumeration e = selectedNodes.elements(); e.hasMoreElements();) {
			ModelNode n = (ModelNode) e.nextElement();

			if (isGroup(n)) {
				continue;
			}

			justUsers.addElement(n);
		}

		STUser[] tmp = new STUser[justUsers.size()];
		tmp = getUsersFromNodes(justUsers);

		STWatchedUser[] retu = new STWatchedUser[tmp.length];
		for (int i = 0; i < tmp.length; i++)
			retu[i] = (STWatchedUser) tmp[i];

		return retu;
	}

	public STTreeGroup[] getSelectedGroups(Vector selectedNodes) {
		Vector justGroups = new Vector();
		for (Enumeration e = selectedNodes.elements(); e.hasMoreElements();) {
			ModelNode n = (ModelNode) e.nextElement();

			if (!isGroup(n))
				continue;

			justGroups.addElement((STTreeGroup) n.getKey());
		}

		STTreeGroup[] retg = new STTreeGroup[justGroups.size()];
		justGroups.copyInto(retg);

		return retg;
	}

	public STTreeGroup[] getGroups(int groupType) {
		STTreeGroup[] ret = getAllGroups();

		// group types: 0 = all, 1 = personal, 2 = shortcut
		if (groupType == 0 || null == ret) {
			return ret;
		}

		Vector tmp = new Vector();

		for (int i = 0; i < ret.length; i++) {
			int gType = ret[i].isShortcut() ? 2 : 1;

			if (gType == groupType)
				tmp.addElement(ret[i]);
		}

		// An empty filtered result is returned as null rather than as an empty array.
		if (tmp.size() == 0) {
			ret = null;
		} else {
			tmp.copyInto(ret = new STTreeGroup[tmp.size()]);
		}

		return ret;
	}

	public STUser[] getUsersInGroup(STTreeGroup g) {
		ModelNode rt = (ModelNode) getRoot();
		Vector childs = rt.getUnfilteredChilds();

		STUser[] users = null;
		for (Enumeration e = childs.elements(); e.hasMoreElements();) {
			ModelNode node = (ModelNode) e.nextElement();

			if (g.equals(node.getKey())) {
				users = getUsersFromNodes(node.getUnfilteredChilds());
				break;
			}
		}

		// A group that is not found under the root yields an empty array instead of null.
		if (users == null)
			users = new STWatchedUser[0];

		return users;
	}

	// The curChildCount hashtable is a cache of how many users are *currently* displayed
	// for a given group, keyed by the group node's key. Groups not in the cache fall
	// back to the number of displayed children of the node.

	private int getCurChildCount(ModelNode node, Hashtable h) {
		Integer i = (Integer) h.get(node.getKey());
		if (i != null)
			return i.intValue();
		else
			return node.getChilds().size();
	}

	/**
	 * The first change for a group seeds the count from the node's shown children; later changes
	 * build on the cached value.
	 */
	private void setCurChildCount(ModelNode node, Hashtable h, int change) {
		Object key = node.getKey();
		Integer i = (Integer) h.get(key);
		if (i != null)
			i = new Integer(i.intValue() + change);
		else
			i = new Integer(node.getChilds().size() + change);
		h.put(key, i);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.pelrara.sametime.awarenessui.AwarenessModel#isGroup(com.pelrara.sametime.guiutils.tree.ModelNode)
	 */
	public boolean isGroup(ModelNode n) {
		// Only direct children of the root are groups; their children are users.
		return n.getParent().equals(getRoot());
	}

	/**
	 * addUsers - add the given users List to the model.
	 */
	public synchronized void addUsers(STUser[] users, STTreeGroup g) {
		// find the topLevel node in the STTreeModel
		ModelNode model = (ModelNode) getRoot();
		ModelNode parent = searchNode(model, g);

		// Check to see if the group to add to exists
		if (parent == null) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "addUsers", "addUsers - Group does not exist");
			}
			sendEvent(new AwarenessViewEvent(2, this, users, -2147482366));
			return;
		}

		// Check to see if we are trying to add to a shortcut group
		if (g.isShortcut()) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "addUsers", "Cannot add users to a shortcut group");
			}
			sendEvent(new AwarenessViewEvent(2, this, users, -2147482364));
			return;
		}

		// Check if users are allready in list
		Vector valid = new Vector();
		Vector privateUsers = new Vector();
		Hashtable curChildCount = new Hashtable();

		for (int i = 0; i < users.length; i++) {
			ModelNode n = searchNode(parent, users[i]);
			if (n != null) {
				STUser[] user_1 = new STUser[1];
				user_1[0] = users[i];
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(Level.FINER, getClass().getName(), "addUsers", "addUsers - user already in group");
				}
				sendEvent(new AwarenessViewEvent(2, this, user_1, -2147482367));
				continue;
			} else {
				// Search for the user in all other groups
				Vector otherNode = getUserOccurances(users[i], RETRIEVE_ALL, 0);

				// A user counts as new, and must be watched, unless they already appear in some
				// personal group; appearing only in shortcut groups still counts as new.
				boolean isNewUser = otherNode.size() == 0;
				if (!isNewUser) {
					isNewUser = true;

					for (Enumeration e = otherNode.elements(); e.hasMoreElements();) {
						ModelNode tmp = (ModelNode) e.nextElement();
						boolean inPrivate = (tmp.getParent().getKey() instanceof STPrivateGroup);
						if (inPrivate) {
							isNewUser = false;
							break;
						}
					}
				}

				if (isNewUser) {
					privateUsers.addElement(users[i]);
				} else {
					// We know it exists, get it.
					STUser user = (STUser) ((ModelNode) otherNode.elementAt(0)).getKey();

					// Create a new node and update its values
					ModelNode newNode = createNewNode((STWatchedUser) user);
					newNode.setParent(parent);
					valid.addElement(newNode);

					// Check if the parent node must be set as visible
					if (isShowOnlineOnly() && ((AwarenessNode) newNode).isOnline()
							&& getCurChildCount(parent, curChildCount) == 0) {
						notifyGroupNodesVisible(parent, false);
					}

					// If we are only showing users that are online, then it may be
					// premature for this to be counted in the
					// cache. If the user isn't online, then the whole point of
					// this building the cache is wrong.
					if (!isShowOnlineOnly() || ((AwarenessNode) newNode).isOnline())
						setCurChildCount(parent, curChildCount, 1);
				}
			}
		}

		// New users are not inserted directly: they are watched first and their nodes are created
		// when their status arrives.
		if (privateUsers.size() > 0) {
			STUser[] usersA = new STUser[privateUsers.size()];
			privateUsers.copyInto(usersA);

			// Start watching the users
			addUsers(usersA);

			// For each queued user, the groups they should appear in are recorded in
			// m_usersOnWatchQue; userStatusChanged later reads this entry, creates one node per
			// queued group and then removes the entry, so nothing is shown until a status event
			// arrives.
			for (int i = 0; i < usersA.length; i++) {
				// Queue the group for each user; userStatusChanged waits while
				// addingUser is set and then creates the nodes.
				synchronized (this) {
					addingUser = true;
				}
				Vector pNodes = (Vector) m_usersOnWatchQue.get(usersA[i]);
				boolean exists = false;
				if (pNodes == null) {
					pNodes = new Vector();
					m_usersOnWatchQue.put(usersA[i], pNodes);
				} else {
					// detect if this user has already been queued for this group
					// and is waiting to go online before being added
					Enumeration e = pNodes.elements();
					while (e.hasMoreElements()) {
						AwarenessNode nn = (AwarenessNode) e.nextElement();
						if (nn.getKey().equals(parent.getKey()))
							exists = true;
					}
				}
				if (!exists)
					pNodes.addElement(parent);
				// Clearing the flag and calling notify in the same monitor block wakes a waiting
				// status handler as soon as the entry for this user is complete.
				synchronized (this) {
					addingUser = false;
					this.notify();
				}
			}
		}

		// Only users who were already watched elsewhere are inserted now and reported to
		// listeners.
		if (valid.size() > 0) {
			// Insert the nodes to the right place in the model
			insertNodes(valid);

			// Notify listeners that users were added to group
			STUser[] addedUsers = nodesToSTuser(valid);
			sendEvent(new STTreeEvent(1, this, addedUsers, g));
		}
	}

	/**
	 * addGroups - add a group to our awareness model
	 */
	public synchronized void addGroups(STTreeGroup[] g) {
		Vector validAdded = new Vector();
		Vector shortcuts = new Vector();

		for (int i = 0; i < g.length; i++) {
			ModelNode model = (ModelNode) getRoot();
			AwarenessNode node = (AwarenessNode) searchNode(model, g[i]);

			// Check to see if the group exists
			if (node != null) {
				STTreeGroup[] erroneous = new STTreeGroup[1];
				erroneous[0] = g[i];
				sendEvent(new STTreeEvent(21, this, erroneous, -2147482368));
				continue;
			}

			// Create and insert group
			insertNode(createNewGroupNode(g[i]));
			if (g[i].isShortcut()) {
				shortcuts.addElement(g[i]);
			} else {
				STUser[] users = ((STPrivateGroup) g[i]).getUsersInGroup();
				if (null != users && users.length > 0) {
					// add users to Group
					addUsers(users, g[i]);
				}
			}

			// Collect the added groups for the event
			validAdded.addElement(g[i]);
		}

		// Shortcut groups are watched as one item, and their members arrive through status events
		// carrying the group.
		if (shortcuts.size() > 0) {
			// shortcut groups are watched as a whole
			STObject[] groupA = new STObject[shortcuts.size()];
			shortcuts.copyInto(groupA);
			m_watchList.addItems(groupA);
		}

		// Copy the groups to the array
		if (validAdded.size() > 0) {
			STTreeGroup[] added = new STTreeGroup[validAdded.size()];
			validAdded.copyInto(added);
			sendEvent(new STTreeEvent(20, this, added));
		}
	}

	/**
	 * removeUsers
	 */
	public synchronized void removeUsers(STWatchedUser[] users, STTreeGroup g) {

		ModelNode model = (ModelNode) getRoot();
		ModelNode node = searchNode(model, g);

		// Check if group exists
		if (node == null) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "removeUsers", "removeUsers - Group does not exist");
			}
			return;
		}

		// If the group is shortcut do not remove
		if (g.isShortcut()) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(	Level.FINER,
								getClass().getName(),
								"removeUsers",
								"Cannot remove users from a public group");
			}
			return;
		}

		Vector validRemoved = new Vector();
		Vector personalUsers = new Vector();

		for (int i = 0; i < users.length; i++) {
			// find the node for the user given
			AwarenessNode n = (AwarenessNode) searchNode(node, users[i]);
			if (n == null) {
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(	Level.FINER,
									getClass().getName(),
									"removeUsers",
									"Cannot remove user - user not found in group");
				}
				continue;
			}

			validRemoved.addElement(n);
			ModelNode[] removeableNodes = new ModelNode[1];
			removeableNodes[0] = (ModelNode) n;
			removeNodes(removeableNodes);

			// Removing the last online member in online-only mode leaves the group with nothing to
			// show, so it is taken off the root's shown lists.
			if (isShowOnlineOnly() && n.isOnline()) {
				if (node.getChilds().size() == 0) {
					// deal only with childs here, don't use getUnfilteredChilds()
					ModelNode root = (ModelNode) getRoot();
					root.getChilds().removeElement(node);
					root.getSortedChilds().removeElement(node);
					Vector hiddenGroups = new Vector();
					hiddenGroups.addElement(node);
					notifyGroupNodesNotVisible(hiddenGroups);
				}
			}

			// The user is dropped from the watch list only once no personal group holds them any
			// more; shortcut group membership does not keep them watched.
			Vector otherNode = getUserOccurances(users[i], RETRIEVE_ALL, 0);

			boolean isNewUser = otherNode.size() == 0;
			if (!isNewUser) {
				isNewUser = true;

				for (Enumeration e = otherNode.elements(); e.hasMoreElements();) {
					ModelNode tmp = (ModelNode) e.nextElement();
					boolean inPrivate = (tmp.getParent().getKey() instanceof STPrivateGroup);
					if (inPrivate) {
						isNewUser = false;
						break;
					}
				}
			}

			if (isNewUser) {
				personalUsers.addElement(users[i]);
			}
		}

		if (personalUsers.size() > 0) {
			// this means that the user is not in any other personal group
			// so stop watching him
			STUser[] usersA = new STUser[personalUsers.size()];
			personalUsers.copyInto(usersA);

			m_watchList.removeItems(usersA);
		}

		if (validRemoved.size() > 0) {
			// Notify listeners that users were removed from group
			STUser[] removed = nodesToSTuser(validRemoved);
			sendEvent(new STTreeEvent(12, this, removed, g));
		}
	}

	/**
	 * reset - remove all groups without sending events
	 */
	public void reset() {
		STTreeGroup[] grps = getAllGroups();
		if (grps != null) {
			removeGroups(grps, false);
		}
	}

	/**
	 * removeGroups - remove the given group
	 */
	public synchronized void removeGroups(STTreeGroup[] g, boolean sendEvents) {
		Vector validRemoved = new Vector();
		Vector shortcuts = new Vector();
		Vector users = new Vector();
		Vector snodes = new Vector();

		for (int i = 0; i < g.length; i++) {
			ModelNode model = (ModelNode) getRoot();
			AwarenessNode node = (AwarenessNode) searchNode(model, g[i]);
			if (node == null) {
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(Level.FINER, getClass().getName(), "removeGroups",
							"removeGroup - group does not exists");
				}
				continue;
			}

			// The child list is copied to an array before removal so that later code can still
			// read the users of the group after removeNodes.
			ModelNode[] node_m = new ModelNode[node.getUnfilteredChilds().size()];
			node.getUnfilteredChilds().copyInto(node_m);

			removeNodes(node_m);

			if (g[i].isShortcut()) {
				shortcuts.addElement(g[i]);
			} else {
				STUser user;
				for (int j = 0; j < node_m.length; j++) {
					user = (STUser) node_m[j].getKey();
					// we are checking if a user being removed is in this group was in another personal group
					// if not, remove user from watch list
					Vector otherNode = getUserOccurances(user, RETRIEVE_FIRST, 1);

					if (otherNode.size() == 0) {
						users.addElement(user);
					}
				}
			}
			validRemoved.addElement(g[i]);
			snodes.addElement(node);
		}

		if (shortcuts.size() > 0) {
			STObject[] groupA = new STObject[shortcuts.size()];
			shortcuts.copyInto(groupA);
			m_watchList.removeItems(groupA);
		}

		if (users.size() > 0) {
			STObject[] userA = new STObject[users.size()];
			users.copyInto(userA);
			m_watchList.removeItems(userA);
		}

		// Group nodes are removed after their children and after the watch list is updated.
		if (snodes.size() > 0) {
			ModelNode[] nodes = new ModelNode[snodes.size()];
			snodes.copyInto(nodes);

			removeNodes(nodes);
		}

		if (validRemoved.size() > 0) {
			STTreeGroup[] removed = new STTreeGroup[validRemoved.size()];
			validRemoved.copyInto(removed);

			if (sendEvents) {
				sendEvent(new STTreeEvent(22, this, removed));
			}
		}
	}

	public void renameGroup(STTreeGroup group, String name) {
		ModelNode model = (ModelNode) getRoot();
		AwarenessNode node = (AwarenessNode) searchNode(model, group);

		// Check if group exists
		if (node == null) {
			sendEvent(new STTreeEvent(24, this, new STTreeGroup[] { group }, -2147482366));
			return;
		}

		// If the group is shortcut do not rename
		if (((STTreeGroup) node.getKey()).isShortcut()) {
			sendEvent(new STTreeEvent(24, this, new STTreeGroup[] { group }, -2147482364));
			return;
		}

		// check if the group already exists.
		STTreeGroup[] groups = getAllGroups();
		boolean exists = false;
		for (int i = 0; i < groups.length; i++) {
			if (!groups[i].isShortcut()) {
				if (groups[i].getName().equals(name)) {
					exists = true;
					break;
				}
			}
		}

		// The renamed group gets a new id built from the new name in the same community, and keeps
		// the description, open state and users of the old group.
		STId tId = new STId(name, group.getId().getCommunityName());
		STPrivateGroup rnGroup = new STPrivateGroup(tId, name, group.getDesc(), group.getGroupOpenStatus(),
				((STPrivateGroup) group).getUsersInGroup());

		// On a name clash the event carries the would-be renamed group, but the node is left
		// unchanged.
		if (exists) {
			sendEvent(new STTreeEvent(24, this, new STTreeGroup[] { rnGroup }, -2147482368));
			return;
		}

		// Set the object to the new group and rename it
		node.setKey(rnGroup);
		node.setValue(name);

		// Notify the view that the group changed
		Vector nodes = new Vector();
		nodes.addElement(node);

		notifyNodesChanged(nodes);
		sendEvent(new STTreeEvent(23, this, rnGroup, name));
	}

	public void changeGroupState(boolean open, ModelNode node) {
		STTreeGroup group = (STTreeGroup) node.getKey();
		STTreeEvent te = new STTreeEvent(25, this, group, open);
		sendEvent(te);
	}

	public void userStatusChanged(StatusEvent evt) {

		STWatchedUser[] users = evt.getWatchedUsers();
		Vector added = new Vector();
		Vector notifyAdv = new Vector();
		Vector notifyChange = new Vector();
		Vector vNodes = new Vector();
		Vector toRemove = new Vector();
		Vector toChange = new Vector();

		Vector tmpNodes;
		// Per-call cache of how many children each group shows, so that several users going online
		// or offline within one event are counted together before the tree itself is updated.
		Hashtable currentChildNodes = new Hashtable();

		AwarenessNode n = null;

		for (int i = 0; i < users.length; i++) {
			// for each user find out what group they belongs to ?
			STTreeGroup group_1 = (STTreeGroup) users[i].getGroup();
			// A watched user carries a group only when it was reported through a watched shortcut
			// group; a null group means the user is watched individually for personal groups.
			boolean isShortcut = (group_1 != null);
			boolean isGoingOnline = false;

			ModelNode model;
			if (isShortcut) {
				tmpNodes = new Vector();
				model = (ModelNode) getRoot();
				n = (AwarenessNode) searchNode(model, group_1);

				if (n == null) {
					if (m_logger.isLoggable(Level.FINER)) {
						m_logger.logp(	Level.FINER,
										getClass().getName(),
										"userStatusChanged",
										"Can't add user - public group to add to is unknown");
					}
					continue;
				}

				ModelNode mn_ = searchNode(n, users[i]);
				if (mn_ != null)
					tmpNodes.addElement(mn_);
			} else {
				// Individually watched users are looked up only in personal groups (type 1), so
				// their shortcut group nodes are not updated here.
				tmpNodes = getUserOccurances(users[i], RETRIEVE_ALL, 1);
			}

			// Status type 0 counts as offline here; any other type counts as online.
			isGoingOnline = (users[i].getStatus().getStatusType() != 0);
			if (tmpNodes.size() == 0) {
				if (isShortcut) {
					if (isGoingOnline) {
						// user and group exists so create new node to add to tree
						ModelNode tn = createNewNode(users[i]);
						tn.setParent(n);
						added.addElement(tn);
						notifyChange.addElement(tn);
						if (isShowOnlineOnly() && getCurChildCount(n, currentChildNodes) == 0) {
							notifyGroupNodesVisible(n, false);
						}
						setCurChildCount(n, currentChildNodes, 1);
					}
				} else {
					// Wait until addUsers has finished queuing the user's groups.
					synchronized (this) {
						try {
							while (addingUser)
								this.wait(1000);
						} catch (Exception e) {
							if (m_logger.isLoggable(Level.FINER)) {
								m_logger.logp(	Level.FINER,
												getClass().getName(),
												"userStatusChanged",
												"wait timeout");
							}
						}
					}
					// No queue entry means no addUsers call has asked to show this user in a
					// personal group, so the status event is dropped for them.
					Vector pNodes = (Vector) m_usersOnWatchQue.get(users[i]);
					if (pNodes == null) {
						if (m_logger.isLoggable(Level.FINER)) {
							m_logger.logp(	Level.FINER,
											getClass().getName(),
											"userStatusChanged",
											"Can't add user - private group to add to is unknown");
						}
						continue;
					}

					boolean notifyChanged = false;
					// One node is created for every queued group, yet the user is reported as
					// changed at most once, and only when the new node is online.
					for (Enumeration e = pNodes.elements(); e.hasMoreElements();) {
						n = (AwarenessNode) e.nextElement();
						ModelNode mn = createNewNode(users[i]);
						mn.setParent(n);
						added.addElement(mn);

						// Only notify once that the user state changed
						if (!notifyChanged) {
							if (((AwarenessNode) mn).isOnline()) {
								notifyChange.addElement(mn);
								notifyChanged = true;
							}
						}
						if (isShowOnlineOnly() && isGoingOnline && getCurChildCount(n, currentChildNodes) == 0) {
							notifyGroupNodesVisible(n, false);
						}
						if (!isShowOnlineOnly() || isGoingOnline) {
							setCurChildCount(n, currentChildNodes, 1);
						}
					}

					// On to next user.
					m_usersOnWatchQue.remove(users[i]);
					continue;
				}
			} else {
				// Node exists update values
				for (Enumeration e = tmpNodes.elements(); e.hasMoreElements();) {
					ModelNode mn = (ModelNode) e.nextElement();
					n = (AwarenessNode) mn.getParent();
					// The online state from before the update is saved so that a visibility change
					// can be detected once the new status is set.
					boolean expanded = ((AwarenessNode) mn).isOnline();
					((AwarenessNode) mn).setStatus((users[i]).getStatus());
					((AwarenessNode) mn).setIcon(getIcon(users[i]));
					mn.setKey(users[i]);

					// Only when the shown set of children depends on online state (online-only
					// mode, or always in a shortcut group) does a status flip move the node in or
					// out of its parent's lists.
					if ((isShowOnlineOnly() || isShortcut) && expanded != ((AwarenessNode) mn).isOnline()) {
						if (((AwarenessNode) mn).isOnline()) {
							// moved node from childs to unFiltered status
							if (isShowOnlineOnly()) {
								// A count of 0 before this user is added means the group was
								// hidden because it had no online members, so it is made visible
								// first.
								if (getCurChildCount(n, currentChildNodes) == 0) {
									notifyGroupNodesVisible(n, false);
								}
							}
							n.getChilds().addElement(mn);
							n.getSortedChilds().addElement(mn);
							reSort(n);
							Vector vFilteredSingle = new Vector();

							vFilteredSingle.addElement(mn);
							notifyNodesVisible(vFilteredSingle);
							notifyChange.addElement(mn);
							setCurChildCount(n, currentChildNodes, 1);
						} else {
							if (isShowOnlineOnly()) {
								// A count of 1 means this user was the last online member; the
								// group is hidden after the loop, once the filter has been
								// rebuilt.
								if (getCurChildCount(n, currentChildNodes) == 1) {
									toChange.addElement(n);
								}
							}
							// In a shortcut group an offline user is removed from the model; in a
							// personal group the node stays and is only hidden from view.
							if (isShortcut) {
								// remove node from filtered and unfiltered childs
								ModelNode[] toRemovePubGroup = new ModelNode[1];
								toRemovePubGroup[0] = mn;
								removeNodes(toRemovePubGroup);
							} else {
								toRemove.addElement(mn);
							}
							notifyChange.addElement(mn);
							setCurChildCount(n, currentChildNodes, -1);
							if (isShowOnlineOnly() && !isShortcut) {
								// remove child and filtered child from parent
								boolean unFilteredRemoved = n.getChilds().removeElement(mn);
								boolean filteredRemoved = n.getSortedChilds().removeElement(mn);
								if (!(unFilteredRemoved && filteredRemoved)) {
									if (m_logger.isLoggable(Level.FINER)) {
										m_logger.logp(	Level.FINER,
														getClass().getName(),
														"userStatusChanged",
														"could not remove child node when went offline");
									}
								}
							}
						}
						continue;
					}

					// Visibility is unchanged, just reflect the new status
					notifyAdv.addElement(mn);
					notifyChange.addElement(mn);
				}
			}
		}

		if (added.size() > 0) {
			insertNodes(added);
			STUser[] addedUsers = nodesToSTuser(added);

			for (int i = 0; i < addedUsers.length; i++) {
				// Get the affected group
				ModelNode gn = ((AwarenessNode) added.elementAt(i)).getParent();
				STTreeGroup group_2 = (STTreeGroup) gn.getKey();

				if (!group_2.isShortcut()) {
					sendEvent(new STTreeEvent(1, this, new STUser[] { addedUsers[i] }, group_2));
				}
			}
		}

		if (toChange.size() > 0) {
			// update filter and resort
			reFilter((ModelNode) getRoot());
			reSort((ModelNode) getRoot());
		}
		if (notifyAdv.size() > 0) {
			notifyNodesChanged(notifyAdv);
		}
		if (vNodes.size() > 0) {
			notifyNodesVisible(vNodes);
		}
		if (toRemove.size() > 0) {
			notifyNodesNotVisible(toRemove);
		}
		if (toChange.size() > 0) {
			notifyGroupNodesNotVisible(toChange);
		}
		if (notifyChange.size() > 0) {
			STUser[] changedUsers = nodesToSTuser(notifyChange);
			sendEvent(new STTreeEvent(7, this, changedUsers, null));
		}
	}

	/**
	 * notifyGroupNodesVisible - notify listeners that nodes are now visible.
	 */

	protected void notifyGroupNodesVisible(ModelNode n, boolean sendGroupEvent) {
		// The group node is added back to the root's shown and sorted lists and resorted before
		// its index is computed, so the event reports its final position.
		ModelNode top = (ModelNode) getRoot();
		top.getChilds().addElement(n);
		top.getSortedChilds().addElement(n);
		reSort(top);
		ModelNode[] nodes = new ModelNode[1];
		ModelNode[] parents = new ModelNode[1];
		int[] index = new int[1];
		nodes[0] = n;
		parents[0] = n.getParent();

		// Public groups are always sorted; other groups follow the model's sort mode, so the index
		// is taken from the list the view displays.
		index[0] = (isSortOn(parents[0])) ? (n.getParent().getSortedChilds()).indexOf(n) : (n.getParent()
				.getChilds()).indexOf(n);

		TreeEvent evt = new TreeEvent((short) 5, nodes, parents, index);
		sendEvent(evt);

		if (sendGroupEvent) {
			Vector vn = new Vector();
			vn.addElement(n);
			STTreeGroup[] groups = nodesToGroups(vn);

			sendEvent(new STTreeEvent(20, this, groups));
		}
	}

	protected void notifyGroupNodesNotVisible(Vector groupNodes) {
		ModelNode[] n = new ModelNode[groupNodes.size()];
		groupNodes.copyInto(n);
		TreeEvent evt = new TreeEvent((short) 6, n);
		sendEvent(evt);

		STTreeGroup[] groups = nodesToGroups(groupNodes);
		sendEvent(new STTreeEvent(22, this, groups));
	}

	private AwarenessNode createNewGroupNode(STTreeGroup group) {
		AwarenessNode retn = new AwarenessNode(	group,
												group.getName(),
												getGroupIcon(group),
												m_res);
		retn.setParent((ModelNode) getRoot());
		retn.setExpanded(group.getGroupOpenStatus());
		String desc = (group.isShortcut()) ? m_res.getString("IS_A_PUBLIC_GROUP") : m_res
				.getString("IS_A_PERSONAL_GROUP");
		retn.setStatus(new STUserStatus((short) 0, 0, desc));
		return retn;
	}

	public boolean isPersonalGroup(TreeNode tn) {
		Object key = ((ModelNode) tn).getKey();
		return (key instanceof STPrivateGroup);
	}

	public boolean isPublicGroup(TreeNode tn) {
		Object key = ((ModelNode) tn).getKey();
		return (key instanceof STPublicGroup);
	}

	/**
	 * Public groups report sorting as on regardless of the sort mode.
	 */
	public boolean isSortOn(TreeNode tn) {
		return (isPublicGroup(tn)) ? true : getSortMode();
	}

	protected STTreeGroup[] nodesToGroups(Vector v) {
		STTreeGroup[] groups = new STTreeGroup[v.size()];
		for (int i = 0; i < v.size(); i++) {
			AwarenessNode n = (AwarenessNode) v.elementAt(i);
			groups[i] = (STTreeGroup) n.getKey();
		}

		return groups;
	}

	/**
	 * getAllGroups - return the top level groups in our model, or null if there are none.
	 */
	public STTreeGroup[] getAllGroups() {
		STTreeGroup[] ret = nodesToGroups(((ModelNode) getRoot()).getUnfilteredChilds());

		if (ret != null) {
			Vector tmp = new Vector();
			for (int i = 0; i < ret.length; i++) {
				// EmptyNode entries are placeholders and are left out; if nothing else remains,
				// null is returned.
				if (ret[i] instanceof EmptyNode)
					continue;
				tmp.addElement(ret[i]);
			}

			if (tmp.size() == 0) {
				ret = null;
			} else {
				ret = new STTreeGroup[tmp.size()];
				tmp.copyInto(ret);
			}
		}

		return ret;
	}

	/*
	 * returns Vector containing ModelNodes of all instances of specified user
	 * in groups of the given type (0 = all, 1 = personal, 2 = shortcut)
	 */

	private Vector getUserOccurances(STUser user, boolean retrieveFirst, int type) {
		Vector nodes = new Vector();
		ModelNode root = (ModelNode) getRoot();
		Vector rootList = root.getUnfilteredChilds();
		for (Enumeration topNodes = rootList.elements(); topNodes.hasMoreElements();) {
			ModelNode tNode = (ModelNode) topNodes.nextElement();
			boolean fetch = true;
			// Type 0 searches every group; otherwise a group's type is 2 for shortcut and 1 for
			// personal and must match.
			if (type != 0) {
				int gType = ((STTreeGroup) tNode.getKey()).isShortcut() ? 2 : 1;
				fetch = (gType == type);
			}
			if (fetch) {
				Vector subNodes = tNode.getUnfilteredChilds();
				for (Enumeration userNodes = subNodes.elements(); userNodes.hasMoreElements();) {
					ModelNode uNode = (ModelNode) userNodes.nextElement();
					if (keysEqual(user, uNode.getKey())) {
						nodes.addElement(uNode);
						// With retrieveFirst the search stops at the first match, so the vector
						// holds at most one node.
						if (retrieveFirst) {
							return nodes;
						}
					}
				}
			}
		}

		return nodes;
	}

	public void showOnlineOnly(boolean only) {
		this.m_showOnineOnly = only;
		if (m_showOnineOnly)
			setFilter(new STTreeFilter());
		else
			setFilter(null);
	}

	protected Image getGroupIcon(STTreeGroup groupobject) {
		if (groupobject.isShortcut()) {
			return m_shortcutImage;
		} else {
			return m_groupImage;
		}
	}

	public void serviceUnavailable(AwarenessServiceEvent asv) {

		ModelNode rt = (ModelNode) getRoot();
		Vector childs = rt.getChilds();
		Vector offlineUsers = new Vector();
		STWatchedUser wu;
		STFakedWatchedUser fwu;

		// users of personal groups already handled
		Hashtable u = new Hashtable();

		for (Enumeration groups = childs.elements(); groups.hasMoreElements();) {
			AwarenessNode ng = (AwarenessNode) groups.nextElement();
			STTreeGroup g = (STTreeGroup) ng.getKey();
			boolean isShortcutGroup = g.isShortcut();

			for (Enumeration users = ng.getChilds().elements(); users.hasMoreElements();) {
				AwarenessNode un = (AwarenessNode) users.nextElement();
				wu = (STWatchedUser) un.getKey();

				// A user in several personal groups is reported only once, while shortcut group
				// members are reported for every group they appear in.
				if ((isShortcutGroup) || (null == u.get(wu))) {
					// add the user to the Hash of existing users - only for personal groups
					if (!isShortcutGroup) {
						u.put(wu, wu);
					}

					// faked user, setting status offline
					fwu = new STFakedWatchedUser(wu);
					// Only users who are currently online get an offline copy; they are all fed
					// through userStatusChanged so the tree updates as for a normal status event.
					if (wu.getStatus().getStatusType() != 0) {
						fwu.setStatus(new STUserStatus((short) 0, 0, ""));
						offlineUsers.addElement(fwu);
					}
				}
			}
		}

		// now changing status of all users to offline
		if (offlineUsers.size() > 0) {
			STWatchedUser[] wa = new STWatchedUser[offlineUsers.size()];
			offlineUsers.copyInto(wa);
			userStatusChanged(new TreeStatusEvent(this, wa));
		}
	}

	public void insertEmptyNode(TreeNode parent, EmptyNode eNode) {
		if (isPersonalGroup(parent))
			eNode.setValue(m_privateEmptyNode);
		else
			eNode.setValue(m_publicEmptyNode);
	}

	public void nameChanged(NamesEvent evt) {
		AwarenessNode model;

		// Get proper user for updating nodes
		STUser user = evt.getUser();
		Vector n = getUserOccurances(user, RETRIEVE_ALL, 0);

		// Every node of the user is updated, whatever the group type, before the list is resorted.
		for (Enumeration e = n.elements(); e.hasMoreElements();) {
			model = (AwarenessNode) e.nextElement();
			((STUser) model.getKey()).setNickName(user.getNickName());
			model.setValue(((STUser) model.getKey()).getDisplayName());
		}

		// reflect name changes in the list
		// if list is sorted, need to account for possible position changes
		reSort();
		// let UI know something in the tree changed
		notifyTreeInitialized();
	}

	public void attrChanged(AttributeEvent evt) {
		AwarenessNode node = (AwarenessNode) getNode(evt.getWatchedObject());
		if (null != node) {
			STWatchedUser user = (STWatchedUser) node.getKey();
			STExtendedAttribute[] attributes = evt.getAttributeList();
			// copy the attributes to the watched object

			Hashtable h = user.getAttributes();
			// Attributes are stored by integer key, so a new value for a key replaces the old one.
			for (int i = 0; i < attributes.length; i++) {
				h.put(new Integer(attributes[i].getKey()), attributes[i]);
			}
		}
	}

	public void attrRemoved(AttributeEvent evt) {
		AwarenessNode node = (AwarenessNode) getNode(evt.getWatchedObject());
		if (null != node) {
			STWatchedUser user = (STWatchedUser) node.getKey();
			user.getAttributes().remove(new Integer(evt.getAttributeKey()));
		}
	}
}
