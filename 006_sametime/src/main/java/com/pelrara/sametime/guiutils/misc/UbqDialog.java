package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Sametime Dialog implementation.
 * <p>
 * The dialog box contains an image to the left
 * followed by a text block, above the row of buttons.
 * It also contains a ckeckbox placed beneath the 
 * row of buttons.
 * </p>
 */
public class UbqDialog extends Dialog implements ActionListener, WindowListener {
	
	String[] buttonLabels;
	int pressedButton = -1;
	private String separator = "~";
	private Vector listeners;
	private Checkbox checkBox = new Checkbox ("",false);
	private ButtonsPanel buttonsPanel;
	private Panel imagePanel;
	private TextPanel textPanel;
	private Panel contentPanel = new Panel(new BorderLayout());
	private KeyHandler keyHandler;
	
    /**
    * Returns the button number that was pressed to dissmiss the dialog.
    */
	public int getPressedButton() {
		return pressedButton;
	}
	
	/**
	 * Replaces any previous text panel so that resetDialog can reuse the dialog.
	 */
	private void setTextLines (String[] text) {
	  if (textPanel != null)
		contentPanel.remove (textPanel);
	  textPanel= new TextPanel (text);
	  contentPanel.add ("Center", textPanel);
	}
	
    public void windowIconified(WindowEvent windowEvent) {}
    
	private KeyHandler createKeyHandler () {
		Vector keyActions = new Vector();
		keyActions.addElement (new EnterButtonKeyAction(this, KeyEvent.VK_ENTER));
		keyActions.addElement (new EscapeKeyAction(this, KeyEvent.VK_ESCAPE));
		return new KeyHandler (keyActions);
	}
	
    /**
    * Removes the previously added  <code>UbqDialogListener</code> object from the dialog.
    * This listeners will no longer be notified when a button is pressed.
    */	
	public void removeListener (UbqDialogListener listener) {
	  listeners.removeElement (listener);
	}
	
    /**
    * Specifies the image to be displayed on the dialog box. 
    *
    * @param <i>image</i> The image to be displayed, or null to display not image.
    */	
	public void setImage (Image image) {
	  if (imagePanel != null)
		contentPanel.remove (imagePanel);
		
	  if (image != null) {
		imagePanel = new ImagePanel (image, 1, 1);
		contentPanel.add ("West", imagePanel);
	  }
	}
	
	/**
	 * Widens the dialog to 1.4 times the title width so the title is not cut off in the border.
	 */
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		int width = (int)(getFontMetrics(getFont()).stringWidth(getTitle()) * 1.4);
		
		if(width > size.width)
			size.setSize(width,size.height);
		
		return size;
	}
	
    /**
    * Specifies the text and order of the buttons placed beneath the dialog box content.
    *
    * @param <i>labels</i> The button labels.
    */	
	private void setButtons (String[] labels) {
	  if (buttonsPanel != null)
		contentPanel.remove (buttonsPanel);
	  buttonsPanel = new ButtonsPanel (labels, this);
	  contentPanel.add ("South", buttonsPanel);
	  buttonLabels = labels;
	  // Reset so an index from a previous use of the dialog does not leak into the next close.
	  pressedButton = -1;
	}
	
	/**
	 * Consecutive separators produce no empty line, because StringTokenizer skips empty tokens.
	 */
	private String[] parseLines (String inText) {
	  StringTokenizer st = new StringTokenizer (inText, separator);
	  int index = 0;
	  String[] text = new String [st.countTokens()];
	  while (st.hasMoreTokens())
		text [index++] = st.nextToken();
	  return text;
	}
	
	/**
	 * Copies the pressed index and checkbox state before notifying, so every listener sees the
	 * same values.
	 */
	private void fireDialogClosed () {
	  int pressed = pressedButton;
	  boolean state = checkBox.getState();
	  Enumeration listenersList = listeners.elements();
	  while (listenersList.hasMoreElements())
		((UbqDialogListener)listenersList.nextElement()).ubqDialogClosed (this, pressed, state);
	}
	
    /**
    * The dialog as awt action listener for the buttons.
    */	
	public void actionPerformed (ActionEvent actionEvent) {
	  // Maps the button's action command back to its index. With duplicate labels the first match
	  // wins. No match leaves pressedButton unchanged.
	  for (int label=0; label < buttonLabels.length; label++)
		if (actionEvent.getActionCommand().equals (buttonLabels [label])) {
		  pressedButton = label;
		  break;
		}
	  setVisible (false);
	}
	
    public void windowActivated(WindowEvent e) {}
    
    public void windowDeiconified(WindowEvent e) {}
    
    public void windowClosed(WindowEvent e) {}
    
    /**
     * Clears any index from the previous display when the window opens.
     */
    public void windowOpened(WindowEvent e){
		pressedButton = -1;
	}
	
    /**
    * Returns the state of the tick box check-box.
    */	
	public boolean getCheckBoxState () {
	  return checkBox.getState();
	}
    /**
    * Makes the dialog visible or invisible.
    * If it gets visible then pack is called and the dialog is centered on the screen. <p>
    * If the dialog becomes invisible this method fires a dialogClose event.
    * </p>
    */	
	public void setVisible (boolean visible) {
		if(visible) {
			pack(); 
			// center the shell
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle shellBounds = getBounds();
			setLocation( (screenSize.width / 2) - (shellBounds.width / 2),
					 (screenSize.height / 2) - (shellBounds.height / 2) );
		}
		
		super.setVisible (visible);
		
		if (visible)
			toFront();
		else
			fireDialogClosed ();
	}
	
    /**
    * The standard WindowListener. When the "X" button is pressed 
    * on a dialog it should disappear
    */	
	public void windowClosing(WindowEvent windowEvent) {
	  // Closing from the window border counts as no button pressed.
	  pressedButton = -1;
	  setVisible (false);
	}
		
    /**
    * Creates a new dialog box. This call will invoke the other constructor with default values
    * for the <code>checkBoxVisible</code> and <code>checkBoxCaption</code> arguments. 
    *
    * @param <i>parent</i> The 'parent' frame for the dialog. 
    *
    * @param <i>title</i> The dialog's title. 
    * This is the caption usually placed in the dialog's border.
    *
    * @param <i>text</i> The dialog's text content to be displayed.
    * Each line of text is one element in the array.
    *
    * @param <i>buttons</i>	The buttons will appear in the dialog according to the order
    * of the labels in the array.
    */	
	public UbqDialog (Frame parent, String title, String[] text, String[] buttons) {
	  this (parent, title, text, buttons, false, "");
	}
	
    /**
    * Creates a new dialog box.
    *
    * @param <i>parent</i>	The 'parent' frame for the dialog.
    *
    * @param <i>title</i> The dialog's title. This is the caption usually placed in the 
    * dialog's border.
    *
    * @param <i>text</i> The dialog's text content.
    * Each line of text is one element in the array. 
    *
    * @param <i>buttons</i> The buttons will appear in the dialog according to
    * the order of the label in the array.
    *  
    * @param <i>checkBoxVisible</i> The logical value for displaying the ticker check-box 
    * or not.
    *
    * @param <i>checkBoxLabel</i> The caption of the ticker check-box.
    */	
	public UbqDialog (Frame parent, String title, String[] text, String[] buttons, boolean checkBoxVisible, String checkBoxLabel) {
	  this (parent);
	  resetDialog (title, text, buttons, checkBoxVisible, checkBoxLabel);
	}
	
    public void windowDeactivated(WindowEvent e){}

	
	public UbqDialog (Frame parent) {
	  super (parent);
	  listeners = new Vector();
	  setResizable(false);
	  
	  setLayout (new BorderLayout());
	  addWindowListener (this);
	  
	  setFont (Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
	  add ("Center",contentPanel);
	  add ("South",checkBox);
	}
	
    /**
    * Turns the tick box on or off and sets its title.
    *
    * @param <i>visible</i> Indicates whether the ticker check-box is displayed or not.
    *
    * @param <i>title</i> The ticker check-box caption.
    */	
	private void setCheckBox (boolean visible, String title) {
	  this.checkBox.setLabel (title);
	  this.checkBox.setState (false);
	  this.checkBox.setVisible (visible);
	}
	
    /**
    * Returns a 'wider' version of the actual insets of the dialog.
    */	
	public Insets getInsets () {
	  Insets localInsets = super.getInsets();
	  return new Insets (localInsets.top+5, localInsets.left+5,
					   localInsets.bottom+5, localInsets.right+5);
	}
	
	public void resetDialog (String caption, String[] text, String[] buttons, boolean tickBoxVisible, String tickBoxTitle) {
	  setImage (null); // there is not image by default but the old one should be gone..
	  setTitle (caption);
	  setTextLines (text);
	  setButtons (buttons);
	  setCheckBox (tickBoxVisible, tickBoxTitle);
	  // Only this array overload installs the Enter and Escape handlers; the String overload does
	  // not. The handler of an earlier call is taken off first, so a key fires once.
	  if (keyHandler != null)
		AccessibilityHelpers.removeKeyListenerFromSubComponents(this, keyHandler);
	  keyHandler = createKeyHandler();
	  AccessibilityHelpers.addKeyListenerToSubComponents(this, keyHandler);
	}
	
	/**
	 * Same as the array variant, but the text is split into lines at each separator character.
	 */
	public void resetDialog (String caption, String text, String[] buttons, boolean tickBoxVisible, String tickBoxTitle) {
	  setImage (null); // there is not image by default but the old one should be gone..
	  setTitle (caption);
	  setTextLines (parseLines(text));
	  setButtons (buttons);
	  setCheckBox (tickBoxVisible, tickBoxTitle);	  
	}
	
    /**
    * Registers a new UbqDialogListener.
    */	
	public void addListener (UbqDialogListener listener) {
	  listeners.addElement (listener);
	}
	
}
