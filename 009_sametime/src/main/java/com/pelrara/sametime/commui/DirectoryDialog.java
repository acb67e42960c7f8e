package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.directoryui.DirectoryListViewEvent;
import com.pelrara.sametime.directoryui.DirectoryListViewListener;
import com.pelrara.sametime.directoryui.DirectoryPanel;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The purpose of this class is to show a dialog that displays the entries
 * of the Sametime Directory Service, and allows the user to select which
 * entries are to be added through the given <code>AddDialog</code>.
 * <p>
 * This dialog contains a directory panel in which the entries are listed,
 * three buttons&mdash;"Add", "Contents" and "Close"&mdash;and a status bar.
 * The "Add" button adds the selected entries, the "Contents" button shows the
 * members of a single selected group, and the "Close" button closes both this
 * dialog and the <code>AddDialog</code>.
 */
public class DirectoryDialog
    extends Dialog
    implements DirectoryListViewListener, ActionListener
{
    public int                   m_insets;
    private int                  m_prefWidth, m_prefHeight;
    private static String        BUNDLE_FILE_NAME   = "properties/commui";       //$NON-NLS-1$
    DirectoryPanel               m_dirPanel;
    private ButtonsPanel         m_btnPanel;
    private AddDialog            m_addDialog;
    private STSession            m_session;
    private Frame                m_parentFrame;
    private Button               m_btnProps, m_btnClose, m_btnAdd;
    private STGroup              m_selectedGroup;
    private Statusbar            m_statusBar;
    private STBundle             m_bundle;

    /**
     * This constructor creates an instance of a DirectoryDialog.
     * @param pv Frame that is this dialog's parent.
     * @param session STSession.
     * @param aDialog AddDialog that receives the selected entries.
     */
    public DirectoryDialog( Frame pv, STSession session, AddDialog aDialog)
    {
        super(pv);

        m_addDialog = aDialog;

        m_parentFrame = pv;
        m_session = session;

        m_bundle = ( (ResourceLoaderService) session
            .getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")) //$NON-NLS-1$
            .getBundle(BUNDLE_FILE_NAME);

        setTitle(m_bundle.getString("DIRECTORY_DIALOG_TITLE")); //$NON-NLS-1$
        setResizable(true);

        m_insets = m_bundle.getInt("DIRECTORY_INSETS_UNIT"); //$NON-NLS-1$
        m_prefHeight = m_bundle.getInt("DIRECTORY_PREF_HEIGHT"); //$NON-NLS-1$
        m_prefWidth = m_bundle.getInt("DIRECTORY_PREF_WIDTH"); //$NON-NLS-1$

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing( WindowEvent event )
            {
                setVisible(false);
                dispose();
            }
        });

        // The array order sets the on-screen order of the buttons, and the same bundle strings are
        // used below to fetch each Button back, so a label change must keep both lookups in step.
        String[] strs = new String[3];
        strs[0] = m_bundle.getString("BTN_LBL_ADD"); //$NON-NLS-1$
        strs[1] = m_bundle.getString("BTN_LBL_PROPS"); //$NON-NLS-1$
        strs[2] = m_bundle.getString("BTN_LBL_CLOSE"); //$NON-NLS-1$

        m_btnPanel = new ButtonsPanel(strs, this, (short) 2);
        m_btnAdd = m_btnPanel.getButton(m_bundle.getString("BTN_LBL_ADD")); //$NON-NLS-1$
        m_btnClose = m_btnPanel.getButton(m_bundle.getString("BTN_LBL_CLOSE")); //$NON-NLS-1$
        m_btnProps = m_btnPanel.getButton(m_bundle.getString("BTN_LBL_PROPS")); //$NON-NLS-1$
        // Both buttons start disabled because nothing is selected yet; selectionChanged is the
        // only place that turns them on.
        m_btnProps.setEnabled(false);
        m_btnAdd.setEnabled(false);

        Font f = m_bundle.getFont("FONT_PLAIN_NAME", //$NON-NLS-1$
            "FONT_PLAIN_STYLE", //$NON-NLS-1$
            "FONT_PLAIN_SIZE"); //$NON-NLS-1$
        // The status bar starts with an empty message and a height taken from the bundle rather
        // than its own preferred height.
        int sbHeight = m_bundle.getInt("STATUS_BAR_HEIGHT"); //$NON-NLS-1$
        m_statusBar = new Statusbar("", f, sbHeight); //$NON-NLS-1$

        m_dirPanel = new DirectoryPanel( session );

        m_dirPanel.addDirectoryListViewListener(this);

        initLayout();

        // The centring uses the preferred size, which is at least the bundle's preferred width and
        // height, so the dialog is placed as if at that size even when pack produced something
        // smaller.
        Dimension dlgSize = getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);
        
        // This runs after initLayout so that the key handler reaches the directory panel and the
        // buttons; components added later would not get it.
        AccessibilityHelpers.addKeyListenerToSubComponents(
                this, createKeyHandler());
    }

    /**
     *  Layout the dialog.
     */
    private void initLayout()
    {
        setLayout(new BorderLayout(5,6));
        Panel panel = new Panel(new BorderLayout());
	      	panel.add("Center",m_dirPanel);
        panel.add("South",m_btnPanel);
        add("Center", panel);
        add("South", m_statusBar); //$NON-NLS-1$
        pack();
    }

    /**
     *  This overrides Component getPreferredSize.
     */
    public Dimension getPreferredSize()
    {
        // Never smaller than the bundle values. For example, with a packed width of 300 and a
        // DIRECTORY_PREF_WIDTH of 400, the width is 400.
        Dimension size = super.getPreferredSize();
        size.width = Math.max(size.width, m_prefWidth);
        size.height = Math.max(size.height, m_prefHeight);
        return size;
    }

    /**
     *  This overrides Container getInsets.
     */
    public Insets getInsets()
    {
        // Left and right ignore the frame's own insets and use only the bundle unit, while top and
        // bottom add the unit to the frame's insets.
        Insets insets = super.getInsets();
        return new Insets(insets.top + m_insets,
                                m_insets,
                                insets.bottom + m_insets,
                                m_insets);
     }

     /**
      *  This function is called when the contents of the selected group
      *  have been requested.
      */
     private void launchGroupContentDialog()
     {
    	// The dialog uses the group stored by the last selectionChanged that enabled Contents. The
    	// Contents shortcut key calls this too, so nothing is shown unless the button is enabled.
    	if (!m_btnProps.isEnabled())
    		return;
    	GroupContentDialog gcd = new GroupContentDialog(m_parentFrame, m_session, m_selectedGroup);
    	gcd.setVisible(true);
     }

     /**
      *  This function is called when an Add has been requested.
      */
     private void addClicked()
     {
    	 // Each selected entry is passed separately to the AddDialog, with a null first argument.
    	 // The status message is set even when the selection is empty, for example when Enter is
    	 // pressed with nothing selected.
    	 Vector selectedEntries = m_dirPanel.getSelectedEntries();
         Enumeration e = selectedEntries.elements();
         while ( e.hasMoreElements() )
         {
        	 STObject stobj = (STObject) e.nextElement();
        	 m_addDialog.stObjectSelected( null, stobj);
         }
         m_statusBar.setStatus(m_bundle.getString("STATUS_MSG_DIR_ADDED")); //$NON-NLS-1$
     }

     /**
      *  This function is called when the window is closing.
      */
     private void closeClicked()
     {
    	 // Closing also disposes the AddDialog. The window's close box disposes only this dialog
    	 // and leaves the AddDialog open.
    	 m_addDialog.dispose();
    	 dispose();
     }


     /**
      *  This implements ActionListener's actionPerformed.
      */
    public void actionPerformed( ActionEvent event )
    {
    	if ( event.getSource() == m_btnProps )
    	{
    		launchGroupContentDialog();
    	}
    	else if ( event.getSource() == m_btnAdd )
    	{
    		addClicked();
        }
    	else if ( event.getSource() == m_btnClose )
     	{ 
    		closeClicked();
     	}

    }

     /**
      *  This function is called when a selection has changed in Tree view.
      */
     public void selectionChanged(DirectoryListViewEvent evt)
     {
         // getSelectedNodes
         Vector selectedEntries = evt.getSelectedNodes();
		 // The flag becomes true on the first group found and false again on the second, so
		 // Contents is enabled only when exactly one group is among the selected entries; users
		 // mixed in with it do not count.
		 boolean selectedButtonIsEnabled = false;
		 STGroup singleGroup = null;

         // Look to see if there are any selections.  If there is only one
         // selected group, then enable the Contents button
         Enumeration e = selectedEntries.elements();
         while ( e.hasMoreElements() )
         {
        	 STObject stobj = (STObject) e.nextElement();
        	 if (stobj instanceof STGroup)
        	 {
        		 if (selectedButtonIsEnabled == true)
        		 {
        			 // this is at least the second selected group, so turn off the 
        			 // Contents button
        			 selectedButtonIsEnabled = false;
        			 // Breaking here leaves the flag false even if further groups follow.
        			 break;
        		 }
        		 else
        		 {
        			 selectedButtonIsEnabled = true;
        			 singleGroup = (STGroup) stobj;
        		 }
        	 }
         }
         
         m_btnProps.setEnabled(selectedButtonIsEnabled);
         
		 // m_selectedGroup is not cleared when Contents is disabled; it keeps the last single
		 // group.
		 if (selectedButtonIsEnabled == true)
		 	m_selectedGroup = singleGroup;
		 
	     // enable or disable the "Add" button
	
	
	     boolean selection = ( selectedEntries == null ) ||
	     					 ( selectedEntries.size() == 0 );
	
             // Add is enabled whenever anything is selected, groups included. The null check comes
             // after selectedEntries.elements() has already been called above.
             m_btnAdd.setEnabled( !selection );
	
	     // If there is a selection, clear the status bar.
	
	     if( !selection )
	     m_statusBar.resetStatus();

     }

    public void nodeDoubleClicked(DirectoryListViewEvent evt)
    {
    	STObject doubleClickedObject = evt.getDoubleClickedNode();
    	// A double-click adds that one node straight away, whatever else is selected.
    	m_addDialog.stObjectSelected( null, doubleClickedObject );
        m_statusBar.setStatus(m_bundle.getString("STATUS_MSG_DIR_ADDED")); //$NON-NLS-1$
    }

    /**
     *  Create a <code>KeyHandler</code> for the Enter and Esc keys and
     *  the shortcut keys.
     *
     *  @return <code>KeyHandler</code> for the Directory dialog.
     */
    private KeyHandler createKeyHandler() {
        Vector keyActions = new Vector();
        
        // So ENTER will have the same affect as the Add button
        KeyAction enterKey = new KeyAction(KeyEvent.VK_ENTER) {
            public void executeKeyMethod() {
                addClicked();
            }
        };
        keyActions.addElement(enterKey);
        
        // So ESC will have the same affect as the Close button
        KeyAction escapeKey = new KeyAction(KeyEvent.VK_ESCAPE) {
            public void executeKeyMethod() {
                closeClicked();
            }
        };
        keyActions.addElement(escapeKey);
        
        // Add
        KeyAction addKey = new KeyAction(KeyAction.getKeyCodeByString(
                m_bundle.getString("MN_BTN_ADD"))) { //$NON-NLS-1$
            public void executeKeyMethod() {
                addClicked();
            }
        };
        keyActions.addElement(addKey);
        
        // Contents
        KeyAction contentsKey = new KeyAction(KeyAction.getKeyCodeByString(
                m_bundle.getString("MN_BTN_CONTENTS"))) { //$NON-NLS-1$
            public void executeKeyMethod() {
                launchGroupContentDialog();
            }
        };
        keyActions.addElement(contentsKey);
        
        // Close
        KeyAction closeKey = new KeyAction(KeyAction.getKeyCodeByString(
                m_bundle.getString("MN_BTN_CLOSE"))) { //$NON-NLS-1$
            public void executeKeyMethod() {
                closeClicked();
            }
        };
        keyActions.addElement(closeKey);
        
        // Add the actions from the Directory Panel as well
        Enumeration actionKeys = m_dirPanel.getActionKeys(); 
        while (actionKeys.hasMoreElements()) {
            keyActions.addElement((KeyAction) actionKeys.nextElement());
        }
        
        return new KeyHandler(keyActions);
    }

    /**
     *  Override <code>Dialog.dispose()</code> to also remove the
     *  directory panel's service listeners.
     */
    public void dispose() {
        // The panel's service listeners must be removed before the native dispose. Both
        // closeClicked and the window listener end up here.
        m_dirPanel.removeServiceListeners();
        super.dispose();
    }

}
