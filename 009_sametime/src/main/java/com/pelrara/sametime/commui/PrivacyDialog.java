/*
 * Shows the user's privacy settings, held in a PrivacyPanel built from the session, above a row of
 * OK and Cancel buttons, placed beside its parent frame when there is room. OK, Enter and the OK
 * shortcut key call the panel's submit and hide the dialog only when it returns true; Cancel, Esc,
 * the Cancel shortcut and the window close box hide it without submitting. Hiding goes through the
 * overridden setVisible, which keeps the panel's visibility in step with the dialog's. The shown
 * code hides the dialog and never disposes it, so the same instance can be shown again.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class implements the dialog containing the user's
 *  privacy configuration, shown in a <code>PrivacyPanel</code>
 *  with OK and Cancel buttons.
 */
public class PrivacyDialog extends Dialog
{
	/**
	 * Holds the settings UI; its submit result decides whether OK closes the dialog, and its key
	 * actions are merged into this dialog's key handler.
	 */
	private PrivacyPanel m_privacy;
	/**
	 * Used in the shown code only to build the privacy panel.
	 */
	private STSession      m_session;
    private STBundle m_resourceFile;
    private Button m_btnOK;
    private Button m_btnCancel;

	public PrivacyDialog( Frame parent, STSession session )
	{
		super( parent );
        m_resourceFile = (  ( ResourceLoaderService ) session
                   .getCompApi( "com.pelrara.sametime.resourceloader.ResourceLoaderComp" )) //$NON-NLS-1$
       	              .getBundle("properties/commui"); //$NON-NLS-1$
	   
		setTitle( m_resourceFile.getString("PRIVACY_FRAME_TITLE") ); //$NON-NLS-1$
		m_session = session;
        		
		m_btnOK = new Button( m_resourceFile.getString("BTN_LBL_OK") ); //$NON-NLS-1$
		m_btnCancel = new Button( m_resourceFile.getString("BTN_LBL_CANCEL") ); //$NON-NLS-1$
        
        // Both buttons share this one listener, which forwards to the protected actionPerformed;
        // that method tells the buttons apart by event source.
        ActionListener btnListener = 
        	new ActionListener() {
        	public void actionPerformed( ActionEvent e ) {
        		PrivacyDialog.this.actionPerformed(e); }
            };
        
		m_btnOK.addActionListener( btnListener );
		m_btnCancel.addActionListener( btnListener );
		
		// Must be created before createKeyHandler and setVisible run, since both read it.
		m_privacy = new PrivacyPanel( m_session );
		
		// The following layout is to assist in positioning the two buttons
		// and to provide similar insets around the panel.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		
		Panel masterPanel = new Panel(gbl);
		
		// This is merely a spacer to shove the buttons to the side
		Panel spacePanel = new Panel();
		
		masterPanel.add(spacePanel);
		
		// The spacer gets weight 0.6 against the button panel's 1.0, so spare width is split in
		// that ratio; with 160 spare pixels the spacer takes 60 and the buttons 100, pushing the
		// buttons toward the right.
		gbc.weightx = 0.6;
		
		gbl.setConstraints(spacePanel, gbc);
		
		// One row of two equal cells with a 10-pixel gap, so OK and Cancel are always the same
		// width.
		Panel bottomPanel = new Panel(new GridLayout(1, 2, 10, 0));
		
		bottomPanel.add(m_btnOK);
		bottomPanel.add(m_btnCancel);
		
		masterPanel.add(bottomPanel);
		
		GridBagConstraints gbc2 = new GridBagConstraints();
		
		gbc2.weightx = 1.0;
		gbc2.anchor = GridBagConstraints.EAST;
		gbc2.fill = GridBagConstraints.BOTH;
		
		gbl.setConstraints(bottomPanel, gbc2);
		
		setLayout( new BorderLayout( 5, 5 ) );
		setBackground( SystemColor.control );
		if(StaticProps.m_bMacOSX) setResizable( true );
		else setResizable( false );
		
		setSize( 275, 400 );
		
		add("Center",m_privacy);
		add("South",masterPanel);
		
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent we )
			{
				setVisible( false );
			}
		} );
        
        // Runs after the panel and buttons have been added, so they are among the sub-components
        // present when the listener is attached.
        AccessibilityHelpers.addKeyListenerToSubComponents(
                this, createKeyHandler());
		
		// Packing first lays out the components, so the preferred size read next matches the
		// finished layout.
		pack();
		Rectangle r = getParent().getBounds();
		Dimension dlgSize = getPreferredSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); 

		// The dialog goes flush against the parent's right edge, top-aligned with it, when it fits
		// before the screen's right edge; a parent at x 100 with width 400, a 300-wide dialog and
		// a 1024-wide screen give 800 < 1024, so x becomes 500. Otherwise it is centred on the
		// screen.
		if ((r.x + r.width + dlgSize.width) < screenSize.width  && 
		    (r.y) < screenSize.height)
		{
			setBounds(r.x+r.width, r.y, dlgSize.width, dlgSize.height);
		}
		else
		{
		   setBounds(( screenSize.width - dlgSize.width ) / 2, 
			         ( screenSize.height - dlgSize.height ) / 2,
			         dlgSize.width, dlgSize.height); 
		}
	}
	
	/**
	 * Adds 10 pixels at the top, 15 on each side and 6 at the bottom to the frame's own insets,
	 * leaving room for the outline that paint draws just outside the panel.
	 */
	public Insets getInsets()
	{
		Insets insets = super.getInsets();
		return new Insets( insets.top + 10, insets.left + 15, insets.bottom + 6, insets.right + 15 );
	}
	
	/**
	 * Draws an outline from the panel's current bounds: the outer rectangle starts one pixel above
	 * and left of the panel and the inner one at its corner, so the top and left lines are two
	 * pixels thick and the right and bottom lines coincide as one.
	 */
	public void paint( Graphics g )
	{
		Rectangle pr = m_privacy.getBounds();
		
		g.setColor( Color.black );
		g.drawRect( pr.x - 1, pr.y - 1, pr.width + 1, pr.height + 1 );
		g.drawRect( pr.x, pr.y, pr.width, pr.height );
	}

    /**
     *  Create a <code>KeyHandler</code> for the Enter and Esc keys and
     *  the shortcut keys.
     *
     *  @return <code>KeyHandler</code> for the Privacy dialog.
     */
    private KeyHandler createKeyHandler() {
        Vector keyActions = new Vector();
        // So ENTER will have the same affect as the OK button
        KeyAction enterKey = new KeyAction(KeyEvent.VK_ENTER) {
            public void executeKeyMethod() {
                if (m_privacy.submit())
                {
                    setVisible( false );
                }
            }
        };
        keyActions.addElement(enterKey);
        
        // So ESC will have the same affect as the Cancel button
        KeyAction escapeKey = new KeyAction(KeyEvent.VK_ESCAPE) {
            public void executeKeyMethod() {
                setVisible( false );
            }
        };
        keyActions.addElement(escapeKey);
        
        // Cancel
        KeyAction cancelKey = new KeyAction(KeyAction.getKeyCodeByString(
                m_resourceFile.getString("MN_BTN_CANCEL"))) { //$NON-NLS-1$
            public void executeKeyMethod() {
                setVisible( false );
            }
        };
        keyActions.addElement(cancelKey);
        
        // OK
        KeyAction okKey = new KeyAction(KeyAction.getKeyCodeByString(
                m_resourceFile.getString("MN_BTN_OK"))) { //$NON-NLS-1$
            public void executeKeyMethod() {
                if (m_privacy.submit())
                {
                    setVisible( false );
                }
            }
        };
        keyActions.addElement(okKey);
        
        // Add the actions from the privacy panel as well
        Enumeration actionKeys = m_privacy.getActionKeys(); 
        while (actionKeys.hasMoreElements()) {
            keyActions.addElement((KeyAction) actionKeys.nextElement());
        }

        return new KeyHandler(keyActions);
    }

    /**
     *  This routine is called when the OK or Cancel button is pressed.
     */
	protected void actionPerformed(ActionEvent event) 
	{
		// Events from any other source are ignored.
		if ( event.getSource() == m_btnOK )
		{
			if ( m_privacy.submit() )  setVisible( false );
		}
		else if ( event.getSource() == m_btnCancel )
		{
			setVisible( false );
		}
	}

	/**
	 * The close box and the button handler both hide the dialog through here, so the panel is
	 * shown and hidden together with the dialog.
	 */
	public void setVisible( boolean vis )
	{
		super.setVisible( vis );
		m_privacy.setVisible( vis );
	}
	

}
