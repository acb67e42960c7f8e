/*
 * Builds an AWT panel for browsing address-book directories: a drop-down picks a directory, a text
 * field searches it, previous/next controls page through results, and a multi-column list shows
 * people and groups. On login, or at once if already logged in, it asks the directory service for
 * all directories. allDirectoriesQueried fills the drop-down and opens the first directory,
 * directoryOpened asks for the first page, and entriesQueried rebuilds the list when the answer
 * matches m_request. m_openDir, m_request and m_chunkSize are the state these callbacks share.
 * Selection changes and double-clicks on people or groups are passed on to registered
 * DirectoryListViewListeners as events with id 1 or 2.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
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
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Also serves as the ContentProvider of the second list column, which takes only its header from
 * here.
 */
public class DirectoryPanel extends Panel implements ContentProvider {

	/**
	 * Used as the horizontal gap in the search row, as the vertical space around the paging
	 * buttons and, tripled to 15 pixels, below the list.
	 */
	private int PADDING = 5;
	private static String BUNDLE_FILE_NAME = "properties/directoryui";
	private static String COMM_BUNDLE_FILE_NAME = "properties/commui";
	private STBundle m_res;
	private ResourceLoaderService m_resService;
	private Choice m_dirsTitles;
	private STTextField m_tfSearch;
	private Button m_searchBtn;
	/**
	 * Text painted between the paging buttons. paint shortens it in place to fit, so a trimmed
	 * label stays trimmed until updateStartEndLabel sets a new one.
	 */
	private String m_lastFirstNames = " ";
	private DirectoryListModel m_listModel;
	private DirectoryListView m_listView;
    private McListView m_mcListView;
	private ColumnAttributes m_fullNameColumn;
	private ImageButton m_nextBtn;
	private ImageButton m_prevBtn;

	private DirectoryService m_dirService;

	/**
	 * Id of the latest entry query; entriesQueried drops any answer whose request id differs.
	 */
	private Integer m_request;
	/**
	 * Filled in the same loop as the drop-down, so its order matches the drop-down items.
	 */
	private Directory[] m_dirs;

	private Directory m_openDir;
	/**
	 * -1 means no page size was set; directoryOpened applies the size only when it is above -1.
	 */
	private short m_chunkSize = -1;
	private Image m_groupImage;
	private Image m_userImage;
	/**
	 * Copy-on-write: add and remove replace the vector with a changed clone, so an enumeration in
	 * sendEvent keeps walking the old vector.
	 */
	private Vector m_listeners = new Vector();

	private CommunityService m_comm;
	private UbqDialog m_ubqDialog;
	private ActionListener m_actionListener;
	private TextListener m_textListener;
	private DirectoryListener m_directoryListener;
	private DirectoryServiceListener m_directorySrvListener;
	private ViewListener m_viewListener;
	private LoginListener m_loginListener;
	/**
	 * selectionChanged sends an empty selection only while this is false, and afterwards stores
	 * whether the new selection held no person or group.
	 */
	private boolean m_selectionEmpty = true;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.directoryui");

	public DirectoryPanel(STSession session) {
		// Uses the default directoryui bundle.
		this(session, BUNDLE_FILE_NAME);
	}

	public DirectoryPanel(STSession session, String resBundleFile) {
		// Must run first: the service and login registrations below pass these listener objects,
		// which would still be null otherwise.
		createListeners();
		m_dirService = (DirectoryService) session.getCompApi("com.pelrara.sametime.directory.DirectoryComp");
		m_dirService.addDirectoryServiceListener(m_directorySrvListener);
		m_resService = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		m_res = m_resService.getBundle(resBundleFile);
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_groupImage = m_resService.getImage("images/shortcut.gif");
		m_userImage = m_resService.getImage("images/user.gif");

		m_listModel = new DirectoryListModel();
		m_listModel.sortOnOff(false);
		m_mcListView = new McListView(true, null, null);
		m_listView = new DirectoryListView(m_mcListView, m_listModel, session);
		m_listView.setMinNameWidth(m_res.getInt("SHORT_NAME_MIN_WIDTH"));
		// Assign a new tree view delegate to the multi-column list view.
		m_mcListView.setTreeView(m_listView);

		// Column index 1 takes its header from this panel through getColumnHeader, and its width
		// from the bundle.
		m_fullNameColumn = new ColumnAttributes(
			null,
			1,
			this,
			m_res.getInt("FULL_NAME_DEFAULT_WIDTH"));
		m_mcListView.addColumn(1, m_fullNameColumn);

		CellData data = new CellData(m_res.getString("SHORT_NAME"));
		m_mcListView.getTitleView().setNameColData(data);
		initializeUI();

		m_listModel.addTreeModelListener(m_listView);
		m_listView.addViewListener(m_viewListener);

		// loggedIn and loggedOut lock the same object, so they cannot run until the login check,
		// the first query and the listener registration have all finished.
		synchronized(this) {
			if (m_comm.isLoggedIn()) {
				m_dirService.queryAllDirectories();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			m_comm.addLoginListener(m_loginListener);
		}
	}

	/**
	 * Nodes of type 1 are returned as STGroup and nodes of type 0 as STUser; paging nodes and
	 * other types are skipped. With nothing selected the result is an empty vector.
	 */
	public Vector getSelectedEntries() {
		Vector nodes = m_listView.getSelectedNodes();
		Vector selectedEntries = new Vector();
		Enumeration elems = nodes.elements();

		while (elems.hasMoreElements()) {
			DirectoryNode node = (DirectoryNode) elems.nextElement();
			// node type 1 is a group, 0 is a person
			if (node.getType() == 1) {
				selectedEntries.addElement((STGroup) node.getSTObject());
			} else if (node.getType() == 0) {
				selectedEntries.addElement((STUser)node.getSTObject());
			}
		}
		return selectedEntries;
	}

	/**
	 * A GridBag layout with four rows: the directory chooser, the search row, the paging buttons,
	 * and the list, which takes all extra height.
	 */
	protected void initializeUI() {
		Label directoryL = new Label(m_res.getString("ADDRESS_BOOK"));
		m_dirsTitles = new Choice();
		// Picking an item opens that directory through itemStateChanged.
		m_dirsTitles.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				DirectoryPanel.this.itemStateChanged(e);
			}
		});

		Label searchStringL = new Label(m_res.getString("SEARCH_FOR_PERSON_OR_GROUP"));
		m_tfSearch = new STTextField();
		m_tfSearch.setBackground(SystemColor.window);
		m_tfSearch.addActionListener(m_actionListener);
		m_tfSearch.addTextListener(m_textListener);

		String searchButtonLabel = m_res.getString("SEARCH");
		String[] buttons = new String[1];
		buttons[0] = searchButtonLabel;
		ButtonsPanel searchButtonP = new ButtonsPanel(buttons, m_actionListener);
		// The button is looked up by its label so its enabled state can be switched later.
		m_searchBtn = searchButtonP.getButton(searchButtonLabel);

		Image nextImage = m_resService.getImage("images/BtnNext.gif");
		Image nextDisabledImage = m_resService.getImage("images/BtnNextD.gif");
		Image nextPressedImage = m_resService.getImage("images/BtnNextPressed.gif");
		m_nextBtn = new ImageButton(nextImage, nextDisabledImage, nextPressedImage, nextImage, "");
		m_nextBtn.addActionListener(m_actionListener);
		// Both paging buttons start disabled; entriesQueried enables each from the isAtEnd and
		// isAtStart flags of the result.
		m_nextBtn.setEnabled(false);

		Image prevImage = m_resService.getImage("images/BtnPrev.gif");
		Image prevDisabledImage = m_resService.getImage("images/BtnPrevD.gif");
		Image prevPressedImage = m_resService.getImage("images/BtnPrevPressed.gif");
		m_prevBtn = new ImageButton(prevImage, prevDisabledImage, prevPressedImage, prevImage, "");
		m_prevBtn.setEnabled(false);
		m_prevBtn.addActionListener(m_actionListener);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		this.setLayout(gbl);

		Panel directoryP= new Panel(new BorderLayout());
		directoryP.add("North", directoryL);
		directoryP.add("Center", m_dirsTitles);
		directoryP.add("South", new Panel());
		this.add(directoryP);
		gbl.setConstraints(directoryP, gbc);

		Panel searchP= new Panel(new BorderLayout());
		((BorderLayout)searchP.getLayout()).setHgap(PADDING);
		searchP.add("North", searchStringL);
		searchP.add("Center", m_tfSearch);
		searchP.add("East", searchButtonP);
		this.add(searchP);
		gbl.setConstraints(searchP, gbc);

		// Each button has weightx 1, so the previous button sits at the west end and the next
		// button at the east end. The gap between them is where paint draws the range label.
		// REMAINDER on the next button ends the row.
		GridBagConstraints prevNextConstr = new GridBagConstraints();
		prevNextConstr.anchor = GridBagConstraints.WEST;
		prevNextConstr.fill = GridBagConstraints.NONE;
		prevNextConstr.weightx = 1;
		prevNextConstr.insets = new Insets(PADDING, 0, PADDING, 0);
		this.add(m_prevBtn);
		gbl.setConstraints(m_prevBtn, prevNextConstr);
		prevNextConstr.anchor = GridBagConstraints.EAST;
		prevNextConstr.gridwidth = GridBagConstraints.REMAINDER;
		this.add(m_nextBtn);
		gbl.setConstraints(m_nextBtn, prevNextConstr);

		// weighty 1 makes the list take the height the other rows leave.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 3*PADDING, 0);
		this.add(m_mcListView);
		gbl.setConstraints(m_mcListView, gbc);
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	}

	/*
	 * Release all resources for GC
	 */
	public void cleanup() {
		// Disposes the error dialog and closes the open directory. Service and login listeners
		// stay registered; removeServiceListeners detaches them.
		if (null != m_ubqDialog) {
			m_ubqDialog.dispose();
			m_ubqDialog = null;
		}
		if (null != m_openDir) {
			m_openDir.close();
			m_openDir = null;
		}
	}

	protected void enableSubComponents(boolean enable) {
		m_dirsTitles.setEnabled(enable);
		m_listView.setEnabled(enable);
		m_nextBtn.setEnabled(enable);
		m_prevBtn.setEnabled(enable);
		m_tfSearch.setEnabled(enable);
		// The search button also needs a selected item in the drop-down, which AWT reports as null
		// only while the Choice is empty.
		boolean searchBtnState = enable & (m_dirsTitles.getSelectedItem() != null);
		m_searchBtn.setEnabled(searchBtnState);
		// Disabling also sends an empty selection event (id 1), so listeners drop any selection
		// they still hold.
		if (!enable) sendEvent(new DirectoryListViewEvent(this, 1, new Vector()));
	}

	public synchronized void addDirectoryListViewListener(DirectoryListViewListener tvl) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(tvl);
		m_listeners = v;		
	}

	public synchronized void removeDirectoryListViewListener(DirectoryListViewListener tvl) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(tvl);
		m_listeners = v;
	}

	protected void sendEvent(DirectoryListViewEvent evt) {
		// Reads the current listener vector once. Events with an id other than 1 or 2 reach no
		// listener.
		Enumeration listeners = m_listeners.elements();
		while (listeners.hasMoreElements()) {
			DirectoryListViewListener listener = (DirectoryListViewListener) listeners.nextElement();
			// event id 1 is a selection change, 2 is a double click
			switch (evt.getId()) {
				case 1:
					listener.selectionChanged(evt);
					break;
				case 2:
					listener.nodeDoubleClicked(evt);
					break;
			}
		}
	}

	public void paint(Graphics g) {
		// Paints a sunken frame in the gap between the paging buttons, 10 pixels in from each. For
		// example, a previous button at x 0 with width 20 and a next button at x 200 give x 30 and
		// w 160.
		super.paint(g);
		// manually painting between the two buttons
		int padding = 10; //pixels
		Rectangle prevBtnRect = m_prevBtn.getBounds();
		Rectangle nextBtnRect = m_nextBtn.getBounds();
		int x = prevBtnRect.x + prevBtnRect.width + padding;
		int y = prevBtnRect.y;
		int w = nextBtnRect.x - x - padding;
		int h = prevBtnRect.height;
		g.setColor(Color.gray);
		g.drawLine(x, y, x+w-1, y);
		g.drawLine(x, y, x, y+h-1);
		g.setColor(Color.white);
		g.drawLine(x+w-1, y, x+w-1, y + h - 1);
		g.drawLine(x, y+h-1, x+w-1, y + h-1);
		Font f = getFont();
		g.setFont(f);
		FontMetrics fm = getFontMetrics(f);
		int strWidth = fm.stringWidth(m_lastFirstNames);
		// Text is drawn only when the gap has room. Characters are cut from the end until the text
		// fits, always keeping at least one, and it is then centred: w 160 and text width 100 give
		// strX 30. The baseline sits one font height below the frame top.
		if (w > 0) {
			while ((strWidth > w) && (m_lastFirstNames.length() > 1)) {
				m_lastFirstNames = m_lastFirstNames.substring(0, m_lastFirstNames.length() -1);
				fm = getFontMetrics(f);
				strWidth = fm.stringWidth(m_lastFirstNames);
			}
			int strX = (w-strWidth)/2;
			g.setColor(Color.black);
			g.drawString(m_lastFirstNames, x+strX, y + fm.getHeight());
		}
	}

	/**
	 * Searching needs non-blank text, but the untrimmed text is sent. Each query replaces
	 * m_request, so answers to earlier requests are ignored. All three requests need a directory
	 * to be open; a search without one is ignored.
	 */
	protected void actionPerformed(ActionEvent e) {
		// The search needs a non-blank field and an open directory. The cursor waits until
		// entriesQueried or entriesQueryFailed resets it.
		if ((e.getSource() == m_searchBtn ||
			e.getSource() == m_tfSearch) &&
			(m_tfSearch.getText().trim().length() > 0 ) && (m_openDir != null)) {
			m_request = m_openDir.queryEntries(m_tfSearch.getText());
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		// false asks for the next page and true for the previous one, the same as the paging nodes
		// in nodeDoubleClicked.
		if (e.getSource() == m_nextBtn) {
			m_request = m_openDir.queryEntries(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		if (e.getSource() == m_prevBtn) {
			m_request = m_openDir.queryEntries(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Forwards only people and groups. For example, selecting only a paging node after an empty
	 * selection sends nothing. Doing the same after a person was selected sends one empty event,
	 * so listeners clear the old person.
	 */
	protected void selectionChanged(Vector selNodes) {
		Vector ret = new Vector();
		Enumeration nodes = selNodes.elements();
		while (nodes.hasMoreElements()) {
			DirectoryNode node = (DirectoryNode)nodes.nextElement();
			// only groups (1) and persons (0) are reported
			if ((node.getType() == 1) ||
				(node.getType() == 0)) {
				ret.addElement(node.getSTObject());
			}
		}
		if (ret.size() > 0 || !m_selectionEmpty){
			sendEvent(new DirectoryListViewEvent(this,
				1, ret));
		}
		m_selectionEmpty = (ret.size() == 0);
	}

	protected void nodeDoubleClicked(TreeNode node) {
		// Types 2 and 3 fetch pages exactly as the paging buttons do. Any other type, people and
		// groups included, is sent as event id 2 with that node's single STObject.
		if (node instanceof DirectoryNode) {
			switch (((DirectoryNode)node).getType()) {
				case 2: // next page
					m_request = m_openDir.queryEntries(false);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					break;
				case 3: // previous page
					m_request = m_openDir.queryEntries(true);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					break;
				default:
					sendEvent(new DirectoryListViewEvent(this,
						2,
						((DirectoryNode)node).getSTObject()));
					break;
			}
		}
	}

	/**
	 * Finds the directory by title, and the first match wins. The old directory's listener is
	 * removed before it is closed, so the panel stops getting its events. The new directory's open
	 * result then arrives in directoryOpened or directoryOpenFailed.
	 */
	protected void itemStateChanged(ItemEvent e) {
		String selectedItem = (String)e.getItem();
		for (int i = 0; i < m_dirs.length; i++) {
			if (m_dirs[i].getTitle().equals(selectedItem)) {
				if (m_openDir != null) {
					m_openDir.removeDirectoryListener(m_directoryListener);
					m_openDir.close();
				}
				m_openDir = m_dirs[i];
				m_openDir.addDirectoryListener(m_directoryListener);
				m_openDir.open();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				break;
			}
		}
	}

	protected void allDirectoriesQueried(DirectoryEvent e){
		// Clears the drop-down and the list, then refills the drop-down in the order the service
		// returned the directories.
		enableSubComponents(true);
		setCursor(Cursor.getDefaultCursor());
		Directory[] dirs = e.getDirectories();
		m_dirsTitles.removeAll();
		m_listModel.resetTree();

		for (int i = 0; i < dirs.length; i++) {
			m_dirsTitles.addItem(dirs[i].getTitle());
		}
		m_dirs = dirs;

		if (dirs.length > 0) {
			// AWT Choice selects its first added item, so opening m_dirs[0] matches what the
			// drop-down shows. With no directories nothing is opened.
			m_openDir = m_dirs[0]; // open first directory by default
			m_openDir.addDirectoryListener(m_directoryListener);
			m_openDir.open();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Disables the controls, logs the reason at FINER and shows an error dialog.
	 */
	protected void allDirectoriesQueryFailed(DirectoryEvent e) {
		setCursor(Cursor.getDefaultCursor());
		enableSubComponents(false);
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(),
			"allDirectoriesQueryFailed", "DirectoryPanel.onAllDirectoriesQueriedFailed Reason:" +
				e.getReason());
		}
		displayErrorMessage(m_res.getString("QUERY_ALL_FAILED"));
	}

	/**
	 * Queries again; the answer arrives in allDirectoriesQueried or allDirectoriesQueryFailed.
	 */
	protected void serviceAvailable(DirectoryEvent e) {
		m_dirService.queryAllDirectories();
	}

	/**
	 * Disables the controls and shows the not-authorized text for that reason code, or the general
	 * not-available text for any other code.
	 */
	protected void serviceUnavailable(DirectoryEvent e) {
		setCursor(Cursor.getDefaultCursor());
		enableSubComponents(false);
		String errorMessage = null;
		// reason code for "not authorized"
		if (e.getReason() == -2147483645) {
			errorMessage = m_res.getString("NOT_AUTHORIZED");
		} else {
			errorMessage =	m_res.getString("SERVICE_NOT_AVAILABLE");
		}
		displayErrorMessage(errorMessage);
	}

	/**
	 * The stored page size is applied before the first query, so the first page already has that
	 * size. queryEntries(false) fetches the first page, and its id becomes m_request.
	 */
	protected void directoryOpened(DirectoryEvent e) {
		if (m_chunkSize > -1) {
			m_openDir.setMaxEntries(m_chunkSize);
		}
		m_request = e.getDirectory().queryEntries(false);
	}

	protected void directoryOpenFailed(DirectoryEvent e) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(),
			"directoryOpenFailed", "DirectoryPanel.onOpenFailed Reason:" +
				e.getReason());
		}
		setCursor(Cursor.getDefaultCursor());
		displayErrorMessage(m_res.getString("OPEN_DIR_FAILED"));
	}

	/**
	 * Answers to any request other than the latest are ignored. Each group node gets its name as
	 * label and shares a single column vector holding one empty cell. Each person node gets the
	 * nickname as label and the full name as second-column data. Type 1 marks groups, type 0
	 * people, and every entry that is not an STGroup is cast to STUser.
	 */
	protected void entriesQueried(DirectoryEvent e) {
		if (e.getRequestId().equals(m_request)) {
			m_listModel.resetTree();
			Vector nodes = new Vector();

			CellData data;
			Vector treeColData;
			treeColData = new Vector();
			data = new CellData("");
			treeColData.addElement(data);

			STObject[] entries = e.getEntries();
			for (int i = 0; i< entries.length; i++) {
				if (entries[i] instanceof STGroup) {
					nodes.addElement(new DirectoryNode(
						(STGroup)entries[i],
						entries[i].getName(),
						m_groupImage,
						null,
						treeColData,
						(short) 1));
				} else {
					Vector v = new Vector();
					data = new CellData(entries[i].getName());
					v.addElement(data);
					nodes.addElement(new DirectoryNode(
						(STUser)entries[i],
						((STUser)entries[i]).getNickName(),
						m_userImage,
						null,
						v,
						(short) 0));
				}
			}
			// The end and start flags go to the model together with the nodes.
			m_listModel.insertNodes(nodes, e.isAtEnd(), e.isAtStart());
			updateStartEndLabel(entries);
			enableSubComponents(true);
			// Must follow enableSubComponents(true), which enables both buttons; swapping the
			// order would leave a button active at the first or last page.
			m_nextBtn.setEnabled(!e.isAtEnd());
			m_prevBtn.setEnabled(!e.isAtStart());
			this.repaint();
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Builds the range label from the first word of the first and last entries, using display
	 * names for people and names for groups. For example, "Adams Ann" and "Young Yvonne" give
	 * "Adams", the SEPERATOR text and "Young". An empty result sets a single space.
	 */
	protected void updateStartEndLabel(STObject[] entries) {
		if (entries.length > 0) {
			String firstName;
			String lastName;
			if (entries[0] instanceof STUser) {
				firstName = ((STUser)entries[0]).getDisplayName();
			} else {
				firstName = entries[0].getName();
			}
			if (entries[entries.length -1] instanceof STUser) {
				lastName = ((STUser)entries[entries.length -1]).getDisplayName();
			} else {
				lastName = entries[entries.length -1].getName();
			}

			// Get a word BreakIterator for the default locale.
			BreakIterator wordIterator = BreakIterator.getWordInstance();
			// Keep only the first word of each name.

			wordIterator.setText(firstName);
			// For a word iterator, next() returns the end of the first word, so "Smith, John" is
			// cut to "Smith".
			firstName = firstName.substring(0, wordIterator.next());
			wordIterator.setText(lastName);
			lastName = lastName.substring(0, wordIterator.next());
			m_lastFirstNames = firstName + " " + m_res.getString("SEPERATOR") + " " + lastName;
		} else {
			m_lastFirstNames = " ";
		}
	}

	/**
	 * Not filtered by request id, so a failure of any query shows the dialog.
	 */
	protected void entriesQueryFailed(DirectoryEvent e) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(),
			"entriesQueryFailed", "DirectoryPanel.onEntriesQueryFailed Reason: " +
			 e.getReason());
		}
		displayErrorMessage(m_res.getString("QUERY_ENTERIES_FAILED"));
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Queries the directories again and re-enables the panel; the wait cursor lasts until the
	 * query's answer or failure.
	 */
	protected synchronized void loggedIn(LoginEvent e) {
		m_dirService.queryAllDirectories();
		setEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Disables the panel as a whole; each control keeps its own enabled state.
	 */
	protected synchronized void loggedOut(LoginEvent e) {
		setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Detaches from the open directory, the login service and the directory service, and drops all
	 * panel listeners, so no further events reach or leave the panel.
	 */
	public void removeServiceListeners() {
		if (null != m_openDir){
			m_openDir.close();
			m_openDir.removeDirectoryListener(m_directoryListener);
			m_openDir = null;
		}
		m_comm.removeLoginListener(m_loginListener);
		m_dirService.removeDirectoryServiceListener(m_directorySrvListener);
		m_listeners.removeAllElements();
	}

	public void addNotify() {
		// The dialog is built once the panel has a peer, when its parent chain can lead to an
		// enclosing Frame.
		super.addNotify();
		if (null == m_ubqDialog) {
			createErrorDialog();
		}
	}

	/**
	 * Drops the dialog reference and closes the directory. After re-adding, a directory must be
	 * opened again through the drop-down or a new directory query.
	 */
	public void removeNotify() {
		if (null != m_ubqDialog) {
			m_ubqDialog = null;
		}
		if (null != m_openDir){
			m_openDir.close();
			m_openDir = null;
		}
		super.removeNotify();
	}

	protected synchronized void createErrorDialog() {
		// Uses the nearest enclosing Frame as the dialog owner, or a new unattached Frame when no
		// ancestor is a Frame.
		Container parent = this.getParent();
		Frame frameParent = new Frame();
		while (parent != null) {
			if (parent instanceof Frame) {
				frameParent = (Frame)parent;
				break;
			}
			parent = parent.getParent();
		}
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(),
			"createErrorDialog", "UbqDialog Parent: " + frameParent);
		}
		m_ubqDialog = new UbqDialog(frameParent);
	}

	protected void displayErrorMessage(String message) {
		// A single dialog is reused, reset each time with the bundle title, the message and one OK
		// button.
		if (null == m_ubqDialog) {
			createErrorDialog();
		}
		String title = m_res.getString("ERROR_DIALOG_TITLE");
		String labels[] = new String[1];
		labels[0] = m_res.getString("BTN_LBL_OK");
		m_ubqDialog.resetDialog(title, message, labels, false, "");
		m_ubqDialog.setVisible(true);
	}

	/**
	 * The size is stored so directories opened later get it too.
	 */
	public void setMaxEntries(short maxEntries) {
		// Also applied at once to a directory that is already open.
		m_chunkSize = maxEntries;
		if (m_openDir != null)
			m_openDir.setMaxEntries(m_chunkSize);
	}

	protected void textValueChanged(TextEvent evt) {
		// Checks only for non-blank text, not for an open directory; actionPerformed checks that
		// as well.
		boolean state = m_tfSearch.getText().trim().length() > 0;
		m_searchBtn.setEnabled(state);
	}

	public void enableMultiSelection(boolean multiSel) {
		m_listView.enableMultiSelection(multiSel);
	}

	/**
	 * Builds three key actions whose key codes come from the commui bundle, which is loaded on
	 * each call. The first two focus the drop-down and the search field; the third runs the same
	 * search as the search button.
	 */
	public Enumeration getActionKeys() {
		ResourceBundle res = m_resService.getBundle(COMM_BUNDLE_FILE_NAME);
		Vector v = new Vector();
		v.addElement(new KeyAction(KeyAction.getKeyCodeByString(res.getString("MN_DROP_DOWN_DIRECTORY"))) {
			public void executeKeyMethod() { m_dirsTitles.requestFocus();}
		});
		v.addElement(new KeyAction(KeyAction.getKeyCodeByString(res.getString("MN_TEXT_SEARCH_ITEM"))) {
			public void executeKeyMethod() { m_tfSearch.requestFocus();}
		});
		v.addElement(new KeyAction(KeyAction.getKeyCodeByString(res.getString("MN_BTN_SEARCH"))) {
			public void executeKeyMethod() {
				if (m_tfSearch.getText().trim().length() > 0 && m_openDir != null) {
					m_request = m_openDir.queryEntries(m_tfSearch.getText());
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			}
		});
		return v.elements();
	}

	protected void createListeners() {
		// Each adapter forwards to the protected method of the same name, so overriding that
		// method changes the handling. Expand, collapse, popup and delete events are ignored.
		m_actionListener = new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						DirectoryPanel.this.actionPerformed(event);
					}
				};
		m_textListener = new TextListener() {
					public void textValueChanged(TextEvent evt) {
						DirectoryPanel.this.textValueChanged(evt);
					}
				};
		m_directoryListener = new DirectoryListener() {
					public void directoryOpened(DirectoryEvent event) {
						DirectoryPanel.this.directoryOpened(event);
					}
					public void directoryOpenFailed(DirectoryEvent event) {
						DirectoryPanel.this.directoryOpenFailed(event);
					}
					public void entriesQueried(DirectoryEvent event) {
						DirectoryPanel.this.entriesQueried(event);
					}
					public void entriesQueryFailed(DirectoryEvent event) {
						DirectoryPanel.this.entriesQueryFailed(event);
					}
				};
		m_directorySrvListener = new DirectoryServiceListener() {
					public void allDirectoriesQueried(DirectoryEvent event) {
						DirectoryPanel.this.allDirectoriesQueried(event);
					}
					public void allDirectoriesQueryFailed(DirectoryEvent event) {
						DirectoryPanel.this.allDirectoriesQueryFailed(event);
					}
					public void serviceAvailable(DirectoryEvent event) {
						DirectoryPanel.this.serviceAvailable(event);
					}
					public void serviceUnavailable(DirectoryEvent event) {
						DirectoryPanel.this.serviceUnavailable(event);
					}
				};
		m_viewListener = new ViewListener() {
					public void nodeExpanded(TreeNode node) { }
					public void nodeCollapsed(TreeNode node) { }
					public void selectionChanged(Vector selectedNodes) {
						DirectoryPanel.this.selectionChanged(selectedNodes);
					}
					public void nodeDoubleClicked(TreeNode node) {
						DirectoryPanel.this.nodeDoubleClicked(node);
					}
					public void popupMenuRequest(MouseEvent e, Vector selectedNodes) { }
					public void deletePressed(Vector selectedNodes) { }
				};
		m_loginListener = new LoginListener() {
					public void loggedIn(LoginEvent e) {
						DirectoryPanel.this.loggedIn(e);
					}
					public void loggedOut(LoginEvent e) {
						DirectoryPanel.this.loggedOut(e);
					}
				};
	}

	public CellData getColumnHeader(ColumnAttributes column) {
		// Returns the same full-name header for any column.
		CellData data = new CellData(m_res.getString("FULL_NAME"));
		return data;
	}

	public CellData getContent(ColumnAttributes column, Hashtable cookies) {
		return null;
	}

	public CellData getEmptyContent(ColumnAttributes column) {
		return null;
	}
	
	public void setShowGroups(boolean showGroups){
		// Passes the flag on to the list model.
		m_listModel.setShowGroups(showGroups);
	}
  
}
