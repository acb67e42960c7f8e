/*
 * Text field that adds Ctrl+X, Ctrl+C and Ctrl+V handling through the system clipboard. Every
 * constructor runs initClipboard after the TextField constructor; it fetches the system clipboard
 * and registers the field as its own key listener, so keyPressed receives the field's key events.
 * keyPressed dispatches to cut, copy or paste and consumes the event. If fetching the clipboard
 * throws SecurityException, clipboard stays null and all three operations do nothing.
 */
package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.core.util.Debug;

import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.IOException;

//=======================================================================================
public class STTextField extends TextField
	implements java.awt.event.KeyListener
{

	private boolean initialized = false; 
	//-------------------------------------------------------------------------------------
	private java.awt.datatransfer.Clipboard clipboard = null;
	//-------------------------------------------------------------------------------------
	public void keyTyped(java.awt.event.KeyEvent keyEvent){}
	//-------------------------------------------------------------------------------------
	public void keyPressed(java.awt.event.KeyEvent keyEvent)
	{
		char c = keyEvent.getKeyChar();
		boolean controlDown = keyEvent.isControlDown();
		
		// Plain keys, and Ctrl with any key other than X, C or V, fall through unconsumed.
		if(!controlDown)
			return;
		
		switch(keyEvent.getKeyCode()){
			case KeyEvent.VK_X:
				cut();
				keyEvent.consume();
			break;
			case KeyEvent.VK_C:
				copy();
				keyEvent.consume();
			break;
			case KeyEvent.VK_V:
				paste();
				keyEvent.consume();
			break;
		}
	}

	//-------------------------------------------------------------------------------------
	public void keyReleased(java.awt.event.KeyEvent keyEvent){}
	//-------------------------------------------------------------------------------------
	public void cut()
	{
		// A null selection ends the cut early; with a null clipboard the text is left as is, so
		// nothing is removed without being copied.
		String str = getSelectedText();
		
		if(str == null)
			return;
		else if(clipboard != null){
			int start = getSelectionStart();
			int end = getSelectionEnd();
			String text; 
			
			clipboard.setContents(new StringSelection(str), null);
			text = getText();
			// Drops the selected range: for "hello" with selection 1 to 3 this gives "h" + "lo" =
			// "hlo", and the caret then goes to the end of the text, position 3, not to the cut
			// point.
			String str1 = text.substring(0, start);
			String str2 = text.substring(end, text.length());
			text = str1 + str2;
			setText(text);
			setCaretPosition(text.length());
		}
	}
	//-------------------------------------------------------------------------------------
	public void copy()
	{
		String str = getSelectedText();
		
		if(str == null)
			return;
		else if(clipboard != null)
			clipboard.setContents(new StringSelection(str), null);
	}
	//-------------------------------------------------------------------------------------
	public void paste()
	{
		if(clipboard == null)
			return;
		else{
			try{
				// Null is passed as requestor; a null result, like a null clipboard, leaves the
				// text unchanged.
				Transferable transferable = clipboard.getContents(null);
				if(transferable == null)
					return;
				// Non-text clipboard contents throw UnsupportedFlavorException here, which is
				// caught below and logged, so the field keeps its text.
				String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
				int start = getSelectionStart();
				int end = getSelectionEnd();
				String newText;
				int i = getCaretPosition();
				
				
				// A selection start at or past the end appends; otherwise the clipboard text
				// replaces the selection.
				if(start < getText().length()){
					// Example: text "abc" with selection 1 to 2 and clipboard "XY" gives "a" +
					// "XY" + "c" = "aXYc", caret at 1 + 2 = 3.
					String str1 = getText().substring(0,start);
					String str2 = getText().substring(end);
					newText = str1 + text + str2;
				}else
					newText = getText() + text;
				
				setText(newText);
				// The caret is placed from the selection start, just after the inserted text.
				setCaretPosition(start + text.length());
			}catch(UnsupportedFlavorException e){
				System.err.println("STTextField : Cannot retreive data from the clipboard");
				e.printStackTrace();
			}catch(IOException ioe){
				System.err.println("STTextField : Cannot retreive data from the clipboard");
				ioe.printStackTrace();
			}		
		}	
	}
	//-------------------------------------------------------------------------------------
	private void initClipboard()
	{
		try{
			// Caught so that construction still succeeds when clipboard access is denied;
			// clipboard then stays null.
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		}catch(java.lang.SecurityException e){
			Debug.println("Security violation on getSystemClipboard");
		}
		
		addKeyListener(this);
	}
	//-------------------------------------------------------------------------------------
	public STTextField(){
		super();
		initClipboard();
	}
		
	//-------------------------------------------------------------------------------------
	public STTextField(String text){
		super(text);
		initClipboard();
	}
	
	//-------------------------------------------------------------------------------------
	public STTextField(int columns){
		super(columns);
		initClipboard();
	}
	
	//-------------------------------------------------------------------------------------
	public STTextField(String text,int columns){
		super(text,columns);
		initClipboard();
	}
}
//=======================================================================================
