package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.directory.Directory;
import com.pelrara.sametime.directory.DirectoryEvent;
import com.pelrara.sametime.directory.DirectoryListener;
import com.pelrara.sametime.directory.DirectoryService;
import com.pelrara.sametime.directory.DirectoryServiceListener;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ImageButton;
import com.pelrara.sametime.guiutils.misc.STTextField;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ContentProvider;
import com.pelrara.sametime.guiutils.tree.McListView;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.ViewListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A panel that lets users search for and choose Directory
 * users or groups. The panel is configured to list users and groups, and
 * provides a keyword search. The panel also has controls for selecting a
 * Directory and scrolling through the search results. DirectoryService
 * provides the Directory access. 
 */
public class DirectoryPanel extends Panel implements ContentProvider {

	private boolean hasSelection;
	private LoginListener loginListener;
	private ViewListener viewListener;
	private DirectoryServiceListener directoryServiceListener;
	private DirectoryListener directoryListener;
	private TextListener textListener;
	private ActionListener actionListener;
	private UbqDialog dialog;
	private CommunityService communityService;
	private Vector listViewListeners;
	private Image userIcon, shortcutIcon;
	private short maxEntries = -1;
	Directory directory;
	private Directory[] directories;
	Integer requestId;
	private DirectoryService directoryService;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ColumnAttributes columnAttributes;
	private McListView listView;
	private DirectoryTreeView treeView;
	private DirectoryTreeModel treeModel;
	private String hintText = " ";

	private Button searchButton;
	STTextField searchField;
	Choice directoryChoice;
	private ResourceLoaderService resourceLoaderService;
	private STBundle bundle;
	private static String commonBundleName = "properties/commui";

	private int gap = 5;
	private static String bundleName = "properties/directoryui";

	protected void onDirectoriesReset(DirectoryEvent e) {
		// After a reset the directory list is fetched again; onDirectoriesQueried then rebuilds
		// the choice and opens the first entry.
		directoryService.queryAllDirectories();
	}
	
	protected void onEntriesQueryFailed(DirectoryEvent e) {
		Debug.println("DirectoryPanel.onEntriesQueryFailed Reason: " + e.getReason());
		showErrorDialog(bundle.getString("QUERY_ENTERIES_FAILED"));
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Event handler for onDirectoryOpened.
	 */
	protected void onDirectoryOpened(DirectoryEvent e) {
		// -1 means setMaxEntries was never called on this panel, so the directory keeps its own
		// limit.
		if (maxEntries > -1) {
			directory.setMaxEntries(maxEntries);
		}
		// Storing the id lets onEntriesQueried tell this first page from answers to earlier
		// requests.
		requestId = e.getDirectory().queryEntries(false);
	}

	/**
	 * Handles an action on a tree node: the paging marker nodes query the
	 * next or previous entries, any other node fires a double-click event.
	 */
	protected void onTreeNodeAction(TreeNode node) {
		if (node instanceof DirectoryTreeNode) {
			switch ( ((DirectoryTreeNode)node).getType() ) {
				// Type 2 moves forward (queryEntries(false)) and type 3 moves back
				// (queryEntries(true)), the same mapping the next and previous buttons use in
				// onButtonAction.
				case 2:
					requestId = directory.queryEntries(false);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					break;
				case 3:
					requestId = directory.queryEntries(true);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					break;
				default:
					fireListViewEvent(new DirectoryListViewEvent(this, 2, 
										((DirectoryTreeNode)node).getSTObject()));
			}
		}
	}

	/**
	 * Fire a directory list view event to all listeners.
	 *
	 * @param e list view event
	 */
	protected void fireListViewEvent(DirectoryListViewEvent e) {
		// Enumerates whatever Vector listViewListeners refers to right now; because add and remove
		// swap in a fresh copy, this loop sees a fixed snapshot without holding the lock.
		Enumeration enumeration = listViewListeners.elements();
		DirectoryListViewListener l;
		while(true) {
			if(!enumeration.hasMoreElements())
				break;
			l = (DirectoryListViewListener)enumeration.nextElement();
			switch(e.getId()) {
			case 1:
				l.selectionChanged(e);
				break;
			case 2:
				l.nodeDoubleClicked(e);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Create the event listeners for the DirectoryPanel class.
	 */
	protected void createListeners() {
		actionListener = new SearchActionListener(this);
		textListener = new SearchTextListener(this);
		directoryListener = new DirectoryListenerImpl(this);
		directoryServiceListener = new DirectoryServiceListenerImpl(this);
		viewListener = new ViewListenerImpl(this);
		loginListener = new LoginListenerImpl(this);
	}

	/**
	 * Enables or disables multiple selection in the list.
	 *
	 * @param flag true to enable multi-selection
	 */
	public void enableMultiSelection(boolean flag) {
		treeView.enableMultiSelection(flag);
	}

	/**
	 * Copy-on-write: a new Vector replaces the old one, so a fireListViewEvent loop already
	 * walking the old list is not disturbed by the removal.
	 */
	public synchronized void removeDirectoryListViewListener(DirectoryListViewListener l) {
		Vector vector = (Vector)listViewListeners.clone();
		vector.removeElement(l);
		listViewListeners = vector;
	}

	/**
	 * Sets the string for "Full Name" column header
	 */
	public CellData getColumnHeader(ColumnAttributes group) {
	
		return new CellData(bundle.getString("FULL_NAME"));
	}

	/** 
	 * Removes the listeners added when this component was first constructed.
	 */
	public void removeServiceListeners() {
		
		// Closes the open directory and detaches from it before the service listeners are removed;
		// skipped when nothing is open.
		if(directory != null) {
			directory.close();
			directory.removeDirectoryListener(directoryListener);
			directory = null;
		}
		communityService.removeLoginListener(loginListener);
		directoryService.removeDirectoryServiceListener(directoryServiceListener);
		listViewListeners.removeAllElements();
	}

	protected void buildLayout() {
		//Top-right panel
		Label directoryLabel = new Label(bundle.getString("ADDRESS_BOOK"));
		directoryChoice = new Choice();
		directoryChoice.addItemListener( new DirectoryChoiceListener(this));

		//Bottom-left panel
		Label searchLabel = new Label(bundle.getString("SEARCH_FOR_PERSON_OR_GROUP"));

		searchField = new STTextField();
		searchField.setBackground(SystemColor.window);
		searchField.addActionListener( actionListener );
		searchField.addTextListener( textListener );

		String label = bundle.getString("SEARCH");	
		ButtonsPanel buttonPanel = new ButtonsPanel(new String[] {label}, actionListener);
		searchButton = buttonPanel.getButton(label);

		Image nextImage =  resourceLoaderService.getImage("images/BtnNext.gif");
		Image disImage = resourceLoaderService.getImage("images/BtnNextD.gif");
		Image pressImage = resourceLoaderService.getImage("images/BtnNextPressed.gif");

		nextButton = new ImageButton(nextImage,
		 						disImage,
								pressImage,
								nextImage,
								"");
		nextButton.addActionListener( actionListener );
		nextButton.setEnabled(false);

		Image prevImage =  resourceLoaderService.getImage("images/BtnPrev.gif");
		Image disImage1 = resourceLoaderService.getImage("images/BtnPrevD.gif");
		Image pressImage1 = resourceLoaderService.getImage("images/BtnPrevPressed.gif");

		prevButton = new ImageButton(prevImage,
								disImage1,
								pressImage1,
								prevImage,
								"");
		prevButton.setEnabled(false);
		prevButton.addActionListener( actionListener );

		//Set up grid bag
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		setLayout(gridbag);

		//Add top-right panel
		Panel panelTopRight = new Panel( new BorderLayout());
		panelTopRight.add("North", directoryLabel);
		panelTopRight.add("Center", directoryChoice);
		panelTopRight.add("South", new Panel());
		add(panelTopRight );
		gridbag.setConstraints(panelTopRight, c);

		//Add bottom-left panel
		Panel panelbottomLeft = new Panel( new BorderLayout() );
		((BorderLayout)panelbottomLeft.getLayout()).setHgap(gap);
		panelbottomLeft.add("North", searchLabel);
		panelbottomLeft.add("Center", searchField);
		panelbottomLeft.add("East", buttonPanel);
		add(panelbottomLeft);
		gridbag.setConstraints(panelbottomLeft, c);

		//Add paging buttons
		GridBagConstraints c1 = new GridBagConstraints();
		c1.anchor = GridBagConstraints.WEST;
		c1.fill = GridBagConstraints.NONE;
		c1.weightx = 1.0;
		c1.insets = new Insets(gap, 0, gap, 0);
		add(prevButton);
		gridbag.setConstraints(prevButton, c1);

		c1.anchor = GridBagConstraints.EAST;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		add(nextButton);
		gridbag.setConstraints(nextButton, c1);

		//Add MC List View
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.insets = new Insets(0, 0, 3*gap, 0);
		add(listView);
		gridbag.setConstraints(listView, c);

		c.insets = new Insets(0, 0, 0, 0);
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
	}

	protected void updateSelection(Vector selection) {
		Vector v = new Vector();
		Enumeration e = selection.elements();
		while(e.hasMoreElements()) {
			DirectoryTreeNode n = (DirectoryTreeNode)e.nextElement();
			// Only nodes of type 0 (user) or 1 (group) carry a directory entry; paging nodes of
			// other types are left out of the selection.
			if ( n.getType() == 0 ||
					n.getType() == 1){
				v.addElement(n.getSTObject());
			}
		}
		/*
		 * Fire a list view event if the selection holds user or group
		 * entries, or if the previous selection held some.
		 */

		if ( v.size() > 0 || hasSelection ) {
			fireListViewEvent(new DirectoryListViewEvent(this, 1, v));
		}

		// Records the outcome for the next call; it starts as true in the constructor so the first
		// empty selection is still reported.
		hasSelection = v.size() > 0;
	}

	protected void  showErrorDialog(String message) {
		if (dialog == null) createDialog();

		String title = bundle.getString("ERROR_DIALOG_TITLE");
		String[] buttons = {bundle.getString("BTN_LBL_OK")};

		dialog.resetDialog( title, message, buttons, false, "");
		dialog.setVisible(true);
	}
	
	/**
	 * Set the maximum number of entries allowed for directory queries.
	 * @param maxEntries number of entries allowed.
	 */
	public void setMaxEntries(short maxEntries) {
		this.maxEntries = maxEntries;
		// Skipped if no directory is open yet; the stored value is still
		// applied again in onDirectoryOpened.
		if (directory != null) {
			directory.setMaxEntries(this.maxEntries);
		}
	}

	/**
	 * Get a list of selected entries(STUser, STGroup) from this panel.
	 *
	 * @return a Vector which holds the selected Directory entries
	 */
	public Vector getSelectedEntries(){
		Vector selectedNodes = treeView.getSelectedNodes();
		Vector entries = new Vector();
	
		Enumeration enumeration = selectedNodes.elements();
		DirectoryTreeNode node;
	
		while ((enumeration.hasMoreElements())){
			node = (DirectoryTreeNode)enumeration.nextElement();
			if (node.getType() == 1) {
				entries.addElement((STGroup)node.getSTObject());
			}
			else if (node.getType() == 0) {
				entries.addElement((STUser)node.getSTObject());
			}
		}
		return entries;
	}

	public void addNotify() {
		super.addNotify();
		// The dialog is made after the peer exists, because only then can the ancestor walk in
		// createDialog reach the enclosing Frame.
		if (dialog == null) createDialog();
	}

	protected void onAllDirectoriesQueryFailed(DirectoryEvent e) {
		setCursor(Cursor.getDefaultCursor());
		setControlsEnabled(false);
		Debug.println("DirectoryPanel.onAllDirectoriesQueriedFailed Reason:" + e.getReason());
		showErrorDialog(bundle.getString("QUERY_ALL_FAILED"));
	}

	/**
	 * Construct a DirectoryPanel.
	 *
	 * @param session the session that provides the directory, resource loader
	 *  and community services
	 */

	public DirectoryPanel(STSession session){
		this(session, bundleName);
	}
	
	public DirectoryPanel(STSession session, String bundleName) {
		listViewListeners = new Vector();
		hasSelection = true;
		createListeners();
		directoryService = (DirectoryService)session.getCompApi("com.pelrara.sametime.directory.DirectoryComp");
		directoryService.addDirectoryServiceListener(directoryServiceListener);
		resourceLoaderService = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		bundle = resourceLoaderService.getBundle(bundleName);
		communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		shortcutIcon = resourceLoaderService.getImage("images/shortcut.gif");
		userIcon = resourceLoaderService.getImage("images/user.gif");	

		treeModel = new DirectoryTreeModel();
		//by default, we give a sort-off status
		treeModel.sortOnOff (false);
		listView = new McListView (true, null, null);
		treeView = new DirectoryTreeView(listView, treeModel, session);
		treeView.setMinNameWidth(bundle.getInt("SHORT_NAME_MIN_WIDTH"));
		listView.setTreeView(treeView);
		columnAttributes = new ColumnAttributes(null, 1, this, bundle.getInt("FULL_NAME_DEFAULT_WIDTH"));
		listView.addColumn (1, columnAttributes);
		CellData cd = new CellData(bundle.getString("SHORT_NAME"));
		listView.getTitleView().setNameColData(cd);			

		buildLayout();

		treeModel.addTreeModelListener (treeView);
		treeView.addViewListener (viewListener);
		//Hook in to CommunityEvents
		synchronized (this) {
			if (communityService.isLoggedIn()){
				directoryService.queryAllDirectories();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			communityService.addLoginListener(loginListener);			
		}
	
	}	

	protected void onOpenFailed(DirectoryEvent e) {
	
		Debug.println("DirectoryPanel.onOpenFailed Reason:" + e.getReason());
		setCursor(Cursor.getDefaultCursor());
		showErrorDialog(bundle.getString("OPEN_DIR_FAILED"));
	}
	
	/**
	 * The array to get shortcut key.
	 *
	 * @return an array where all the accelerator keys operated on accessibility
	 */
	public Enumeration getActionKeys() {
	
		ResourceBundle bundle = resourceLoaderService.getBundle (commonBundleName);
		Vector mnemonic = new Vector();
		mnemonic.addElement (new DropDownDirectoryKeyAction (this,
			KeyAction.getKeyCodeByString (bundle.getString("MN_DROP_DOWN_DIRECTORY")))
		);
		mnemonic.addElement (new SearchTextKeyAction (this, 
			KeyAction.getKeyCodeByString (bundle.getString("MN_TEXT_SEARCH_ITEM")))
		);
	
		mnemonic.addElement (new SearchButtonKeyAction (this, 
			KeyAction.getKeyCodeByString (bundle.getString("MN_BTN_SEARCH")))
		);
	
		return mnemonic.elements();
	}

	protected void onServiceFailure(DirectoryEvent e) {

		setCursor(Cursor.getDefaultCursor());
		setControlsEnabled(false);
		String localString;
		// This one reason code gets the not-authorized message; every other failure reason shows
		// the general service-unavailable text.
		if(e.getReason() == -2147483645) {
			localString = bundle.getString("NOT_AUTHORIZED");
		}
		else {
			localString = bundle.getString("SERVICE_NOT_AVAILABLE");
		}
		showErrorDialog(localString);
	}

	/** 
	 * When the Panel is removed from its parent, the dialog is released
	 * and the open directory is closed.
	 */
	public void removeNotify() {
		if (dialog != null) {
			dialog = null;
		}
		if ( directory != null ) {
			directory.close();
			directory = null;
		}
		super.removeNotify();	
	}

	/**
	 * Enables the search button only when the search text is not blank.
	 */
	protected void onSearchTextChanged(TextEvent e) {
		// Text made only of blanks counts as empty, which matches the check in onButtonAction
		// before searching.
		boolean enabled = (searchField.getText().trim().length() > 0);
		searchButton.setEnabled(enabled);
	}

	protected synchronized void createDialog() {
	
		Frame parent;
		Component c = getParent();
	
		// Falls back to a new hidden Frame when no Frame is among the ancestors, e.g. before the
		// panel has been added to a window.
		parent = new Frame();
		while(c != null) {
			if (c instanceof Frame) {
				parent = (Frame)c;
				break;
			}
			c = c.getParent();
		}
		Debug.println(4, "UbqDialog Parent: " + parent);
		dialog = new UbqDialog(parent);
	}

	/**
	 * Copy-on-write like removeDirectoryListViewListener; a listener added while an event is being
	 * fired first receives the next event.
	 */
	public synchronized void addDirectoryListViewListener(DirectoryListViewListener l) {
		Vector vector = (Vector)listViewListeners.clone();
		vector.addElement(l);
		listViewListeners = vector;
	}

	/**
	 * Event handler for onDirectoriesQueried.
	 */
	protected void onDirectoriesQueried(DirectoryEvent e) {
		setControlsEnabled(true); 
		
		setCursor(Cursor.getDefaultCursor());
		
		// Choice item i and directories[i] keep the same order; onDirectorySelected depends on
		// this to match a title back to its directory.
		Directory ad [] = e.getDirectories();
	
		directoryChoice.removeAll(); //remove all items from the combobox
		treeModel.resetTree(); //remove nodes in the tree
	
		for(int i = 0; i < ad.length; i ++) {
			directoryChoice.addItem(ad[i].getTitle());
		}
		directories = ad;
	
		//Automatically open the first directory
		if(ad.length > 0) {
			// The first directory is opened at once; its entries arrive later through
			// onDirectoryOpened and onEntriesQueried.
			directory = directories[0];
			directory.addDirectoryListener(directoryListener);
			directory.open();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Event handler for onButtonAction.
	 */
	protected void onButtonAction(ActionEvent e) {
	
		if ( ( e.getSource() == searchButton || e.getSource() == searchField )) {
			// A blank search, or one with no directory open, does nothing at all: no query is
			// sent and the cursor is left as it is.
			if (searchField.getText().trim().length() > 0 && directory != null) {
				requestId = directory.queryEntries(searchField.getText());
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		}
		if( e.getSource() == nextButton ){
			requestId = directory.queryEntries(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		if( e.getSource() == prevButton ){
			requestId = directory.queryEntries(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		}
	}

	public CellData getEmptyContent (ColumnAttributes group){
		return(null);
	}

	protected synchronized void onLoggedIn(LoginEvent e) {
		//query the directories again for the new connection
		directoryService.queryAllDirectories();
		setEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	protected void onDirectorySelected(ItemEvent e) {
		String name = (String)e.getItem();
		// Matching is by title, so when two directories share a title the first one always wins.
		for(int i = 0; i < directories.length; i++) {
			if(directories[i].getTitle().equals(name)) {
				// The listener is removed before close so that events from the old directory stop
				// reaching this panel.
				if (directory != null) {
					directory.removeDirectoryListener(directoryListener);
					directory.close();
				}
				directory = directories[i];
				directory.addDirectoryListener(directoryListener);
				directory.open();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				break;
			}
		}
	}

	protected void updateHintText(STObject[] list) {
		if (list.length > 0) {
			String firstEntry, lastEntry;
			if(list[0] instanceof STUser)
				firstEntry = ((STUser)list[0]).getDisplayName();
			else
				firstEntry = list[0].getName();
			if(list[list.length-1] instanceof STUser)
				lastEntry = ((STUser)list[list.length-1]).getDisplayName();
			else
				lastEntry = list[list.length-1].getName();
		
			// Only the first word of each name is kept; for example "Ann Lee" through "Tom Ray"
			// gives "Ann <SEPERATOR> Tom".
			BreakIterator boundary = BreakIterator.getWordInstance();
			//trim the extra words and keep only the first word
			boundary.setText(firstEntry);
			firstEntry = firstEntry.substring(0, boundary.next());
			boundary.setText(lastEntry);
			lastEntry = lastEntry.substring(0, boundary.next());
		
			hintText = firstEntry + " " + bundle.getString("SEPERATOR") + " " + lastEntry; 
		}
		else {
			// A single space, not an empty string, so the hint area keeps a normal text height.
			hintText = " ";
		}
	}

	protected synchronized void onLoggedOut(LoginEvent e) {
		setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Event handler for onEntriesQueried.
	 */
	protected void onEntriesQueried(DirectoryEvent e) {
		//ignore the events from previously opened directory to prevent any duplication from
		//coming in.
		if(!e.getRequestId().equals(requestId)) {
			return;
		}
	
		treeModel.resetTree();

		Vector elemArray = new Vector();
   	Vector dataVector = new Vector();
      dataVector.addElement (new CellData(""));

		STObject[] list = e.getEntries();
		for(int i = 0; i < list.length; i++) {
			if(list[i] instanceof STGroup) {
				elemArray.addElement(new DirectoryTreeNode(
												(STGroup)list[i], 
												list[i].getName(), 
												shortcutIcon, 
												null,
               					dataVector,
												(short) 1));
			}
			else{
				Vector vector = new Vector();
				vector.addElement(new CellData(list[i].getName()));
				elemArray.addElement(new DirectoryTreeNode(
												(STUser)list[i], 
												((STUser)list[i]).getNickName(), 
												userIcon, 
												null,
												vector,
												(short) 0));
			}
		}
		// The at-end and at-start flags go to the model as well as to the paging buttons below, so
		// that both the list and the buttons show the same paging limits.
		treeModel.insertNodes(elemArray, e.isAtEnd(), e.isAtStart());
		updateHintText(list);
		// setControlsEnabled(true) turns both paging buttons on, so the two lines after it must
		// follow it to set them back from the result's bounds.
		setControlsEnabled(true); 
		nextButton.setEnabled(!e.isAtEnd());
		prevButton.setEnabled(!e.isAtStart());
		repaint();
		setCursor(Cursor.getDefaultCursor());
	}

	public CellData getContent(ColumnAttributes group, Hashtable data) {
		return null;
	}

	/**
	 * Paint the DirectoryPanel.
	 *
	 * @param g the graphics for the panel.
	 */

	public void paint(Graphics g) {
		super.paint(g);
	
		int dif = 10;
		Rectangle prevRect = prevButton.getBounds();
		Rectangle nextRect = nextButton.getBounds();
		// The hint box lies between the buttons with a 10-pixel margin on each side; e.g. prev at
		// x=0, width 20 and next at x=200 give x=30, w=160.
		int x = prevRect.x+ prevRect.width+dif;
		int y = prevRect.y;
		int w = nextRect.x - x - dif;
		int h = prevRect.height;

		// Gray on the top and left and white on the bottom and right makes the box look sunken.
		g.setColor(Color.gray);
		g.drawLine(x, y, x+ w - 1, y);
		g.drawLine(x, y, x, y + h - 1);

		g.setColor(Color.white);

		g.drawLine(x+ w - 1, y, x+ w - 1, y + h - 1);
		g.drawLine(x, y+ h - 1, x+ w - 1, y + h - 1);
		//draw string
		Font f = getFont();
		g.setFont(f);
		int sw = getFontMetrics(f).stringWidth(hintText);

		//shorten the hint text until it fits between the buttons
		while (sw > w && hintText.length() > 0){
			hintText = hintText.substring ( 0, hintText.length() -1 );			
			sw = getFontMetrics(f).stringWidth(hintText);
		}
	
		// Centers the text; if even the empty string is wider than w, this value comes out
		// negative.
		int gap = (w-sw)/2;
	
		g.setColor(Color.black); 
		g.drawString(hintText, x + gap, y + getFontMetrics(f).getHeight());
	}

	/**
	 * Set the following components (directoryChoice, treeView, nextButton, prevButton,
	 * searchField, searchButton) enabled or disabled on the panel.
	 */
	protected void setControlsEnabled(boolean enabled) {
		directoryChoice.setEnabled(enabled);
		treeView.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		prevButton.setEnabled(enabled);
		searchField.setEnabled(enabled);
		// The search button also needs a directory selected in directoryChoice;
		// onSearchTextChanged may later turn it on from the text alone.
		searchButton.setEnabled(enabled & (directoryChoice.getSelectedItem() != null));
	
		//report an empty selection when the controls are disabled
		if (enabled == false) {
			fireListViewEvent(new DirectoryListViewEvent(this, 1, new Vector()));
		}
	}
}
