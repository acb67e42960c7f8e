/*
 * Builds a reusable message dialog that shows lines of text, an optional image, a row of buttons
 * and an optional checkbox, and reports which button closed it. resetDialog rebuilds the text,
 * button and checkbox parts inside contentPanel, so the same window can be reused for another
 * message. Showing the dialog packs it and centers it on the screen. Hiding it, whether by a
 * button press or by the window's close box, notifies every registered UbqDialogListener with the
 * button index and the checkbox state. The index is -1 when no button label matched or the window
 * was closed.
 */
package com.pelrara.sametime.guiutils.misc;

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
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class UbqDialog extends Dialog implements ActionListener, WindowListener {

    /**
     * Registered UbqDialogListener objects, notified in insertion order each time the dialog is
     * hidden.
     */
    private Vector listeners;
    private String[] buttonLabels;
    private Checkbox checkBox = new Checkbox("", false);
    /**
     * Index into buttonLabels of the button that closed the dialog, or -1 when none did;
     * setButtons, windowOpened and windowClosing reset it.
     */
    private int pressedButton;
    /**
     * Separator that splitTokens uses to break a single text string into lines.
     */
    private String delimiter;
    private Panel contentPanel;
    private ButtonsPanel buttonsPanel;
    private Panel imagePanel;
    public UbqDialog(Frame _frame, String _title, String[] _lines, String[] _buttonLabels) {
        this(_frame, _title, _lines, _buttonLabels, false, "");
    }

    public UbqDialog(Frame _frame, String _title, String[] _lines, String[] _buttonLabels,
                     boolean _isCbVisible, String _cbCaption) {
        this(_frame);
        resetDialog(_title, _lines, _buttonLabels, _isCbVisible, _cbCaption);
    }
    
    /**
     * Builds only the frame, with the content panel in the center and the checkbox along the
     * bottom; text and buttons come from a later resetDialog call, which the two longer
     * constructors make themselves.
     */
    public UbqDialog(Frame frame) {
	super(frame);
        contentPanel = new Panel(new BorderLayout());
        listeners = new Vector();
        delimiter = "~";
        pressedButton = -1;
        this.setResizable(false);
        setLayout(new BorderLayout());
        addWindowListener(this);
	// Uses the first font name the toolkit lists as the dialog's font.
	this.setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0] 
                       ));
        this.add("Center", contentPanel);    
        this.add("South", checkBox);
    }

    public int getPressedButton() {
        return pressedButton;
    }

    public boolean getCheckBoxState() {
        return checkBox.getState();
    }

    private void setCheckBox(boolean _isCbVisible, String _cbCaption) {
        checkBox.setLabel(_cbCaption);
        checkBox.setState(false);
        checkBox.setVisible(_isCbVisible);
    }
    
    public void addListener(UbqDialogListener l) {
        listeners.addElement(l); 
    }

    public void removeListener(UbqDialogListener l) {
        listeners.removeElement(l);
    }

    /**
     * Reads the index and checkbox state once, before the loop, so every listener receives the
     * same values.
     */
    private void fireDialogClosed() {
        int btnIndex = pressedButton;
        boolean boState = checkBox.getState();
        Enumeration iter = listeners.elements();
        while (iter.hasMoreElements()) {
            UbqDialogListener l = (UbqDialogListener)iter.nextElement();
            l.ubqDialogClosed(this, btnIndex, boState);
        }
    }
    
    /**
     * Packing before reading the bounds makes the size current, so centering uses the real dialog
     * size; a 300x200 dialog on a 1024x768 screen lands at (362, 284).
     */
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle rect = this.getBounds();
            this.setLocation(dim.width/2 - rect.width/2,
                        dim.height/2 - rect.height/2);
        }
        // Listeners are notified only after the window is hidden, and every call with false
        // notifies them, including a call made while the dialog is already hidden.
        super.setVisible(visible);
        if (visible) {
            this.toFront();
        } else {
            fireDialogClosed();
        }
    }
    
    /**
     * Drops any image and rebuilds the text panel, buttons and checkbox, which also sets the
     * pressed button back to -1 and unticks the checkbox.
     */
    public void resetDialog(String _title, String[] _lines, String[] _buttonLabels, 
                            boolean _isCbVisible, String _cbCaption) { 
        setImage(null);
        setTitle(_title);
        showText(_lines);
        setButtons(_buttonLabels);
        setCheckBox(_isCbVisible, _cbCaption);
    }

    /**
     * Works like the array form, but takes the text as one string and splits it into lines at each
     * "~"; "Saved~Continue?" gives two lines.
     */
    public void resetDialog(String _title, String _text, String[] _buttonLabels, 
                            boolean _isCbVisible, String _cbCaption) { 
        setImage(null);
        setTitle(_title);
        showText(splitTokens(_text));
        setButtons(_buttonLabels);
        setCheckBox(_isCbVisible, _cbCaption);
    }


    /**
     * Removes the previous text panel first, so repeated resets do not stack panels in the center
     * region.
     */
    private void showText(String[] _lines) {
        if (textPanel != null)
            contentPanel.remove(textPanel);
        textPanel = new TextPanel(_lines);
        contentPanel.add("Center", textPanel);
    }
    private TextPanel textPanel;

    /**
     * A null image only removes the current image; a new image replaces it in the west region.
     */
    public void setImage(Image _image) {
        if (imagePanel != null)
            contentPanel.remove(imagePanel);
        if (_image != null) {
            imagePanel = new ImagePanel(_image, 1, 1);
            contentPanel.add("West", imagePanel);
        }
    }
    
    /**
     * The labels are kept because actionPerformed matches a button's action command against them
     * to find its index.
     */
    private void setButtons(String[] _buttonLabels) {
        if (buttonsPanel != null)
            contentPanel.remove(buttonsPanel);
        buttonsPanel = new ButtonsPanel(_buttonLabels, this);
        contentPanel.add("South", buttonsPanel);
        buttonLabels = _buttonLabels;
        pressedButton = -1;
    }
    
    /**
     * StringTokenizer skips empty tokens, so "a~~b" yields two lines and an empty string yields an
     * empty array.
     */
    private String[] splitTokens(String message) {
        StringTokenizer tokenizer = new StringTokenizer(message, delimiter);
        int i = 0;
        String[] lines = new String[tokenizer.countTokens()];
        while (tokenizer.hasMoreTokens())
            lines[i++] = tokenizer.nextToken();
        return lines;
    }
    
    /**
     * Takes the first label equal to the action command, so with duplicate labels the lower index
     * wins; if no label matches, pressedButton keeps its earlier value, which setButtons set to
     * -1.
     */
    public void actionPerformed(ActionEvent ae) {
        for (int i = 0; i < buttonLabels.length; i++) {
            if (ae.getActionCommand().equals(buttonLabels[i])) {
                pressedButton = i;
                break;
            }
        }
        setVisible(false);
    }

    /**
     * Adds a 5-pixel margin inside the window border on every side.
     */
    public Insets getInsets() {
        Insets insets = super.getInsets();
        return new Insets(insets.top + 5, insets.left + 5, insets.bottom + 5, insets.right + 5);
    }

	public void windowOpened(WindowEvent e) {
            // Clears any index left over from an earlier showing.
            pressedButton = -1;
        }
	public void windowClosing(WindowEvent e) {
            // Clears the index before hiding, so listeners see -1 when the close box dismisses the
            // dialog.
            pressedButton = -1;
            setVisible(false);
        }
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
}
