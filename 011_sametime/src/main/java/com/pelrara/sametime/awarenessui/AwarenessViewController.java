/*
 * Abstract controller between a tree-style awareness view and its AwarenessModel. The view
 * registers the key and view listeners built here, and they send key presses, selection changes,
 * double-clicks, delete requests and popup requests back into this class. The selection is stored
 * in the shared selection field by setSelection or showPopup. Enter, double-click and popup
 * commands later act on it through the abstract createMessage and removeSelectedNodes. Login
 * state, tracked by a listener on the community service, gates every popup item together with
 * menuEnabled, while subclasses decide which items exist and which start enabled.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.ViewListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/*
 *  The AwarenessViewController controls the behavior of the awareness view.
 *  The view registers the listeners of this object to receive its events.
 *  It creates popup menus depending on the selection.
 */
abstract public class AwarenessViewController {


	protected ChatUI chatUI;
	protected AwarenessModel model;

	protected STBundle bundle;
	protected CommunityService communityService;


	private ViewListener viewListener;
	private KeyListener keyListener;
	/**
	 * Last selection reported by the view, or the nodes passed to the latest popup request; the
	 * Enter key and menu commands read it, and it stays null until one of these has happened.
	 */
	protected Vector selection;
	protected boolean popupShowing = false;


	protected boolean loggedIn = false;

	protected boolean menuEnabled = true;

	/**
	 * Off by default: subclasses add the remove item, and deletePressed removes nodes, only after
	 * enableDelete(true).
	 */
	protected boolean deleteEnabled = false;
	protected boolean chatAvailable = true;

	protected java.awt.MenuItem separatorItem;
	protected java.awt.MenuItem removeItem;
	protected java.awt.MenuItem messageItem;
	protected java.awt.PopupMenu popupMenu;


//  Interface
		public void enableDelete(boolean yes) {deleteEnabled  = yes;};

	/**
	 * Order matters: bundle must be loaded before createMenuItems, which reads its labels. A
	 * subclass override of createMenuItems runs here, before that subclass's own constructor body.
	 */
	public AwarenessViewController(AwarenessModel model) {

		this.model = model;
		communityService = (CommunityService) model.getSession().getCompApi("STBase");


		ResourceLoaderService resourceLoader = (ResourceLoaderService) model.getSession().getCompApi("Resource loader");
		bundle = resourceLoader.getBundle("properties/awarenessui");


		communityService.addLoginListener(new ControllerLoginListener(this));
		// The listener covers later transitions, so the current state is read directly to start
		// loggedIn correctly.
		loggedIn = communityService.isLoggedIn();

		chatUI = (ChatUI) model.getSession().getCompApi("CHAT Manager");
		// chatAvailable records whether the lookup returned a chat component, and subclasses use
		// it to disable message items.
		chatAvailable = (chatUI != null);

		popupMenu = new PopupMenu();
		popupMenu.addActionListener(new ControllerActionListener(this));

		createListeners();
		createMenuItems();
	}

	abstract protected void createMessage(Vector nodes);


	protected void onLogin(LoginEvent e) {

		loggedIn = true;
	}

	protected KeyListener getKeyListener() {
		return this.keyListener;
	}

	/**
	 * Flattens a node list into its online leaf nodes, descending recursively into any node the
	 * model treats as a group. Example: an online user at top level plus a group holding one
	 * online and one offline child yields the two online users; a user reachable twice appears
	 * twice.
	 */
	protected Vector filterOnline(Vector in) {
		Vector out = new Vector();
		Enumeration en = in.elements();
		  while (en.hasMoreElements()) {
			AwarenessNode node = (AwarenessNode) en.nextElement();
			if (!model.isGroup(node)) {
				if (node.isOnline())
					out.addElement(node);
			}
			else {
				Vector vec = filterOnline(node.getChilds());
				Vector unique = null;
				for (int i = 0; i < vec.size(); i ++)
					out.addElement(vec.elementAt(i));
			}
		}
		return out;
	}

	/**
	 * Runs after enablePopupItems: each item keeps its own enabled state only while the menu is
	 * enabled and the user is logged in, so after logout every item is disabled whatever the
	 * subclass set.
	 */
	private void updatePopupItems() {

		for (int i = 0; i < popupMenu.getItemCount(); i++) {
			MenuItem item = popupMenu.getItem(i);
			boolean enabled = item.isEnabled() && menuEnabled && loggedIn;
			item.setEnabled(enabled);
		}
	  }

	/**
	 * Rebuilds the menu for the given nodes and attaches it to the panel that raised the event,
	 * since AWT needs the popup added to a component before show. It also stores the nodes so menu
	 * commands act on them. The event source must be a Panel or the cast fails.
	 */
	protected void showPopup(MouseEvent e, Vector selection) {

		enablePopupItems(selection);
		updatePopupItems();
		popupShowing = true;
		Panel view = (Panel) e.getSource();

		if (! view.equals(popupMenu.getParent()))
			view.add(popupMenu);
		popupMenu.show(view, e.getX(), e.getY());

		popupShowing = false;
		this.selection = selection;

	  }

	abstract protected void removeSelectedNodes(Vector nodes);

	/**
	 * Ignored unless enableDelete(true) has been called.
	 */
	protected void deletePressed(Vector nodes) {

		if(deleteEnabled)
			removeSelectedNodes(nodes);

	}



	/**
	 * Only Enter reacts; it opens a message for the stored selection.
	 */
	protected void onKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		createMessage(selection);
	}

	protected void disableMenu() {
		menuEnabled = false;
	}

	/**
	 * Converts the nodes to users through the model and broadcasts them as a SELECTION_CHANGED
	 * event to the model's listeners.
	 */
	protected void fireSelectionEvent(Vector nodes) {

		STUser[] users = model.nodesToSTuser(nodes);
		AwarenessViewEvent e = new AwarenessViewEvent(AwarenessViewEvent.SELECTION_CHANGED, this, users);
		model.fireViewEvent(e);
	}

	protected void onLogout(LoginEvent e) {
		loggedIn = false;
	}

	protected void enableMenu() {
		menuEnabled = true;
	}

	/**
	 * Wraps the single node in a one-element list so createMessage takes its single-node path.
	 */
	protected void nodeDoubleClicked(TreeNode node) {

		Vector nodes = new Vector();
		nodes.addElement(node);
		createMessage(nodes);
	}


	abstract protected void enablePopupItems(Vector nodes);

	/**
	 * Only builds the items; the subclass's enablePopupItems decides which are added to the menu,
	 * and the item labelled "-" is used as the separator.
	 */
	protected void createMenuItems() {
		messageItem =  new java.awt.MenuItem(bundle.getString("MENU_MESSAGE"));
		removeItem = new java.awt.MenuItem(bundle.getString("MENU_REMOVE"));
		separatorItem = new java.awt.MenuItem("-");
	  }

	/**
	 * Handles only events whose source is the popup menu itself, matching the command against the
	 * same bundle labels the items were built with.
	 */
	protected void actionPerformed(ActionEvent e) {
		if (e.getSource() == popupMenu) {
			String cmd = e.getActionCommand();

			if (cmd == bundle.getString("MENU_MESSAGE"))
				createMessage(selection);

			else if (cmd == bundle.getString("MENU_REMOVE"))
				removeSelectedNodes(selection);
		}
	  }

	/**
	 * Final, so every selection change both updates the stored selection and fires the model
	 * event.
	 */
	protected final void setSelection(Vector v) {

		selection = v;
		fireSelectionEvent(v);

	 }

	protected ViewListener getViewListener() {

		return viewListener;

	}

	/**
	 * Built once per controller; the getters return these same instances for the view to register.
	 */
	private void createListeners() {
		keyListener = new ControllerKeyListener(this);
		viewListener = new ControllerViewListener(this);
	}

}
