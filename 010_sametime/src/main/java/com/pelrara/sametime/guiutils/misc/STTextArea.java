package com.pelrara.sametime.guiutils.misc;

import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STTextArea is regular Java TextArea (java.awt.TextArea) with
 * standard handling in the Java Sametime GUI components, for example, supporting
 * cut, copy and paste key combinations.
 *
 * @see java.awt.TextArea
 */

public class STTextArea extends TextArea implements KeyListener
{

	/** Clipboard holding copied data */
	private Clipboard m_clipboard = null;
	/** Is a selection currently in place */
	private boolean m_isSelected = false;

	/** Java Logger name where all logging performed by java UI toolkit objects goes */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.guiutils.misc");

	/**Creates a text area with default (empty) text and default height and width.
	* The text area will be editable.
	*/
	public STTextArea() {
		commonInit();
	}

	/*
	   * Initializes common fields.
		* Should always call this to initialise.
		*/
	private void commonInit() {
		// getSystemClipboard can be refused by a security manager; the field then stays null and
		// cut, copy and paste do nothing.
		try {
			m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (SecurityException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "commonInit", "Security violation on getSystemClipboard");
			}
		}
		// The component listens to its own keys, so the Ctrl shortcuts work without outside
		// wiring.
		addKeyListener(this);
	}

	/** Creates a text area with specified text, rows, columns and scrollbar visibility.
		@param text text to be displayed
		@param rows number of rows to display
		@param columns number of columns to display
		@param scrollbars type of scrollbar to use
		*/
	public STTextArea( String text, int rows, int columns, int scrollbars ) {
		super( text, rows, columns, scrollbars );
		commonInit();
	}

	/**
	* Invoked when a key has been pressed.
	*/
	public void	keyPressed( KeyEvent e )
	{
		e.getKeyChar();
		int	key	= e.getKeyCode();
		if ( e.isControlDown() )
		{
			switch ( key )
			{
			case KeyEvent.VK_X:
				cut();
				// Consuming the event after handling it keeps the peer from also acting on the
				// same key combination.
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
			}
		}
	}


	/**
	* Invoked when a key has been released.
	*/
	public void	keyReleased( KeyEvent e )
	{
	}

	/**
	* Invoked when a key has been typed.
	*/
	public void	keyTyped( KeyEvent e )
	{
	}

	/** Copy currently selected text to the clipboard and remove it from the text component */
	public void cut()
	{
		String textOnClipboard = getSelectedText();
		if ( textOnClipboard == null )
		{
			// With no selection nothing is placed on the clipboard and the text is left as it is.
			return;
		}

		if ( m_clipboard != null )
		{
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			m_clipboard.setContents( new StringSelection(textOnClipboard), null );
			String text = getText();
			// Cut rebuilds the whole text from the parts before and after the selection, e.g.
			// "abcdef" with selection 2..4 becomes "abef".
			String newStr = text.substring( 0,selStart ).concat( text.substring(selEnd,text.length()) );
			setText( newStr );
			// The caret goes to the end of the text, not to where the cut happened.
			setCaretPosition( newStr.length() );
		}
	}

	/**
	 * Copy currently selected text to the clipboard but leave it intact.
	 */
	public void copy()
	{
		String textOnClipboard = getSelectedText();
		if( textOnClipboard == null ) return;

		if( m_clipboard != null )
			m_clipboard.setContents( new StringSelection( textOnClipboard ), null );
	}

	/**
	 * If there is data on the clipboard insert it into the text
	 * area at the cursor location.   If no paste location is
	 * indicated (i.e. not cursor exists when panel gained focus)
	 * the data is placed at the beginning of any existing text.
	 */
	public void paste()
	{
		if ( m_clipboard == null )
		{
			return;
		}
		try
		{
			Transferable clipboardContents = m_clipboard.getContents(null);
			if (null == clipboardContents)
			{
				// Clipboard is empty...apparently this is normal behavior
				return;
			}
			// Only string content is accepted; any other flavor ends in the
			// UnsupportedFlavorException handler below.
			String pasted = (String) clipboardContents.getTransferData( DataFlavor.stringFlavor );
			String newStr = pasted;

			// A selection is not replaced; the pasted text is inserted and the selected text
			// stays.
			int selStart = getSelectionStart();
			getSelectionEnd();
			int caretPos = getCaretPosition();
			// The pasted text goes in at the caret; a caret at or past the end appends it instead.
			if ( caretPos < getText().length() )
			{
				String text = getText().substring(0,caretPos);
				text += newStr ;
				text += getText().substring( caretPos );
				newStr = text;
			}
			else
				newStr = getText() + newStr;
			setText(newStr);
			// The caret is placed using the selection start, not the caret position, so the two
			// should match for it to land right after the pasted text.
			setCaretPosition( selStart + pasted.length() );
		}
		catch(UnsupportedFlavorException e)
		{
			// Clipboard failures are printed and swallowed, so paste never throws to the key
			// handler.
			System.err.println(	"STTextArea : Cannot retreive data from the clipboard" );
			e.printStackTrace();
			return;
		}
		catch(IOException e)
		{
			System.err.println(	"STTextArea : Cannot retreive data from the clipboard" );
			e.printStackTrace();
			return;
		}
		
		// IllegalStateException thrown from getContents(null) 	
		catch(IllegalStateException e)
		{
			System.err.println(	"STTextArea : Cannot retreive data from the clipboard" );
			e.printStackTrace();
			return;			
		}	
	}

}
