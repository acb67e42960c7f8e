/*
 * Builds the tree model behind an awareness list. The constructor looks up the awareness, names
 * and resource-loader components from the session, opens a watch list and registers itself for
 * status, service and name events. Users added through addUser or addUsers go to the watch list,
 * and the status events it delivers reach updateUsers, which creates nodes for unknown users and
 * updates status, icon and filtering for known ones. Each node carries left and right column data,
 * filled from its attribute table by the providers of the columns registered through addColumn.
 * Changes are announced as tree events to tree listeners and, for additions, moves and removals,
 * also as awareness view events to the registered AwarenessModelListener objects; dispose undoes
 * the registrations and closes the watch list.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeEvent;
import com.pelrara.sametime.guiutils.tree.TreeModel;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.names.NamesEvent;
import com.pelrara.sametime.names.NamesService;
import com.pelrara.sametime.names.NamesServiceListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AwarenessModel extends TreeModel
	implements NamesServiceListener, AwarenessServiceListener, StatusListener {

	/**
	 * Set by showOnlineOnly; while true an OnlineOnlyFilter is installed, and a status change that
	 * flips a node's online state is reported as a move or a removal instead of an update.
	 */
	protected boolean onlineOnly = false;

	protected STBundle bundle;
	protected STSession session;

	protected WatchList watchList;
	protected NamesService namesService;
	protected AwarenessService awarenessService;

	/**
	 * Receivers of awareness view events, called in registration order by fireViewEvent; Vector
	 * accepts duplicates, so a listener added twice hears each event twice.
	 */
	private Vector awarenessModelListeners = new Vector();

	/**
	 * Columns whose positions match the slots of each node's left data vector; addColumn puts a
	 * column here when its pseudo order is not positive.
	 */
	protected Vector leftColumns = new Vector();
	/**
	 * Columns whose positions match the slots of each node's right data vector; addColumn puts a
	 * column here when its pseudo order is positive.
	 */
	protected Vector rightColumns = new Vector();

	/**
	 * Attribute ids that make resortIfNeeded re-sort the tree; null means no id triggers a
	 * re-sort.
	 */
	protected int[] resortAttribs;

	/**
	 * Status icons chosen by getStatusIcon, loaded once by loadIcons during construction.
	 */
	private Image activeIcon,
			awayIcon,
			dndIcon,
			notUsingIcon,
			mobileIcon;
	protected Image shortcutIcon,
			baseGroupIcon;
		

	public void addAwarenessModelListener(AwarenessModelListener awarenessModelListener) {
		
		awarenessModelListeners.addElement(awarenessModelListener);
	}

	/**
	 * The awareness component is required and asserted, while the names component is optional and
	 * is checked for null before each use. The watch list is created only after this model is an
	 * awareness service listener, and the status listener is attached last.
	 */
	public AwarenessModel(STSession session) {
				
		this.session = session;
		awarenessService = (AwarenessService)session.getCompApi("Awareness");
		Debug.assert_(awarenessService != null);
			
		ResourceLoaderService loaderService = (ResourceLoaderService) session.getCompApi("Resource loader");
		bundle = loaderService.getBundle("properties/awarenessui");
		// loadIcons is overridable and runs inside this constructor, so a subclass override runs
		// before the subclass's own field initialisers.
		loadIcons(loaderService);
		namesService = (NamesService)session.getCompApi("Names");
		if(namesService != null) {
			namesService.addNamesServiceListener(this);
		}
		awarenessService.addAwarenessServiceListener(this);
		watchList = awarenessService.createWatchList();
		watchList.addStatusListener(this);
	}

	public void addUser(STUser user) {
		watchList.addItem(user);
	}

	public void addUsers(STUser[] users) {
		watchList.addItems(users);
	}

	/**
	 * Reads each element's key as an STUser, so every element must be a TreeNode keyed by an
	 * STUser or a ClassCastException follows. The array keeps the vector's order and length, and
	 * an empty vector gives an empty array.
	 */
	public STUser[] nodesToSTuser(Vector vec) {
		STUser[] users = new STUser[vec.size()];
		for (int i = 0; i < vec.size(); ++i) {
			users[i] = (STUser)((TreeNode)vec.elementAt(i)).getKey();
		}
		return users;
	}

	/**
	 * Same as nodesToSTuser, but every element must be an AwarenessNode.
	 */
	public STUser[] getUsersFromNodes(Vector vec) {
		STUser[] users = new STUser[vec.size()];
		for (int i = 0; i < vec.size(); ++i) {
			users[i] = (STUser)((AwarenessNode)vec.elementAt(i)).getKey();
		}
		return users;
	}

	public STSession getSession() {
		return session;
	}

	/**
	 * Scans the left columns and then the right ones, stopping at the first column that contains
	 * the id; once a left column matches, the right columns are not examined.
	 */
	protected boolean hasColumnAttribute(int id) {
		boolean found = false;
		for (Enumeration e = getLeftColumns().elements(); !found && e.hasMoreElements();) {
			ColumnAttributes col = (ColumnAttributes) e.nextElement();
			found = col.containsAttribute(id);
		}
		for (Enumeration e = getRightColumns().elements(); !found && e.hasMoreElements();) {
			ColumnAttributes col = (ColumnAttributes) e.nextElement();
			found = col.containsAttribute(id);
		}
		return found;
	}
	/**
	 * The event's user is used only to find the node and to carry the new nick name. The nick name
	 * is copied onto the STUser already held as the node's key, the label is rebuilt from it and a
	 * one-node update is fired. Users without a node are ignored.
	 */
	public void nameChanged(NamesEvent e) {
		STUser user = e.getUser();
		AwarenessNode node = (AwarenessNode)findNode(user);
		if (node != null) {
			STUser real = (STUser) node.getKey();
			real.setNickName(user.getNickName());
			node.setValue(real.getDisplayName());
			Vector vec = new Vector();
			vec.addElement(node);
			fireNodesUpdated(vec);
		}
	}
	private void fireNodesChanged(ModelNode[] nodes) {
		fireTreeEvent(new TreeEvent((short) 1, nodes));
	}
	/**
	 * Only notifies: a tree event first, then a view event with id 12, which the view dispatches
	 * to usersRemoved. The nodes are not taken out of the model here.
	 */
	protected void fireNodesRemoved(Vector nodes) {
		ModelNode[] nodeArr = new ModelNode[nodes.size()];
		nodes.copyInto(nodeArr);
		fireTreeEvent(new TreeEvent((short) 6, nodeArr));
		STUser[] users = nodesToSTuser(nodes);
		fireViewEvent(new AwarenessViewEvent(12, this, users));
	}
	/**
	 * Fires only a tree event; awareness model listeners hear nothing of plain updates.
	 */
	protected void fireNodesUpdated(Vector vec) {
		ModelNode[] nodes = new ModelNode[vec.size()];
		vec.copyInto(nodes);
		fireNodesChanged(nodes);
	}


	/**
	 * The watch list is closed before its status listener is detached, and the awareness service
	 * listener is removed only when a watch list exists.
	 */
	public void dispose() {
		if (watchList != null) {
			watchList.close();
			watchList.removeStatusListener(this);
			awarenessService.removeAwarenessServiceListener(this);
		}
		if (namesService != null) {
			namesService.removeNamesServiceListener(this);
		}
	}
	/**
	 * Sizes data to one slot per column. For each column it looks for any node attribute the
	 * column handles; on the first match the column's provider builds the cell from the whole
	 * attribute table, otherwise the slot gets the provider's empty content. With two columns
	 * where only the second handles a stored attribute, slot 0 gets empty content and slot 1 real
	 * content.
	 */
	private void fillColumnData(AwarenessNode node, Vector data, Vector columns) {
		Hashtable supportedAttribs = node.getAttributes();
		data.setSize(columns.size());
		for (int i = 0; columns != null && i < columns.size(); ++i) {
			ColumnAttributes col = (ColumnAttributes)columns.elementAt(i);
			boolean containsUserAttribute = false;
			for (Enumeration en = supportedAttribs.elements(); en.hasMoreElements(); ) {
				STExtendedAttribute attr = (STExtendedAttribute)en.nextElement();
				if(col.containsAttribute(attr.getKey())) {
					data.setElementAt(col.getProvider().getContent(col, node.getAttributes()), i);
					containsUserAttribute = true;
					break;
				}
			}
			if(!containsUserAttribute) {
				// Removing and inserting at the same index replaces the slot in place, so the
				// vector stays one slot per column.
				data.removeElementAt(i);
				data.insertElementAt(col.getProvider().getEmptyContent(col), i);
			}
		}
	}
	protected void fillNodeData(AwarenessNode node) {
		fillColumnData(node, node.getLeftData(), getLeftColumns());
		fillColumnData(node, node.getRightData(), getRightColumns());
	}
	/**
	 * A data vector is created only for a non-empty column list, so a model without right columns
	 * gives the node null right data. When the names component exists, the nick name and delimiter
	 * are stored on the user before its display name is read for the label. The node is parented
	 * to the root but not inserted; updateUsers inserts the whole batch.
	 */
	protected AwarenessNode createNode(STWatchedUser user) {
		Vector leftData = null;
		Vector rightData = null;
		if (leftColumns.size() > 0) {
			leftData = new Vector();
			leftData.setSize(leftColumns.size());
		}
		if (rightColumns.size() > 0) {
			rightData = new Vector();
			rightData.setSize(rightColumns.size());
		}
		if (namesService != null) {
			user.setNickName(namesService.getNickname(user));
			user.setNameDelimiter(namesService.getNameDelimiter());
		}
		AwarenessNode node = new AwarenessNode(user, user.getDisplayName(), user.getName(),
				getStatusIcon(user.getStatus()), leftData, rightData, bundle);
		node.setStatus(user.getStatus());
		node.setParent((ModelNode) getRoot());
		fillNodeData(node);
		return node;
	}
	/**
	 * Records each node's parent and its index among that parent's children, using the sorted
	 * child list when sorting is on so the index matches the displayed order; a node not found
	 * there gives -1. Then fires a tree event and a view event with id 1, which the view
	 * dispatches to usersAdded.
	 */
	protected void fireNodesMoved(Vector vec) {
		ModelNode[] nodes = new ModelNode[vec.size()];
		vec.copyInto(nodes);
		ModelNode[] duplicatedParents = new ModelNode[vec.size()];
		int[] indexs = new int[vec.size()];
		for (int i = 0; i < nodes.length; i++) {
			duplicatedParents[i] = nodes[i].getParent();
			indexs[i] = (isSortOn() ?
				nodes[i].getParent().getSortedChilds() :
				nodes[i].getParent().getChilds()).indexOf(
					nodes[i]);
		}
		fireTreeEvent(new TreeEvent((short) 5, nodes, duplicatedParents, indexs));
		STUser[] users = nodesToSTuser(vec);
		fireViewEvent(new AwarenessViewEvent(1, this, users));
	}
	/**
	 * Listeners run synchronously on the caller's thread.
	 */
	protected void fireViewEvent(AwarenessViewEvent ev) {
		
		for (Enumeration e = awarenessModelListeners.elements(); e.hasMoreElements(); ) {
			AwarenessModelListener awarenessListener = (AwarenessModelListener)e.nextElement();
			awarenessListener.processAwarenessViewEvent(ev);
		}
	}

	/**
	 * Returns null, not an empty array, when the node has no children, so callers must check;
	 * every child must be an AwarenessNode.
	 */
	public AwarenessNode[] getChilds(AwarenessNode p) {
		int nChilds = getChildCount(p);
		if (nChilds == 0) {
			return null;
		}
		AwarenessNode[] childs = new AwarenessNode[nChilds];
		for (int i = 0; i < nChilds; i++) {
			childs[i] = (AwarenessNode)getChild(p, i);
		}
		return childs;
	}

	protected Vector getLeftColumns() {
		return leftColumns;
	}

	/**
	 * Only the root's direct children are returned; addColumn casts each of them to AwarenessNode.
	 */
	public Vector getItems() {
		return ((ModelNode)getRoot()).getChilds();
	}
	/**
	 * A null status is logged and gives null. The five listed status types each map to one loaded
	 * icon, and any other type also gives null, so such a node shows no icon; serviceUnavailable
	 * relies on this with type 0.
	 */
	protected Image getStatusIcon(STUserStatus status) {
		if (status == null) {
			Debug.println("NULL STATUS!!");
			return null;
		}
		Image retval = null;
		switch (status.getStatusType()) {
			case 32 :
				retval = activeIcon;
				break;
			case 64 :
				retval = notUsingIcon;
				break;
			case 96 :
				retval = awayIcon;
				break;
			case 128 :
				retval = dndIcon;
				break;
			case 544 :
				retval = mobileIcon;
				break;
			default:
				break;
		}
		return retval;
	}

	protected Vector getRightColumns() {
		return rightColumns;
	}

	protected void loadIcons(ResourceLoaderService loader) {
		activeIcon = loader.getImage("images/active.gif");
		awayIcon = loader.getImage("images/away.gif");
		dndIcon = loader.getImage("images/dnd.gif");
		notUsingIcon = loader.getImage("images/away.gif");
		baseGroupIcon = loader.getImage("images/base_gro.gif");
		shortcutIcon = loader.getImage("images/shortcut.gif");
		mobileIcon = loader.getImage("images/activemobile.gif");
	}

	public boolean isGroup(ModelNode node) {
		return node.getParent().equals( (ModelNode) getRoot());
	}
	public boolean isShowOnlineOnly() {
		return onlineOnly;
	}
	/**
	 * Walks the root's unfiltered children so hidden nodes change too. A child keyed by an STUser
	 * is relabelled with the new delimiter; any other child is treated as a group, and each of its
	 * unfiltered children is cast to an STUser key and relabelled. All relabelled nodes go out in
	 * one update event, which may be empty.
	 */
	public void nameDelimiterChanged(NamesEvent event) {
		Vector childs = ((ModelNode)getRoot()).getUnfilteredChilds();
		Vector updatedNodes = new Vector();
		for (Enumeration e = childs.elements(); e.hasMoreElements();) {
			AwarenessNode awNode = (AwarenessNode)e.nextElement();
			if (awNode.getKey() instanceof STUser) {
				((STUser)awNode.getKey()).setNameDelimiter(event.getNameDelimiter());
				awNode.setValue(((STUser)awNode.getKey()).getDisplayName());
				updatedNodes.addElement(awNode);
			} else {
				Vector groupChilds = awNode.getUnfilteredChilds();
				if (groupChilds != null) {
					for (Enumeration ec = groupChilds.elements(); ec.hasMoreElements();) {
						awNode = (AwarenessNode)ec.nextElement();
						((STUser)awNode.getKey()).setNameDelimiter(event.getNameDelimiter());
						awNode.setValue(((STUser)awNode.getKey()).getDisplayName());
						updatedNodes.addElement(awNode);
					}
				}
			}
		}
		fireNodesUpdated(updatedNodes);		
	}
                
	public void removeAwarenessModelListener(AwarenessModelListener awarenessModelListener) {
		awarenessModelListeners .removeElement(awarenessModelListener);
	}
	public void removeUser(STUser user) {
	    this.removeUsers(new STUser[] {user});
	}
	/**
	 * Users leave the watch list first; only those that still have a node are then removed from
	 * the tree. When at least one node is found, a view event with id 12 lists them; when none is
	 * found, no event is fired.
	 */
	public void removeUsers(STUser[] users) {
		watchList.removeItems(users);		
		Vector removed = new Vector();
		for (int i = 0; i < users.length; ++i) {
			ModelNode node = findNode(users[i]);
			if (node != null) {
				removed.addElement(node);
			}
		}
		if (removed.size() > 0) {
			ModelNode[] nodes = new ModelNode[removed.size()];
			removed.copyInto(nodes);
			removeNodes(nodes);
			STUser[] us = nodesToSTuser(removed);
			fireViewEvent(new AwarenessViewEvent(12, this, us));
		}
	}


	public void reset() {
		watchList.reset();
		resetTree();
	}
	/**
	 * Re-sorts and refreshes the whole tree only when itemId is one of the resort attributes; a
	 * null list never triggers it. Returns whether a re-sort happened.
	 */
	public boolean resortIfNeeded(int itemId) {
		boolean needsSorting = false;

		int [] sortAttribs = getResortAttribs();
		for (int i = 0;
			(sortAttribs != null) && (i < sortAttribs.length);
			i++) {
			if (sortAttribs[i] == itemId) {
				needsSorting = true;
				break;
			}
		}

		if (needsSorting) {
			reSort();
			fireTreeChanged();
		}
		return needsSorting;
	}



	public void serviceAvailable(AwarenessServiceEvent event) {
		// ignore
	}
	/**
	 * Gives every direct root child a status of type 0 with an empty description, which
	 * AwarenessNode.isOnline treats as offline, plus the icon getStatusIcon returns for it. In
	 * online-only mode the current filter is set again so the now-offline nodes are refiltered;
	 * otherwise an update is fired when there are nodes.
	 */
	public void serviceUnavailable(AwarenessServiceEvent event) {
		Enumeration e = ((ModelNode)getRoot()).getChilds().elements();
		Vector updatedNodes = new Vector();
		STUserStatus status = new STUserStatus((short) 0, 0, "");
		Image icon = getStatusIcon(status);
		while (e.hasMoreElements()) {
			AwarenessNode userNode = (AwarenessNode)e.nextElement();
			userNode.setStatus(status);
			userNode.setIcon(icon);
			updatedNodes.addElement(userNode);
		}
		if (isShowOnlineOnly()) {
			setFilter(getFilter());
		} else if (updatedNodes.size() > 0) {
			fireNodesUpdated(updatedNodes);
		}
	}

	/**
	 * Sorts each user into one of four lists. Unknown users get new nodes; known users get a new
	 * status and icon. In online-only mode, a change of online state refilters and re-sorts the
	 * parent and counts as a move (came online) or a removal (went offline); anything else is a
	 * plain update. After the loop, events go out in a fixed order: inserts, updates, moves,
	 * removals.
	 */
	protected void updateUsers(STWatchedUser[] users) {
		Vector added = new Vector();
		Vector updated = new Vector();
		Vector movedToDisplayGroup = new Vector();
		Vector removedFromDisplayGroup = new Vector();
		for (int i = 0; i < users.length; ++i) {
			AwarenessNode node = (AwarenessNode)findNode(users[i]);
			if (node == null) {
				added.addElement(createNode(users[i]));
			} else {
				// Must be read before setStatus overwrites the status type.
				boolean oldOnlineStatus = node.isOnline();
				node.setStatus(users[i].getStatus());
				node.setIcon(getStatusIcon(users[i].getStatus()));
				if (isShowOnlineOnly() && (oldOnlineStatus != node.isOnline())) {
					refilterChilds((ModelNode) node.getParent());
					resortChilds((ModelNode) node.getParent());
					if (node.isOnline()) {
						movedToDisplayGroup.addElement(node);
					} else {
						removedFromDisplayGroup.addElement(node);
					}
				} else {
					updated.addElement(node);
				}
			}
		}
		if (added.size() > 0) {
			insertNodes(added);
			STUser[] newUsers = nodesToSTuser(added);
			fireViewEvent(new AwarenessViewEvent(1, this, newUsers));
		}
		if (updated.size() > 0) {
			fireNodesUpdated(updated);
		}
		if (movedToDisplayGroup.size() > 0) {
			fireNodesMoved(movedToDisplayGroup);
		}
		if (removedFromDisplayGroup.size() > 0) {
			fireNodesRemoved(removedFromDisplayGroup);
		}
	}
	public void userStatusChanged(StatusEvent e) {
		updateUsers(e.getWatchedUsers());
	}
	public void groupCleared(StatusEvent e) {

	}
	public void setResortAttribs(int [] items) {
		resortAttribs = items;
	}
	public int [] getResortAttribs() {
		return resortAttribs;
	}
	public void setSortMode(boolean sortOn) {
		sortOnOff(sortOn);
	}
	public void showOnlineOnly(boolean flag) {
		
		onlineOnly = flag;
		if (onlineOnly) {
			setFilter(new OnlineOnlyFilter());
		} else {
			setFilter(null);
		}
	}
	/**
	 * Picks the side by pseudo order, asks the column for its order within that side and inserts
	 * it at abs(order) - 1, so an order of 3 or -3 gives index 2. Every top-level node then has
	 * both data vectors cleared and refilled to line up with the new column list. The raw order,
	 * sign included, is returned for the view's list view.
	 */
	public int addColumn(ColumnAttributes col) {
		Vector cols = col.getPseudoOrder() > 0 ? getRightColumns() : getLeftColumns();
		int retval = col.getRealOrder(cols);
		cols.insertElementAt(col, Math.abs(retval) - 1);
		Vector nodes = getItems();
		if (nodes != null) {
			for (Enumeration en = nodes.elements(); en.hasMoreElements();) {
				AwarenessNode node = (AwarenessNode)en.nextElement();
				node.getLeftData().removeAllElements();
				node.getRightData().removeAllElements();
				fillNodeData(node);
			}
		}
		return retval;
	}
}
