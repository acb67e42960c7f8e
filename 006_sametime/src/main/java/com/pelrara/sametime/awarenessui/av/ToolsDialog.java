/*
 * Top-level window listing selected users with their mic, speaker and camera capability columns
 * above a Close button. The constructor must run initialize first, because createKeyHandler reads
 * the bundle that initialize loads and addUsers needs the CapabilitiesList it creates. The Close
 * button, window close, Enter, Escape and the Close mnemonic each end in setVisible(false). That
 * override disposes the list and the frame.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.TextPanel;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Vector;

public class ToolsDialog extends Frame
{
	private CapabilitiesList capabilitiesList;
	private STBundle bundle;
    
    
    
    /**
     * Maps key codes to actions: 10 and 27 directly, plus the Close mnemonic derived from the
     * MN_BTN_CLOSE bundle text; each action hides the dialog.
     */
    private KeyHandler createKeyHandler() {
        Vector keyActions = new Vector();
        keyActions.addElement(new EnterKeyAction(this, 10));
        keyActions.addElement(new EscapeKeyAction(this, 27));
        keyActions.addElement(new CloseButtonKeyAction(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_CLOSE"))));
        return new KeyHandler(keyActions);
    }
    
    
	protected void hideDialog(ActionEvent e) {
		setVisible(false);
	}
	
	/**
	 * setSize has to come before the centering, which reads getSize. For example, on a 1024x768
	 * screen the 350x300 frame lands at (337, 234).
	 */
	protected void initialize(STSession session){
		
		bundle =((ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/awarenessui");
	  
		setSize(350,300);
        setLayout(new BorderLayout(0,0));
        setResizable(false);
        
        Toolkit t = Toolkit.getDefaultToolkit();
		Dimension loc = t.getScreenSize();
		setLocation(((loc.width - getSize().width)/2),((loc.height - getSize().height)/2));
		
		setTitle(bundle.getString("AVAILABLE_TOOLS_DLG_TITLE"));

        
		
		setBackground (SystemColor.control);
		
		Panel panel1 = new Panel();
		panel1.setLayout(new BorderLayout(0,6));
		TextPanel textPanel1 = new TextPanel (new String[] {bundle.getString("TOOLS_DLG_TEXT_1")});
		textPanel1.setVGap(2);
        textPanel1.setHGap(2);
		panel1.add (textPanel1, BorderLayout.NORTH);
		TextPanel textPanel2 = new TextPanel (new String[] {bundle.getString("TOOLS_DLG_TEXT_2")});
		textPanel2.setVGap(0);
        textPanel2.setHGap(2);
		panel1.add (textPanel2, BorderLayout.CENTER);
		
		this.add(panel1, BorderLayout.NORTH);
		

		Panel panel2 = new Panel();
		panel2.setLayout(new BorderLayout(0,5));
		capabilitiesList = new CapabilitiesList (session, false);
		panel2.add(capabilitiesList, BorderLayout.CENTER);			
	
		String[] buttonnames = new String[]{bundle.getString("BTN_LBL_CLOSE")};
		ButtonsPanel bp = new ButtonsPanel(buttonnames, new DialogButtonListener(this), (short) 2);
		panel2.add(bp,BorderLayout.SOUTH);
		
		this.add(panel2, BorderLayout.CENTER);
	}

	
	/**
	 * Hiding disposes the list and the frame only once; a later hide finds capabilitiesList null,
	 * so it only calls super.setVisible(false).
	 */
	public void setVisible(boolean b) {
        super.setVisible(b);
        if (!b) {
            if (capabilitiesList != null) {
                capabilitiesList.dispose();
                capabilitiesList = null;
                this.dispose();
            }
        }
    }
    
    
    public ToolsDialog(STSession session, STUser[] users)
	{                      
	    initialize(session);
	    AccessibilityHelpers.addKeyListenerToSubComponents(this, this.createKeyHandler());
		this.addWindowListener(new DialogWindowListener(this));
		capabilitiesList.addUsers(users);
	}
	
    /**
     * Adds 5 pixels to the bottom inset, leaving space below the button panel in the south region.
     */
    public Insets getInsets() {
        Insets insets = super.getInsets();
        return new Insets(insets.top, insets.left, insets.bottom + 5, insets.right);
    }
}
