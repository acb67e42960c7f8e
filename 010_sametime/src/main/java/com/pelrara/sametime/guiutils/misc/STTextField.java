package com.pelrara.sametime.guiutils.misc;

import java.awt.TextField;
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
 * STTextField is regular Java TextField (java.awt.TextField) with
 * standard handling in the Java Sametime GUI components, for example, supporting
 * cut, copy and paste key combinations.
 *
 * @see java.awt.TextField
 */

public class STTextField extends TextField implements KeyListener
{
	/** Clipboard holding copied data */
	private Clipboard m_clipboard = null;
	/** Is a selection currently in place */
	private boolean m_isSelected = false;

	/** Java Logger name where all logging performed by java UI toolkit objects goes */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.guiutils.misc");

	/**Creates a new TextField */
	public STTextField() {
		super();
		commonInit();
	}

	/** Creates a new TextField with default text
    * @param str String for default text
    */
	public STTextField( String str ) {
		super( str );
		commonInit();
	}

	/** Creates a new TextField with default number of columns
    * @param cols number of columns
    */
	public STTextField( int cols ) {
		super( cols );
		commonInit();
	}

   /**
    * Creates TextField with default text and number of columns
    * @param text String for default text
    * @param cols number of columns
    */
	public STTextField( String text, int cols ) {
		super( text, cols );
		commonInit();
	}


	/*
	   * Initializes common fields.
		* Should always call this to initialise.
		*/
	private void commonInit() {
		// A denied clipboard leaves m_clipboard null, which disables cut, copy and paste quietly.
		try {
			m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (SecurityException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "commonInit", "Security violation on getSystemClipboard");
			}
		}
		// The field handles its own key events, so Ctrl+X, Ctrl+C and Ctrl+V work as soon as it is
		// built.
		addKeyListener(this);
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
				// The event is consumed once handled, so the native handling does not run a second
				// time.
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
			// Nothing is selected, so the clipboard and the text stay unchanged.
			return;
		}

		if ( m_clipboard != null )
		{
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			m_clipboard.setContents(	new StringSelection(textOnClipboard), null );
			String text = getText();
			// The remaining text is joined from both sides of the selection, e.g. "hello" with
			// selection 1..3 gives "hlo".
			String newStr = text.substring( 0,selStart ).concat( text.substring(selEnd,text.length()) );
			setText( newStr );
			// After a cut the caret moves to the end of the text.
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
	 
		String newStr = null;
		try {
			Transferable clipboardContents = m_clipboard.getContents(null);
			if (null == clipboardContents)
			{
				// Clipboard is empty...apparently this is normal behavior
				return;
			}
			// Only string data can be pasted; other content types reach the
			// UnsupportedFlavorException handler.
			String pasted = (String) clipboardContents.getTransferData( DataFlavor.stringFlavor );
			newStr = pasted;
			
			// Any current selection is replaced by the pasted text.
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			// Text replaces the selection (or is inserted at the caret), or is appended at the end.
			if ( selStart < getText().length() )
			{
				String text = getText().substring(0,selStart);
				text += newStr;
				text += getText().substring( selEnd );
				newStr = text;
			}
			else
			{
				newStr = getText() + newStr;
			}
			
			setText(newStr);
			// The caret is set from the selection start, so it lands just after the pasted text.
			setCaretPosition( selStart + pasted.length() );
		}
		catch(UnsupportedFlavorException e) {
			// Errors are reported on stderr and the paste is dropped without throwing.
			System.err.println("STTextField : Cannot retreive data from the clipboard" );
			e.printStackTrace();
			return;
		}
		catch(IOException e) {
			System.err.println("STTextField : Cannot retreive data from the clipboard" );
			e.printStackTrace();
			return;
		}
		// IllegalStateException thrown from getContents(null) 	
		catch(IllegalStateException e)
		{
			// This message names STTextArea even though it is reported from the text field.
			System.err.println(	"STTextArea : Cannot retreive data from the clipboard" );
			e.printStackTrace();
			return;			
		}	
	}

}
