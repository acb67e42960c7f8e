package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.awarenessui.AwarenessViewListener;
import com.pelrara.sametime.awarenessui.av.CapabilitiesList;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.commui.AddDialog;
import com.pelrara.sametime.commui.ResolveViewEvent;
import com.pelrara.sametime.commui.ResolveViewListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.GroupPanel;
import com.pelrara.sametime.guiutils.misc.STTextField;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.misc.UbqDialogListener;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * This class displays the information about a meeting to be held, and
 * permits users to change configurable values.
 */

public class InviteDialog extends Dialog implements WindowListener, ActionListener,
													TextListener, ResolveViewListener,
													AwarenessViewListener, LoginListener,
													UbqDialogListener, ItemListener {
	private STSession					m_session;
	CommunityService					m_community;
	private InviteDialogListener		m_listener;
	private CapabilitiesList		m_lstPeople;
	private AddDialog					m_dlgAdd = null;

	private STBundle					m_res;
	private int							m_meetingNameMax;	// maximum meeting name length, from properties
	private int							m_inviteMax;		// maximum invitation string length, from properties
	private STUser						m_loggedInUser = null;

	// Controls at the bottom of the dialog:
	private Button						m_btnSend;		// send this invitation to the invitees
	private Button						m_btnCancel;	// cancel the invitation process
	private Button						m_btnAdd;		// pop up the "Add invitees" dialog

	private STTextField					m_tfMeetingName;
	private TextArea					m_taInviteText;
	private boolean						m_isTabFromTA = false;
	private Checkbox					m_cbSecureMeeting;
	private Checkbox					m_cbAudioBridge;
	private Checkbox					m_cbChat;
	private Checkbox					m_cbVideo;
	private Checkbox					m_cbAudio;
	private Checkbox					m_cbBoard;
	private Checkbox					m_cbShare;

	private String						m_meetingName;
	private boolean						m_allowChange;

	private Dimension					m_smallDialog;
	private Dimension					m_largeDialog;
	private Frame						m_parentFrame;

    /**
     * Creates an InviteDialog with default texts and an empty list of invitees.
     * @param parent    The parent frame that launched this dialog
     * @param session   The current session
     */
	public InviteDialog(Frame parent, STSession session) {
		this(parent, session, "", "", EncLevel.ENC_LEVEL_NONE, (STUser[])null, (Vector)null, true);
	}

	/**
	 * Creates an InviteDialog.
     * @param parent    The parent frame that launched this dialog
     * @param session   The current session
	 * @param meetingName   The name of the meeting to be displayed in the dialog
	 * @param invitation	The invitation text that will be sent out to everyone
	 * @param enc           Encryption level
     * @param invitees      A list of invited users
     * @param opts          Options tied to this meeting
     * @param allowChange   Flag - should the user be allowed to change the meeting tools and name.
	 */
	public InviteDialog(Frame parent, STSession session, String meetingName, String invitation,
					 EncLevel enc, STUser[] invitees, Vector opts, boolean allowChange) {
		super(parent);
		m_session = session;
		m_parentFrame = parent;
		
		m_res = ((ResourceLoaderService)m_session.getCompApi(
			"com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/chatui");
		m_inviteMax = m_res.getInt("INVITATION_MAXLENGTH");
		m_meetingNameMax = m_res.getInt("MEETING_NAME_MAXLENGTH");
		// This keeps the caller's value before the default name is substituted below;
		// sendInvitation relies on it when editing is not allowed.
		m_meetingName = meetingName;
		m_allowChange = allowChange;

		m_community = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
		STUserInstance user = m_community.getLogin().getMyUserInstance();
		Debug.stAssert( user != null);
		String logonName = user.getName();
		m_loggedInUser = user;
		m_community.addLoginListener(this);
		if ((meetingName == null) || (meetingName.length() == 0)) {
			meetingName = m_res.formatString("DEFAULT_MEETING_NAME", logonName);
		}
		if ((invitation == null) || (invitation.length() == 0)) {
			invitation = m_res.getString("DEFAULT_INVITATION");
		}
		// Controls exist only after init, so the listeners are registered afterwards.
		init(parent, meetingName, invitation, enc, opts);
		AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler()); 
		m_taInviteText.addTextListener(this);
		m_tfMeetingName.addTextListener(this);
		m_lstPeople.addAwarenessViewListener(this);
    	addWindowListener(this);
    	// Send starts disabled in init; usersAdded is what turns it on.
    	if (invitees != null) {
    	    m_lstPeople.addUsers(invitees);
    	}
    	
    	// The external-user restrictions apply only when exactly one invitee is passed in.
    	if ( invitees!=null && invitees.length == 1 ) {
   	        checkExternalUser(invitees[0]);
    	}
	}
	
	void checkExternalUser(STUser user) 
	{
	       
        // Disable the Add Meeting Participants button - the listener
        // will take care of re-enabling it when we're logged in.
	 
	    if ( user.isExternalUser() ) {
	        m_btnAdd.setEnabled(false);
 	        
	        // Disable the meeting tools, including chat, for an
	        // external invitee.
            m_cbChat.setState(false);
            m_cbChat.setEnabled(false);
            m_cbAudioBridge.setEnabled(false);
            m_cbShare.setState(false);
            m_cbShare.setEnabled(false);
            m_cbBoard.setState(false);
            m_cbBoard.setEnabled(false);
            m_cbSecureMeeting.setState(false);
            m_cbSecureMeeting.setEnabled(false);            
        }	 	
	}
	/**
	 * Sets a listener for this dialog.
	 * @param listener The listener for this dialog
	 */
	public void setListener(InviteDialogListener listener) {
		m_listener = listener;
	}

	/**
	 * Provides insets for the dialog.
	 * @return The insets for this dialog
	 */
	public Insets getInsets() {
		// This works on a copy so the value returned by the superclass is left unchanged; each
		// side gets 10 pixels extra.
		Insets r = (Insets)super.getInsets().clone();

		r.top += 10;
		r.bottom += 10;
		r.left += 10;
		r.right += 10;

		return r;
	}

	/**
	 * Handles actions that happen in this dialog such as clicking 
	 * on the add button, the cancel button, and the send button.
	 * @param e	The event that we're responding to
	 */
	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == m_btnCancel) {
			cancelDialog();
		} else if (e.getSource() == m_btnAdd) {
			showAddDialog();
		} else if (e.getSource() == m_btnSend) {
			sendInvitation();
		}
	}

	/**
	 * Handles window events for the dialog and the Add dialog
 	 * @param e	The event that we're responding to
	 */
	public void windowClosing(WindowEvent e) {
		// This listens both to itself and to the Add dialog; closing either one hides the Add
		// dialog.
		if (e.getSource() == this) {
			cancelDialog();
		}
		if ( m_dlgAdd != null ) {
			m_dlgAdd.setVisible(false);
			m_dlgAdd = null;
		}
	}
	
	public void windowClosed(WindowEvent e) {
		// This fires once the Add dialog is disposed; focus then returns to Send here.
		if(e.getSource() == m_dlgAdd){
			m_dlgAdd = null;
			toFront();
			m_btnSend.requestFocus();
		}
	}
	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	/**
	 * Handles text changes events in the dialog.
	 * @param e	The event that we're responding to
	 */
	public void textValueChanged(TextEvent e) {
		if (e.getSource() == m_tfMeetingName) {
			// Each event trims only the last character and parks the caret at the limit. For
			// example, with a limit of 5, "abcdef" becomes "abcde" with the caret at 5.
			if (m_tfMeetingName.getText().length() > m_meetingNameMax) {
				String text = m_tfMeetingName.getText();
				String newText = text.substring(0, text.length()-1);
				m_tfMeetingName.setText(newText);
				m_tfMeetingName.setCaretPosition(m_meetingNameMax);
			}
		} else if (e.getSource() == m_taInviteText) {
			if (m_taInviteText.getText().length() > m_inviteMax) {
				String text = m_taInviteText.getText();
				String newText = text.substring(0, text.length()-1);
				m_taInviteText.setText(newText);
				m_taInviteText.setCaretPosition(m_inviteMax);
			}
		}
	}

	/**
	 * Handles the resolved event in the dialog.
	 * @param e	The event that we're responding to
	 */
	public void resolved(ResolveViewEvent e) {
		STUser user = e.getUser();
		STUser [] aUser = { user };
		m_lstPeople.addUsers(aUser);
	}

	/**
	 * Handles the resolve failed event in the dialog.
	 * @param e	The event that we're responding to
	 */
	public void resolveFailed(ResolveViewEvent e) {
		Object[] aArg = {e.getResolvedName()};
		String[]	 aBtnStrings = { m_res.getString("BTN_LBL_OK") };
		String[] aStrMessage;
		
		// -2147483645: the lookup was not authorized
		if ( e.getReason() == -2147483645 ) {
			aStrMessage = new String[] {
					m_res.getString("NOT_AUTHORIZED") };
		} else {
			aStrMessage = m_res.formatStringArray("USER_NOT_FOUND", aArg );
		}
		
		UbqDialog dlg = new UbqDialog(m_parentFrame);
		// The alert is non-modal; when it closes, ubqDialogClosed brings the Add dialog back up.
		dlg.resetDialog( m_res.getString("ALERT_TITLE"), 
				aStrMessage, aBtnStrings,false,"" );
		dlg.addListener(this);
		dlg.setModal(false);
		dlg.setVisible(true);
	}
	
	/**
	 * Handles the status changed event in the dialog.
	 * @param e	The event that we're responding to
	 */
	public void statusChanged(AwarenessViewEvent e) {
	}
	
	/**
	 * Handles the the event when users are removed from the awareness list
	 * in the dialog.
	 * @param e	The event that we're responding to
	 */
	public void usersRemoved(AwarenessViewEvent e) {
		// If the list is now empty, disable the Send button.
		if (m_lstPeople.getItems().length == 0) {
			m_btnSend.setEnabled(false);
		}
	}

	/**
	 * if there is a user then there has to be a send button
	 * @param e	The event that we're responding to
	 */
	public void usersAdded(AwarenessViewEvent e) {
		m_btnSend.setEnabled(true);
	}
	public void addUserFailed(AwarenessViewEvent e) {}

	public void selectionChanged(AwarenessViewEvent e) {}
	public void serviceAvailable(AwarenessViewEvent e) {}
	public void serviceUnavailable(AwarenessViewEvent e) {}

	/**
	 * Update the dialog based on who is logged in.
	 * @param e	The event that we're responding to
	 */
	public void loggedIn(LoginEvent e) {
	    // If a different user logged in, close the dialog.
	    if (!m_community.getLogin().getMyUserInstance().equals(m_loggedInUser)) {
	        dispose();
	    } else {
			// The same user logged back in: re-enable the buttons.
	        m_btnAdd.setEnabled(true);
	        // Send comes back only if someone is still in the list.
	        m_btnSend.setEnabled(m_lstPeople.getItems().length > 0);
	    }
	}

	/**
	 * Update this dialog based on who has logged in.
	 * @param e	The event that we're responding to
	 */
	public void loggedOut(LoginEvent e) {
		// Just disable the Add Meeting Participants and Send buttons.  If
		// we're logged back in as the same user, the listener will re-enable the buttons.
		m_btnAdd.setEnabled(false);
		m_btnSend.setEnabled(false);
		
		// Dropping the reference makes the next showAddDialog build a new Add dialog.
		if ( m_dlgAdd != null ) {
			m_dlgAdd.setVisible(false);
			m_dlgAdd = null;
		}
	}

	/**
	 * Invoked after an alert box is dismissed.  Brings the Add dialog,
	 * if there is one, back to the front.
	 */
	public void ubqDialogClosed(UbqDialog dialog, int id, boolean checked) {
		// Only the resolve-failure alert registers this listener, so the Add dialog is what the
		// user returns to.
		if (m_dlgAdd != null) {
			m_dlgAdd.toFront();
			m_dlgAdd.requestFocus();
		}
	}

	/**
	 * Initialize the dialog.
	 * @param parent	The parent frame that launched this dialog
	 * @param meetingName   The text for the name of the meeting to be displayed
	 * @param invitation	The invitation text that will be sent out to everyone
	 * @param enc	    Encryption level
	 * @param opts      Options tied to this meeting
	 */
   	protected void init(Frame parent, String meetingName, String invitation, EncLevel enc, Vector opts) {
		setTitle(m_res.getString("INVITE_DIALOG_TITLE"));
		setBackground(SystemColor.control);
		setFont(m_res.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE",
				 "FONT_PLAIN_SIZE"));
		
		m_largeDialog = new Dimension(m_res.getInt("INVITE_DIALOG_WIDTH"), 
									  m_res.getInt("INVITE_DIALOG_HEIGHT") );
		m_smallDialog = new Dimension(m_res.getInt("SMALL_INVITE_DIALOG_WIDTH"),
		               				  m_res.getInt("SMALL_INVITE_DIALOG_HEIGHT") );
		
		m_taInviteText = new TextArea(invitation, 2, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
		m_taInviteText.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					// The first Tab trims the text, selects it all and swallows the key. The next
					// Tab moves focus on. A mouse click arms the flag, so after clicking, a single
					// Tab leaves the area.
					if (e.getKeyChar() == '\t') {
						String str = m_taInviteText.getText();
						m_taInviteText.setText(str.trim());
						if ( m_isTabFromTA) {
							m_taInviteText.nextFocus();
							m_isTabFromTA = false;
						} else {
							m_taInviteText.selectAll();
							e.consume();
							m_isTabFromTA = true;
						}
					}
				}
		});
		m_taInviteText.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					m_isTabFromTA = true;
				}
		});
		m_tfMeetingName = new STTextField(meetingName);
		m_lstPeople = new CapabilitiesList(m_session, true);
		m_lstPeople.enableDelete(true);
		m_lstPeople.setNameColData(new CellData(m_res.getString("INVITE_DLG_LIST_TITLE")));
		m_taInviteText.setBackground(SystemColor.window);
		m_tfMeetingName.setBackground(SystemColor.window);

		setLayout(new BorderLayout(0, 5));
		Panel pnlBtns = createButtonsPanel();
 		// This must follow createButtonsPanel, which is what assigns m_btnSend.
 		m_btnSend.setEnabled(false);
		Panel pnlTools = createToolsPanel();
		Panel pnlSecurity = createSecurityPanel( isEncrypted(enc) );
		// This must follow the tools and security panels, whose constructors create the checkboxes
		// it configures.
		initializeTools( opts );

		Panel pnlMeedAndTools = new Panel();
		pnlMeedAndTools.setLayout(new BorderLayout(3,7));
		// Without editing rights, the tools and security panels are built but not shown. Their
		// checkboxes still hold the states set above, and sendInvitation reads them.
		if ( m_allowChange ) {
			pnlMeedAndTools.add( "North", pnlTools );
			pnlMeedAndTools.add( "Center", pnlSecurity );
			pnlMeedAndTools.add( "South", pnlBtns );
		} else {
			pnlMeedAndTools.add( "Center", pnlBtns );
			m_tfMeetingName.setEditable(false);
			m_tfMeetingName.setEnabled(false);
		}

		add("Center", createInviteesPanel());
		add("North", createMeetingInfoPanel() );
		add("South", pnlMeedAndTools);
		
		pack();
		setSize(getPreferredSize());
		
		setResizable(false);

		// The dialog sits at the parent's top-left corner inside its border, otherwise it is
		// centred on screen; e.g. 400x300 on 1024x768 goes to (312,234).
		if (parent != null) {
			Point loc = parent.getLocation();
			Insets insets = parent.getInsets();
			loc.translate(insets.left, insets.top);
			setLocation(loc);
		} else {
			Dimension size = getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
		}
		m_taInviteText.requestFocus();
    }
        
    public void requestFocus()
    {
        super.requestFocus();
        m_taInviteText.getCursor();
        // Focus always ends on Send, whatever super.requestFocus chose.
        m_btnSend.requestFocus();
    }
    
    public Dimension getPreferredSize() 
    {
        Dimension panelSize = super.getPreferredSize();
        Dimension limitSize; 
        
        if( m_allowChange )
        {
            limitSize = m_largeDialog;            
        }
        else
        {
            limitSize = m_smallDialog;
        }        
        
        // Each side takes the larger of the packed size and the configured minimum. For example,
        // packed 300x200 with a limit of 400x180 gives 400x200.
        int width = panelSize.width < limitSize.width ? limitSize.width : panelSize.width;
        int height = panelSize.height < limitSize.height ? limitSize.height : panelSize.height;
        
        return  new Dimension(width, height);   
    }
	
    /**
     * Creates the meeting information panel
     * @return The meeting information panel
     */
    protected Panel createMeetingInfoPanel() {
       	Panel pnlLabels = new Panel( new BorderLayout(0, 4) );
	    Panel pnlLabels2 = new Panel( new BorderLayout(0, 4) );
	    pnlLabels2.add( "North", new Label( m_res.getString("LBL_INVITATION") ));
	    pnlLabels2.add( "Center", new Panel() );

	    pnlLabels.add( "North", new Label( m_res.getString("LBL_MEETING_NAME") ));
	    pnlLabels.add( "Center", pnlLabels2 );

	    Panel pnlFields = new Panel( new BorderLayout(0,4) );
	    pnlFields.add("North", m_tfMeetingName );
	    pnlFields.add( "Center", m_taInviteText );
	    
	    Panel pnlEntire = new Panel( new BorderLayout(0,4) );
	    pnlEntire.add( "West", pnlLabels );
	    pnlEntire.add( "Center", pnlFields );
	    return pnlEntire;
   }
    
	/**
	 * Creates the button panel used in the dialog.
	 * @return The button panel
	 */
	protected Panel createButtonsPanel() {
		String[] aButtonLabels = { m_res.getString("BTN_LBL_ADD_INVITEES"), 
								   m_res.getString("BTN_LBL_SEND"), 
								   m_res.getString("BTN_LBL_CANCEL") };
		
		ButtonsPanel pnlBtns = new ButtonsPanel(aButtonLabels, this, (short) 2);
		// Buttons are looked up by label, so the three resource labels must differ.
		m_btnSend = pnlBtns.getButton(m_res.getString("BTN_LBL_SEND"));
		m_btnAdd = pnlBtns.getButton(m_res.getString("BTN_LBL_ADD_INVITEES"));
		m_btnCancel = pnlBtns.getButton(m_res.getString("BTN_LBL_CANCEL"));


		return pnlBtns;
	}

	/**
	 * Creates the invitees panel used in the dialog.
	 * @return The invitees panel
	 */
	protected Panel createInviteesPanel() {
		Panel pnlMessage = new Panel( new BorderLayout(5,1) );
		pnlMessage.add("Center", m_lstPeople);
		pnlMessage.add( "North", new Label( m_res.getString("INVITEES_HEADER")));
		return pnlMessage;
	}

	/**
	 * Creates the tools panel used in the dialog.
	 * @return The tools panel
	 */
	protected Panel createToolsPanel() {
	    Panel pnlTools = new Panel();
	   	pnlTools.setLayout( new GridLayout(2,3) );
	    pnlTools.add( m_cbChat = new Checkbox( m_res.getString("LBL_CHAT")));
	    pnlTools.add( m_cbVideo = new Checkbox( m_res.getString("LBL_VIDEO")));
		pnlTools.add( m_cbAudio = new Checkbox( m_res.getString("LBL_AUDIO")));
		pnlTools.add( m_cbAudioBridge = new Checkbox( m_res.getString("LBL_AUDIOBRIDGE")));
	    pnlTools.add( m_cbBoard = new Checkbox( m_res.getString("LBL_WHITE_BOARD")));
	    pnlTools.add( m_cbShare = new Checkbox( m_res.getString("LBL_SCREEN_SHARE")));

	    GroupPanel pnlMain = new GroupPanel( m_res.getString("TOOLS_HEADER") );
	    pnlMain.setLayout(new BorderLayout() );
	    pnlMain.add(pnlTools, "Center" );
	    return pnlMain;
	}

	/**
	 * Creates the security panel used in the dialog.
	 * @param isEncryption	Flag to set encryption mode
	 * @return The security panel
	 */
	protected Panel createSecurityPanel(boolean isEncryption) {
	    Panel pnlSecurity = new Panel( new GridLayout(1,3) );
	    pnlSecurity.add( m_cbSecureMeeting = new Checkbox( m_res.getString("LBL_SECURE"),
										    isEncryption));
	    return pnlSecurity;
	}

	/**
	 * Cancels the dialog - close the specific dialog pop up.
	 */
	protected void cancelDialog() {
		// The Add dialog is disposed before the listener is told, and this dialog last.
		if ( m_dlgAdd != null ) {
			m_dlgAdd.dispose();
			m_dlgAdd = null;
		}
		if (m_listener != null) {
			m_listener.inviteDialogCanceled(this);
		}
		dispose();
	}

	/**
	 * Pop up the Add dialog if it is not already visible and bring it to
	 * the top in the windowing environment.
	 */
	protected void showAddDialog() {
		// At most one Add dialog exists; later calls re-show and raise it. This dialog listens for
		// its close so the reference is cleared.
		if (m_dlgAdd == null) {
			String dlgTitle = m_res.getString( "ADD_DIALOG_TITLE");
			m_dlgAdd = new AddDialog( m_parentFrame, m_session, dlgTitle);
			m_dlgAdd.addResolveViewListener( this );
			m_dlgAdd.pack();
			m_dlgAdd.setVisible( true );
			m_dlgAdd.addWindowListener( this );
		}
		if (!m_dlgAdd.isVisible()) {
			m_dlgAdd.setVisible( true );
		}
		m_dlgAdd.toFront();
		m_dlgAdd.requestFocus();
	}

	/**
	 * Sends out the invitation to the users invited and indicate status.
	 */
	protected void sendInvitation() {
		// With no meeting tool selected there is nothing to send.
		Vector opts = getSelectedActivities();
		// Sending with no tool checked behaves like Cancel, so the listener gets
		// inviteDialogCanceled rather than a send.
		if ( opts.size() == 0 ) {
			cancelDialog();
			return;
		}
		// Hiding and forgetting the Add dialog means a new one is built if the user sends again
		// later.
		if (m_dlgAdd != null) {
			m_dlgAdd.setVisible(false);	// in case this is still visible
			m_dlgAdd = null;
		}

		String title;
		// When editing is not allowed, the caller's original name is sent, not the possibly
		// defaulted text shown in the field.
		if ( !m_allowChange && (m_meetingName != null) ) {
			title = m_meetingName;
 		} else {
			title = m_tfMeetingName.getText();
		}
		// Line breaks become spaces, e.g. "Hi\nall" is sent as "Hi all".
		String invitation = m_taInviteText.getText().replace('\n', ' ');
		STWatchedUser[] invitees = m_lstPeople.getItems();
		STWatchedUser[] activeInvitees = getActiveInvitees(invitees);		
        // Dropped invitees only trigger a non-modal notice; sending still goes on with the
        // remaining ones. The notice uses the session's main frame, or a fresh Frame if none is
        // set.
        if (activeInvitees.length < invitees.length)
        {
			Frame frame = (Frame)m_session.getSessionProperty("mainFrame");
			if(frame == null)
				frame = new Frame ();
            String pTitle = m_res.getString("FRM_TITLE_ALERT");
            String[] pMsg = m_res.formatStringArray("INVITE_USERS_NOTAVAIL");
            String pBtns[] = m_res.formatStringArray("BTN_LBL_OK");
            UbqDialog dlg = new UbqDialog(frame, pTitle, pMsg, pBtns);
            dlg.setModal(false);
            dlg.setVisible(true);        	
        }
        
		// A checked Secure box always sends RC2_40, even if the dialog was opened with
		// ENC_LEVEL_ALL.
		EncLevel enc = m_cbSecureMeeting.getState() ? EncLevel.ENC_LEVEL_RC2_40 : EncLevel.ENC_LEVEL_NONE;

		// The dialog is only hidden here, not disposed; the listener receives it and decides what
		// comes next.
		setVisible(false);
		if (m_listener != null) {
			m_listener.inviteDlgSendClicked(this, title, invitation, activeInvitees, enc, opts);
		}
	}

	protected STWatchedUser[] getActiveInvitees(STWatchedUser[] invitees) {
		Vector vActive = new Vector();
		int nSize = invitees.length;
		for ( int i=0; i<nSize; i++ ) {
			// Invitees whose status matches 0 or 128 are left out. The order of the rest is kept.
			STUserStatus userState = invitees[i].getStatus();
			if ( !userState.isStatus((short) 0) && 
				 !userState.isStatus((short) 128) ) {
				vActive.addElement( invitees[i] );
			}
		}
		STWatchedUser[] aRet = new STWatchedUser[vActive.size()];
		vActive.copyInto( aRet );
		return aRet;
	}

	protected boolean isEncrypted(EncLevel level) {
		// Both RC2_40 and ALL show the Secure box as checked.
		return (level == EncLevel.ENC_LEVEL_RC2_40) || (level == EncLevel.ENC_LEVEL_ALL);
	}

    /**
     * Collects the activity ids of the meeting tools that are checked.
     */
    private Vector getSelectedActivities() {
        Vector	vRet = new Vector();
        
        if ( m_cbAudioBridge.getState() ) {
            vRet.addElement( new Integer( 38101 ));
        }

        if ( m_cbChat.getState() ) {
            vRet.addElement( new Integer( 37126 ));
        }
        
        if ( m_cbAudio.getState() ) {
            vRet.addElement( new Integer ( 37123 ));
        }
        
        // Video also adds 37123, so with Audio checked too the vector holds 37123 twice. On the
        // way back in, initializeTools reads Video from 37124 and Audio from 37123, so a
        // video-only selection reopens with Audio checked as well if Audio is enabled.
        if ( m_cbVideo.getState() ) {
            vRet.addElement( new Integer( 37123 ));
            vRet.addElement( new Integer( 37124 ));
        }
        
        if ( m_cbShare.getState()) {
            vRet.addElement( new Integer( 37122 ));
        }
        
        if ( m_cbBoard.getState() ) {
            vRet.addElement( new Integer( 37121 ));
        }
        
        // Share and Board both need these two ids; they are added once even when both boxes are
        // checked.
        if ( m_cbShare.getState() || m_cbBoard.getState() ) {
            vRet.addElement( new Integer( 37130 ));
            vRet.addElement( new Integer( 37129 ));
        }
        return vRet;
    }
    
    private void initializeTools( Vector opts ) {
        // A null opts means "chat only" by default.
        if ( opts == null ) {
            opts = new Vector();
            opts.addElement( new Integer( 37126 ));
        }
    	boolean isWatson = isWatsonServer();
    	if ( isWatson ) {
    	    m_cbChat.setEnabled( true );
    	    m_cbChat.setState( opts.contains(new Integer( 37126 )));
    	} else {
            // On an older server, chat is forced on and locked, and every other tool ends up
            // disabled and unchecked below.
            m_cbChat.setEnabled( false );
            m_cbChat.setState( true );
    	}

    	ChatUI compApi = (ChatUI)m_session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");

		m_cbAudioBridge.setEnabled( !com.pelrara.sametime.core.util.StaticProps.m_bMacOSX && 
									isWatson && compApi.isAudioBridgeEnabled());
		// The exclusion prompts in itemStateChanged are wired up only when the audio bridge is
		// usable; otherwise the three boxes change freely.
		if(m_cbAudioBridge.isEnabled())
		{
			m_cbAudioBridge.addItemListener(this);
			m_cbVideo.addItemListener(this);
			m_cbAudio.addItemListener(this);
		}

    	m_cbVideo.setEnabled( !com.pelrara.sametime.core.util.StaticProps.m_bMacOSX && 
    			isWatson && compApi.isVideoEnabled());

    	m_cbAudio.setEnabled( !com.pelrara.sametime.core.util.StaticProps.m_bMacOSX && 
    			isWatson && compApi.isAudioEnabled());

    	m_cbShare.setEnabled( !com.pelrara.sametime.core.util.StaticProps.m_bMacOSX && 
    			isWatson && compApi.isMeetingEnabled()
    			&& compApi.isAppShareEnabled());
    	
    	m_cbBoard.setEnabled( !com.pelrara.sametime.core.util.StaticProps.m_bMacOSX && 
    			isWatson && compApi.isMeetingEnabled()
				&& compApi.isWhiteBoardEnabled());
		
    	// setState is given isEnabled() && contains(...), so a tool that is disabled here always
    	// starts unchecked whatever opts asked for.
    	m_cbAudioBridge.setState( m_cbAudioBridge.isEnabled() && 
				opts.contains( new Integer( 38101 )) );
    	m_cbVideo.setState( m_cbVideo.isEnabled() && 
							opts.contains(new Integer( 37124 )) );
    	m_cbAudio.setState( m_cbAudio.isEnabled() && 
    			opts.contains( new Integer( 37123 )) );
    	m_cbShare.setState( m_cbShare.isEnabled() && 
				opts.contains( new Integer( 37122 )) );
    	m_cbBoard.setState( m_cbBoard.isEnabled() && 
				opts.contains( new Integer( 37121 )) );
    }

    protected boolean isWatsonServer() {
        int ver = m_community.getLogin().getServerVersion();
        // The version packs major into the high 16 bits and minor into the low 16. For example
        // 0x001E0019 gives major 30, minor 25 and passes, while 0x001E0018 fails. The short cast
        // makes a minor of 0x8000 or more negative, so it fails at major 30.
        short major = (short) (ver >> 16);
        return ( major > 30 ) ||
   			   ( (major == 30) && ((short)(ver & 0xffff) >= 25) );
    }
    
	private KeyHandler createKeyHandler() {
		Vector v = new Vector();
		v.addElement(new KeyAction(KeyEvent.VK_ENTER) { 
			public void executeKeyMethod() { sendInvitation(); }
		});
	
		v.addElement( new KeyAction(KeyEvent.VK_ESCAPE) { 
			public void executeKeyMethod() { cancelDialog(); }
		});

		// Mnemonic keys come from resource strings, so their letters follow the bundle. Enter
		// sends and Escape cancels.
		int nKeyCode = KeyAction.getKeyCodeByString(
				m_res.getString("MN_BTN_ADD_INVITEES"));
		v.addElement(new KeyAction(nKeyCode) {
			public void executeKeyMethod() { showAddDialog(); }
		});
	
		nKeyCode = KeyAction.getKeyCodeByString(
										m_res.getString("MN_BTN_SEND"));
		v.addElement(new KeyAction(nKeyCode) {
			public void executeKeyMethod() { sendInvitation(); }
		});

		 nKeyCode = KeyAction.getKeyCodeByString(
										m_res.getString("MN_BTN_CANCEL"));
		 v.addElement(new KeyAction(nKeyCode) {
			public void executeKeyMethod() { cancelDialog(); }
		});
		
		nKeyCode = KeyAction.getKeyCodeByString(m_res.getString("MN_TEXT_TOPIC"));
				v.addElement(new KeyAction(nKeyCode) {
			public void executeKeyMethod() { m_tfMeetingName.requestFocus(); }
		});

		nKeyCode = KeyAction.getKeyCodeByString(m_res.getString("MN_TEXT_MESSAGE"));
		v.addElement(new KeyAction(nKeyCode) {
			public void executeKeyMethod() { m_taInviteText.requestFocus(); }
		});

		return new KeyHandler(v);
	}
    public void itemStateChanged(ItemEvent e)
    {
    	// Audio bridge and audio/video are mutually exclusive. Send stays disabled while the modal
    	// prompt is open. Button 0 keeps the box just checked and clears the other side, button 1
    	// undoes the box just checked, and any other result clears all three. Checkbox.setState
    	// does not raise item events, so the resets do not re-enter this method.
    	if (e.getSource().equals(m_cbAudioBridge) &&
    		m_cbAudioBridge.getState())
    	{
    		if (m_cbAudio.getState() || 
    			m_cbVideo.getState())
    		{
    			m_btnSend.setEnabled(false);
    			UbqDialog dlg = new UbqDialog(m_parentFrame);
    			dlg.resetDialog( m_res.getString("ALERT_TITLE"), 
    							 new String[]{m_res.getString("AUDIOBRIDGE_NOAV_WARNING")}, 
    							 new String[]{ m_res.getString("BTN_LBL_OK"), m_res.getString("BTN_LBL_CANCEL")}, false, "" );
    	    	
    	       dlg.addListener(new UbqDialogListener()
    	       {
    	          public void ubqDialogClosed(UbqDialog dialog, int buttonClicked, boolean verifyCheck){
    	        	  switch (buttonClicked)
    	        	  {
    	        	  case 0:
    	        		  m_cbAudio.setState(false);
    	        		  m_cbVideo.setState(false);
    	        		  m_cbAudioBridge.setState(true);
    		    		  m_btnSend.setEnabled(true);
    	        		  break;
    	        	  case 1:
    	        		  m_cbAudioBridge.setState(false);
    		    		  m_btnSend.setEnabled(true);
    	        		  break;
    	        	  default:
    	        		  m_cbAudioBridge.setState(false);
    	        		  m_cbAudio.setState(false);
    	        		  m_cbVideo.setState(false);
    		    		  m_btnSend.setEnabled(true);
    	        		  break;
    	        	  }
    	          }
    	       } );
    	       dlg.setModal(true);
    	       dlg.toFront();
    	       dlg.setVisible(true);
    			
    		}
    	}
    	else if (
    			(e.getSource().equals(m_cbAudio) ||
    			e.getSource().equals(m_cbVideo)))
    	{
    		// Checking Audio or Video while the bridge is on: OK drops the bridge, and Cancel
    		// clears both Audio and Video, not just the one clicked.
    		if (m_cbAudioBridge.getState() && 
        		(m_cbAudio.getState() ||
        			m_cbVideo.getState()))
			{
    			m_btnSend.setEnabled(false);
    			UbqDialog dlg = new UbqDialog(m_parentFrame);
    			dlg.resetDialog( m_res.getString("ALERT_TITLE"), 
    							 new String[]{m_res.getString("AV_NOAUDIOBRIDGE_WARNING")}, 
    							 new String[]{ m_res.getString("BTN_LBL_OK"), m_res.getString("BTN_LBL_CANCEL")}, false, "" );
    	       dlg.addListener(new UbqDialogListener()
    	       {
    	          public void ubqDialogClosed(UbqDialog dialog, int buttonClicked, boolean verifyCheck){
    	        	  switch (buttonClicked)
    	        	  {
    	        	  case 0:
    	        		  m_cbAudioBridge.setState(false);
    		    		  m_btnSend.setEnabled(true);
    	        		  break;
    	        	  case 1:
    	        		  m_cbAudio.setState(false);
    	        		  m_cbVideo.setState(false);
    		    		  m_btnSend.setEnabled(true);
    	        		  break;
    	        	  default:
    	        		  m_cbAudioBridge.setState(false);
    	        		  m_cbAudio.setState(false);
    	        		  m_cbVideo.setState(false);
    		    		  m_btnSend.setEnabled(true);
    	        		  break;
    	        	  }
    	          }
    	       } );
    	       dlg.setModal(true);
    	       dlg.toFront();
    	       dlg.setVisible(true);
			}
    	}
    }
}
