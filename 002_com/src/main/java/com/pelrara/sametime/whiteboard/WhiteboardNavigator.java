/*
 * Shows two drop-down lists in a panel, documents above pages, for choosing the whiteboard
 * document and page. The lists are refilled from the board and the current document, and for each
 * list two hashtables map a list index to its object and an object id to its index. Picking an
 * item does not change the current fields; it calls activateRequest on the chosen object. The
 * current fields change only through setCurrentDocument and setCurrentPage. addNotify registers a
 * PanelEventAdapter on the board once and brings the lists in line with the board's active
 * document and page. While suppressCount is nonzero, selection events are ignored.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WhiteboardNavigator extends Panel implements ItemListener {
	private WhiteboardPage currentPage	= null;
	private WhiteboardDocument currentDocument = null;
	private Choice pageChoice, documentChoice;
	
	private Whiteboard board = null;
	private Panel pagePanel, documentPanel;
	/**
	 * Index-to-page and page-id-to-index maps; both must be kept in step with pageChoice.
	 */
	private Hashtable pagesByIndex, pageIndexById;
	private Hashtable documentsByIndex, documentIndexById;
	private boolean controlsActive;
	private boolean listenerAttached = false;
	/**
	 * Nonzero means itemStateChanged ignores events. Other classes in the package set it through
	 * the static accessors at the end of this class.
	 */
	private int suppressCount;

	// diagnostic resource
	private static Diagnostic selectionControlsResource = null;
	private static Diagnostic unusedHandle = null;

	static {
		selectionControlsResource = Diagnostic.getDiagnostic("DocumentSelectionControls1");
		selectionControlsResource.setEnabledIfUnfiltered(false);
	}
	
	/**
	 * A name longer than 40 characters becomes its first 40 characters plus "...", 43 in all.
	 */
	protected String truncateName(String aName) {
		String result = aName;
		if (aName.length() > MAX_NAME_LENGTH) {
			result = aName.substring(0, MAX_NAME_LENGTH) + "...";
		}
		return result;
	}
	
	protected WhiteboardDocument getDocument(int i) {
		return (WhiteboardDocument)documentsByIndex.get(new Integer(i));
	}

	protected WhiteboardPage getPage(int i) {
		return (WhiteboardPage)pagesByIndex.get(new Integer(i));
	}

	/**
	 * Only the new entry is recorded in the maps, so the maps match the list only when pages are
	 * inserted in ascending order into an emptied list, as refreshPages does.
	 */
	protected void insertPage(WhiteboardPage aPage, int index) {
		String pageName = truncateName(aPage.getName());
		pageChoice.insert(pageName, index);
		pagesByIndex.put(new Integer(index), aPage);
		pageIndexById.put(new Integer(aPage.getId()), new Integer(index));
	}
	
	protected void addPage(WhiteboardPage aPage) {
		insertPage(aPage, pageChoice.getItemCount());
	}
	
	protected void clearPages() {
		pageIndexById.clear();
		pagesByIndex.clear();
		pageChoice.removeAll();
	}

	protected void clearDocuments() {
		documentIndexById.clear();
		documentsByIndex.clear();
		documentChoice.removeAll();
	}

	protected void insertDocument(WhiteboardDocument aDocument, int index){
		String documentName = truncateName(aDocument.getName());
		documentChoice.insert(documentName, index);
		documentsByIndex.put(new Integer(index), aDocument);
		documentIndexById.put(new Integer(aDocument.getId()), new Integer(index));
	}

	protected void addDocument(WhiteboardDocument aDocument) {
		insertDocument(aDocument, documentChoice.getItemCount());
	}

	/**
	 * Rebuilds the document list in the board's order. A null list from the board leaves it empty.
	 */
	public void refreshDocuments() {
		clearDocuments();
		Vector vector = board.getDocuments();
		
		if (vector != null) {
			int index = 0;
			Enumeration enumeration = vector.elements();

			while (enumeration.hasMoreElements())
				insertDocument((WhiteboardDocument)enumeration.nextElement(), index++);
		}
	}

	/**
	 * With no current document, or one without pages, the page list stays empty.
	 */
	public void refreshPages() {
		clearPages();
		Vector vector = null;
		
		if (currentDocument != null)
			vector = currentDocument.getPages();

		if (vector != null) {
			int index = 0;
			Enumeration enumeration = vector.elements();
		
			while (enumeration.hasMoreElements())
				insertPage((WhiteboardPage)enumeration.nextElement(), index++);
		}
	}

	public int getSelectedPageIndex() {
		return pageChoice.getSelectedIndex();
	}

	public void selectPage(WhiteboardPage aPage) {
		// Selects by label text; Choice picks the first item equal to the text, so with two pages
		// of the same name the first one is selected.
		pageChoice.select(aPage.getName());
	}

	public void selectDocument(WhiteboardDocument aDocument) {
		// The document must already be in the list through refreshDocuments; an unknown id gives
		// null here.
		Integer index = (Integer)documentIndexById.get(new Integer(aDocument.getId()));
		documentChoice.select(index.intValue());
		// The page list is rebuilt for the newly selected document.
		refreshPages();
	}

	/**
	 * Passing the current page again does nothing. Null clears the field but leaves the list
	 * selection as it was.
	 */
	public void setCurrentPage(WhiteboardPage aPage) {
		if (currentPage != aPage) {
			currentPage = aPage;
			if (currentPage != null)
				selectPage(currentPage);
		}
	}

	public void setCurrentDocument(WhiteboardDocument aDocument) {
		if (currentDocument != aDocument) {
			currentDocument = aDocument;
			if (currentDocument != null)
				selectDocument(currentDocument);
		}
	}

	/**
	 * An index with no page, such as -1 when nothing is selected, is ignored.
	 */
	public void activatePage(int aPageIdx) {
		WhiteboardPage page = getPage(aPageIdx);
		if (null != page)
			page.activateRequest();
	}

	public void activateDocument(int aDocIndex) {
		WhiteboardDocument doc = getDocument(aDocIndex);
		if (doc != null)
			doc.activateRequest();
	}

	/**
	 * Works out which list fired and asks the matching page or document to activate.
	 */
	public synchronized void itemStateChanged(ItemEvent e) {
		if (0 == suppressCount) {
			Choice c = (Choice)e.getItemSelectable();
			int i = c.getSelectedIndex();

			if (c == pageChoice)
				activatePage(i);
			else if (c == documentChoice)
				activateDocument(i);
		}
	}

	/**
	 * The controlsActive guard makes repeated calls do nothing.
	 */
	public synchronized void disableControls() {
		if (controlsActive) {
			controlsActive = false;

			if (pageChoice != null) {
				pageChoice.setEnabled(false);
			}

			if (documentChoice != null) {
				documentChoice.setEnabled(false);
			}
		}
	}
	
	/**
	 * Puts the choices into their panels before enabling them. controlsActive starts false, so the
	 * first call from buildLayout always performs this layout.
	 */
	public synchronized void enableControls() {
		if (!controlsActive) {
			layoutDocumentPanel();
			layoutPagePanel();
			controlsActive = true;

			if (pageChoice != null) {
				pageChoice.setEnabled(true);
			}

			if (documentChoice != null) {
				documentChoice.setEnabled(true);
			}
		}
	}
	
	protected void layoutPagePanel() {
		pagePanel.removeAll();

		pagePanel.setLayout(new BorderLayout());
		pagePanel.add(pageChoice, BorderLayout.CENTER);
	}
	
	protected void layoutDocumentPanel() {
		documentPanel.removeAll();

		documentPanel.setLayout(new BorderLayout());
		documentPanel.add(documentChoice, BorderLayout.CENTER);
	}
	
	/**
	 * listenerAttached keeps a second listener from being registered when the panel is removed and
	 * added again. The document is set before the page, so the page list is filled before a page
	 * is selected in it.
	 */
	public synchronized void addNotify() {
		super.addNotify();
	
		if (false == listenerAttached ){
			listenerAttached = true;
			board.addDocumentManagerListener( new PanelEventAdapter(this) );
			WhiteboardPage activePage = board.getActivePage();
			WhiteboardDocument activeDocument = board.getActiveDocument();
	
			if (null != activeDocument)
				setCurrentDocument(activeDocument);
				
			if (null != activePage)
				setCurrentPage(activePage);
		}
	}
	
	/**
	 * A GridBag with two horizontally filled rows: documents in row 0 and pages in row 1. Both
	 * choices must exist before enableControls, which places them in the panels.
	 */
	protected synchronized void buildLayout() {
		setBackground(SystemColor.control);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);
	
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.insets = new Insets(0, 0, 0, 0);

		documentPanel = new Panel();
		documentPanel.setLayout(new GridBagLayout());
		layout.setConstraints(documentPanel, constraints);
		this.add(documentPanel);
		
		constraints.gridy = 1;
		constraints.insets = new Insets(0, 0, 0, 0);

		pagePanel = new Panel();
		pagePanel.setLayout( new GridBagLayout());
		layout.setConstraints(pagePanel, constraints);
		this.add(pagePanel);
		
		documentChoice = new Choice();
		documentChoice.addItemListener(this);
		pageChoice = new Choice();
		pageChoice.addItemListener(this);
		enableControls();
	}
	
	public WhiteboardNavigator(Whiteboard board) {
		this.board = board;
		pagesByIndex = new Hashtable();
		pageIndexById = new Hashtable();
		documentsByIndex = new Hashtable();
		documentIndexById = new Hashtable();
		// The maps are created first because buildLayout ends in enableControls, which lays out
		// the lists.
		buildLayout();
	}

	static int getSuppressCount(WhiteboardNavigator navigator) {
		return navigator.suppressCount;
	}
	static int setSuppressCount(WhiteboardNavigator navigator, int c) {
		return (navigator.suppressCount = c);
	}

	public static final int MAX_NAME_LENGTH = 40;
}
