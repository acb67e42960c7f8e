/*
 * A multi-line AWT text area that serves as a chat input. Pressing Enter clears the field and
 * passes the text to the registered listeners. A right-click menu offers cut, copy, paste and
 * clear-all through the system clipboard, when the clipboard could be obtained. Key, mouse and
 * text events feed updateEmptyState and updateSelectionState, which notify listeners only when the
 * empty or has-selection flag flips. processEvent records the selection before each event except a
 * right-button press, so mousePressed can restore that selection before showing the menu.
 */
package com.pelrara.sametime.guiutils.chat;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.IOException;
import java.util.Vector;

public class ChatSendField extends TextArea 
implements TextListener,MouseListener,ActionListener,KeyListener {

	/**
	 * Selection recorded by processEvent before each event other than a right-button press; both
	 * stay -1 until the first event arrives.
	 */
	private int savedSelectionEnd;
	private int savedSelectionStart;
	private MenuItem clearAllItem;
	private MenuItem pasteItem;
	private MenuItem copyItem;
	private MenuItem cutItem;
	private PopupMenu contextMenu;

	private STBundle resources;

	/**
	 * Last reported states, compared against the real text and selection so that listener events
	 * fire only on transitions.
	 */
	private boolean hasSelection;
	private boolean empty;
	/**
	 * Null when the system clipboard could not be obtained in the constructor; every clipboard
	 * operation checks for this first.
	 */
	private Clipboard clipboard;

	private Vector listeners = new Vector();

	/**
	 * Runs just before the context menu is shown. Cut and copy need a non-empty selection, and
	 * paste needs clipboard contents of any flavor; without a clipboard all three stay disabled.
	 * Clear all depends only on the text.
	 */
	private void updateMenuState() {
		String selected = getSelectedText();
		String all = getText();

		if (clipboard == null) {
			cutItem.setEnabled(false);
			copyItem.setEnabled(false);
			pasteItem.setEnabled(false);
		} else {
			cutItem.setEnabled(selected.length() != 0);
			copyItem.setEnabled(selected.length() != 0);
			pasteItem.setEnabled(clipboard.getContents(null) != null);
		}

		clearAllItem.setEnabled(all.length() != 0);
	}

	private void fireContentChanged() {
		// Builds one event holding the current empty and selection flags and hands that same
		// object to each listener in registration order.
		ChatSendFieldEvent ev = new ChatSendFieldEvent(this, empty, 
			hasSelection);
		for (int i = 0; i < listeners.size(); i++) {
			ChatSendFieldListener csfl = (ChatSendFieldListener) 
				listeners.elementAt(i);
			csfl.contentChanged(ev);
		}
	}

	public void textValueChanged(TextEvent e) {
		if (e.getID() == TextEvent.TEXT_VALUE_CHANGED) {
			updateEmptyState();
		}
	}

	public synchronized void removeSelection() {
		setSelectionStart(0);
		setSelectionEnd(0);
		updateSelectionState();
	}

	/**
	 * Puts the selection on the clipboard, deletes that range and leaves the caret where the range
	 * began. Without a clipboard the text is left unchanged.
	 */
	public void cut() {
		String selected = getSelectedText();
		if (selected == null) {
			return;
		}
		
		if (clipboard != null) {
			StringSelection selection = new StringSelection(selected);
			clipboard.setContents(selection, null);
	
			int start = getSelectionStart();
			replaceRange("", start, getSelectionEnd());
			setCaretPosition(start);
			updateSelectionState();
		}

		// If there is no clipboard access then
		// pretend like the user never selected what they wanted to cut.
	}

	public synchronized void clear() {
		setText("");
		updateSelectionState();
		updateEmptyState();
	}

	public void addSendFieldListener(ChatSendFieldListener cl) {
		listeners.addElement(cl);
	}

	private void fireStoppedResponse() {
		ChatSendFieldEvent ev = new ChatSendFieldEvent(this);
		for (int i = 0; i < listeners.size(); i++) {
			ChatSendFieldListener csfl = (ChatSendFieldListener) 
				listeners.elementAt(i);
			csfl.stoppedResponse(ev);
		}
	}

	public void removeSendFieldListener(ChatSendFieldListener cl) {
		listeners.removeElement(cl);
	}

	/**
	 * The text is read before clear() empties the field. If the field held text, clear() fires
	 * contentChanged and stoppedResponse, so listeners see those before textSubmitted.
	 */
	public void submitText() {
		String text = getText();
		this.clear();
		fireTextSubmitted(text);
	}

	private void createPopupMenu(){
		contextMenu = new PopupMenu();

		cutItem = new MenuItem(resources.getString("MENUITEM_CUT"));
		contextMenu.add(cutItem);
		cutItem.addActionListener(this);

		copyItem = new MenuItem(resources.getString("MENUITEM_COPY"));
		contextMenu.add(copyItem);
		copyItem.addActionListener(this);

		pasteItem = new MenuItem(resources.getString("MENUITEM_PASTE"));
		contextMenu.add(pasteItem);
		pasteItem.addActionListener(this);

		contextMenu.addSeparator();

		clearAllItem = new MenuItem(resources.getString("MENUITEM_CLEAR_ALL"));
		contextMenu.add(clearAllItem);
		clearAllItem.addActionListener(this);

		this.add(contextMenu);
	}

	private void fireSelectionChanged() {
		ChatSendFieldEvent ev = new ChatSendFieldEvent(this, empty, 
			hasSelection);
		for (int i = 0; i < listeners.size(); i++) {
			ChatSendFieldListener csfl = (ChatSendFieldListener) 
				listeners.elementAt(i);
			csfl.selectionChanged(ev);
		}
	}

	public void copy() {
		String selected = getSelectedText();
		if (selected == null) {
			return;
		}
		
		if (clipboard != null) {
			StringSelection selection = new StringSelection(selected);
			clipboard.setContents(selection, null);
		}
		// If there is no clipboard access then pretend like
		// the user never selected what they wanted to copy.
	}

	private void fireTextSubmitted(String text) {
		ChatSendFieldEvent ev = new ChatSendFieldEvent(this, text);
		for (int i = 0; i < listeners.size(); i++) {
			ChatSendFieldListener csfl = (ChatSendFieldListener) 
				listeners.elementAt(i);
			csfl.textSubmitted(ev);
		}
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == cutItem) {
			cut();
		}
		if (ae.getSource() == copyItem) {
			copy();
		}
		if (ae.getSource() == pasteItem) {
			paste();
		}
		if (ae.getSource() == clearAllItem) {
			clear();
		}
	}

	public void keyReleased(KeyEvent e) {
		updateSelectionState();
	}

	/**
	 * Flips empty only when it disagrees with the text length. For example, with empty true and
	 * three characters typed, empty becomes false and contentChanged and then startedResponse
	 * fire. A fourth character fires nothing.
	 */
	private void updateEmptyState() {
		int textLength = getText().length();
		if ((textLength == 0 && empty == false) ||
		(textLength > 0  && empty)) {
			empty = !empty;
			fireContentChanged();

			if (empty) {
				fireStoppedResponse();
			} else {
				fireStartedResponse();
			}
		}
	}

	private void fireStartedResponse() {
		ChatSendFieldEvent ev = new ChatSendFieldEvent(this);
		for (int i = 0; i < listeners.size(); i++) {
			ChatSendFieldListener csfl = (ChatSendFieldListener) 
			listeners.elementAt(i);
			csfl.startedResponse(ev);
		}
	}

	public boolean hasClipboardAccess() {
		if (clipboard == null) {
			return (false);
		}
		return (true);
	}

	public void paste() {
		if (clipboard == null) {
			return;
		}

		try {

			Transferable s = clipboard.getContents(null);

			if (s == null) {
				return;
			}

			// The stringFlavor data is a String, so the cast holds. Non-text clipboard contents
			// raise UnsupportedFlavorException, and then nothing is inserted.
			String text = (String)(s.getTransferData(
				DataFlavor.stringFlavor));

			int start = getSelectionStart();
			replaceRange(text, start, getSelectionEnd());
			// The caret moves to just after the inserted text. For example, replacing the
			// selection 2..5 with "abc" leaves the caret at 2 + 3 = 5.
			setCaretPosition(start + text.length());

		} catch (UnsupportedFlavorException e) {
			// well, if we don't get the data we don't do
			// anything here
			System.err.println("ChatSendField: Cannot retreive data "
			+ "from the clipboard");
			e.printStackTrace();
		} catch (IOException e) {
			// well, if we don't get the data we don't do
			// anything here
			System.err.println("ChatSendField: Cannot retreive data "
			+ "from the clipboard");
			e.printStackTrace();
		}

		// The catch blocks do not return, so the selection state is refreshed even when the paste
		// failed.
		updateSelectionState();
	}

	public void mouseReleased(MouseEvent e) {
		updateSelectionState();
	}

	public void keyPressed(KeyEvent e) {
		// The Enter key is consumed so that the newline is not added to the field after it has
		// been cleared.
		if (e.getKeyChar() == '\n') {
			submitText();
			e.consume();
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public ChatSendField(
		int rows, 
		int columns, 
		Font f, 
		STBundle resources) {
		// No initial text and vertical scrolling only. Empty starts true, matching the blank
		// field.
		super(null, rows, columns, 
			TextArea.SCROLLBARS_VERTICAL_ONLY);
		clipboard = null;
		empty = true;
		hasSelection = false;
		savedSelectionStart = -1;
		savedSelectionEnd = -1;

		this.resources = resources;
		setFont(f);

		// The Netscape privilege call is made through reflection, so the class still loads where
		// that API is absent. A missing class is ignored silently and other failures are logged.
		// The clipboard is requested afterwards either way.
		try {
			Class pm = Class.forName(
				"netscape.security.PrivilegeManager");
			Class[] parm = new Class[1];
			parm[0] = Class.forName("java.lang.String");
			pm.getMethod("enablePrivilege", parm).invoke(null,
			"UniversalSystemClipboardAccess");
		} catch (ClassNotFoundException e) {
			// this is ok, just not found
		} catch (Exception e){
			System.out.println("Permission is not granted to access"
			+ "System Clipboard for NS");
			System.out.println(e.toString());
		}

		try {

			// If a SecurityException is thrown here, clipboard stays null. Every clipboard action,
			// and hasClipboardAccess, then treats the clipboard as unavailable.
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (SecurityException e) {
			Debug.println("Security violation on getSystemClipboard");
		}
		// Create the popup menu
		createPopupMenu();

		addKeyListener(this);
		addMouseListener(this);
		addTextListener(this);

		setBackground(SystemColor.window);
	}

	public void mousePressed(MouseEvent e) {
		// On a right-button press, the selection recorded before this press is restored, so the
		// menu's cut and copy act on what the user had selected.
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			setSelectionStart(savedSelectionStart);
			setSelectionEnd(savedSelectionEnd);
			updateMenuState();

			contextMenu.show(this, e.getX(), e.getY());
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Every event other than a right-button press saves the current selection first. This leaves
	 * the right press with the selection as it stood before that press.
	 */
	protected void processEvent(AWTEvent evt) {
		// Remember the selection unless this is a right button press,
		// so the context menu can restore it.
		if (evt instanceof MouseEvent
			&& evt.getID() == MouseEvent.MOUSE_PRESSED
			&& (((MouseEvent)evt).getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
				;
		} else {
			savedSelectionStart = getSelectionStart();
			savedSelectionEnd = getSelectionEnd();
		}
		super.processEvent(evt);
	}

	/**
	 * Same toggle pattern as updateEmptyState: selectionChanged fires only when the selection goes
	 * from empty to non-empty or back, not on every caret move.
	 */
	private void updateSelectionState() {
		boolean selectNoText = (getSelectionStart() == getSelectionEnd());
		if ((selectNoText && hasSelection)
			|| (!selectNoText && !hasSelection)) {
			hasSelection = !hasSelection;
			fireSelectionChanged();
		}
	}
}
