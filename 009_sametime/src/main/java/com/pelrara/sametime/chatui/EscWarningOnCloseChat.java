package com.pelrara.sametime.chatui;

import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.TextPanel;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class EscWarningOnCloseChat extends Dialog {
    // The minimum size of the dialog.
    private final static short DIALOG_WIDTH = 375;
    private final static short DIALOG_HEIGHT = 80;

    private final static short VERT_GAP = 10;
    private final static short INSETS = 15;

    private ButtonsPanel m_btnPannel;
    //The bundle that gets the strings for this frame.
    private STBundle m_resourceFile;
    private ChatFrame m_chatFrame;

    public EscWarningOnCloseChat(boolean modal, ChatFrame chatFrame) {

    	// The dialog is owned by a new hidden Frame rather than the chat frame; the chat frame is
    	// used only for positioning and for closeChat.
    	super(new Frame(), modal);
    	m_chatFrame = chatFrame;
    	m_resourceFile = m_chatFrame.getResourceFile();

		intializeLayout();

		pack();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
			    setVisible(false);
			}
		    });
    }

    /**
     * Initializes the layout of the dialog.
     */
    private void intializeLayout() {
	// When a resource lookup fails, the dialog may be left with no buttons, and m_btnPannel can
	// stay null.
	try {
	    setLayout(new BorderLayout(0, VERT_GAP));

	    setTitle(m_resourceFile.getString("ESC_WARNING_TITLE"));
	    setResizable(false);

	    // add the text panel.
	    String s[] = {m_resourceFile.getString("ESC_WARNING_TEXT")};
	    add(BorderLayout.CENTER, new TextPanel(s));

	    // add the panel with the buttons.
	    String[] btnNames = new String[] {
		m_resourceFile.getString("BTN_LBL_YES"),
		m_resourceFile.getString("BTN_LBL_NO")
		};
	    m_btnPannel = new ButtonsPanel(btnNames, 
					   new CloseChatWarningEventHandler(), (short) 1);
	    add(BorderLayout.SOUTH, m_btnPannel);
	}
	catch (Exception e) {
	    //in case of a corrupted resource file exception a stack trace 
	    //is printed
	    e.printStackTrace();
	}
    }

    /**
     * Positions the dialog beside the chat frame, within the screen.
     * @param visible Shows the dialog or not.
     */
    @Override
    public void setVisible(boolean visible) {

		if( visible ){
			// check the size - width and height and set accordingly.
			Dimension screenSz = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle chatFrameSize = m_chatFrame.getBounds();
			// getLocationOnScreen requires the chat frame to be showing; otherwise AWT throws
			// IllegalComponentStateException.
			Point chatFrameLocation = m_chatFrame.getLocationOnScreen();
	
			Rectangle dialogSize = this.getBounds();
			// Note: Set the location appropriately.
			int xValue = 0;
			int yValue = 0;
	
			// A chat frame on the left half of the screen puts the dialog on its right; otherwise
			// the dialog goes on its left. The position is then clamped to stay on screen.
			if( chatFrameLocation.x < (screenSz.width / 2) ){
				xValue = chatFrameLocation.x + chatFrameSize.width;
				yValue = chatFrameLocation.y;
	
				if( (xValue + dialogSize.width) > screenSz.width ){
					xValue = screenSz.width - dialogSize.width;
				}
				if( (yValue + dialogSize.height) > screenSz.height) {
					yValue = screenSz.height - dialogSize.height;
				}
			}else{ // put it on the left side most.
				xValue = chatFrameLocation.x - dialogSize.width;
				yValue = chatFrameLocation.y;
	
				if( xValue < 0 ){
					xValue = 0;
				}
				if( (yValue + dialogSize.height) > screenSz.height ){
					yValue = screenSz.height - dialogSize.height;
				}
			}

		    setLocation(xValue, yValue);
		}
		super.setVisible(visible);
    }

    /**
     * Handles the dialog's buttons.
     */
    private class CloseChatWarningEventHandler implements ActionListener {
		/**
	 	* Closes the chat if Yes was clicked, then hides the dialog.
		 */
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The Yes button is found by its label, so it relies on the bundle returning the same
			// string both times.
			if( ae.getSource() == m_btnPannel.getButton(m_resourceFile.getString("BTN_LBL_YES")) ){
				m_chatFrame.closeChat();
			}
			setVisible(false);
    	}
    }

    /**
     * Returns the dialog's inset.
     */
    @Override
    public Insets getInsets() {
		Insets insets = super.getInsets();
		// The base top and bottom insets get half of INSETS (7) added, and the left and right
		// sides are fixed at 15 instead of being added to.
		return new Insets(INSETS / 2 + insets.top, INSETS,
			  	  insets.bottom + INSETS / 2, INSETS);
	}

    /**
     * Returns the preferred size of the dialog.
     */
    @Override
    public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// The packed size is never smaller than 375 by 80.
		return new Dimension(Math.max(d.width, DIALOG_WIDTH), 
					 Math.max(d.height, DIALOG_HEIGHT));

	}
}
