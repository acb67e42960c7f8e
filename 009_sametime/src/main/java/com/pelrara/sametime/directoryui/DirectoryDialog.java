/*
 * Shows a directory browser dialog, with a DirectoryPanel in the centre and a buttons panel at the
 * bottom, placed beside the parent window when it fits. Selection events from the panel reach
 * selectionChanged, which keeps m_stGroup set only while exactly one group is selected. With the
 * built-in panel it also enables the Contents button, which opens a GroupContentDialog for that
 * group. Callers may supply their own buttons panel; then no Contents button exists, but keyboard
 * shortcuts are attached. Closing the window disposes the dialog, which also detaches the panel's
 * service listeners.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.commui.GroupContentDialog;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

public class DirectoryDialog extends Dialog {
		
	/**
	 * Padding in pixels that getInsets adds inside the window frame.
	 */
	private int INSETS_UNIT = 10;
	
	/**
	 * Default bundle path; the four-argument constructor lets a caller load a different bundle.
	 */
	private static String BUNDLE_FILE_NAME = "properties/directoryui";
	
	private STGroup m_stGroup;		//if group selected,store selected group 
	
	private DirectoryPanel m_dirPanel;
	
	private ButtonsPanel m_btnPanel;
	
	private Button m_contentButton;
	
	private STSession m_session;
	
	private STBundle m_bundle;
	
	/**
	 * Routes button clicks to the overridable actionPerformed, so subclasses can handle them.
	 */
	private ActionListener m_actionListener;

    public DirectoryDialog(Frame parent, STSession session) {
        // In AWT, Dialog(Frame) creates a modeless dialog, so the parent stays usable while this
        // one is open.
        super(parent);
        //load resource from resourceloader-service
		m_bundle = ((ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle(BUNDLE_FILE_NAME);
		m_session = session;
		//add listener for the button
		m_actionListener = new ActionListener() {
       		public void actionPerformed(ActionEvent e) {
				DirectoryDialog.this.actionPerformed(e);       			
       		}
		};
		
		String str_CONTENTS = m_bundle.getString("CONTENTS");
		m_btnPanel = new ButtonsPanel(new String[] {str_CONTENTS},
                                      m_actionListener, (short) 2);
        m_contentButton = m_btnPanel.getButton(str_CONTENTS);
        // The button stays disabled until selectionChanged sees exactly one selected group, so a
        // click always finds m_stGroup set.
        m_contentButton.setEnabled(false);
                                     
		// initLayout reads m_bundle and m_session, so both must be assigned before this call.
		initLayout();
    }

    /**
     * With a caller-supplied buttons panel no Contents button exists, so m_contentButton stays
     * null and selectionChanged only tracks the selected group.
     */
    public DirectoryDialog(Frame parent, STSession session,
					ButtonsPanel btnPanel) {
        this(parent, session, btnPanel, BUNDLE_FILE_NAME);	
    }

	public DirectoryDialog(Frame parent, STSession session,
							ButtonsPanel btnPanel, String bundleFileName) {
		super(parent);
		//load resource from resourceloader service
		m_bundle = ((ResourceLoaderService)session.getCompApi(
							"com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle(bundleFileName);
		//use the given buttons panel
		m_btnPanel = btnPanel;
		m_session = session;
		initLayout();
		// Only this constructor path registers key handling. It must run after initLayout because
		// it walks the laid-out subcomponents and reads m_dirPanel's action keys.
		AccessibilityHelpers.addKeyListenerToSubComponents(this,createKeyHandler());
	}
	
	private void initLayout() {
		m_dirPanel = new DirectoryPanel(m_session);
        // Every selection change in the panel passes through selectionChanged, which keeps
        // m_stGroup and the Contents button in step.
        m_dirPanel.addDirectoryListViewListener(new DirectoryListViewAdapter() {
       		public void selectionChanged(DirectoryListViewEvent e) {
       			DirectoryDialog.this.selectionChanged(e);
       		}
       	});
        	
		//setting Dialog's Attribute
		setTitle(m_bundle.getString("DEFAULT_DIALOG_TITLE"));
		setResizable(true);
		//make sure the dialog disappear when window try to close
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				DirectoryDialog.this.setVisible(false);
				// This calls the dispose override below, so closing the window also removes the
				// panel's service listeners.
				DirectoryDialog.this.dispose();
			}       		 		
 		});
                       	
        setLayout(new BorderLayout());
        add(m_dirPanel, BorderLayout.CENTER);
        add(m_btnPanel, BorderLayout.SOUTH);
        // The dialog is packed before it is positioned, so the size used below reflects the
        // laid-out children and the bundle minimums.
        pack();        
		
		Rectangle parentR = getParent().getBounds();
		Dimension size = getPreferredSize();
		Dimension screensize =  Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog goes to the right of the parent when it fits. For example, a parent at x=100
		// with width 400 and a 300-wide dialog on a 1280-wide screen gives 800 < 1280, so the
		// dialog is placed at x=500 and the parent's y. Otherwise it is centred on the screen.
		if (parentR.x + parentR.width + size.width < screensize.width &&
			parentR.y < screensize.height) 
			setBounds(parentR.x + parentR.width,parentR.y,size.width,size.height);
		else 
			//the dialog will appear at center of the screen
			setBounds((screensize.width - size.width ) / 2,
					 (screensize.height - size.height ) / 2,
					 size.width,
					 size.height);
	}

	public void addDirectoryListViewListener(DirectoryListViewListener l) {
		m_dirPanel.addDirectoryListViewListener(l);	
	}

	public void removeDirectoryListViewListener(DirectoryListViewListener l) {
		m_dirPanel.removeDirectoryListViewListener(l);
	}    
	
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Each dimension is at least the bundle value, while larger content can still grow it.
		size.width = Math.max(size.width,m_bundle.getInt("DIRECTORY_DIALOG_PREF_WIDTH"));
		size.height = Math.max(size.height,m_bundle.getInt("DIRECTORY_DIALOG_PREF_HEIGHT"));
		return size;
	}

	public Insets getInsets() {
		Insets insets = super.getInsets(); 
		// Top and bottom add the padding to the frame's own insets, but left and right use the
		// bare padding and drop the frame's side insets.
		return (new Insets(insets.top + INSETS_UNIT,
						   INSETS_UNIT,
						   insets.bottom + INSETS_UNIT,
						   INSETS_UNIT));
	}

	public Vector getSelectedEntries() {
		return m_dirPanel.getSelectedEntries();	
	}
	
	protected void launchGroupContentDialog() {
		// The cast holds because every constructor passes a Frame to the superclass.
		GroupContentDialog groupcontentdlg = new GroupContentDialog((Frame)getParent(),
							m_session,
							m_stGroup);
		groupcontentdlg.setVisible(true);
	}

   private KeyHandler createKeyHandler() {
        Vector vActionKeys = new Vector();

        vActionKeys.addElement(new KeyAction(java.awt.event.KeyEvent.VK_ENTER) {
        public void executeKeyMethod() {
        }});
        vActionKeys.addElement(new KeyAction(java.awt.event.KeyEvent.VK_ESCAPE) {
        public void executeKeyMethod() {
        }});
        vActionKeys.addElement(new KeyAction(KeyAction.getKeyCodeByString(
                m_bundle.getString("MN_BTN_ADD"))) {
        public void executeKeyMethod() {
        }});
        vActionKeys.addElement(new KeyAction(KeyAction.getKeyCodeByString(
                m_bundle.getString("MN_BTN_CONTENTS"))) {
        public void executeKeyMethod() {
            // Only this shortcut has an action. It acts only when exactly one group is selected,
            // like the Contents button.
            if (m_stGroup != null)
                launchGroupContentDialog();
        }});
       vActionKeys.addElement(new KeyAction(KeyAction.getKeyCodeByString(
                m_bundle.getString("MN_BTN_CLOSE"))) {
        public void executeKeyMethod() {
       }});
        
	    // The panel's own shortcuts are appended after the dialog's, so a single handler serves
	    // both.
	    Enumeration vec = m_dirPanel.getActionKeys();
	    while (vec.hasMoreElements()) {
		   vActionKeys.addElement((KeyAction) vec.nextElement());
	    }

        return new KeyHandler(vActionKeys);
    }
   
	protected void actionPerformed(ActionEvent e) {
		//handler the contents button
		if (e.getSource() == m_contentButton) {
			// The button is enabled only when selectionChanged has stored a group, so m_stGroup is
			// set here.
			launchGroupContentDialog();
		}
	}
	
	protected void selectionChanged(DirectoryListViewEvent e){
		// m_stGroup is cleared first, so a selection without groups leaves it null.
		m_stGroup = null;
		Vector selectedEntries = e.getSelectedNodes();
		
		boolean groupFound = false;
		for (Enumeration en = selectedEntries.elements();en.hasMoreElements();) {
			STObject element = (STObject)en.nextElement();
			if (!(element instanceof STGroup))
				continue;
				
			// A second group among the selected entries clears the stored group and stops the
			// loop. For example, [user, groupA] keeps groupA, while [groupA, user, groupB] ends
			// with null and a disabled button.
			if (groupFound){
				m_stGroup = null;		//cancel store the selected group
				groupFound = false;
				break;
			}
			
			m_stGroup = (STGroup)element;
			groupFound = true;
		}
		
		//if the group be selected,the Contents Button should enable
		if (m_contentButton != null)
			m_contentButton.setEnabled(groupFound);
	}


	public void dispose() {
		// The listeners are detached before the window is released, because a disposed dialog
		// should no longer receive directory service callbacks.
		m_dirPanel.removeServiceListeners();
		super.dispose();
	}
}
