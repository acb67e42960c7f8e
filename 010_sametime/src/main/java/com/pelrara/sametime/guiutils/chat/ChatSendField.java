package com.pelrara.sametime.guiutils.chat;

import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.AWTEvent;
import java.awt.Color;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TextArea control used for chat
 */

public class ChatSendField extends TextArea implements KeyListener,
		ActionListener, MouseListener, TextListener {
	private boolean m_isTabFromTA = true;

	private Vector m_listeners;

	private Clipboard m_clipboard;

	private boolean m_isEmpty;

	private boolean m_isSelected;

	private STBundle m_resourceFile;

	private PopupMenu m_popupMenu;

	private MenuItem m_miCut;

	private MenuItem m_miCopy;

	private MenuItem m_miPaste;

	private MenuItem m_miClearAll;

	/**
	 * Both selection fields stay -1 until processEvent records the first event.
	 */
	private int m_startSelection;

	private int m_endSelection;

	private Logger m_logger;

	/**
	 * Constructs a ChatSendField object with the specified number of lines,
	 * number of columns, font, and bundle to use for GUI strings.
	 * 
	 * @param rows
	 *            an int value specifying the number of rows in the TextArea.
	 * @param columns
	 *            an int value specifying the number of columns in the TextArea.
	 * @param f
	 *            a Font object specifying the font.
	 * @param resourceFile
	 *            a STBundle object with all the resources needed for the GUI
	 *            objects in this package
	 */
	public ChatSendField(int rows, int columns, Font f,
			STBundle resourceFile) {
		super(null, rows, columns, TextArea.SCROLLBARS_VERTICAL_ONLY);
		this.m_listeners = new Vector();
		m_clipboard = null;
		m_isEmpty = true;
		m_isSelected = false;
		m_startSelection = -1;
		m_endSelection = -1;
		m_logger = Logger.getLogger("com.pelrara.sametime.guiutils.chat");
		m_resourceFile = resourceFile;
		setFont(f);
		try {
			// When access is refused, m_clipboard stays null. cut, copy and paste then do nothing,
			// the popup's clipboard items are disabled and hasClipboardAccess returns false.
			m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (SecurityException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "<init>",
						"Security violation on getSystemClipboard");
			}
		}
		// This must follow the m_resourceFile assignment, since the menu labels come from the
		// bundle.
		initPopupMenu();
		addKeyListener(this);
		addMouseListener(this);
		addTextListener(this);

		setForeground(SystemColor.textText);
		if (StaticProps.m_bUnixOS) {
			setBackground(Color.white);
		} else {
			setBackground(SystemColor.window);
		}
	}

	private void initPopupMenu() {
		m_popupMenu = new PopupMenu();
		m_miCut = new MenuItem(m_resourceFile.getString("MENUITEM_CUT"));
		m_popupMenu.add(m_miCut);
		m_miCut.addActionListener(this);
		m_miCopy = new MenuItem(m_resourceFile.getString("MENUITEM_COPY"));
		m_popupMenu.add(m_miCopy);
		m_miCopy.addActionListener(this);
		m_miPaste = new MenuItem(m_resourceFile.getString("MENUITEM_PASTE"));
		m_popupMenu.add(m_miPaste);
		m_miPaste.addActionListener(this);
		m_popupMenu.addSeparator();
		m_miClearAll = new MenuItem(m_resourceFile
				.getString("MENUITEM_CLEAR_ALL"));
		m_popupMenu.add(m_miClearAll);
		m_miClearAll.addActionListener(this);
		this.add(m_popupMenu);

		if (StaticProps.m_bUnixOS) {
			setBackground(Color.white);
		} else {
			setBackground(SystemColor.window);
		}
	}

	/**
	 * Submits the text for sending.
	 */
	public void submitText() {
		String text = getText();

		// Messages longer than 10000 characters are truncated
		if (text.length() > 10000) {
			// A 10005-character message sends its first 10000 characters; the other 5 are dropped
			// along with the cleared text.
			text = text.substring(0, 10000);
		}
		// The field is cleared before listeners get textSubmitted. A listener reading getText sees
		// "", and stoppedResponse, when the field held text, arrives first.
		clear();
		textSubmitted(text);
	}

	/**
	 * Registers a listener that will receive the ChatSendFieldEvents of this
	 * ChatSendField.
	 * 
	 * @param listener
	 *            Reference to the receiver which will receive the
	 *            ChatSendFieldEvent.
	 */
	public void addSendFieldListener(ChatSendFieldListener listener) {
		m_listeners.addElement(listener);
	}

	/**
	 * Removes the previously added listener, therefore breaks the link between
	 * the ChatSendField Object and the receiver object which implements the
	 * ChatSendFieldListener interface.
	 * 
	 * @param listener
	 *            reference to the receiver which implements ChatSendFieldListener.
	 */
	public void removeSendFieldListener(ChatSendFieldListener listener) {
		m_listeners.removeElement(listener);
	}

	/**
	 * Moves the currently selected text to the system clipboard. If there is no
	 * system clipboard, or if the security manager disallows access to it, this
	 * operation silently fails.
	 */
	public void cut() {
		String selection = getSelectedText();

		if (selection == null)
			return;

		if (m_clipboard != null) {
			// The bounds are read before replaceRange changes the text, and the clipboard is set
			// before the selection is removed.
			int start = getSelectionStart();
			int end = getSelectionEnd();
			StringSelection stringSelection = new StringSelection(selection);
			m_clipboard.setContents(stringSelection, null);
			replaceRange("", start, end);
			setCaretPosition(start);
			updateSelection();
		}
	}

	/**
	 * Copies the currently selected text to the system clipboard. If there is
	 * no system clipboard, or if the security manager disallows access to it,
	 * this operation silently fails.
	 */
	public void copy() {
		String selection = getSelectedText();

		if (selection == null)
			return;

		if (m_clipboard != null) {
			StringSelection stringSelection = new StringSelection(selection);
			m_clipboard.setContents(stringSelection, null);
		}

		return;
	}

	/**
	 * Replaces the currently selected text with the contents of the system
	 * clipboard. If there is no system clipboard, or if the security manager
	 * disallows access to it, this operation silently fails.
	 */
	public void paste() {
		if (m_clipboard == null)
			return;

		Transferable contents;
		try {
			contents = m_clipboard.getContents(null);

			if (null == contents) {
				return;
			}

			// Only string data is pasted; other flavors end in the catch blocks below.
			String txt = (String) contents
					.getTransferData(DataFlavor.stringFlavor);
			int start = getSelectionStart();
			String res = txt;
			replaceRange(res, start, getSelectionEnd());
			// The caret goes just after the pasted text. Pasting "hello" over positions 3 to 7
			// puts it at 8.
			int addCaretPos = start + res.length();
			setCaretPosition(addCaretPos);

		} catch (UnsupportedFlavorException e) {
			System.err
					.println("ChatSendField: Cannot retreive data from the clipboard");
			e.printStackTrace();
		} catch (IOException e) {
			System.err
					.println("ChatSendField: Cannot retreive data from the clipboard");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			System.err
					.println("ChatSendField: Cannot retreive data from the clipboard");
			e.printStackTrace();
		}

		// This runs even when the paste failed.
		updateSelection();
	}

	/**
	 * Clears the text in the send window.
	 */
	public synchronized void clear() {
		setText("");
		updateSelection();
		updateContent();
	}

	/**
	 * Removes the selection on the text area.
	 */
	public synchronized void removeSelection() {
		// With both ends at 0 the selection is empty and the caret sits at the start.
		setSelectionStart(0);
		setSelectionEnd(0);
		updateSelection();
	}

	/**
	 * A method used to implement TextListener methods. Called when the text
	 * value changes
	 * 
	 * @param te
	 *            a TextEvent object which describes the event.
	 */
	public void textValueChanged(TextEvent te) {
		if (te.getID() == TextEvent.TEXT_VALUE_CHANGED)
			updateContent();
	}

	/**
	 * Invoked when a key has been pressed.
	 * 
	 * @param e
	 *            a KeyEvent object which describes the event.
	 */
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		char keyChar = e.getKeyChar();

		// Ctrl+Alt combinations pass through untouched.
		if (e.isControlDown() && !e.isAltDown())
			switch (keyCode) {
			case KeyEvent.VK_X:
				cut();
				// The key is consumed so the TextArea does not act on it as well.
				e.consume();
				break;

			case KeyEvent.VK_C:
				copy();
				e.consume();
				break;

			case KeyEvent.VK_V:
				paste();
				e.consume();
				break;

			default:
				break;
			}
		// Mask 1 is SHIFT_MASK, so Shift+Enter is left to the TextArea. Mask 2 is CTRL_MASK:
		// Ctrl+Enter appends a newline at the end of the text, not at the caret. A plain Enter
		// submits and is consumed.
		if ((keyChar == '\n') && ((e.getModifiers() & 1) == 0)) {
			if ((e.getModifiers() & 2) != 0) {
				this.setText(this.getText() + "\n");

				this.setCaretPosition(this.getText().length());
			} else {
				submitText();
				e.consume();
			}
		}
	}

	/**
	 * Invoked when a key has been released.
	 * 
	 * @param e
	 *            a KeyEvent object which describes the event.
	 */
	public void keyReleased(KeyEvent e) {
		updateSelection();
	}

	/**
	 * Invoked when a key has been typed. This event occurs when a key press is
	 * followed by a key release.
	 * 
	 * @param e
	 *            A KeyEvent object which describes the event.
	 * 
	 * @see java.awt.event.KeyEvent
	 */
	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '\t') {
			String tempStr = this.getText();

			tempStr = tempStr.trim();
			this.setText(tempStr);

			int addCaretPos = tempStr.length();
			this.setCaretPosition(addCaretPos);

			e.getSource();
			// Tabs alternate. The first Tab moves focus on, the next is consumed without moving,
			// and a mouse click resets the cycle. Every Tab first trims leading and trailing
			// whitespace from the whole text.
			if (m_isTabFromTA == true) {
				this.nextFocus();
				m_isTabFromTA = false;
			} else {
				e.consume();
				m_isTabFromTA = true;
			}
		}

	}

	/**
	 * Invoked when an action occurs.
	 * 
	 * @param ae
	 *            an ActionEvent object describing the event.
	 * 
	 * @see ActionEvent
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == m_miCut)
			cut();
		if (ae.getSource() == m_miCopy)
			copy();
		if (ae.getSource() == m_miPaste)
			paste();
		if (ae.getSource() == m_miClearAll)
			clear();
	}

	/**
	 * Invoked when the mouse button has been pressed on a component.
	 * 
	 * @param e
	 *            a MouseEvent object representing the event.
	 */
	public void mousePressed(MouseEvent e) {
		// Mask 4 is BUTTON3_MASK, the right button. The press may already have collapsed the
		// selection, so the one recorded in processEvent is put back before the popup's items are
		// enabled.
		if ((e.getModifiers() & 4) != 0) {
			setSelectionStart(m_startSelection);
			setSelectionEnd(m_endSelection);
			updateMenuItems();
			m_popupMenu.show(this, e.getX(), e.getY());
			return;
		}
	}

	/**
	 * Invoked when a mouse button has been released on a component.
	 * 
	 * @param e
	 *            a MouseEvent object representing the event.
	 */
	public void mouseReleased(MouseEvent e) {
		updateSelection();
	}

	/**
	 * Invoked when the mouse enters a component.
	 * 
	 * @param e
	 *            a MouseEvent object representing the event.
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Invoked when the mouse exits a component.
	 * 
	 * @param e
	 *            a MouseEvent object representing the event.
	 */
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Invoked when the mouse has been clicked on a component.
	 * 
	 * @param e
	 *            a MouseEvent object representing the event.
	 */
	public void mouseClicked(MouseEvent e) {
		m_isTabFromTA = true;
	}

	/**
	 * Does this component have clipboard access to support cut, copy and paste?
	 * 
	 * @return boolean value indicating if this component have clipboard access
	 *         or not.
	 * 
	 * @see java.awt.datatransfer.Clipboard
	 */
	public boolean hasClipboardAccess() {
		return m_clipboard != null;
	}

	/**
	 * Every event except a right-button press records the current selection before the component
	 * handles it. The mouse listeners run inside super.processEvent, so they see the selection as
	 * it was before this event.
	 */
	protected void processEvent(AWTEvent e) {
		// Remember the selection unless this is a right-button press, so the
		// popup menu can restore it
		if (!(e instanceof MouseEvent)
				|| (e.getID() != 501)
				|| ((((MouseEvent) e).getModifiers() & MouseEvent.BUTTON3_MASK) == 0)) {
			m_startSelection = getSelectionStart();
			m_endSelection = getSelectionEnd();
		}
		super.processEvent(e);
	}

	private void updateContent() {

		int length = getText().length();

		// m_isEmpty flips only when the text goes between empty and non-empty. Typing "ab" into an
		// empty field fires startedResponse once, not twice, and clearing it fires stoppedResponse
		// once.
		if (((length == 0) && !m_isEmpty)
				|| ((length > 0) && m_isEmpty)) {
			// The flag is updated before notifying, so the event carries the new state.
			m_isEmpty = !m_isEmpty;
			contentChanged();

			if (m_isEmpty)
				stoppedResponse();
			else
				startedResponse();
		}
	}

	private void updateSelection() {
		boolean isBackToNoneSel = getSelectionStart() == getSelectionEnd() ? true
				: false;

		// As in updateContent, selectionChanged fires only when the field moves between having and
		// not having a selection.
		if ((isBackToNoneSel && m_isSelected)
				|| (!isBackToNoneSel && !m_isSelected)) {
			m_isSelected = !m_isSelected;
			selectionChanged();
		}
	}

	private void textSubmitted(String text) {
		ChatSendFieldEvent e = new ChatSendFieldEvent(this, text);
		// Listeners are called in the order they were added. One added twice gets each event
		// twice, and removeSendFieldListener drops one registration per call.
		for (int i = 0; i < m_listeners.size(); i++) {
			((ChatSendFieldListener) m_listeners.elementAt(i))
					.textSubmitted(e);
		}

		return;
	}

	private void contentChanged() {
		ChatSendFieldEvent e = new ChatSendFieldEvent(this, m_isEmpty,
				m_isSelected);
		for (int i = 0; i < m_listeners.size(); i++) {
			((ChatSendFieldListener) m_listeners.elementAt(i))
					.contentChanged(e);
		}
	}

	private void startedResponse() {
		ChatSendFieldEvent e = new ChatSendFieldEvent(this);
		for (int i = 0; i < m_listeners.size(); i++) {
			((ChatSendFieldListener) m_listeners.elementAt(i))
					.startedResponse(e);
		}
	}

	private void stoppedResponse() {
		ChatSendFieldEvent e = new ChatSendFieldEvent(this);
		for (int i = 0; i < m_listeners.size(); i++) {
			((ChatSendFieldListener) m_listeners.elementAt(i))
					.stoppedResponse(e);
		}
	}

	private void selectionChanged() {
		ChatSendFieldEvent e = new ChatSendFieldEvent(this, m_isEmpty,
				m_isSelected);
		for (int i = 0; i < m_listeners.size(); i++) {
			((ChatSendFieldListener) m_listeners.elementAt(i))
					.selectionChanged(e);
		}
	}

	private void updateMenuItems() {
		String selection_ = getSelectedText();
		String text_ = getText();

		if (m_clipboard == null) {
			m_miCut.setEnabled(false);
			m_miCopy.setEnabled(false);
			m_miPaste.setEnabled(false);
		} else {
			m_miCut.setEnabled(selection_.length() != 0);
			m_miCopy.setEnabled(selection_.length() != 0);
			try {
				// An empty clipboard, or one that throws IllegalStateException, disables Paste.
				boolean clipboardEmpty = m_clipboard.getContents(null) == null;
				if (clipboardEmpty)
					m_miPaste.setEnabled(false);
				else
					m_miPaste.setEnabled(true);
			} catch (IllegalStateException e) {
				m_miPaste.setEnabled(false);
			}
		}
		m_miClearAll.setEnabled(text_.length() != 0);
	}
}
