package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.ViewListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The AwarenessViewController is the link between the AwarenessModel and the AwarenessView.
 */
public abstract class AwarenessViewController {
	
	/**
	 * Awareness TreeModel. 
	 */
	protected AwarenessModel model;

	/**
	 * STBundle for translatable strings.
	 */
	protected STBundle bundle;
	/**
	 * The nodes that have been selected.
	 */
	protected Vector selectedNodes;
	
	// Indicates if the popupMenu is showing.
	protected boolean popupShowing;
	// Indicates if we have logged in.
	protected boolean loggedIn;
	
	/**
	 * While this is false, updatePopupItemState() disables every item in the popup.
	 */
	protected boolean menuEnabled;

	// Contains the listener for the TreeView.
	private ViewListener viewListener;
	// Contains the listener for the TextField
	private KeyListener keyListener;
	
	// Indicates if the fileTransfer service is available.
	protected boolean fileTransferEnabled;
	// Indicates if the announcement service is available.
	protected boolean announcementEnabled;
	// Indicates if the removeItem is enabled.
	protected boolean deleteEnabled = false;
	// Indicates if the Im service is available.
	protected boolean chatAvailable;
	
	protected CommunityService communityService;

	protected PopupMenu popupMenu;
	protected MenuItem messageItem;
	protected MenuItem announcementItem;
	protected MenuItem fileTransferItem;
	protected MenuItem removeItem;
	protected MenuItem separatorItem;
	protected MenuItem phoneCallItem;
	protected ChatUI chatUI;

	/**
	 * Creates a new AwarenessViewController with the specified model.
	 * @param model The AwarenessModel used to interact with the data.
	 *
	 */
	public AwarenessViewController(AwarenessModel model) {
		chatAvailable = true;
		announcementEnabled = false;
		fileTransferEnabled = false;
		menuEnabled = true;
		this.model = model;

		// Get the CommunityService so that we can add a LoginListener to it.
		communityService = (CommunityService)
			model.getSession().getCompApi("com.pelrara.sametime.community.STBase");
		
		ResourceLoaderService loader = (ResourceLoaderService)
			model.getSession().getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
			
		bundle = loader.getBundle("properties/awarenessui");
		
		// The listener is added before loggedIn is read, so a login in between is still seen
		// through onLogin.
		communityService.addLoginListener(new LoginHandler(this));
		loggedIn = communityService.isLoggedIn();

		chatUI = (ChatUI) model.getSession().getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		// Chat is treated as available only when the ChatUI component is registered in the
		// session.
		chatAvailable = (chatUI != null);
		
		this.popupMenu = new PopupMenu();
		this.popupMenu.addActionListener(new PopupActionHandler(this));
					
		createListeners();
		// The bundle has to be loaded before this call, because the menu labels are read from it.
		createMenuItems();
	}
	
	/**
	 * Shows the popupMenu. This method adds the popup menu
	 * to the view (if not already added) and then shows it.
	 * @param mouseEvent
	 * @param nodes
	 */
	protected void showPopupMenu(MouseEvent mouseEvent, Vector nodes) {
	
		// Enable the appropriate menuItems.
		enablePopupItems(nodes);
		
		// Disable the items while menu updates are suspended or when logged out.
		updatePopupItemState();
		
		// The flag is true only while show() runs; it is reset right after show() returns.
		this.popupShowing = true;
		
		Panel panel = (Panel)mouseEvent.getSource();
		
		// The menu is added to a panel only once, so it is not attached a second time when the
		// same panel is clicked again.
		if (!panel.equals(popupMenu.getParent())) {
			panel.add(popupMenu);
		}
		
		// Show the popupMenu.
		this.popupMenu.show(panel, mouseEvent.getX(), mouseEvent.getY());
		
		this.popupShowing = false;
		
		// The selection is recorded after show() returns, so selectedNodes still holds the earlier
		// value while the menu is displayed.
		selectedNodes = nodes;
	}

	
	/**
	* Creates the listeners for the treeView.
	*/
	private void createListeners() {
		// This listens for key events.
		keyListener = new KeyHandler(this);
		
		// This listens for events from the view.
		viewListener = new TreeViewHandler(this);;
	}
	
	/**
	 * Suspends any updates to the popup menu.
	 */
	protected void suspendMenuUpdates() {
		this.menuEnabled = false;	
	}

	/**
	 * Creats the menuItems.
	 */
	protected void createMenuItems() {
		messageItem = new MenuItem(bundle.getString("MENU_MESSAGE"));
		announcementItem = new MenuItem(bundle.getString("MENU_ANNOUNCEMENT"));
		fileTransferItem = new MenuItem(bundle.getString("MENU_FILE_TRANSFER"));
		removeItem = new MenuItem(bundle.getString("MENU_REMOVE"));
		phoneCallItem = new MenuItem(bundle.getString("START_A_PHONE_CALL"));
		separatorItem = new MenuItem("-"); //$NON-NLS-1$
	}
	
	/**
	 * Enables the appropriate menu items.
	 */
	protected abstract void enablePopupItems(Vector nodes);
	
	/**
	 * Enable the popupMenu items if the situation
	 * is such that they should be enabled.
	 */
	private void updatePopupItemState() {
		// An item stays enabled only while menu updates are not suspended
		// and we are logged in.
		for(int i=0;i<popupMenu.getItemCount();i++) {
			MenuItem it = popupMenu.getItem(i);
			// This can only turn an item off; an item that enablePopupItems left disabled stays
			// disabled.
			it.setEnabled(it.isEnabled() && this.menuEnabled && this.loggedIn);
		}
	}

	/**
	 * Resumes updates to the popup menu.
	 */
	protected void resumeMenuUpdates() {
		menuEnabled = true;
	}

	/**
	 * Called when a node is opened.
	 * @param node
	 */
	protected abstract void onNodeActivated(TreeNode node);
	
	/**
	* Called when a node is double clicked.
	*/
	protected void nodeDoubleClicked(TreeNode node) {
		Vector nodes = new Vector();
		nodes.addElement(node);
		createMessage(nodes);
	}

	/**
	* Called when the selection changes.
	*/
	protected abstract void onNodeSelected(TreeNode node);

	/**
	* Called when an ActionPerformed event is fired.
	*/
	protected void actionPerformed(ActionEvent event) {
		if (event.getSource() == popupMenu) {

			String str = event.getActionCommand();
			// Strings are compared by reference, so this matches only if the bundle returns the
			// same String object it gave the MenuItem label.
			if (str == bundle.getString("MENU_MESSAGE")) {
				// There is no return here, so the checks below still run after a message is
				// created.
				createMessage(selectedNodes);
			}
			if (str == bundle.getString("MENU_ANNOUNCEMENT")) {
				createAnnouncement(selectedNodes);
				return;
			}
			if (str == bundle.getString("MENU_FILE_TRANSFER")) {
				sendFile2(selectedNodes);
				return;
			}
			if (str == bundle.getString("MENU_REMOVE")) {
				removeSelectedNodes(selectedNodes);
				return;
			}
			if (str == bundle.getString("START_A_PHONE_CALL")) {
				startPhoneCall(selectedNodes);
				return;
			}

		}
	}

	/**
	* Called when the enter key is pressed.
	*/
	protected void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			// A null selection is passed through as null when Enter is pressed before anything is
			// selected.
			createMessage(selectedNodes);
		}
	}

	/**
	* Called to send a message.
	*/
	protected abstract void createMessage(Vector selected);

	/**
	 * Send a phone call request xml.
	 * @param selected
	 */
	protected abstract void startPhoneCall(Vector selected);
	
	/**
	* Called to send an announcement.
	*/
	protected abstract void createAnnouncement(Vector selectedNodes);

	/**
	* Called to send a file.
	*/
	protected abstract void sendFile2(Vector selectedNodes);

	/**
	* Called to remove the selected attribute.
	*/
	protected abstract void removeSelectedNodes(Vector selectedNodes);

	/**
	* Called when we log in.
	*/
	protected void onLogin(LoginEvent event) {
		loggedIn = true;
	}

	/**
	* Called when we log out.
	*/
	protected void onLogout(LoginEvent event) {
		loggedIn = false;
	}
	
	/**
	 * Collects the STUsers of the nodes passed in. Groups are expanded
	 * recursively.
	 */
	protected Vector collectUsers(Vector nodes) {
		// Group children are flattened in order; a user that appears under two groups is added
		// twice.
		Vector list = new Vector();
		
		Enumeration elements = nodes.elements();
		while(elements.hasMoreElements()) {
			AwarenessNode node = (AwarenessNode)elements.nextElement();
			if (!model.isGroup(node)) {
				list.addElement((STUser)node.getKey());
			} else {
				Vector v = collectUsers(node.getChilds());
				for(int i=0;i<v.size();i++) {
					list.addElement(v.elementAt(i));
				}
			}
		}
		
		return list;
	}

	/**
	 * Collects the online nodes in the list passed in. If a group is in
	 * the list passed in this will be called recursively for each child.
	 * @return A vector of the online AwarenessNodes; hasExternal is set if any external users were found
	 */
	protected Vector collectOnlineNodes(Vector nodes, boolean excludeExternal, STBoolean hasExternal) {
		Vector list = new Vector();
		
		Enumeration elements = nodes.elements();
		while(elements.hasMoreElements()) {
			AwarenessNode node = (AwarenessNode)elements.nextElement();
			if (!model.isGroup(node)) {
				if (node.isOnline()) {
					if (((STUser)node.getKey()).isExternalUser()) {
						// hasExternal is set even when the external user is left out of the
						// result.
						hasExternal.setValue(true);
						if (!excludeExternal)
							list.addElement(node);
					} else {
						list.addElement(node);					
					}
				}
			} else {
				// Each group gets its own flag, which is ORed into the caller's flag so the result
				// spreads up through nested groups.
				STBoolean result = new STBoolean(false);
				Vector v = collectOnlineNodes(node.getChilds(), excludeExternal, result);
				hasExternal.setValue(hasExternal.getValue() || result.getValue());
				for(int i=0;i<v.size();i++) {
					list.addElement(v.elementAt(i));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Collects the online nodes from the nodes passed in. If a group is in
	 * the list passed in this will be called recursively for each child.
	 * @return A vector of the online AwarenessNodes
	 */
	protected Vector getOnlineNodes(Vector nodes) {
		// External users are kept here, and the external flag is thrown away.
		return collectOnlineNodes(nodes, false, new STBoolean(false));
	}

	/**
	 * Sends a selection event for the selection.
	 * @param selectedNodes
	 */
	protected void fireSelectionEvent(Vector selectedNodes) {
		STUser[] users = model.nodesToSTuser(selectedNodes);
		// 8 is the event type passed with the selected users.
		AwarenessViewEvent viewEvent = new AwarenessViewEvent(8, this, users);
		model.fireViewEvent(viewEvent);
	}

	/**
	 * Sets the selectedNodes and fires a selection event.
	 * @param nodes
	 */
	protected final void setSelectedNodes(Vector nodes) {
		// Sets the selected nodes so we don't have to search for
		// them when messaging takes place.
		this.selectedNodes = nodes;
		fireSelectionEvent(nodes);
	}
	
	/**
	 * Deletes the nodes passed in.
	 * @param nodes A vector of AwarenessNodes.
	 */
	protected void deletePressed(Vector nodes) {
		if(deleteEnabled) {
			removeSelectedNodes(nodes);
		}
	}

	/**
	 * Returns the parent frame for where the view is located.
	 * @return
	 */
	protected Frame getMainFrame() {
		Frame frame = (Frame)model.getSession().getSessionProperty("mainFrame");
		if (frame == null) {
			// When no "mainFrame" session property exists, a new hidden Frame is returned as the
			// dialog parent.
			frame = new Frame();
		}
		return frame;
	}

	/**
	* Called when a node is selected.
	*/
	protected void nodeSelected(TreeNode node) {
		onNodeSelected(node);
	}

	/**
	 * Called when a node is activated.
	 * @param node
	 */
	
	protected void nodeActivated(TreeNode node) {
		onNodeActivated(node);
	}
	
	/**
	 * Check the popup menu state before trying to hide it.
	 * @return True if the popup menu is showing, false otherwise.
	 */
	protected boolean isPopupShowing() {
		return this.popupShowing;
	}

	/**
	 * Gets the ViewListener.
	 * @return The ViewListener.
	 */
	protected ViewListener getViewListener(){
		return viewListener;
	}
	
	/**
	 * Gets the KeyListener.
	 * @return The KeyListener.
	 */
	protected KeyListener getKeyListener(){
		return keyListener;
	}
	
	/**
	 * Enables the remove item.
	 */
	public void enableDelete(boolean enable) {
		deleteEnabled = enable;
	}


}
