/*
 * Shows a non-resizable, centred frame that lists the given users in a non-modifiable
 * CapabilitiesList, under two lines of header text and above a single Close button. The
 * constructor builds the layout first, because the key handler is attached to the components
 * created there and addUsers needs the list. Every way of closing calls setVisible(false): the
 * window close box, the button, the Enter or Escape key, or the key from MN_BTN_CLOSE. The first
 * hide disposes the list and the frame, so each dialog is shown once.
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
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class ToolsDialog extends Frame {
    
    //
    //    The 'Available Tools' dialog.  This dialog presents to
    //    the user a list of the selected or specified users, showing
    //    which of the users can use which available collaboration tools.
    //
    
    private CapabilitiesList m_list;
    
    private static final int DEFAULT_WIDTH = 350;
    private static final int DEFAULT_HEIGHT = 300;
    
    private ResourceLoaderService m_loader;
    private STBundle m_res;

    
    public ToolsDialog( STSession session, STUser[] availableUsers ) {
        
        // Build the GUI and set the keyboard listeners
        initLayout( session );

        // Runs after initLayout, so the components built there exist when the key handler is
        // attached.
        AccessibilityHelpers.addKeyListenerToSubComponents( ToolsDialog.this, createKeyHandler() );
        
        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                ToolsDialog.this.setVisible( false );
            }
        } );
        
        // m_list is created in initLayout; calling addUsers before it would hit a null list.
        m_list.addUsers( availableUsers );
    }


    /**
     * The bundle is loaded first because the title, texts and button label come from it, and
     * createKeyHandler reads it later.
     */
    protected void initLayout( STSession session ) {
        
        // Get properties
        //
        m_res = ( ( ResourceLoaderService )session.getCompApi( "com.pelrara.sametime.resourceloader.ResourceLoaderComp" ) )
                .getBundle( "properties/awarenessui" );

        setSize( DEFAULT_WIDTH, DEFAULT_HEIGHT );
        setLayout( new BorderLayout( 0, 0 ) );
        setResizable( false );

        // Center dialog
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame using the fixed 350 by 300 size set above; on a 1024 by 768 screen it
        // lands at 337, 234.
        setLocation( ( screenSize.width - getSize().width ) / 2, ( screenSize.height - getSize().height ) / 2 );

        // Create title text for Dialog
        setTitle( m_res.getString( "AVAILABLE_TOOLS_DLG_TITLE" ) );

        setBackground( SystemColor.control );

        // Create dialog panel
        Panel header = new Panel();    /* wrapper panel */
        header.setLayout( new BorderLayout( 0, 6 ) );

        // Move the text into the layout
        TextPanel textPanel1 = new TextPanel( new String[] { m_res.getString( "TOOLS_DLG_TEXT_1" ) } );
        textPanel1.setVGap( 2 );
        textPanel1.setHGap( 2 );
        header.add( textPanel1, "North" );

        TextPanel textPanel2 = new TextPanel( new String[] { m_res.getString( "TOOLS_DLG_TEXT_2" )  } );
        textPanel2.setVGap( 0 );
        textPanel2.setHGap( 2 );
        header.add( textPanel2, "Center" );

        add( header, "North" );

        Panel bodyPanel = new Panel(); /* wrapper panel */
        bodyPanel.setLayout( new BorderLayout( 0, 5 ) );

        // false makes the list non-modifiable. CapabilitiesList installs its own AVController.
        m_list = new CapabilitiesList( session, false );
        bodyPanel.add( m_list, "Center" );

        // Close button
        String[] buttonLabels = new String[] { m_res.getString( "BTN_LBL_CLOSE" ) };    
        // Routes the Close button to actionPerformed, which hides the frame whatever the event.
        ActionListener listener = new ActionListener() {
            public void actionPerformed( ActionEvent event ) {
                ToolsDialog.this.actionPerformed( event );
            }
        };    

        bodyPanel.add( new ButtonsPanel( buttonLabels, listener, ( short ) 2 ), "South" );

        add( bodyPanel, "Center" );
    }


    protected void actionPerformed( ActionEvent ae ) {
        setVisible( false );
    }


    /**
     * Adds 5 pixels to the bottom inset, leaving a gap below the button panel.
     */
    public Insets getInsets() {
        Insets i = super.getInsets();
        return new Insets( i.top, i.left, i.bottom + 5, i.right );
    }


    /**
     * The null check makes the clean-up run only once: the first hide disposes the list, clears
     * the reference and disposes the frame. Later hides only call the superclass.
     */
    public void setVisible( boolean vis ) {
        super.setVisible( vis );
        if( !vis && m_list != null ) {
            m_list.dispose();
            m_list = null;
            dispose();
        }        
    }


    /**
     * Builds three key actions that all hide the frame: key code 10, key code 27 (Escape), and the
     * code that KeyAction derives from the MN_BTN_CLOSE resource string. m_res must already be
     * loaded when this runs.
     */
    private KeyHandler createKeyHandler() {
        
        Vector keyActions = new Vector();

        KeyAction ka = new KeyAction( 10 ) {
            public void executeKeyMethod() {
                // Enter closes the dialog
                ToolsDialog.this.setVisible( false );
            }
        };
        keyActions.addElement( ka );

        ka = new KeyAction( 27 ) {
            public void executeKeyMethod() {
                ToolsDialog.this.setVisible( false );
            }
        };
        keyActions.addElement( ka );

        String closeLabelKeyCode = m_res.getString( "MN_BTN_CLOSE" );

        ka = new KeyAction( KeyAction.getKeyCodeByString( closeLabelKeyCode ) ) {
            public void executeKeyMethod() {
                ToolsDialog.this.setVisible( false );
            }
        };
        keyActions.addElement( ka );
    
        KeyHandler accessibilityKeyHandler = new KeyHandler( keyActions );
        return accessibilityKeyHandler;
    }
}
