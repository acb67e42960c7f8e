package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.STTextField;
import com.pelrara.sametime.lookup.GroupContentEvent;
import com.pelrara.sametime.lookup.GroupContentGetter;
import com.pelrara.sametime.lookup.GroupContentListener;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * This class is used for showing the members that are contained
 * in a group from the Sametime Directory Service.
 * <p>
 * This dialog displays a text field containing the name of the group,
 * a List AWT component containing the names of the group's members,
 * sorted in ascending order, and an OK button that hides the dialog.
 * For a sample usage, see DirectoryDialog. 
 */
public class GroupContentDialog extends Dialog
{
	private Button m_btnOK;
	private List m_lstMembers;
	private STTextField m_tfGroupName;
	private STBundle m_resourceFile;
    private GroupContentListener m_groupContentListener;

		/**
		 * This constructor creates an instance of a GroupContentDialog.
		 * @param pv Frame that is the parent of this dialog frame.
		 * @param session STSession.
		 * @param vGroup STGroup pointing to the Group whose members we would like to get.
		 */
	public GroupContentDialog( final Frame pv, final STSession session, final STGroup vGroup )
	{
		super( pv, false );
		// The bundle must be loaded before init, because init reads labels and getPreferredSize
		// reads the size from it.
		LookupService lookupApi = (LookupService) session.getCompApi( "com.pelrara.sametime.lookup.LookupComp" ); //$NON-NLS-1$
        m_resourceFile = ( (ResourceLoaderService) session
                    .getCompApi( "com.pelrara.sametime.resourceloader.ResourceLoaderComp" )) //$NON-NLS-1$
                         .getBundle("properties/commui"); //$NON-NLS-1$
		// There is no fallback if the lookup component is missing beyond this assertion; the next
		// line dereferences the service directly.
		Debug.stAssert( lookupApi != null );
		GroupContentGetter gcg = lookupApi.createGroupContentGetter();
        // The listener is kept in a field so that either callback can remove exactly this listener
        // from the getter afterwards.
        m_groupContentListener = new GroupContentListener() {
            public void groupContentQueried( GroupContentEvent evt ) {
                GroupContentDialog.this.groupContentQueried(evt); }
            public void queryGroupContentFailed( GroupContentEvent evt ) { 
                GroupContentDialog.this.queryGroupContentFailed(evt); }
        };
        gcg.addGroupContentListener(m_groupContentListener);
		// init packs and shows the dialog, so it is visible and the key handler is attached before
		// the query is sent. Results arriving later fill a list that is already on screen.
		init( vGroup.getName() );
        
        AccessibilityHelpers.addKeyListenerToSubComponents(
                this, createKeyHandler());
		
		// The query is sent last, so that the list and the listener both exist before any answer
		// can arrive.
		gcg.queryGroupContent( vGroup );
	}
	
	
	/**
	 * Returns the insets for the GroupContentDialog.
	 * @return An <code>Insets</code> object is returned.
	 */
	public Insets getInsets()
	{
		Insets insets = super.getInsets();
		// Adds a fixed 10-pixel margin on every side, on top of the frame's own insets.
		return new Insets( insets.top + 10, insets.left + 10, insets.bottom + 10, insets.right + 10 );
	}
    
    /**
    * This is called when the group content was successfully queried.
    *
    * @param  event  The group content event with the full content of the
    *                group previously queried.
    */
    protected void groupContentQueried( final GroupContentEvent event ) {

        STGroup    group = event.getGroup();
        STObject[] comps = event.getGroupContent();

        // Each member is inserted by name in ascending order, so the order the server returns them
        // in does not matter.
        for( int i = 0; i < comps.length; i++ )    addToListSorted( comps[ i ].getName() );

        GroupContentGetter gcg = (GroupContentGetter) event.getSource();
        // This is a one-shot query; removing the listener stops later events on the same getter
        // from adding members to this dialog again.
        gcg.removeGroupContentListener(m_groupContentListener);
    }
    
    /**
    * This is called when the query group content has failed.
    *
    * @param  event  The group content event contains the group that the
    *                content was queried from and the error code.
    */
    protected void queryGroupContentFailed( final GroupContentEvent event ) {

        // If we get here, the list may contain some items from previous successful
        // query group requests. It is better to keep them than empty the list.

        GroupContentGetter gcg = (GroupContentGetter) event.getSource();

        // No longer listening for this request.

        gcg.removeGroupContentListener(m_groupContentListener);
    }

	/**
	 * This is the only button defined for this dialog - invoked when pressed.
	 */
	protected void actionPerformed( ActionEvent action )
	{
		// The OK button only hides the dialog; nothing here disposes it.
		setVisible( false );
	}


	/**
	 * Initializing the dialog.
	 */
	protected void init( String vGroupName )
	{
		setTitle(m_resourceFile.getString("FRM_TITLE_GROUP_CONTENT")); //$NON-NLS-1$
		setLayout( new BorderLayout( 10, 10 ) );
		
        Label lblGroup = new Label(m_resourceFile.getString("LBL_GROUP_NAME")); //$NON-NLS-1$
        Label lblMember = new Label(m_resourceFile.getString("LBL_MEMBERS")); //$NON-NLS-1$
        Panel panSouth = new Panel();
		panSouth.setLayout( new BorderLayout( 10, 10 ) );
        panSouth.add( "North", lblGroup ); //$NON-NLS-1$
		Panel pan1 = new Panel();
		pan1.setLayout( new BorderLayout() );
		pan1.add( "North", lblMember ); //$NON-NLS-1$
		panSouth.add( "Center", pan1 ); //$NON-NLS-1$
		
        Panel panSouth1 = new Panel();
        panSouth1.setLayout( new BorderLayout( 10, 10 ) );
		m_tfGroupName = new STTextField( vGroupName );
		m_tfGroupName.setEditable( false );
		m_lstMembers = new List();
		panSouth1.add( "North", m_tfGroupName); //$NON-NLS-1$
		panSouth1.add( "Center", m_lstMembers ); //$NON-NLS-1$
        String[] strs = new String[1];
        strs[0] = m_resourceFile.getString("BTN_LBL_OK"); //$NON-NLS-1$
        
        ActionListener btnListener = 
        	new ActionListener() {
        	public void actionPerformed( ActionEvent e ) {
        		GroupContentDialog.this.actionPerformed(e); }
            };
		ButtonsPanel buttonsPanel = new ButtonsPanel( strs, btnListener, (short) 2 );
		m_btnOK = buttonsPanel.getButton( m_resourceFile.getString("BTN_LBL_OK") ); //$NON-NLS-1$
		panSouth1.add( "South", buttonsPanel ); //$NON-NLS-1$
		
	    add( "West", panSouth ); //$NON-NLS-1$
		add( "Center", panSouth1 ); //$NON-NLS-1$
		
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent we )
			{
				setVisible( false );
			}
		} );
		pack(); 
		// getParent is the frame passed to the constructor. The dialog goes to the right of the
		// frame, top-aligned, when it fits horizontally and the frame's top is on screen;
		// otherwise it is centred.
		Rectangle r = getParent().getBounds();
		Dimension dlgSize = getPreferredSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); 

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
		// The dialog is shown from inside init, so constructing it is enough to display it, and
		// the caller's setVisible(true) is redundant.
		setVisible(true);
		m_btnOK.requestFocus();
	}


	/**
	 * Returns the preferred size of the dialog.
	 * @return A <code>Dimension</code> object with the height and width of the dialog.
	 */
	public Dimension getPreferredSize()
	{
		// The size is fixed by the bundle values and ignores the content, so the pack above does
		// not change the size that is used.
		return new Dimension( m_resourceFile.getInt("GROUP_CONTENT_DLG_WIDTH"), //$NON-NLS-1$
							  m_resourceFile.getInt("GROUP_CONTENT_DLG_HEIGHT")); //$NON-NLS-1$
	}

    /**
     *  Create a <code>KeyHandler</code> for the Enter and Esc keys and
     *  the OK shortcut key.
     *
     *  @return <code>KeyHandler</code> for the Group Contents dialog.
     */
    private KeyHandler createKeyHandler() {
        Vector keyActions = new Vector();
        // So ENTER will have the same affect as the OK button
        KeyAction enterKey = new KeyAction(KeyEvent.VK_ENTER) {
            public void executeKeyMethod() {
                setVisible(false);
            }
        };
        keyActions.addElement(enterKey);
        
        // So ESC will have the same affect as the OK button
        KeyAction escapeKey = new KeyAction(KeyEvent.VK_ESCAPE) {
            public void executeKeyMethod() {
                setVisible(false);
            }
        };
        keyActions.addElement(escapeKey);
        
        // OK
        KeyAction okKey = new KeyAction(KeyAction.getKeyCodeByString(
                m_resourceFile.getString("MN_BTN_OK"))) { //$NON-NLS-1$
            public void executeKeyMethod() {
                setVisible(false);
            }
        };
        keyActions.addElement(okKey);
        
        return new KeyHandler(keyActions);
    }

	/**
	 * Add an item to <code>GroupContentDialog</code>'s Member List box
	 * in ascending order.
	 * @param name String of the item to add to the Member List.  It
	 * will be inserted in ascending order.
	 */
	private void addToListSorted(String name)
	{
		String elements[] = null; // List of all elements
		
		// Variable to indicate whether an insertion point was found or not in the list.  
		boolean inserted = false; 
		
		int index = 0;  // index of a String in the list
		
		// Get a list of all items in the member list
		elements = m_lstMembers.getItems();
		
		// Loop through the list of elements
		for (; index < elements.length; ++index)
		{
			// String.compareTo is case-sensitive, so "Zoe" sorts before "adam". The name is
			// inserted before the first item that is equal or greater, so duplicates are kept,
			// with the newest first.
			if (elements[index].compareTo(name) >= 0) 
			{
				inserted = true;
				break;
			}	
		}
		
		// If no insertion point was found, then add it to the end 
		if (!inserted)
		{
			// An empty list or a name greater than every item goes to the end.
			m_lstMembers.add(name);
		}
		else 
		{
			m_lstMembers.add(name, index);
		}
	}
}
