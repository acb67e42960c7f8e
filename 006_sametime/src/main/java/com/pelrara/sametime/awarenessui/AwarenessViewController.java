/*
 * Turns tree-view input (clicks, selection changes, popup menu choices and keys) into actions on
 * awareness nodes, and leaves the actions themselves to subclasses through abstract hooks. The
 * constructor looks up the community, resource and chat services from the model's session,
 * registers for login events, and builds the popup menu, listeners and menu items. selectedNodes
 * is shared state: setSelection and showPopup write it, and the popup actions and the Enter key
 * read it. The loggedIn and menuEnabled flags are combined with each item's own state just before
 * the popup is shown.
 */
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

public abstract class AwarenessViewController {

    protected STBundle      bundle;
    protected MenuItem      announcementItem;
    protected MenuItem         messageItem;
    protected MenuItem         fileTransferItem;
    protected MenuItem         removeItem;
    protected MenuItem         separatorItem;
    protected MenuItem         phoneCallItem;

    protected PopupMenu     popupMenu;
    protected AwarenessModel model;
    private ViewListener    viewListener;
    private KeyListener     keyListener;

    /**
     * Delete requests are ignored until enableDelete(true) is called.
     */
    protected boolean      deleteEnabled = false;
    /**
     * Stays null until setSelection or showPopup runs, so the action and key handlers pass null to
     * subclasses if neither has run yet.
     */
    protected Vector       selectedNodes;
    protected boolean      popupShowing;
    protected boolean      loggedIn;
    /**
     * Set to true in the constructor; enableMenuItems and disableMenuItems flip it, and it only
     * takes effect the next time updateMenuItems runs in showPopup.
     */
    protected boolean menuEnabled;
    protected boolean      ready;
    protected boolean      busy;
    protected boolean      chatAvailable       = true;

    protected CommunityService communityService;
    protected ChatUI           chatUI;


    /**
     * The items are created here but not added to popupMenu. The bundle must already be loaded,
     * which the constructor does before calling this. In AWT a menu item labelled "-" is drawn as
     * a separator.
     */
    protected void createMenuItems() {
        messageItem = new MenuItem (bundle.getString ("MENU_MESSAGE"));
        announcementItem = new MenuItem (bundle.getString ("MENU_ANNOUNCEMENT"));
        fileTransferItem = new MenuItem (bundle.getString ("MENU_FILE_TRANSFER"));
        removeItem = new MenuItem (bundle.getString ("MENU_REMOVE"));

        phoneCallItem = new MenuItem (bundle.getString ("START_A_PHONE_CALL"));
        separatorItem = new MenuItem ("-");
    }


    protected abstract void enablePopupItems (Vector nodes);

    /**
     * Wraps the single node in a Vector so that a double-click goes through the same createMessage
     * path as a multi-node selection.
     */
    protected void nodeDoubleClicked (TreeNode node) {
        Vector temp = new Vector();
        temp.addElement (node);
        createMessage (temp);
    }

    /**
     * This method creates a file sending session with a selected set of nodes.
     *
     * @param nodes a Vector of the selected nodes.
     */
    protected abstract void sendFiles (Vector nodes);

    /**
     * Final, so every selection update stores the nodes and also fires a SELECTION_CHANGED event.
     */
    protected final void setSelection (Vector nodes) {
        selectedNodes = nodes;
        fireSelectionChanged (nodes);
    }

    protected void handleNode (TreeNode node) {
        processNode (node);
    }

    protected abstract void createMessage (Vector nodes);

    protected abstract void createAnnouncement (Vector nodes);


    /**
     * Order matters: the bundle must be loaded before createMenuItems. loggedIn is read after the
     * login listener is registered, so its value starts from the current login state.
     */
    public AwarenessViewController (AwarenessModel model) {
        menuEnabled = true;
        this.model = model;
        communityService = (CommunityService) model.getSession().getCompApi ("com.pelrara.sametime.community.STBase");
        bundle = ((ResourceLoaderService) model.getSession().getCompApi ("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle ("properties/awarenessui");

        communityService.addLoginListener (new ControllerLoginListener (this));

        loggedIn = communityService.isLoggedIn();

        chatUI = (ChatUI) model.getSession().getCompApi ("com.pelrara.sametime.chatui.ChatUIComp");

        // chatAvailable becomes false when the session returns no chat component.
        chatAvailable = (chatUI != null);

        // Here we create the PopupMenu that will be used by our AwarenessViews
        popupMenu = new PopupMenu();
        popupMenu.addActionListener (new ControllerActionListener (this));

        createListeners();
        createMenuItems();
    }


    /**
     * Converts the nodes to STUsers through the model and delivers the event, with this controller
     * as its source, through model.notifyListeners.
     */
    protected void fireSelectionChanged (Vector nodes) {
        STUser[] users = model.nodesToSTuser (nodes);
        AwarenessViewEvent e = new AwarenessViewEvent (AwarenessViewEvent.SELECTION_CHANGED, this, users);
        model.notifyListeners (e);

    }

    protected abstract void selectNode (TreeNode node);

    protected abstract void removeSelectedNodes (Vector nodes);

    protected void disableMenuItems() {
        menuEnabled = false;
    }

    // an item stays enabled only while the menu is enabled and we are logged in
    private void updateMenuItems() {
        for (int i = 0; i < popupMenu.getItemCount(); i++) {
            MenuItem item = popupMenu.getItem (i);
            item.setEnabled (item.isEnabled() && menuEnabled && loggedIn);
        }
    }

    /**
     * Flattens groups recursively into users, in order. For example, group G holding a and b,
     * followed by user c, gives [a, b, c]. A user reached through two groups is added twice, and
     * an empty group adds nothing.
     */
    protected Vector getUsersFromNodes (Vector nodes) {
        Vector users = new Vector();
        for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
            AwarenessNode node = (AwarenessNode) e.nextElement();
            if (!model.isGroup (node))
                users.addElement ((STUser) node.getKey());
            else {
                Vector temp_users = getUsersFromNodes (node.getChilds());
                STUser temp_user = null;
                for (int i = 0; i < temp_users.size(); i++)
                    users.addElement (temp_users.elementAt (i));
            }

        }
        return users;
    }

    protected void deletePressed (Vector nodes) {
        if (deleteEnabled) {
            removeSelectedNodes (nodes);
        }
    }


    protected ViewListener getViewListener() {
        return viewListener;
    }

    /**
     * enablePopupItems sets each item's state first, and updateMenuItems can then only disable
     * items, never enable them. The event source must be a Panel. The menu is added to the panel
     * only when its parent is a different component.
     */
    protected void showPopup (MouseEvent e, Vector nodes) {
        enablePopupItems (nodes);

        updateMenuItems();

        popupShowing = true;

        Panel p = (Panel) e.getSource();
        if (!p.equals (popupMenu.getParent()))
            p.add (popupMenu);
        popupMenu.show (p, e.getX(), e.getY());

        popupShowing = false;
        // The nodes from this popup become the target of the menu action that follows.
        selectedNodes = nodes;

    }

    protected abstract void startPhoneCall (Vector nodes);


    protected void enableMenuItems() {
        menuEnabled = true;
    }

    protected void actionPerformed (ActionEvent e) {
        String action = null;
        if (e.getSource() == popupMenu) {

            if ((action = e.getActionCommand()) == bundle.getString ("MENU_MESSAGE")) {
                createMessage (selectedNodes);
            }
            if ((action = e.getActionCommand()) == bundle.getString ("MENU_ANNOUNCEMENT")) {
                createAnnouncement (selectedNodes);
            } else if ((action = e.getActionCommand()) == bundle.getString ("MENU_FILE_TRANSFER")) {
                sendFiles (selectedNodes);
            } else if ((action = e.getActionCommand()) == bundle.getString ("MENU_REMOVE")) {
                removeSelectedNodes (selectedNodes);
            } else if ((action = e.getActionCommand()) == bundle.getString ("START_A_PHONE_CALL")) {
                startPhoneCall (selectedNodes);
            }
        }
    }


    /**
     * Falls back to a new, never-shown Frame when the session has no "mainFrame" property, so
     * callers always get a non-null owner.
     */
    protected Frame getMainFrame() {
        Frame f = (Frame) model.getSession().getSessionProperty ("mainFrame");
        if (f == null)
            return new Frame();
        else
            return f;
    }



    protected void onLogin (LoginEvent e) {
        loggedIn = true;
    }



    /**
     * Returns the online user nodes found under the given nodes, expanding groups recursively.
     * external_found is an output flag: it is set to true whenever an online external user is met,
     * even if that user is excluded, and it is never reset to false here.
     */
    protected Vector filterOnlineNodes (Vector nodes, boolean exclude_external, STBoolean external_found) {
        Vector online = new Vector();

        for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
            AwarenessNode node = (AwarenessNode) e.nextElement();

            if (!model.isGroup (node)) {
                if (node.isOnline()) {
                    if (((STUser) node.getKey()).isExternalUser()) {
                        // set the indicator flag if we found an external contact
                        external_found.setValue (true);
                        if (!exclude_external)
                            online.addElement (node);
                    } else
                        online.addElement (node);
                }
            } else {
                // Each group gets a fresh flag, which is then ORed into the caller's flag. A true
                // result from one subgroup therefore survives later subgroups that have no
                // external users.
                STBoolean found_ext = new STBoolean (false);
                Vector temp_nodes = filterOnlineNodes (node.getChilds(), exclude_external, found_ext);
                external_found.setValue ((external_found.getValue() || found_ext.getValue()));
                AwarenessNode temp_node = null;
                for (int i = 0; i < temp_nodes.size(); i++)
                    online.addElement (temp_nodes.elementAt (i));
            }
        }
        return online;
    }

    protected boolean isPopupShowing() {
        return popupShowing;
    }



    /**
     * Enter opens a message to the last selected nodes, just as the message menu item does.
     */
    protected void keyPressed (KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            createMessage (selectedNodes);
        }
    }

    protected void onNodeSelected (TreeNode node) {
        selectNode (node);
    }


    protected abstract void processNode (TreeNode node);




    /**
     * Keeps external users and discards the external-user flag.
     */
    protected Vector getOnlineNodes (Vector nodes) {
        return filterOnlineNodes (nodes, false, new STBoolean (false));
    }


    /**
     * Runs before createMenuItems. getViewListener and getKeyListener return these instances,
     * which AwarenessView.setController attaches to and detaches from the tree view.
     */
    private void createListeners() {
        keyListener = new ControllerKeyListener (this);
        viewListener = new ControllerViewListener (this);
    }

    protected void onLogout (LoginEvent e) {
        loggedIn = false;
    }

    public void enableDelete (boolean flag) {
        deleteEnabled = flag;
    }

    protected KeyListener getKeyListener() {
        return keyListener;
    }

}
