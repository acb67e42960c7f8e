/*
 * A modeless AWT dialog where the user types a name, has it resolved by a lookup Resolver, and
 * reports each user who is picked to the registered ResolveViewListeners as RESOLVED or
 * RESOLVE_FAILED events. Pressing Add or Enter runs addClicked, then resolve(); the resolver
 * answers through forwarding listeners built in createListeners, which call resolved,
 * resolveConflict or resolveFailed. A conflict shows a candidate list whose choice returns through
 * stObjectSelected, and a chosen group is expanded asynchronously into its users. A watch list on
 * the logged-in server sends attribute events that swap between a button panel with and without a
 * Directory button and, when external adds are allowed, rebuild the whole UI with a community
 * choice. createListeners must run before initUI, and dispose undoes every registration through
 * cleanUp.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.awarenessui.AwarenessViewAdapter;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.awarenessui.AwarenessViewListener;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.directory.DirectoryService;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.STTextField;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.lookup.GroupContentAdapter;
import com.pelrara.sametime.lookup.GroupContentEvent;
import com.pelrara.sametime.lookup.GroupContentGetter;
import com.pelrara.sametime.lookup.GroupContentListener;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements ItemListener for the community choice, TextListener for the name field, and
 * ActionListener both for the buttons (through m_actionListener) and for Enter in the name field.
 */
public class AddDialog extends Dialog implements ItemListener, TextListener, ActionListener {
	//attrs
	private STSession m_session;
	private Resolver m_resolver;
	private LookupService m_lookupService;
	private AwarenessList m_list;
	/**
	 * Copy-on-write: add and remove replace this Vector with a changed clone, so an enumeration in
	 * sendEvent walks a snapshot even if a listener registers or unregisters during dispatch.
	 */
	private Vector m_listeners = new Vector(); /* of ResolveViewListener */
	private Panel m_listPanel, m_communityPanel;
	private Label m_addToPrivacyLabel, m_commLabel, m_userNameLbl;
	private Choice m_communityChoice;
	private Label m_addToPrivacyExLabel;
	private Panel m_southPanel;
	private Button m_btnAdd;
	private String m_addBtnLabel;
	private Button m_btnClose;
	private String m_closeBtnLabel;
	private Button m_btnDir;
	private String m_dirBtnLabel;
	private String m_dirTitle;
	private STTextField m_tfName;
	private Statusbar m_statusBar;
	private STBundle m_resourceFile;
	/**
	 * Set by resolveConflict once the candidate list is shown; while true, addClicked takes the
	 * selected list entry instead of resolving the text again, and a successful user selection
	 * clears it.
	 */
	private boolean m_listShown = false;
	/**
	 * The name typed for the resolve that conflicted; stObjectSelected uses it when a selection or
	 * group member arrives with a null name.
	 */
	private String m_originalName;
	private Frame m_parentFrame;
	/**
	 * True only when the session offers a directory component; attrChanged ignores every
	 * attribute, 9015 included, when this is false.
	 */
	private boolean m_browsingEnabled;
	/**
	 * m_btnPnl holds Add and Close, m_fullBtnPnl holds Add, Directory and Close; only one sits in
	 * m_southPanel, and m_btnAdd, m_btnClose and m_btnDir must be re-pointed at its buttons
	 * whenever the panels are swapped.
	 */
	private ButtonsPanel m_fullBtnPnl, m_btnPnl;
	private ActionListener m_actionListener;
	private KeyListener m_keyListener;
	private ResolveListener m_resolveListener;
	private ResolveListListener m_resolveListListener;
	private AwarenessViewListener m_awarenessViewListener;
	private AttributeListener m_attributeListener;
	private GroupContentListener m_groupContentListener;
	private LoginListener m_loginListener;
	private WatchList m_watchList;
	/**
	 * Set only by the five-argument constructor; it gates the 9015 handling in attrChanged and so
	 * whether the community choice ever appears.
	 */
	boolean m_addAlsoExternal = false;
	
	private static final short SAMETIME_USER_PANEL = 1;
	private static final short EXTERNAL_USER_PANEL = 2;
	/**
	 * Starts false so the first initUI builds no community row; attrChanged sets it once, before
	 * rebuilding, and nothing resets it.
	 */
	private boolean m_sipGatewayEnabled = false;
	 
	/**
	 * Constructor
	 * @param parent the parent frame
	 * @param session the STSession
	 * @param title the title
	 */
	public AddDialog(Frame parent, STSession session, String title) {
		// Non-modal, so the constructor returns at once and resolver, awareness and login
		// callbacks reach the dialog while the parent frame stays usable.
		super(parent, title, false);
		m_session = session;
		m_parentFrame = parent;
		construct();
		
	}
	
	/**
	 * Constructor with a directory dialog title
	 * @param parent the parent frame
	 * @param session the STSession
	 * @param title the title
	 * @param dirTitle the directory title 
	 * @param addAlsoExternal Boolean which tells if External should be added or not
	 */
	public AddDialog(Frame parent, STSession session, String title, String dirTitle, boolean addAlsoExternal) {
		super(parent, title, false);
		
		m_session = session;
		m_parentFrame = parent;
		// Stays null when the three-argument constructor is used, in which case
		// openDirectoryDialog keeps the directory dialog's own title.
		m_dirTitle = dirTitle;
		this.m_addAlsoExternal = addAlsoExternal;
		construct();
		
	}
	
	/**
	 * Module construction wrapped into the method
	 */
	private void construct() {
		// get other services
		m_lookupService = (LookupService)m_session.getCompApi("com.pelrara.sametime.lookup.LookupComp");
		AwarenessService awareService = (AwarenessService)m_session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
		
		m_browsingEnabled = (DirectoryService)m_session.getCompApi("com.pelrara.sametime.directory.DirectoryComp") != null;

		// Every label, font, status message and mnemonic key comes from this bundle, so it must be
		// loaded before initUI and createKeyHandler run.
		m_resourceFile =
			((ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/commui");

		Debug.stAssert(m_lookupService != null);
		Debug.stAssert(awareService != null);

		// Must precede initUI, which hands m_actionListener, m_keyListener, m_resolveListListener
		// and m_awarenessViewListener to new components; in the reverse order those would be
		// registered as null.
		createListeners();
		
		initUI();
		
		// Passes to AccessibilityHelpers the components that initUI has just built, so Enter,
		// Escape and the bundle's mnemonics trigger the dialog's actions.
		AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler());

		// communicate with the lookup service
		m_resolver = m_lookupService.createResolver(false, true, true, false);
		// Resolver results come back asynchronously through m_resolveListener, which forwards to
		// resolved, resolveConflict or resolveFailed.
		m_resolver.addResolveListener(m_resolveListener);

		// communicate with the awareness service
		m_watchList = awareService.createWatchList();
		// Attributes of the watched server arrive here and drive attrChanged and attrRemoved,
		// which add or remove the Directory button.
		m_watchList.addAttrListener(m_attributeListener);
		
		// add to the attribute filter
		awareService.addToAttrFilter(new int[] { 9004 });

		// listen for the logging in and logging out events
		CommunityService commService = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
	
		// Registered before the isLoggedIn check, so a login that completes after the check still
		// reaches loggedIn.
		commService.addLoginListener(m_loginListener);
		
		// they may already be logged in
		if (commService.isLoggedIn()) {
			// Does what loggedIn does for a session that was already logged in, apart from
			// resetting the watch list, which is still new at this point.
			this.setEnabled(true);
			STServer server = commService.getLogin().getServer();
			m_watchList.addItem(server);
		}

		// servers older than version 30.25 get the directory button right away
		if (!isWatsonServer(m_session))
			enableDirButton();
		// Added after initUI because m_tfName only exists from then on; attrChanged adds it again
		// to the field it rebuilds.
		m_tfName.addTextListener(this);
	}

	/**
	 * the value of STTextField has changed
	 */
	public void textValueChanged(TextEvent e){
		// This only ever enables Add; disabling is left to the key handlers, resetNameField and
		// setEnabled.
		if (!m_tfName.getText().equals("")){
			m_btnAdd.setEnabled(true);
		}
	}
	
	/**
	 * Create and layout the UI
	 */
	private void initUI() {
		// initUI can run a second time from attrChanged, and each run creates fresh components and
		// overwrites these fields.
		m_tfName = new STTextField(25);
		m_list = new AwarenessList(m_session, true);
		
		//the status bar
		String message="";
		Font font=m_resourceFile.getFont("FONT_PLAIN_NAME",
												 "FONT_PLAIN_STYLE",
												 "FONT_PLAIN_SIZE");
		int barHeight = m_resourceFile.getInt("STATUS_BAR_HEIGHT");
		Statusbar statusBar = new Statusbar(message, font, barHeight);
		m_statusBar=statusBar;
		
		// The list controller reports the user's choice through m_resolveListListener, which ends
		// in stObjectSelected.
		m_list.setController(new ResolveListController(m_list, m_resolveListListener));
		m_list.addAwarenessViewListener(m_awarenessViewListener);
		m_tfName.addKeyListener(m_keyListener);

		setLayout(new BorderLayout(3, 3));
		setBackground(SystemColor.control);
		setResizable(false);
		
		m_listPanel = new Panel(new BorderLayout());
		m_listPanel.add("North", new Label(m_resourceFile.getString("LBL_SELECT_USER")));
		m_listPanel.add("Center", m_list);
		
		m_communityPanel = new Panel(new GridLayout(1,2));
		final Panel sousPanel = new Panel();
		m_commLabel = new Label(m_resourceFile.getString("LBL_COMMUNITY"));
		m_addToPrivacyLabel = new Label(m_resourceFile.getString("LBL_ADD_TO_PRIVACY_LIST"));
		this.m_communityChoice = new Choice();
		// The first item added is the initial selection, so addClicked resolves names unless the
		// user switches to CHOICE_EXTERNAL.
		this.m_communityChoice.addItem(m_resourceFile.getString("CHOICE_SAMETIME"));
		this.m_communityChoice.addItem(m_resourceFile.getString("CHOICE_EXTERNAL"));
		m_communityChoice.addItemListener(this);
		m_communityPanel.add(m_commLabel);
		m_communityPanel.add(m_communityChoice);
		
		Panel namePanel = new Panel(new FlowLayout(FlowLayout.LEFT, 3, 3));		
		this.m_userNameLbl = new Label(m_resourceFile.getString("LBL_NAME"));
		
		m_addBtnLabel = m_resourceFile.getString("BTN_LBL_ADD");
		m_closeBtnLabel = m_resourceFile.getString("BTN_LBL_CLOSE");
		m_dirBtnLabel = m_resourceFile.getString("BTN_LBL_DIRECTORY");

		String btnLabels[] = { m_addBtnLabel, m_closeBtnLabel };
		// Buttons are later looked up by these label strings, and actionPerformed compares action
		// commands against the same strings.
		m_btnPnl = new ButtonsPanel(btnLabels, m_actionListener, (short) 2);

		String fullBtnsLabels[] = { m_addBtnLabel, m_dirBtnLabel, m_closeBtnLabel };
		m_fullBtnPnl = new ButtonsPanel(fullBtnsLabels, m_actionListener, (short) 2);
		
		// One column with as many rows as children: buttons above the status bar. enableDirButton
		// and disableDirButton re-add the children in this same order.
		m_southPanel = new Panel(new GridLayout(0, 1, 3, 6));
		m_southPanel.add(m_btnPnl);
		m_southPanel.add(m_statusBar);
		
		this.m_btnAdd = m_btnPnl.getButton(m_addBtnLabel);
		// m_btnPnl has no Directory label, so m_btnDir can be null here; setEnabled and
		// itemStateChanged check for null before using it.
		this.m_btnDir = m_btnPnl.getButton(m_dirBtnLabel);
		this.m_btnClose = m_btnPnl.getButton(m_closeBtnLabel);
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		sousPanel.setLayout(gridbag);
		constraints.fill=GridBagConstraints.BOTH;
		// When the gateway is known, the community label and choice share one row and the privacy
		// label takes the next; otherwise only the privacy label is shown. The name label then
		// takes width 17 and the field fills the rest of its row.
		if(m_sipGatewayEnabled) {
			constraints.gridwidth=17;
			gridbag.setConstraints(m_commLabel,constraints);
			sousPanel.add(m_commLabel);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			gridbag.setConstraints(this.m_communityChoice, constraints);
			sousPanel.add(this.m_communityChoice);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			gridbag.setConstraints(this.m_addToPrivacyLabel, constraints);
			sousPanel.add(this.m_addToPrivacyLabel);
		}
		else {
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			gridbag.setConstraints(this.m_addToPrivacyLabel, constraints);
			sousPanel.add(this.m_addToPrivacyLabel);
		}
		
		constraints.gridwidth=17;
		gridbag.setConstraints(this.m_userNameLbl, constraints);
		sousPanel.add(this.m_userNameLbl);
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		gridbag.setConstraints(this.m_tfName,constraints);
		sousPanel.add(this.m_tfName);
		
		// Hidden until resolveConflict has candidates to show.
		m_listPanel.setVisible(false);
		add("North", sousPanel);

		add("Center", m_listPanel);
		add("South", m_southPanel);

		// pack comes first so that getPreferredSize below reflects the laid-out content.
		pack();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				dispose();
			}
		});

		Rectangle dlg = this.getParent().getBounds();
		Dimension dlgSize = getPreferredSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// The dialog goes to the right of the parent if it fits horizontally and the parent's top
		// is on screen; otherwise it is centred. Example: parent at x=100, width 400, dialog 300
		// wide: 100+400+300=800, which fits a 1024-wide screen and gives x=500, but on a 768-wide
		// screen it gives the centred x=(768-300)/2=234.
		if (dlg.x + dlg.width + dlgSize.width < screenSize.width && dlg.y < screenSize.height) {
			setLocation(dlg.x + dlg.width, dlg.y);
		} else {
			int x = (screenSize.width - dlgSize.width) / 2;
			int y = (screenSize.height - dlgSize.height) / 2;
			setBounds(x, y, dlgSize.width, dlgSize.height);
		}
		
		// Add stays disabled until the field has text.
		m_btnAdd.setEnabled(false);
		// Enter in the field reaches actionPerformed, which acts only when the action command
		// equals one of the button labels.
		m_tfName.addActionListener(this);
		m_tfName.requestFocus();
	}

	/**
	 * Sets the focus to this dialog
	 */
	public void requestFocus() {
		super.requestFocus();
		// Focus is passed on to the name field so the user can type at once.
		m_tfName.requestFocus();
	}

	/**
	 * Gets the insets
	 */
	public Insets getInsets() {
		// The adjustments are made on a clone: 5 pixels are added at the top and 8 at each side.
		Insets i = (Insets)super.getInsets().clone();
		i.top += 5;
		i.left += 8;
		i.right += 8;
		return i;
	}

	/**
	 * Set the background color for the text field
	 * @param c color to use
	 */
	public void setBackground(Color c) {
		super.setBackground(c);
		// The text field always takes the window colour, whatever colour c the dialog gets.
		m_tfName.setBackground(SystemColor.window);
	}

	/**
	 * Clean up
	 */
	public void dispose() {
		// The list is disposed first, then listeners and the watch list are released, then the AWT
		// window.
		m_list.dispose();
		cleanUp();
		super.dispose();
	}

	/**
	 * Handle a name being resolved
	 */
	protected void resolved(ResolveEvent resolveEvent) {
		stObjectSelected(resolveEvent.getName(), resolveEvent.getResolved());
	}

	/**
	 * Handle a resolve conflict
	 */
	protected void resolveConflict(ResolveEvent re) {
		// Restores the cursor that resolve() set, shows the list panel and repacks so it gets
		// room, then fills the list with the candidates.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		m_statusBar.setStatus(m_resourceFile.getString("STATUS_MSG_AMBIGUITY"));

		m_originalName = re.getName();
		m_listShown = true;
		m_listPanel.setVisible(true);
		pack();

		STObject[] objs = re.getResolvedList();
		STUser[] users = new STUser[objs.length];
		for (int i = 0; i < users.length; i++) {
			// The cast requires every entry of the conflict list to be an STUser.
			users[i] = (STUser)objs[i];
		}

		m_list.addUsers(users);
	}

	/**
	 * Handle a resolve failure
	 */
	protected void resolveFailed(ResolveEvent resolveEvent) {
		// Clears the text, disables Add and restores the cursor before the status is shown.
		this.resetNameField();

		String[] failedList = resolveEvent.getFailedNames();

		// resolve() sends a single name per call, so exactly one failed name is expected.
		Debug.stAssert(failedList.length == 1);

		String name = failedList[0];
		String msg;
		// -2147483645: the user is not authorized to resolve
		if (resolveEvent.getReason() == -2147483645) {
			msg = m_resourceFile.getString("NOT_AUTHORIZED");
		}else{
			msg = m_resourceFile.formatString("STATUS_MSG_NOT_ADDED", name);
		}
		m_statusBar.setStatus(msg);

		// Listeners get the failed name together with the resolver's reason code.
		sendEvent(new ResolveViewEvent(this, name, resolveEvent.getReason()));
	}

	/**
	 * Handle a direct selection
	 */
	protected void stObjectSelected(String name, STObject selected) {
		// Selections from the conflict list and from group expansion arrive without a name, so
		// they are reported under the name originally typed.
		if (name == null) {
			name = m_originalName;
		}

		if (selected instanceof STUser) {
			m_statusBar.setStatus(m_resourceFile.formatString("STATUS_MSG_ADDED", selected.getName()));
			// After a user is added, the candidate list is emptied and the field cleared, ready
			// for the next name.
			m_list.reset();
			m_listShown = false;
			resetNameField();
			sendEvent(new ResolveViewEvent(this, name, (STUser)selected));
		} else if (selected instanceof STGroup) {
			// A new getter is made per group; the query is asynchronous and its result returns
			// through groupContentQueried, which removes the listener again.
			GroupContentGetter gcGetter = m_lookupService.createGroupContentGetter();
			gcGetter.addGroupContentListener(m_groupContentListener);
			gcGetter.queryGroupContent((STGroup)selected);
		}

		if (isVisible()) {
			m_tfName.requestFocus();
		}
	}

	/**
	 * Respond to pressing one of the dialog's buttons
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		// Commands are matched against the bundle labels; any other command is ignored.
		if (command.equals(m_addBtnLabel)) {
			addClicked();
		} else if (command.equals(m_closeBtnLabel)){
			this.dispose();
		} else if (command.equals(m_dirBtnLabel)) {
			openDirectoryDialog();
		}
	}

	/**
	 * Respond to a key press, enabling the Add button when the text field
	 * has text in it.
	 * @param ke KeyEvent
	 */
	protected void keyPressed(KeyEvent ke) {
 		// Both key handlers recompute the Add state, because keyPressed sees the text before the
 		// keystroke takes effect and keyReleased sees it afterwards.
 		m_btnAdd.setEnabled(!(m_tfName.getText().equals("")));
	}

	protected void keyReleased(KeyEvent ke) {
		m_btnAdd.setEnabled(!(m_tfName.getText().equals("")));
	}

	/**
	 * Process the group content queried results. If users are obtained, add them to
	 * the list of users to be added to the privacy list. Nested groups are ignored.
	 */
	protected void groupContentQueried(GroupContentEvent gce) {
		STObject[] users = gce.getGroupContent();
		for (int i = 0; i < users.length; i++) {
			if (users[i] instanceof STUser) {
				// Each user runs through stObjectSelected on its own, so each one sends a separate
				// RESOLVED event and resets the field.
				stObjectSelected(null, users[i]);
			}
		}

		// Only the getter that produced this event is detached, which makes each group query
		// one-shot.
		GroupContentGetter getter = (GroupContentGetter)gce.getSource();
		getter.removeGroupContentListener(m_groupContentListener);
	}

	/**
	 * Respond to the add button listener
	 */
	protected void addClicked() {
		// External entries skip the resolver: the typed text becomes both the id and the name of
		// an STUser marked as external, and it is reported at once.
		if(m_communityChoice.getSelectedItem() == m_resourceFile.getString("CHOICE_EXTERNAL")) {
			STId stid = new STId(m_tfName.getText(),"");
			STUser stuser = new STUser(stid, m_tfName.getText(), "");
			stuser.setExternalUser();
			stObjectSelected(m_tfName.getText(), stuser);
			return;
		}
		if (!m_listShown) {
			resolve();
		} else {
			STWatchedUser[] arr = m_list.getSelectedItems();
			// A list choice is used only when exactly one entry is selected; none or several does
			// nothing.
			if (arr == null || arr.length != 1){
				return;
			}
			stObjectSelected(m_originalName, arr[0]);
		}
	}

	/**
	 * Open the directory dialog
	 */
	protected void openDirectoryDialog() {
		DirectoryDialog dirDlg = new DirectoryDialog(m_parentFrame, m_session, this);
		if (m_dirTitle != null) {
			dirDlg.setTitle(m_dirTitle);
		}
		dirDlg.setVisible(true);
		// This dialog is hidden while the directory dialog, which is given a reference to it, is
		// open.
		this.setVisible(false);
	}

	/**
	 * Resolve the string in the text field
	 */
	protected void resolve() {
		String name = m_tfName.getText();
		// Empty text does nothing. The list is cleared so candidates from an earlier conflict
		// cannot mix with new ones, and the wait cursor lasts until a resolver callback restores
		// it.
		if (name != null && !name.equals("")) {
		
			// Reset any previous resolve list values.
			m_list.reset();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_resolver.resolve(name);
		}
	}

	/**
	 * Reset the name field to have a default cursor and no name
	 */
	protected void resetNameField() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		m_tfName.setText("");
		m_btnAdd.setEnabled(false);
		if (isVisible()) {
			m_tfName.requestFocus();
		}
	}

	/**
	 * Enable dir button
	 */
	protected void enableDirButton() {
		// The Add state is saved because m_btnAdd is about to point at the other panel's button;
		// setSize grows the dialog to fit the third button.
		boolean wasEnabled = m_btnAdd.isEnabled();
		m_southPanel.removeAll();

		m_southPanel.add(m_fullBtnPnl);
		m_southPanel.add(m_statusBar);

		setSize(getPreferredSize());
		validate();
		m_statusBar.repaint();

		m_btnAdd = m_fullBtnPnl.getButton(m_addBtnLabel);
		m_btnClose = m_fullBtnPnl.getButton(m_closeBtnLabel);
		m_btnDir = m_fullBtnPnl.getButton(m_dirBtnLabel);
		
		m_btnAdd.setEnabled(wasEnabled);
	}

	/**
	 * Disable dir button
	 */
	protected void disableDirButton() {
		// Same swap in reverse, returning to the two-button panel; the dialog is revalidated but
		// not resized.
		boolean wasEnabled = m_btnAdd.isEnabled();
		m_southPanel.removeAll();

		m_southPanel.add(m_btnPnl);
		m_southPanel.add(m_statusBar);
		validate();

		this.m_btnAdd = this.m_btnPnl.getButton(m_addBtnLabel);
		this.m_btnClose = this.m_btnPnl.getButton(m_closeBtnLabel);
		
		m_btnAdd.setEnabled(wasEnabled);
	}

	/**
	 * Handle the attribute changed event
	 */
	protected void attrChanged(AttributeEvent ae) {
		if (!m_browsingEnabled) {
			return;
		}
		STExtendedAttribute[] attrs = ae.getAttributeList();
		for (int i = 0; i < attrs.length; i++) {
			// 9004: directory browsing capability
			if (attrs[i].getKey() == 9004) {
				enableDirButton();
			}
			if (m_addAlsoExternal) {
			// 9015: SIP gateway capability, rebuild the UI with the community choice
			if (attrs[i].getKey() == 9015 && !m_sipGatewayEnabled) {
				m_sipGatewayEnabled = true;
				String tmpString = m_tfName.getText();
				// Captured before removeAll, because the rebuilt UI starts with the short panel
				// and the Directory button must be put back. The typed text is kept in tmpString
				// for the same reason.
				boolean dirShown = m_fullBtnPnl.getParent() == m_southPanel;
				this.removeAll();
				this.hide();
				// initUI makes a new AwarenessList, so the old one is disposed first.
				m_list.dispose();
				initUI();
				m_tfName.addTextListener(this);
				if (dirShown) {
					enableDirButton();
				}
				m_tfName.setText(tmpString);
				this.show();
			}
			}
		}
	}
	
	protected void attrRemoved(AttributeEvent ae) {
		if (ae.getAttributeKey() == 9004 || m_browsingEnabled) {
			disableDirButton();
		}
	}

	/**
	 * Enable or disable the add button depending on the value of the users
	 * array. This basically indicates whether something has been selected in
	 * the list.
	 */
	protected void selectionChanged(AwarenessViewEvent ave) {
		// Add is enabled exactly when the list reports at least one selected user.
		m_btnAdd.setEnabled(ave.getUsers().length != 0);
	}

	/**
	 * Remove the listeners and close the watch list
	 */
	protected void cleanUp() {
		// Undoes the registrations made in construct and initUI and closes the watch list;
		// clearing m_listeners means no ResolveViewEvent is sent after dispose.
		m_tfName.removeKeyListener(m_keyListener);
		m_fullBtnPnl.removeAll();
		m_btnPnl.removeAll();
		m_list.removeAwarenessViewListener(m_awarenessViewListener);
		m_resolver.removeResolveListener(m_resolveListener);
		m_watchList.removeAttrListener(m_attributeListener);
		m_watchList.close();
		((CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase")).removeLoginListener(m_loginListener);
		m_listeners.removeAllElements();
	}

	/**
	 * Add a ResolveViewListener
	 */
	public void addResolveViewListener(ResolveViewListener rvl) {
		// See m_listeners: a clone is changed and then swapped in rather than the live Vector
		// being edited.
		Vector listeners = (Vector)m_listeners.clone();
		listeners.addElement(rvl);
		m_listeners = listeners;
	}

	/**
	 * Remove a ResolveViewListener
	 */
	public void removeResolveViewListener(ResolveViewListener rvl) {
		Vector listeners = (Vector)m_listeners.clone();
		listeners.removeElement(rvl);
		m_listeners = listeners;
	}

	/**
	 * Send an event to all listeners
	 */
	protected void sendEvent(ResolveViewEvent event) {
		// Walks the Vector current at the time of the call; event ids other than RESOLVED and
		// RESOLVE_FAILED reach no listener.
		Enumeration listeners = m_listeners.elements();
		while (listeners.hasMoreElements()) {
			ResolveViewListener rvl = (ResolveViewListener)listeners.nextElement();
			switch (event.getId()) {
				case ResolveViewEvent.RESOLVED:
					rvl.resolved(event);
					break;
				case ResolveViewEvent.RESOLVE_FAILED:
					rvl.resolveFailed(event);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles logging in
	 */
	protected void loggedIn(LoginEvent le) {
			STServer server = le.getLogin().getServer();
			// The watch list is reset so a server from an earlier login is no longer watched
			// before the new one is added.
			m_watchList.reset();
			m_watchList.addItem(server);
			this.setEnabled(true);
	}

	/**
	 * Handles logging out..
	 */
	protected void loggedOut(LoginEvent event) {
		// Goes through the overridden setEnabled, so only the field, buttons and list panel are
		// disabled.
		this.setEnabled(false);
	}

	/**
	 * Create the listeners
	 */
	protected void createListeners() {
		// Each listener forwards to the like-named protected method of this dialog, so subclasses
		// can change behaviour by overriding those methods.
		m_actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				AddDialog.this.actionPerformed(ae);
			}
		};

		m_keyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				AddDialog.this.keyReleased(e);
			}
			public void keyPressed(KeyEvent e) {
				AddDialog.this.keyPressed(e);
			}
		};

		m_resolveListener = new ResolveListener() {
			public void resolved(ResolveEvent re) {
				AddDialog.this.resolved(re);
			}
			public void resolveConflict(ResolveEvent re) {
				AddDialog.this.resolveConflict(re);
			}
			public void resolveFailed(ResolveEvent re) {
				AddDialog.this.resolveFailed(re);
			}
		};

		m_resolveListListener = new ResolveListListener() {
			public void stObjectSelected(String name, STObject selected) {
				AddDialog.this.stObjectSelected(name, selected);
			}
		};

		m_awarenessViewListener = new AwarenessViewAdapter() {
			public void selectionChanged(AwarenessViewEvent ave) {
				AddDialog.this.selectionChanged(ave);
			}
		};

		m_attributeListener = new AttributeAdapter() {
			public void attrChanged(AttributeEvent ae) {
				AddDialog.this.attrChanged(ae);
			}
			public void attrRemoved(AttributeEvent ae) {
				AddDialog.this.attrRemoved(ae);
			}
		};

		m_groupContentListener = new GroupContentAdapter() {
			public void groupContentQueried(GroupContentEvent gce) {
				AddDialog.this.groupContentQueried(gce);
			}
		};

		m_loginListener = new LoginListener() {
			public void loggedIn(LoginEvent loginEvent){
				AddDialog.this.loggedIn(loginEvent);
			}
			public void loggedOut(LoginEvent loginEvent){
				AddDialog.this.loggedOut(loginEvent);
			}
		};
	}

	/**
	 * Enables/disables the appropriate subcomponents when this dialog
	 * is enabled/disabled.
	 */
	public void setEnabled(boolean enabled) {
		// super.setEnabled is not called, so only the subcomponents change state. Add is enabled
		// only if the dialog is enabled and the field holds text.
		m_tfName.setEnabled(enabled);
		this.m_btnAdd.setEnabled(enabled && m_tfName.getText().length() > 0);
		if( null != m_btnDir) {
			this.m_btnDir.setEnabled(enabled);
		}
		m_listPanel.setEnabled(enabled);
	}

    protected boolean isWatsonServer(STSession session) {
		CommunityService commSvc = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		Login login = commSvc.getLogin();
		int serverVer = login.getServerVersion();
		// The major version is in the high 16 bits and the minor version in the low 16. Example:
		// 0x001E0019 gives major 30 and minor 25, so the result is true; 30.24 or 29.x give false.
		short major = (short)(serverVer >> 16);
		short minor = (short)(serverVer & 0xFFFF);
	
		if(major > 30)
		  return true;
		else
		  if(major == 30)   
		    if(minor >= 25) 
		      return true;

		// Older server version.
		return false;
	}

	public void itemStateChanged(ItemEvent ie) {
		// Changing the community updates the two labels and turns the Directory button off while
		// external is chosen and back on for the other choice.
		if(ie.getSource()==m_communityChoice) {
			if(m_communityChoice.getSelectedItem()==m_resourceFile.getString("CHOICE_EXTERNAL")){
				this.m_addToPrivacyLabel.setText(m_resourceFile.getString("LBL_ADD_TO_PRIVACY_LIST_EXTERNAL_USER"));
				this.m_userNameLbl.setText("Email");
				// m_btnDir may be null when the short panel is showing, because that panel has no
				// directory button, so it is checked before use.
				if (null != m_btnDir) {
					this.m_btnDir.setEnabled(false);
				}
				this.m_tfName.requestFocus();
			}
			else if(m_communityChoice.getSelectedItem()==m_resourceFile.getString("CHOICE_SAMETIME")){
				this.m_addToPrivacyLabel.setText(m_resourceFile.getString("LBL_ADD_TO_PRIVACY_LIST"));
				this.m_userNameLbl.setText(m_resourceFile.getString("LBL_NAME"));
				if (null != m_btnDir) {
					this.m_btnDir.setEnabled(true);
				}
				m_tfName.requestFocus();
			}
		}
	}
  	
    /**
     * Enter and the Add mnemonic call addClicked, Escape and the Close mnemonic dispose the
     * dialog, and the Directory mnemonic calls openDirectoryDialog whichever button panel is
     * showing.
     */
    private KeyHandler createKeyHandler()
    {
        Vector v = new Vector();
        
        v.addElement(new KeyAction(KeyEvent.VK_ENTER)
        {
            public void executeKeyMethod()
            {
        		AddDialog.this.addClicked();
            }
        });
        
        v.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
        {
            public void executeKeyMethod()
            {
        		AddDialog.this.dispose();
            }
        });
        
        v.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_ADD")))
        {
            public void executeKeyMethod()
            {
        		AddDialog.this.addClicked();
            }
        });
        
        v.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_DIRECTORY")))
        {
            public void executeKeyMethod()
            {
        		AddDialog.this.openDirectoryDialog();
            }
        });
        
        v.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_CLOSE")))
        {
            public void executeKeyMethod()
            {
        		AddDialog.this.dispose();
            }
        });
        
        return new KeyHandler(v);
    }    
}
