/*
 * Base controller for an awareness view. It owns the popup menu and the key and view listeners
 * that AwarenessView attaches to its tree, and turns their input into actions that subclasses
 * implement: messages, announcements, file transfers, calls, node removal, and expand and collapse
 * handling. It tracks login state through a community login listener and service state through
 * serviceUp and serviceDown, and uses both to grey out popup items. The selection arrives through
 * selectionChanged and is kept in m_selectedNodes, which the Enter key and the menu commands then
 * act on. The constructor must create the popup before createMenuItems fills it.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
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
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class functions as a container for the non visual issues concerning
 * a single view (awareness and pop up menus), the corresponding controller and
 * the non gui listeners (view, ST(currently community) and key listeners).
 *  Childes of this class must implement methods like messages or file
 * transfer creation and node removing.  
 */
public abstract class AwarenessViewController {

	protected AwarenessModel 	m_model;
	protected CommunityService	m_commService;
	protected ChatUI			m_chat;
	protected CommUI			m_comm;

	protected STBundle		m_resource;

	protected PopupMenu		m_popup;
	protected MenuItem		m_message;
	protected MenuItem		m_announcement;
	protected MenuItem		m_fileTransfer;
	protected MenuItem		m_remove;
	protected MenuItem      m_separator;
    protected MenuItem      m_startPhoneCall;    

	/**
	 * Gates deletePressed. It stays off until enableDelete(true) is called, usually through
	 * AwarenessView.enableDelete.
	 */
	protected boolean 		m_deleteEnabled = false;
	/**
	 * Set in the constructor to true only when the chat UI component is present in the session.
	 */
	protected boolean		m_messageEnabled = true;
	protected boolean		m_announcementEnabled = false;
	protected boolean		m_fileTransferEnabled = false;

	/**
	 * Starts true and is changed only by serviceUp and serviceDown. applyServiceStateToItems
	 * combines it with m_loggedIn.
	 */
	protected boolean		m_serviceUp = true;
	/**
	 * Seeded from the community service in the constructor, then kept current by the login
	 * listener.
	 */
	protected boolean		m_loggedIn;

	/**
	 * True only while popupMenuRequest is inside m_popup.show. AwarenessView reads it through
	 * isPopupShowing to suppress tooltips.
	 */
	protected boolean 		m_popupShowing;

    /**
     * The last selection received. The Enter key and the menu commands act on it. It is null until
     * the first selection change or popup request.
     */
    protected Vector        m_selectedNodes;

    /**
     * Built once in createInnerClassListeners and returned by getKeyListener, so AwarenessView can
     * add and later remove the same instance.
     */
    private KeyListener   m_keyListener;
    private ViewListener  m_viewListener;

	public 
	AwarenessViewController(AwarenessModel model){
		
		m_model = model;
		// Used without a null check. The login listener registration and the isLoggedIn call below
		// both need the community component present.
		m_commService = (CommunityService)m_model.getSession().getCompApi("com.pelrara.sametime.community.STBase");
		
		m_resource = ((ResourceLoaderService)model.getSession().
					getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).
					getBundle("properties/awarenessui");

		// Keeps m_loggedIn current after the initial read of isLoggedIn below.
		m_commService.addLoginListener(
			new LoginListener()
			{
				public void loggedIn(LoginEvent ev)
                        {AwarenessViewController.this.loggedIn(ev);}
				public void loggedOut(LoginEvent ev)
                        {AwarenessViewController.this.loggedOut(ev);}
			}
		);

        m_loggedIn = m_commService.isLoggedIn();

        m_chat = (ChatUI)m_model.getSession().getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        // A missing chat component turns messaging off.
        m_messageEnabled = (m_chat != null);

        // The popup must exist before createMenuItems adds items to it. This single action
        // listener receives the commands of every item.
        m_popup = new PopupMenu();
        m_popup.addActionListener(
            new ActionListener()
            {   public void actionPerformed(ActionEvent e){
                    AwarenessViewController.this.actionPerformed(e);
                }
            }
        );

        createInnerClassListeners();
        createMenuItems();
	}

  /**
   ****************** INNER CLASS LISTENERS ********************************
   */

   private
   void createInnerClassListeners(){

        m_keyListener = new KeyAdapter() {

            /**
             * Create a text message when a return key is typed.
             */
            public
            void keyPressed(KeyEvent e){
                AwarenessViewController.this.keyPressed(e);
            }
        };

        /**
         * The view listener is responsible for handling events coming
         * from different widgets (trees, lists etc...).
         */
        m_viewListener = new ViewListener(){
            /**
             * The delete key was hit.
             */
            public
            void deletePressed(Vector nodes){
                AwarenessViewController.this.deletePressed(nodes);
            }

            /**
             * A node (leaf) received a double click.
             */
            public
            void nodeDoubleClicked(TreeNode node){
                AwarenessViewController.this.nodeDoubleClicked(node);
            }

            /**
             * Selection has changed.
             */
            public
            void selectionChanged(Vector nodes){
                AwarenessViewController.this.selectionChanged(nodes);
            }

            /**
             * When the user hits the right mouse button.
             */
            public
            void popupMenuRequest(MouseEvent event, Vector nodes){
                AwarenessViewController.this.popupMenuRequest(event, nodes);
            }

            /**
             * When the node been collapsed.
             */
            public
            void nodeCollapsed(TreeNode node) {
                AwarenessViewController.this.nodeCollapsed(node);
            }

            /**
             * When the node been expanded.
             */
            public
            void nodeExpanded(TreeNode node) {
                AwarenessViewController.this.nodeExpanded(node);
            }
        };
   }

  /**
   ********************* KEYS & MOUSE LISTENR METHODS **********************
   */
	public
	void enableDelete(boolean enable){
		m_deleteEnabled = enable;
	}

	protected
	void serviceDown(){
		m_serviceUp = false;
	}

	protected
	void serviceUp(){
		m_serviceUp = true;
	}

	protected 
	void deletePressed(Vector nodes){
		// The Delete key is ignored unless deletion was enabled.
		if(m_deleteEnabled)
			removeSelectedNodes(nodes);
	}

	/**
	 * A double click is treated as a request for a new text message.
	 */
	protected
	void nodeDoubleClicked(TreeNode node){
		Vector nodes = new Vector();
		nodes.addElement(node);
		createMessage(nodes);
	}

    protected
    void nodeExpanded(TreeNode node) {
        handleNodeExpanded(node);
    }

    protected
    void nodeCollapsed(TreeNode node) {
        handleNodeCollapsed(node);
    }

	/**
	 * @param event	The MouseEvent
	 */
	protected
    void popupMenuRequest(MouseEvent event, Vector nodes){

		// The subclass enables items for this selection first. applyServiceStateToItems can then
		// only turn items off, never on. For example, an item the subclass enabled ends up greyed
		// if the user is logged out.
		enablePopupItems(nodes);
		applyServiceStateToItems();
		m_popupShowing = true;
		Panel source = (Panel)event.getSource();
		// The popup is attached to the source panel only when that panel is not already its
		// parent, since AWT's show requires the origin to lie inside the popup's parent.
		if(!source.equals(m_popup.getParent()))
			source.add(m_popup);

		m_popup.show(source, event.getX(), event.getY());
		m_popupShowing = false;
        // Stores the right-clicked selection for actionPerformed, which acts on m_selectedNodes.
        m_selectedNodes = nodes;
	}

    /**
     *  The node selection was changed.
     */
    protected final 
    void selectionChanged(Vector nodes){

        m_selectedNodes = nodes;
        handleSelectionChanged(nodes);
	}

	/**
	 ***************** KEY EVENT METHODS *********************************
	 */
    protected
    void handleSelectionChanged(Vector nodes){
       // Send the selection changed event to the model:
       STUser [] selNodesKeys = m_model.nodesToSTuser(nodes);
       // Publishes the selected users' keys as an event through the model's sendEvent.
       AwarenessViewEvent event = new AwarenessViewEvent(8,
                                                              this, selNodesKeys);
       m_model.sendEvent(event);
	}

    // Handle the key pressed event.
	protected 
	void keyPressed(KeyEvent event){
			// Only Enter is handled, and it opens a message to the last stored selection. Other
			// keys are ignored.
			switch(event.getKeyCode()){
				
				case KeyEvent.VK_ENTER:
						createMessage(m_selectedNodes);
						break;
		        }
	}
	
		/**
		 ******************* MENU METHODS ***********************************
		 */

	protected
	void actionPerformed(ActionEvent event){
			// Only commands from the popup itself are handled. The command is matched against the
			// bundle labels the items were created with in createMenuItems, since an AWT
			// MenuItem's action command defaults to its label. The "-" separator matches no
			// branch.
			if(event.getSource() == m_popup){
				String action = event.getActionCommand();
				if(action == m_resource.getString("MENU_MESSAGE"))
					createMessage(m_selectedNodes);
				if(action == m_resource.getString("MENU_ANNOUNCEMENT"))
					createAnnouncement(m_selectedNodes);
				else
					if(action == m_resource.getString("MENU_FILE_TRANSFER"))
						createFileTransfer(m_selectedNodes);
					else
						if(action == m_resource.getString("MENU_REMOVE"))
			    			    removeSelectedNodes(m_selectedNodes);
                else
                    if(action == m_resource.getString("START_A_PHONE_CALL"))
                        startPhoneCall(m_selectedNodes);
				}
	}
		

	/**
	 * The labels here are the ones actionPerformed matches against. The "-" entry is a plain
	 * MenuItem, so applyServiceStateToItems enables and disables it like the others.
	 */
	protected
	void createMenuItems(){
			m_message = new MenuItem(m_resource.getString("MENU_MESSAGE"));
			m_announcement = new MenuItem(m_resource.getString("MENU_ANNOUNCEMENT"));
			m_fileTransfer = new MenuItem(m_resource.getString("MENU_FILE_TRANSFER"));
			m_remove = new MenuItem(m_resource.getString("MENU_REMOVE"));
            m_startPhoneCall = new MenuItem(m_resource.getString("START_A_PHONE_CALL"));
			m_separator = new MenuItem("-");
            
			m_popup.add(m_message);
			m_popup.add(m_announcement);
			m_popup.add(m_fileTransfer);
			m_popup.add(m_remove);
            m_popup.add(m_startPhoneCall);
			m_popup.add(m_separator);
	}

		/**
		 ************************** PROTECTED METHODS *************************
		 */

	protected abstract
	void createMessage(Vector nodes);
	
	protected abstract
	void createAnnouncement(Vector nodesKeys);
	
	protected abstract
	void createFileTransfer(Vector nodesKeys);
	
	protected abstract
	void removeSelectedNodes(Vector nodes);
	
	protected abstract
	void enablePopupItems(Vector nodes);

    protected abstract
    void handleNodeExpanded(TreeNode node);

    protected abstract
    void handleNodeCollapsed(TreeNode node);
    

	protected 
	boolean isPopupShowing(){
		return m_popupShowing;
	}

	protected
	void loggedIn(LoginEvent ev){
		m_loggedIn = true;
	}
	
	protected
	void loggedOut(LoginEvent ev){
		m_loggedIn = false;
	}
	
	protected abstract
    void startPhoneCall(Vector nodes);
    
	protected
	Vector getOnlineUsers(Vector nodes){
		// Convenience form that includes external users and discards whether any were found.
		return getOnlineUsers(nodes, false, new STBoolean(false)); 
	}
    
    // Returns all the online users from the given nodes vector recursively,
    // including external users if excludeExternals=false.
    // If any external found externalFound will contain true, false otherwise.
    protected
    Vector getOnlineUsers(Vector nodes, boolean excludeExternals, STBoolean externalFound){
		Vector result = new Vector();
		Enumeration e = nodes.elements();

		STBoolean gfound;
		while(e.hasMoreElements()){
			AwarenessNode n = (AwarenessNode)e.nextElement();
			if(m_model.isGroup(n))
            {    gfound = new STBoolean(false);
				Vector gresult = getOnlineUsers(n.getChilds(), excludeExternals, gfound);
                externalFound.setValue(externalFound.getValue() | gfound.getValue());
    			for(int i = 0; i < gresult.size(); i++){
					result.addElement(gresult.elementAt(i));
				}
			}
			else if(n.isOnline())
            {        // handling external users
                    if(((STUser)n.getKey()).isExternalUser())
                    {    externalFound.setValue(true);
                        if(!excludeExternals)
                            result.addElement(n);
                    }
                    else result.addElement(n);
            }
		}
		return result;
	}


	private
	void applyServiceStateToItems(){
		// Runs after enablePopupItems. It ANDs each item's current state with the service and
		// login flags, so it can disable items but never enable them.
		MenuItem item;
		int itemCount = m_popup.getItemCount();
		for(int i = 0; i < itemCount; i++){
			item = m_popup.getItem(i);	
			item.setEnabled(item.isEnabled() && m_serviceUp && m_loggedIn);
		}
	}
	
	protected
	KeyListener getKeyListener(){
        return m_keyListener;
    }
    
	protected
	ViewListener getViewListener(){
        return m_viewListener;
    }
    
	protected
	Frame getMainFrame(){
		// Falls back to a new Frame when the session has no mainFrame property, so callers always
		// receive a non-null frame.
		Frame frame = (Frame)m_model.getSession().getSessionProperty("mainFrame");
		if(frame == null)
			frame = new Frame();
		return frame;
	}
    
	protected
	Vector getAllUsers(Vector nodes){
		// Recursively flattens groups into the user keys of every leaf, online or not. Unlike
		// getOnlineUsers, it returns STUser keys instead of nodes.
		Vector result = new Vector();
		Enumeration e = nodes.elements();
		while(e.hasMoreElements()){
			AwarenessNode n = (AwarenessNode)e.nextElement();
			if(m_model.isGroup(n)){
				Vector gresult = getAllUsers(n.getChilds());
    			for(int i = 0; i < gresult.size(); i++){
					result.addElement(gresult.elementAt(i));
				}
			}
            else
			    result.addElement((STUser)n.getKey());
		}
		return result;
	}

}
