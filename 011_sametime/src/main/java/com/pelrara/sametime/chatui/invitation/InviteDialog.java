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
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.GroupPanel;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.misc.UbqDialogListener;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
* Invitation Dialog is a wrapper UI around the conferencing service to provide 
* User Interface for any invitation to a chat/share/conference meeting
*/
public class InviteDialog extends Frame implements 
										UbqDialogListener,
										LoginListener,
										AwarenessViewListener,ResolveViewListener,TextListener,
										ActionListener,
                                        WindowListener {
	private Dimension fullSize;
	private Dimension compactSize;
	private boolean fullMode;
	
	private String meetingName;
	private Checkbox screenShareBox;
	private Checkbox whiteboardBox;
    private Checkbox audioBox;
    private Checkbox videoBox;
	private Checkbox chatBox;
	private Checkbox secureBox;
	private TextArea messageArea; 
	private TextField meetingNameField;

    private Button addInviteesButton;
    private Button cancelButton;
    private Button sendButton;
    private STUser myUser=null;

	private int invitationMaxLength;
	private int meetingNameMaxLength;
	private STBundle bundle;
	private AddDialog addDialog=null;
	
	private CapabilitiesList inviteesList;
    private InviteDialogListener listener;	

	CommunityService communityService;
	private STSession session;



	/**
	 * Sets the enabled state and check of each box from meetingAttrs, a Vector of Integer tool
	 * ids; null is treated as a chat-only meeting. This must run after createToolsPanel, which
	 * creates the boxes.
	 */
	private void updateCheckboxes(Vector meetingAttrs) {
    	//if the meeting attributes is null, assume its a chat meeting
		if (meetingAttrs == null) {
		    meetingAttrs = new Vector();
		    meetingAttrs.addElement(new Integer(37126));
		}

		boolean toolInvitesSupported = supportsToolInvites();
		// Handle the chat option.
		if (toolInvitesSupported) {
			chatBox.setEnabled(true);
			chatBox.setState(meetingAttrs.contains(new Integer(37126)));
		} else {
			// without tool invites, the chat box is always checked and disabled
			chatBox.setEnabled(false);
			chatBox.setState(true);
        }

		// Handle the rest of the check boxes. These will be disabled if tool invites are
		// not supported.
		ChatUI chatUI = (ChatUI)session.getCompApi("CHAT Manager");
		// Video and audio also need the chat manager to report them enabled; it is looked up by
		// name on every call.
		videoBox.setEnabled(toolInvitesSupported && chatUI.isVideoEnabled() );
		audioBox.setEnabled(toolInvitesSupported && chatUI.isAudioEnabled() );
		screenShareBox.setEnabled(toolInvitesSupported );
		whiteboardBox.setEnabled(toolInvitesSupported ); 

		// A disabled tool is never checked
		videoBox.setState( videoBox.isEnabled() && meetingAttrs.contains(new Integer(37124)));
        audioBox.setState( audioBox.isEnabled() && meetingAttrs.contains(new Integer(37123)));
		screenShareBox.setState( screenShareBox.isEnabled() && 
								 meetingAttrs.contains(new Integer(37122)));
		whiteboardBox.setState( whiteboardBox.isEnabled() &&	
								meetingAttrs.contains(new Integer(37121)));
    }


	/**
	 * Builds the whole dialog. In compact mode the tools and secure panels are still built but not
	 * shown. Their checkboxes keep the states set here, and sendInvitation still reads them.
	 */
	protected void initLayout(Frame owner,String meetingName,
		   String invitation,EncLevel encoding, Vector meetingAttrs){
		setTitle(bundle.getString("INVITE_DIALOG_TITLE"));
		setBackground(SystemColor.control);
		setFont(bundle.getFont("FONT_PLAIN_NAME","FONT_PLAIN_STYLE",
							"FONT_PLAIN_SIZE"));
		fullSize = new Dimension(bundle.getInt("INVITE_DIALOG_WIDTH"),
							bundle.getInt("INVITE_DIALOG_HEIGHT"));
		compactSize = new Dimension(bundle.getInt("SMALL_INVITE_DIALOG_WIDTH"),
							bundle.getInt("SMALL_INVITE_DIALOG_HEIGHT"));

        messageArea = new TextArea(invitation,2,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
        meetingNameField = new TextField(meetingName);
        inviteesList = new CapabilitiesList(session,true);
        inviteesList.enableDelete(true);
        inviteesList.setNameColData(new CellData(bundle.getString("INVITE_DLG_LIST_TITLE")));

        messageArea.setBackground(SystemColor.window);
        meetingNameField.setBackground(SystemColor.window);

		setLayout(new BorderLayout(0,5));

		Panel buttonsPnl = createButtonsPanel();
		// Send stays disabled until usersAdded reports at least one invitee.
		sendButton.setEnabled(false);
		Panel toolsPnl = createToolsPanel();
		Panel secureBoxPnl = createSecurePanel(isSecureLevel(encoding));

		updateCheckboxes(meetingAttrs);

		Panel optionsPnl = new Panel();
		optionsPnl.setLayout(new BorderLayout(3,7));
		if (fullMode)
		{			
			optionsPnl.add("North",toolsPnl);
			optionsPnl.add("Center",secureBoxPnl);
			optionsPnl.add("South",buttonsPnl);
		}	
		else
		{
			optionsPnl.add("Center",buttonsPnl);
			meetingNameField.setEditable(false);
		}
		
		add("Center",createInviteesPanel());
		add("North",createMeetingNamePanel());
		add("South",optionsPnl);		
		
		// setSize after pack applies getPreferredSize, so the window is never smaller than the
		// configured size for its mode.
		pack();
		setSize(getPreferredSize());
		setResizable(false);

		//We also position ourselves properly
		if (owner != null) {
			// With an owner, the dialog opens at the owner's top-left corner, just inside its
			// borders.
			Point p = owner.getLocation();
			Insets ins = owner.getInsets();
			p.translate(ins.left, ins.top);

			setLocation(p);
		} else {
			Dimension dim = getSize();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Without an owner it is centered; a 400x300 dialog on a 1024x768 screen is placed at
			// (312,234).
			setLocation((screen.width - dim.width) / 2, (screen.height - dim.height) / 2);
		}
		//We want to focus on the message area
		messageArea.requestFocus();
	}

	/**
	 * Hides the dialog, without disposing it, before calling the listener. Throws
	 * NullPointerException if no listener has been set.
	 */
	protected void sendInvitation() {
    	//Remove the add dialog if it was opened
	    if (addDialog != null) {
	        addDialog.setVisible(false);
	        addDialog = null;
	    }

		String name = null;
        //Get the name of the conference, invitation message and user list (STWatchedUser objects)
  	    if (fullMode || meetingName == null || meetingName.length() == 0) {
            name = meetingNameField.getText();
        }else
        {
            name = meetingName;
        }
		
		// Newlines become spaces, so the message goes out as one line.
		String invitation = messageArea.getText().replace('\n', ' ');
		STWatchedUser[] usersObjs = inviteesList.getItems();
		// If any users were dropped, a non-modal alert is shown and the rest are still invited.
		STWatchedUser[] users = filterAvailableUsers(usersObjs);

        if (users.length < usersObjs.length) {
			// notify that we have filtered
			UbqDialog warnDlg = new UbqDialog(new Frame(),
				bundle.getString("FRM_TITLE_ALERT"),
				bundle.formatStringArray("INVITE_USERS_NOTAVAIL"),
				bundle.formatStringArray("BTN_LBL_OK"));
			warnDlg.setModal(false);
			warnDlg.setVisible(true);
        }

        //Lookup the encoding 
    	EncLevel encoding=EncLevel.ENC_LEVEL_NONE;

	    // A checked secure box always sends RC2_40, even when the dialog was opened with
	    // ENC_LEVEL_ALL.
	    if (secureBox.getState()) {
	    	encoding=EncLevel.ENC_LEVEL_RC2_40;
        }
		//Lookup the selected tools
		Vector meetingAttrs = collectSelectedTools();

		setVisible(false);
		// invoke host's listener
		listener.inviteDlgSendClicked(this, name, invitation, users, encoding, meetingAttrs);
	}
	/**
	 * With a full size of 400x300 and a layout that wants 350x320, the result is 400x320.
	 */
	public Dimension getPreferredSize() {
	    //Never smaller than the configured size of the current mode
	    Dimension super_dim = super.getPreferredSize();
		Dimension dim = fullMode? fullSize : compactSize;
		int width = (super_dim.width < dim.width) ? dim.width : super_dim.width;
		int height = (super_dim.height < dim.height) ? dim.height : super_dim.height;
		return new Dimension(width,height);				
	}
	public void setListener(InviteDialogListener lsr) {
    	listener = lsr;
    }
	protected Panel createMeetingNamePanel() {
		Container leftPnl = new Panel(new BorderLayout(0,4));
		Container topPnl = new Panel(new BorderLayout(0,4));
		topPnl.add("North",new Label(bundle.getString("LBL_INVITATION")));
		topPnl.add("Center",new Panel());
		
		leftPnl.add("North",new Label(bundle.getString("LBL_MEETING_NAME")));
		leftPnl.add("Center",topPnl);
		
		Container rightPnl = new Panel(new BorderLayout(0,4));
		rightPnl.add("North",meetingNameField);
		rightPnl.add("Center",messageArea);

		Panel meetingNamePnl = new Panel(new BorderLayout(0,4));
		meetingNamePnl.add("West",leftPnl);
		meetingNamePnl.add("Center",rightPnl);
		return meetingNamePnl;
	}

    public void selectionChanged(AwarenessViewEvent e) {
	
    }


    public void usersAdded(AwarenessViewEvent e) {
    	//If we added at least one user, we enable the Send button
	    sendButton.setEnabled(true);
    }

	public void windowActivated( WindowEvent windowEvent ) {}
	public void windowOpened( WindowEvent windowEvent ) {}
	/**
	 * Only the add dialog's close is handled: the reference is cleared and focus returns to Send.
	 */
	public void windowClosed( WindowEvent windowEvent )
	{
        if (windowEvent.getSource()==addDialog)
        {
            addDialog=null;
		    toFront();
		    sendButton.requestFocus();
        }
	}
	public void windowDeiconified( WindowEvent windowEvent ) {}
	public void windowDeactivated( WindowEvent windowEvent ) {}
	public void windowIconified( WindowEvent windowEvent ) {}
//---------------------------------------------------------------------
	protected void cancelDialog() {
        //Remove add invitees dialog if exists
		if (addDialog != null) {
		    addDialog.dispose();
		    addDialog = null;
		}
		//notify our listeners
		if (listener != null) {
		    listener.inviteDialogCanceled(this);
		}
		
		dispose();     
    }	
    /**
    * Constructor
    * @param owner The Frame that owns this dialog
	* @param session The live Session
	* @param meetingName The display name of the meeting
    * @param inviteMessage The default invitation message
    * @param encoding The supported encoding of this meeting
    * @param users The users to add to the invitees list, or null
    * @param meetingAttrs The meeting attributes (a vector of integers)
    * @param full True to show the tools and secure options. False otherwise.
    */
    public InviteDialog(Frame owner , STSession session,String meetingName, String inviteMessage
		, EncLevel encoding, STUser[] users,Vector meetingAttrs, boolean full) {

		myUser = null;

		this.session = session;
		//Initialize the resource bundle
		ResourceLoaderService rsrcLoader =
			  (ResourceLoaderService)session.getCompApi("Resource loader");
		bundle = rsrcLoader.getBundle("properties/chatui");

		invitationMaxLength = bundle.getInt("INVITATION_MAXLENGTH");
		meetingNameMaxLength = bundle.getInt("MEETING_NAME_MAXLENGTH");

		// Stores the name as passed. The default below changes only the local copy shown in the
		// field.
		this.meetingName=meetingName;
		fullMode=full;
		//getting the info about the local user
		communityService = (CommunityService)this.session.getCompApi("STBase");
		STUserInstance usrInst = communityService.getLogin().getMyUserInstance();
		// Requires a logged-in user, because the result of getLogin() is used directly.
		Debug.assert_( usrInst != null);
		String displayName = usrInst.getName();
		myUser = usrInst;
		// Login changes can close or disable this dialog through loggedIn and loggedOut.
		communityService.addLoginListener(this);

          

		//Default meeting name if empty string passed (two constructors)
		if (meetingName == null || meetingName.length()==0) 
        {		
		    meetingName = bundle.formatString("DEFAULT_MEETING_NAME",displayName);
        }

		//Default invitation message if empty string passed
    	if (inviteMessage == null || inviteMessage.length() == 0) 
        {
            inviteMessage = bundle.getString("DEFAULT_INVITATION");
        }

        //Init the layout
		initLayout(owner,meetingName,inviteMessage,encoding,meetingAttrs);
		//initialize the listeners
		messageArea.addTextListener(this);
		meetingNameField.addTextListener(this);
        inviteesList.addAwarenessViewListener(this);

  	    addWindowListener(this);

        // Preset users are added after the listeners are attached, so usersAdded can enable Send.
        if (users!=null)
            inviteesList.addUsers(users);
	}
    /**
    * Creates a full dialog with default meeting name and invitation.
	*/
    public InviteDialog(Frame owner,STSession session)
    {

		this(owner,session,"","",EncLevel.ENC_LEVEL_NONE, null,null,true);
    }




	/**
	* This method is called when a user to be added to the invitees
	* list could not be resolved.
	* @param e The resolve view event
	*/
    public void resolveFailed(ResolveViewEvent e) {

        Object[] name={e.getResolvedName()};
	    String[] formattedStr;
	    // This reason code shows the not-authorized text without the name. Every other reason
	    // shows the name that failed to resolve.
	    if (e.getReason()==-2147483645)

		{
	    	formattedStr = bundle.formatStringArray("NOT_AUTHORIZED");
		}        
		else
		{
	    	formattedStr = bundle.formatStringArray("USER_NOT_FOUND",name);
		}	
		//Show a modal alert dialog
	    UbqDialog ubqDlg = new UbqDialog
		(   this,
		    bundle.getString("FRM_TITLE_ALERT"),
		    formattedStr,
		    bundle.formatStringArray("BTN_LBL_OK")
		);
		ubqDlg.addListener(this);
		// Modal. When it closes, ubqDialogClosed brings the add dialog back to the front.
		ubqDlg.setModal(true);
		ubqDlg.setVisible(true);
    }
    /***
     * The user that the application tried to resolve is exists on the server
     * @param e Event
     */
    public void resolved(ResolveViewEvent e) {

	        //	Wrap the given user with an array and add it to the display.
			STUser[] users= {
					e.getUser()
	   		};
	   		inviteesList.addUsers(users);

    }
//--------------------------------------------------------------------
	/**
	* Creates and configures Secure check box
	*/
	protected Panel createSecurePanel(boolean requestSecured)
    {
		Panel secureBoxPnl = new Panel(new GridLayout(1,3));
 
 		secureBox = new Checkbox(bundle.getString("LBL_SECURE"),requestSecured);
		secureBoxPnl.add(secureBox);		
        
		return secureBoxPnl;		
	}

	/**
	* Creates and configures Tools group panel
	*/
	protected Panel createToolsPanel()
    {
        Container toolsPnl = new Panel();
		toolsPnl.setLayout(new GridLayout(2,3));
		//Add first chat
 		chatBox = new Checkbox(bundle.getString("LBL_CHAT"));
		toolsPnl.add(chatBox);
   		videoBox = new Checkbox(bundle.getString("LBL_VIDEO"));
		toolsPnl.add(videoBox);
   		audioBox = new Checkbox(bundle.getString("LBL_AUDIO"));
		toolsPnl.add(audioBox);
   		whiteboardBox = new Checkbox(bundle.getString("LBL_WHITE_BOARD"));
		toolsPnl.add(whiteboardBox);
	    screenShareBox = new Checkbox(bundle.getString("LBL_SCREEN_SHARE"));
		toolsPnl.add(screenShareBox);

		
 		//Set up the workarea panel
		GroupPanel workPnl = new GroupPanel(bundle.getString("TOOLS_HEADER"));
		workPnl.setLayout(new BorderLayout());
 		workPnl.add(toolsPnl,"Center");
		return workPnl;
	}
	protected Panel createButtonsPanel()
	{
		//Create the buttons
		String[] btns={
			bundle.getString("BTN_LBL_ADD_INVITEES"),
			bundle.getString("BTN_LBL_SEND"),
			bundle.getString("BTN_LBL_CANCEL")
	    };
		ButtonsPanel btnsPnl= new ButtonsPanel(btns,this, (short)2);

		// Buttons are found by their label text, so the three labels must differ.
		sendButton = btnsPnl.getButton(bundle.getString("BTN_LBL_SEND"));	    
		addInviteesButton = btnsPnl.getButton(bundle.getString("BTN_LBL_ADD_INVITEES"));
		cancelButton = btnsPnl.getButton(bundle.getString("BTN_LBL_CANCEL"));
		
		return btnsPnl;		
	}
//--------------------------------------------------------------------
	/**
	* Follows the meeting name and message texts. Puts a limit on their size
	* @param e The text event
	*/
    public void textValueChanged(TextEvent e) {
		//Check if the meeting name exceeded the maximum length
		if (e.getSource() == meetingNameField && 
			    meetingNameField.getText().length() > meetingNameMaxLength) {
		    String mName = meetingNameField.getText();
		    //get the character out of the box
		    String newChar = mName.substring(0,mName.length()-1);
		    meetingNameField.setText(newChar);
		    meetingNameField.setCaretPosition(meetingNameMaxLength);
		} else	{
			//followes the message text
		    if (e.getSource() == messageArea &&
			   messageArea.getText().length() > invitationMaxLength)	{
	    		String invMes = messageArea.getText();
		    	//get the character out of the box
	    		String newChar = invMes.substring(0,invMes.length()-1);
				messageArea.setText(newChar);
		    	messageArea.setCaretPosition(invitationMaxLength);
			}
   		}
	}
//--------------------------------------------------------------------
	protected void showAddDialog() {
		// The add dialog is created once and reused until it is closed or the user logs out.
		if ( addDialog == null) {
			//Create the Add dialog object
		    String title = bundle.getString("ADD_DIALOG_TITLE");
            addDialog = new AddDialog(this,session, title);
            addDialog.addResolveViewListener(this);	    
			addDialog.pack();
		    addDialog.setVisible(true);
            addDialog.addWindowListener(this);
		}
		if (!addDialog.isVisible()) {
			//Show the add dlg if hidden
			addDialog.setVisible(true);
		} //end if
		addDialog.toFront();
		addDialog.requestFocus();
	}
//--------------------------------------------------------------------
	protected boolean supportsToolInvites() {
		// The version holds the major number in the high 16 bits and the minor number in the low
		// 16. 0x001E0019 is 30.25 and supports tool invites; 0x001E0018 (30.24) does not.
		int compatibleServer = communityService.getLogin().getServerVersion();
		short majorVersion = (short) (compatibleServer >> 16);

		// tool invites need server version 30.25 or later
		if (majorVersion > 30) {
	  		return true;
		}
		if (majorVersion == 30) {
			short minorVersion = (short) (compatibleServer &  0xffff);
			if (minorVersion >= 25) {
			   	return true;
			}
		}
		return false;
	}
//--------------------------------------------------------------------------
    public void addUserFailed(AwarenessViewEvent e) {
		//Not intrested in failures
    }
//--------------------------------------------------------------------------
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton)
		{
            cancelDialog();
		} else  {
			if (e.getSource() == addInviteesButton)
            {
		        //Show the added AddDialog Further events are handled by
    		    //the add dialogs AWListener events
	    	    showAddDialog();
            } else {
            	 //Propagate the send of the invitation to the chat frame level
            	 //and close this invitation dialog
            	if (e.getSource() == sendButton)
            	{
	   	            sendInvitation();
		        }
			}    
    	}
	}
    	
	protected boolean isSecureLevel(EncLevel encoding)
	{
		return (encoding==EncLevel.ENC_LEVEL_RC2_40 ||
				encoding==EncLevel.ENC_LEVEL_ALL);	
	}
	
	/**
	* Handling user login.
	* Dispose the dialog if a different local user logged in.
	*/
	public void loggedIn(LoginEvent e) {

		// A login by a different user closes the dialog. For the same user the buttons come back,
		// with Send enabled only if invitees remain.
		if (! communityService.getLogin().getMyUserInstance().equals(myUser))
				{
			dispose();
			return;
		}
		addInviteesButton.setEnabled(true);
        sendButton.setEnabled(inviteesList.getItems().length>0);
	}
	
	/**
	* Handling user logged out.
	*/

	public void loggedOut( LoginEvent loginEvent ) {
        // While logged out nothing can be added or sent, and the add dialog is hidden and dropped.
        addInviteesButton.setEnabled(false);
        sendButton.setEnabled(false);
		if (addDialog != null)
        {    
			addDialog.setVisible(false);
			addDialog=null;
		}	
	}
//----------------------------------------------------------------------------
	public void windowClosing( WindowEvent windowEvent )
	{
		// Closing this window cancels it, which also drops the add dialog.
		if(windowEvent.getSource() == this)
        {
		    cancelDialog();
		}	    
		
		if (addDialog != null) 
        {
            //Remove the add dialog
		    addDialog.setVisible(false);
            addDialog=null;
		}
	}


    public void ubqDialogClosed(UbqDialog ubqDialog, int buttonPressed, boolean stopList)
    {
        if (addDialog!=null)
        {
            addDialog.toFront();
            addDialog.requestFocus();
        }
	}
	/**
	* This method is called when the awareness service becomes available.
	* @param event The awareness view event
	*/
    public void serviceAvailable(AwarenessViewEvent event) 
    {
    }
	/**
	* This method is called when a watched user status has changed.
	* @param event The awareness view event
	*/
    public void statusChanged(AwarenessViewEvent event) {
    //do nothing
    }
	/**
	* This method is called when the awareness service is unavailable.
	* @param event The awareness view event
	*/
    public void serviceUnavailable(AwarenessViewEvent event) {
	//Do nothing
    }
//-------------------------------------------------------------------------------	
	protected Panel createInviteesPanel()
	{		
		Panel pnl = new Panel(new BorderLayout(5,1));
		pnl.add("Center",inviteesList);
		Label l = new Label(bundle.getString("INVITEES_HEADER"));
		pnl.add("North",l);
		return pnl;
	}
	
	public Insets getInsets() 
    {
	    //Use 10 pix padding
	  	Insets insets = (Insets)super.getInsets().clone();
	  	insets.top += 10;
	  	insets.bottom += 10;
	  	insets.left += 10;
	  	insets.right += 10;
	 	return insets;
    }

    /**
    *   Collects the tool ids of the checked boxes
    */        
    private Vector collectSelectedTools()
    {
    	//Create a vector and add integers, according to checked boxes    	
	    Vector selectedToolIDs = new Vector();
		// Tool ids match those read in updateCheckboxes. An empty Vector means nothing is checked.
		if (chatBox.getState()) {
		    selectedToolIDs.addElement(new Integer(37126));
		}
		if (audioBox.getState()) {
    		selectedToolIDs.addElement(new Integer(37123));
		}
		if (videoBox.getState()) {
    		selectedToolIDs.addElement(new Integer(37124));
		}
		if (screenShareBox.getState()) {
    		selectedToolIDs.addElement(new Integer(37122));
		}
        if (whiteboardBox.getState()) {
            selectedToolIDs.addElement(new Integer(37121));
		}
        return selectedToolIDs;
    }

    /**
    * Filter a list according to the users availability status.
    *
    * @param users list of users to be filtered
    */
    protected STWatchedUser[] filterAvailableUsers( STWatchedUser[] users ) {
		// Keeps the input order and leaves out users whose status type is 0 or 128.
		Vector availableUsers = new Vector();

        for( int i = 0; i < users.length; i++ ) {
			short statusType = users[ i ].getStatus().getStatusType();
            if (statusType != 0 && statusType != 128) {
				availableUsers.addElement( users[i] );
			}
		}

		STWatchedUser[] result = new STWatchedUser[availableUsers.size()];
		availableUsers.copyInto(result);

		return result;
	}
}
