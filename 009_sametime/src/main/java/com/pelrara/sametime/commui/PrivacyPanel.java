/*
 * Shows and edits the logged-in user's privacy list through three radio choices (everybody, only
 * listed users, everyone except listed users), a list of names and Add/Remove buttons. Two
 * name-to-STUser tables hold the included and excluded users separately. The visible list is
 * rebuilt from whichever table matches the selected choice. Names arrive from an AddDialog whose
 * callbacks land in resolved and resolveFailed. The tables are reloaded from the server on login
 * and each time the panel is shown, and submit sends the edited list back through the community
 * login.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.misc.UbqDialogListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Panel for viewing and editing the user's privacy list.
 */
public class PrivacyPanel extends Panel {

    /**
     * Indices into m_cbMode; the same values pick which checkbox is compared against the group's
     * current selection.
     */
    private static final int MODE_ALL = 0;
    private static final int MODE_INCLUDING = 1;
    private static final int MODE_EXCLUDING = 2;

    private STSession m_session;
    private CommunityService m_commService;
    /**
     * Both tables map a user name to its STUser: the keys feed the visible list and the values go
     * into the STPrivacyList that submit sends.
     */
    private Hashtable m_excludeUsers = new Hashtable();
    private Hashtable m_includeUsers = new Hashtable();
    private CheckboxGroup m_cgroup;
    private Checkbox m_cbMode[] = new Checkbox[3];
    private List m_list;
    private AddDialog m_addDialog;
    private Button m_add;
    private Button m_remove;
    private Frame m_container;
    /**
     * Background used for the list while it is disabled; replaced by whatever setBackground
     * receives.
     */
    private Color m_bgColor = new Color(0xc0, 0xc0, 0xc0);
    private STBundle m_resource;
    private ResourceLoaderService m_resService;

    /**
     * Creates the privacy panel.
     * @param session The session for the IM Kit.
     */
    public PrivacyPanel(STSession session) {
	m_session = session;
	m_commService = (CommunityService)m_session.
	    getCompApi("com.pelrara.sametime.community.STBase");
        m_resService=(ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
	m_resource=m_resService.getBundle("properties/commui");
	
	m_list = new List(15);

	// The login listener is registered before the UI exists. The current list is fetched here only
	// if already logged in; otherwise the first loggedIn event fills it.
	m_commService.addLoginListener(new LoginListener() { 
              public void loggedIn(LoginEvent e) { PrivacyPanel.this.loggedIn(e); }
	      public void loggedOut(LoginEvent e) { PrivacyPanel.this.loggedOut(e); }
	      } );

	initUI();

	if (m_commService.isLoggedIn()) {
	    getCurrentPrivacyList();
	}
    }

    private void initUI() {
	String addremoveLabels[] = new String[] { m_resource.getString("BTN_ADD_WITH_ELLIPSES"),
						  m_resource.getString("BTN_LBL_REMOVE") };

	ActionListener listener = new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		PrivacyPanel.this.actionPerformed(e);
	    }
	};
	ButtonsPanel addremovePanel = new ButtonsPanel( addremoveLabels, listener,
	    (short) 2 );
	m_add = addremovePanel.getButton(addremoveLabels[0]);
	m_remove = addremovePanel.getButton(addremoveLabels[1]);

	m_cgroup = new CheckboxGroup();
	
	String checkboxText[]=m_resource.formatStringArray("CHECK_BOX_TEXT");
	Panel privacyPanel = new Panel(new GridLayout(0, 1));
	ItemListener itemListener = new ItemListener() {
	    public void itemStateChanged( ItemEvent ie ) {
		PrivacyPanel.this.itemStateChanged(ie);
	    }
	};
	// One checkbox is made per text from CHECK_BOX_TEXT and stored at the matching MODE_ index, so
	// the resource must give the texts in MODE order and no more than three of them.
	for (int i = 0; i < checkboxText.length; i++) {
	    m_cbMode[i] = new Checkbox( checkboxText[i], m_cgroup, false );
	    privacyPanel.add(m_cbMode[i]);
	    m_cbMode[i].addItemListener(itemListener);
	}

	setLayout(new BorderLayout(3,5));
	add("North", privacyPanel);
	add("Center", m_list);
	add("South", addremovePanel);

	validate();
    }

    public void setBackground(Color c) {
	super.setBackground(c);
	m_bgColor = c;
    }

    /**
     * @return Insets
     */
    public Insets getInsets() {
	// Works on a clone so the added padding does not change the Insets object returned by the
	// superclass.
	Insets i = (Insets)super.getInsets().clone();
	i.top += 5;
	i.bottom += 8;
	i.left += 8;
	i.right += 8;
	return i;
    }

    /**
     * Builds an STPrivacyList from the selected choice and sends it, returning true; returns false
     * without sending when a list-based choice has no users.
     */
    public boolean submit() {
	Checkbox cb = m_cgroup.getSelectedCheckbox();

	// Only the including choice maps to MODE_INCLUDING; everybody and excluding both give
	// MODE_ALL, so the list is built with true for both. getCurrentPrivacyList reads an excluding
	// list with no users as everybody, which is the shape the everybody choice sends.
	int mode = (cb == m_cbMode[MODE_INCLUDING]) ? MODE_INCLUDING : MODE_ALL;
	STPrivacyList pList = new STPrivacyList(mode == MODE_ALL);

        // If no checkbox is selected, cb is null and also enters this branch, reading the exclude
        // table.
        if (cb != m_cbMode[MODE_ALL]) {
            Enumeration e = (mode == MODE_INCLUDING) ? m_includeUsers.elements() : 
                m_excludeUsers.elements();
            if (e.hasMoreElements()) {
	        while(e.hasMoreElements()) {
		    pList.addUser((STUser)e.nextElement());
	        }
	    }
	    else {     
	        // if the list is empty, do not perform set privacy and return false
	        errorPopup();
	        return false;
	    }
        } 

	m_commService.getLogin().changeMyPrivacy(pList);
        return true;
    }

    public void setVisible(boolean b) {
	// Showing reloads from the server, dropping unsubmitted edits; hiding disposes the add dialog
	// so the next addPressed builds a new one.
	if (b) {
	    // update the privacy list in case the state changed while not visible.
	    if (m_commService.isLoggedIn()) {
		getCurrentPrivacyList();
	    }
	}
	else {
	    if (m_addDialog != null) {
		m_addDialog.dispose();
		m_addDialog = null;
	    }
	}

	super.setVisible(b);
    }

    private void addPressed() {
	// The dialog is created once and reused until it is closed or the panel is hidden, both of
	// which reset m_addDialog to null. m_container is the Frame found in addNotify, and is null if
	// the panel has no Frame ancestor.
	if (m_addDialog == null) {

            String resolveTitle = m_resource.getString("ADD_DIALOG_TITLE");
            String directoryTitle = 
                m_resource.getString("DIRECTORY_DIALOG_TITLE_2");
            
	    m_addDialog = 
		new AddDialog(m_container, 
                    m_session,
		    resolveTitle,
                    directoryTitle,
		    true);

	    m_addDialog.addResolveViewListener(new ResolveViewListener() {
                public void resolveFailed(ResolveViewEvent e) { PrivacyPanel.this.resolveFailed(e); }
		public void resolved(ResolveViewEvent e) { PrivacyPanel.this.resolved(e); }
		} );
	    m_addDialog.pack();
	    m_addDialog.addWindowListener(new WindowAdapter() {
		public void windowClosed(WindowEvent e) { PrivacyPanel.this.windowClosed(e); }
		public void windowClosing(WindowEvent e) { PrivacyPanel.this.windowClosing(e); }
		});
	}
	m_addDialog.setVisible(true);
	m_addDialog.toFront();
	m_addDialog.requestFocus();
    }


    private void removePressed() {
	// The selected row text is also the key in both tables, so it is used to remove from each.
	String username = m_list.getSelectedItem();
	if ((username == null) || (username.equals(""))) {
	    return;
	}

	m_list.remove(username);

	// Any choice other than including removes from the exclude table.
	Checkbox cb = m_cgroup.getSelectedCheckbox();
	if (cb == m_cbMode[MODE_INCLUDING]) {
	    m_includeUsers.remove(username);
	}
	else {
	    m_excludeUsers.remove(username);
	}

	// After a removal the first row is selected so Remove still has a target; an empty list
	// disables Remove instead.
	if (m_list.getItemCount() == 0) {
	    m_remove.setEnabled(false);
	}
	else {
	    m_list.select(0);
	}
    }

    /**
     * Called by the add dialog with a resolved user. A name already in the active table is
     * ignored, so duplicates never reach the list; otherwise the name is appended and selected as
     * the last row.
     */
    protected void resolved(ResolveViewEvent e) {
	String username = e.getUser().getName();

	Checkbox cb = m_cgroup.getSelectedCheckbox();
	if (cb == m_cbMode[MODE_INCLUDING]) {
	    if (m_includeUsers.get(username) != null) {
		return;
	    }
	    m_includeUsers.put(username, e.getUser());
	}
	else if (cb == m_cbMode[MODE_EXCLUDING]) {
	    if (m_excludeUsers.get(username) != null) {
		return;
	    }
	    m_excludeUsers.put(username, e.getUser());
	}

	m_list.add(username);

	m_remove.setEnabled(true);

	int ix = m_list.getItemCount();
	if (ix != 0) {
	    m_list.select(ix-1);
	}
 
	// On the platform flagged by StaticProps.m_bAIXOS the list background is set back to m_bgColor
	// after each add.
	if(StaticProps.m_bAIXOS)
           m_list.setBackground(m_bgColor);
    }

    protected void resolveFailed(ResolveViewEvent e) {

	Object[] values = new Object[] { e.getResolvedName() };
	          
	UbqDialog dialog = new UbqDialog(m_container, 
	    m_resource.getString("ERROR_POPUP_TITLE"), 
	    m_resource.formatStringArray("USER_NOT_FOUND",values), 
            m_resource.formatStringArray("BTN_LBL_OK"));
	
	dialog.setImage(m_resService.getImage("images/alert.gif"));	
	// The listener removes itself on close, so it fires once, and returns focus to the add dialog
	// that produced the failed name.
	dialog.addListener(new UbqDialogListener() {
	    public void ubqDialogClosed(UbqDialog sourceDlg, int resultButton, boolean showRes) { 
		sourceDlg.removeListener(this);
		m_addDialog.requestFocus();
	    }});
	dialog.setVisible(true);
    }

    protected void actionPerformed(ActionEvent e) {
	if (e.getSource() == m_add) {
	    addPressed();
	}
	if (e.getSource() == m_remove) {
	    removePressed();
	}
    }

    /**
     * Switching choices discards the rows but not the tables, so each choice keeps its own users
     * until submit or a reload. Rows come from Hashtable keys and so are not in insertion order.
     */
    protected void itemStateChanged(ItemEvent ie) {
	// clear out the list and re-fill with the correct data.
	m_list.removeAll();
	m_remove.setEnabled(false);

	Checkbox cb = m_cgroup.getSelectedCheckbox();
	if (cb == m_cbMode[MODE_ALL]) {
	    // they selected "everybody" so disable "add" & "remove" buttons
	    disableButtons(false);
	    return;
	}

	Enumeration e =
	    (cb == m_cbMode[MODE_INCLUDING]) ?
		m_includeUsers.keys() :
		m_excludeUsers.keys();

	// Remove is enabled only if at least one name was added.
	while (e.hasMoreElements()) {
	    m_list.add((String)e.nextElement());
	    m_remove.setEnabled(true);
	}
	m_add.setEnabled(true);
	if (!StaticProps.m_bAIXOS) 
	    m_list.setBackground(Color.white);
    }

    /**
     * The tables are cleared and refilled from the server list on each load.
     */
    protected void getCurrentPrivacyList() {
	// Both tables and the rows are replaced, so edits not yet submitted are lost.
	STPrivacyList pList = m_commService.getLogin().getMyPrivacy();
	m_list.clear();
	m_excludeUsers.clear();
	m_includeUsers.clear();
	Enumeration e = pList.elements();

	// An excluding list with users selects the except choice and its first row; with no users it
	// is shown as everybody. A non-excluding list always selects the only choice, even when empty.
	if (pList.isExcluding()) {	// excluding
	    while(e.hasMoreElements()) {
		STUser user = (STUser)e.nextElement();
		m_excludeUsers.put(user.getName(), user);
		m_list.add(user.getName());
	    }
	    if (m_list.getItemCount() != 0) {
		m_list.select(0);
		m_cgroup.setSelectedCheckbox(m_cbMode[MODE_EXCLUDING]);
	    }
	    else {
		m_cgroup.setSelectedCheckbox(m_cbMode[MODE_ALL]);
		disableButtons(false);
	    } 
	}
	else {	// we're including
	    while(e.hasMoreElements()) {
		STUser user = (STUser)e.nextElement();
		m_includeUsers.put(user.getName(), user);
		m_list.add(user.getName());
	    }
	    if (m_list.getItemCount() != 0) {
		m_list.select(0);
	    }
	    m_cgroup.setSelectedCheckbox(m_cbMode[MODE_INCLUDING]);
	}
    }

    /**
     * The parameter is the enable state: true gives a white list and enabled buttons, false gives
     * an m_bgColor list and disabled buttons; both clear the rows.
     */
    protected void disableButtons(boolean isLoggedIn) {
	m_list.removeAll();
	m_list.setBackground( isLoggedIn ? Color.white : m_bgColor );
	m_add.setEnabled(isLoggedIn);
	m_remove.setEnabled(isLoggedIn);
    }

    protected void errorPopup() {
	UbqDialog errorDialog = new UbqDialog(m_container, 
	    m_resource.getString("SAMETIME_TITLE"), 
	    m_resource.formatStringArray("LIST_EMPTY"), 
            m_resource.formatStringArray("BTN_LBL_OK"));

	errorDialog.setImage(m_resService.getImage("images/alert.gif"));
	errorDialog.setVisible(true);
    }

    /**
     * windowClosing disposes and forgets the dialog, while windowClosed only forgets it. Either
     * way addPressed builds a fresh dialog next time.
     */
    protected void windowClosing(WindowEvent e) {
	if (e.getSource() == m_addDialog) {
	    m_addDialog.dispose();
	    m_addDialog = null;
	}
    }

    protected void windowClosed(WindowEvent e) {
	if (e.getSource() == m_addDialog) {
	    m_addDialog = null;
	}
    }
   
    /**
     * Walks up the parent chain after the panel is added to find the nearest Frame. That Frame
     * owns the add dialog and the error popups, and stays null if no Frame encloses the panel.
     */
    public void addNotify() {
	super.addNotify();
      
	Component parent;
	for (parent= this.getParent();
             parent != null;
             parent= parent.getParent()) {
	    if (parent instanceof Frame) {
		m_container= (Frame)parent;
		break;
	    }
	}
    }

    protected void loggedOut(LoginEvent e) {
	disableButtons(false);
    }

    /**
     * Enables the controls, then reloads. If the server list turns out to be everybody,
     * getCurrentPrivacyList calls disableButtons(false) again.
     */
    protected void loggedIn(LoginEvent e) {
	disableButtons(true);
	getCurrentPrivacyList();
    }
    
    /*
     * getActionKeys() returns the enum for the key actions for the
     * Privacy panel.
     */
    Enumeration getActionKeys() {
        // Builds keyboard shortcuts from the MN_ resource strings: three move focus to a radio
        // choice, and two run the same handlers as the Add and Remove buttons.
        Vector keys = new Vector();

	keys.addElement(new KeyAction(KeyAction.
	    getKeyCodeByString(m_resource.
	        getString("MN_RADIO_EVERYBODY"))) {
	    public void executeKeyMethod() { m_cbMode[MODE_ALL].requestFocus(); }
	});

	keys.addElement(new KeyAction(KeyAction.
	    getKeyCodeByString(m_resource.
	        getString("MN_RADIO_ONLY"))) {
	    public void executeKeyMethod() { m_cbMode[MODE_INCLUDING].requestFocus(); }
	});

	keys.addElement(new KeyAction(KeyAction.
	    getKeyCodeByString(m_resource.
	        getString("MN_RADIO_EXCEPT"))) {
	    public void executeKeyMethod() { m_cbMode[MODE_EXCLUDING].requestFocus(); }
	});
        
	keys.addElement(new KeyAction(KeyAction.
	    getKeyCodeByString(m_resource.
	        getString("MN_BTN_ADD"))) {
	    public void executeKeyMethod() { PrivacyPanel.this.addPressed(); }
	});
       
	keys.addElement(new KeyAction(KeyAction.
	    getKeyCodeByString(m_resource.
	        getString("MN_BTN_REMOVE"))) {
	    public void executeKeyMethod() { PrivacyPanel.this.removePressed(); }
	});

	return keys.elements();
    }
}
