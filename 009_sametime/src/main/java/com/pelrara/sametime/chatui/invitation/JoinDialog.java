/*
 * Shows one meeting invitation as an AWT dialog: a label naming the inviter and meeting type, a
 * read-only text area with the topic and message, Join/Respond/Close buttons beside a meeting-type
 * image, and a status bar whose lock image reflects encryption. The constructor loads the chatui
 * resource bundle, subscribes to login events, builds the layout, attaches keyboard accelerators,
 * places the dialog on a cascade and shows it. Button clicks, accelerators and the window close
 * box all go through three private handlers that notify the JoinDialogListener; Join and Close
 * also dispose the dialog. A logout disables Join and Respond, and the handlers honour that
 * disabled state.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ImagePanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * The JoinDialog represents a meeting invitation with buttons
 * to Join, Respond and Close.
 */
public class JoinDialog extends Dialog
 	implements ActionListener, WindowListener, LoginListener
{
	/**
	 * Column and row counts for the invitation text area; the vertical scrollbar covers longer
	 * text.
	 */
	private final static int MESSAGE_WIDTH  = 42;
	private final static int MESSAGE_HEIGHT = 2;
	/**
	 * Static, so every JoinDialog shares it; it cycles 0..7 to offset successive dialogs.
	 */
	private static int      c_cascadingIterator = 0;
	
	private JoinDialogListener m_listener;
	private Button             m_btnJoin;
	private Button             m_btnRespond;
	private Button             m_btnClose;
	/**
	 * Both the bundle and the loader must be set before init runs, because every label, font and
	 * image is fetched through them.
	 */
	private STBundle		   m_res;
	private ResourceLoaderService m_loader;
    private Image m_imgAudio;
    private Image m_imgVideo;
    private Image m_imgShare;
    private Image m_imgCollab;
	
	public JoinDialog(Frame owner, String title, String invitedBy,
			MeetingTypes meetingType, String topic, String message,
			boolean encrypted, STSession session, JoinDialogListener listener) {
		super(owner, title);
        m_loader = (ResourceLoaderService)
        	 	   session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        m_res = m_loader.getBundle("properties/chatui");
		m_listener = listener;
		//listen to logout events
		((CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase")).
				addLoginListener(this);

		// Must run before the key handler is built and before requestFocus, because
		// createButtonsPanel assigns m_btnJoin, m_btnRespond and m_btnClose here.
		init(meetingType, invitedBy, topic, message, encrypted);

		addWindowListener(this);
		AccessibilityHelpers.addKeyListenerToSubComponents
			(this, createKeyHandler());
		// Set the cascading location before the dialog is shown.
		position();
		pack();
		setResizable(false);
		// pack computes the layout first, and with resizing turned off the size is then fixed to
		// the preferred size.
		setSize(getPreferredSize());
		setVisible(true);
		toFront();//to make the Dialog appear on top of any others
		m_btnJoin.requestFocus();
	}

	/**
         * Creates a new JoinDialog.  If the remote user is external, the Respond button is disabled.
         */
	public JoinDialog(Frame owner, String title, String invitedBy,
			MeetingTypes meetingType, String topic, String message,
			boolean encrypted, STSession session, JoinDialogListener listener,
			STUser remoteUser) {
		// Runs the full constructor first, so the dialog is already visible and the buttons exist
		// when Respond is disabled.
		this (owner, title, invitedBy, meetingType, topic, message,
		   		   	    encrypted, session, listener);
		// Disabling the button also blocks its keyboard accelerator, since respondButtonPressed
		// returns early for a disabled button.
		if (null != remoteUser && remoteUser.isExternalUser()) {	
			m_btnRespond.setEnabled(false);
		}
	}
		
	public void position()
	{
		// Offsets grow by 24 pixels per step: counter 0 gives (48,48) and counter 7 gives
		// (216,216). The next line wraps 7 to (7+1)%8 = 0, so the ninth dialog lands back at
		// (48,48).
		setLocation(24*(c_cascadingIterator+2), 24*(c_cascadingIterator+2));
		c_cascadingIterator = ++c_cascadingIterator%8;
	}
	public Insets getInsets()
	{
		// Adds 5 pixels of padding at the top and 3 on the other sides to the frame insets,
		// keeping the content off the border.
		Insets criginal = super.getInsets();
		return new Insets(criginal.top + 5, criginal.left + 3,
						  criginal.bottom + 3, criginal.right + 3);
	}
		
	public void setListener(JoinDialogListener listener)
	{
		m_listener = listener;
	}
																			
	//======================= EVENT SERVICE METHODS ================================
	//	Implementation of interface ActionListener
	public void actionPerformed(ActionEvent evt)
	{
		// Sources are matched by reference against the three buttons, so any other action source
		// is ignored.
		if (evt.getSource() == m_btnJoin)
			joinButtonPressed();
	 	else if (evt.getSource() == m_btnRespond)
	 		respondButtonPressed();
	 	else if (evt.getSource() == m_btnClose)
	 		closeButtonPressed();
	}
	
	// Implementation of interface WindowListener
	public void windowActivated(WindowEvent evt)
	{}
	public void windowClosed(WindowEvent evt)
	{}
	/**
	 * Closing through the window frame is reported to the listener as a Close press, then the
	 * dialog is disposed.
	 */
	public void windowClosing(WindowEvent evt)
	{
		if (m_listener != null)
			m_listener.joinDlgCloseButtonPressed(this);
		dispose();
	}
	public void windowDeactivated(WindowEvent evt)
	{}
	public void windowDeiconified(WindowEvent evt)
	{}
	public void windowIconified(WindowEvent evt)
	{}
	public void windowOpened(WindowEvent evt)
	{}
	
	// Implementation of interface LoginLister
	public void loggedIn(LoginEvent e)
	{}
	/**
	 * Close stays enabled, so the dialog can still be dismissed after logout; Enter and the Join
	 * and Respond mnemonics become no-ops through the isEnabled checks.
	 */
	public void loggedOut(LoginEvent e)
	{
		//no action without an open connection
		m_btnJoin.setEnabled(false);
		m_btnRespond.setEnabled(false);
	}
	
	//================================ PRIVATE METHODS ===============================
	protected void init(MeetingTypes meetingType, String invitedBy, String topic,
	                    String message, boolean encrypted)
	{
		// Layout: invitation (details in the centre, buttons at the bottom) fills the dialog
		// centre, and the status bar sits at the south edge.
		setBackground(SystemColor.control);
		setLayout(new BorderLayout(10, 10));

		//INVITATION: details and buttons
		Panel invitation = new Panel();
		invitation.setLayout(new BorderLayout(10, 10));
		//DETAILS: invited label, topic and message, "launch" label
		Panel details = new Panel();
		details.setLayout(new BorderLayout(10, 10));
		details.add(BorderLayout.NORTH, createInvitedLabel(meetingType, invitedBy));
		//"Topic:" + topic + "\n\n" + "Message:" + message
		String inviteDetails = createTextMessage(topic, message);
		TextArea txaInvite = new TextArea(inviteDetails, JoinDialog.MESSAGE_HEIGHT,
			JoinDialog.MESSAGE_WIDTH, TextArea.SCROLLBARS_VERTICAL_ONLY);
		txaInvite.setEditable(false);
		details.add(BorderLayout.CENTER, txaInvite);
		details.add(BorderLayout.SOUTH, new Label(m_res.getString("LBL_LAUNCH_MEETING")));
		invitation.add(BorderLayout.CENTER, details);
		invitation.add(BorderLayout.SOUTH, createButtonsPanel(meetingType));
		add(BorderLayout.CENTER, invitation);
		//and the Status bar
		add(BorderLayout.SOUTH, createStatusBar(encrypted));
	}
	/** Add prefixes/labels to the "topic" and "message" texts. */
	private String createTextMessage(String topic, String message){
		// For topic "Budget" and message "Hi" the result is TOPIC_PREFIX + " Budget\n\n" +
		// MESSAGE_PREFIX + " Hi", with a blank line between the two parts.
		String retMsg = m_res.getString("TOPIC_PREFIX");
		        			retMsg = retMsg + " " + topic + "\n" + "\n" +
		        					m_res.getString("MESSAGE_PREFIX");
											retMsg = retMsg + " " + message;
		return retMsg;
	}
	/**
	 * Creates label text for invitation type: «invited by» + NOUN(type of meeting), 
	 */
	private Label createInvitedLabel(MeetingTypes meetingType, String invitedBy){
		// The inviter's name is substituted into the LBL_INVITED_PREFIX pattern; a meeting type
		// matching none of the branches leaves only the prefix and a trailing space.
		String sInvitation = m_res.formatString("LBL_INVITED_PREFIX", new Object[] {invitedBy} )
		 	                           	+ " ";
		if (meetingType.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING)) 
			sInvitation = sInvitation + m_res.getString("LBL_AUDIOBRIDGE_MEETING") ;
		else if (meetingType.equals(MeetingTypes.ST_AUDIO_MEETING)) 
			sInvitation = sInvitation + m_res.getString("LBL_AUDIO_MEETING") ;
		else if (meetingType.equals(MeetingTypes.ST_CHAT_MEETING)) 
			sInvitation = sInvitation + m_res.getString("LBL_CHAT_MEETING");
		else if (meetingType.equals(MeetingTypes.ST_COLLABORATION_MEETING)) 
			sInvitation = sInvitation + m_res.getString("LBL_COLLAB_MEETING");
		else if (meetingType.equals(MeetingTypes.ST_SHARE_MEETING)) 
			sInvitation = sInvitation + m_res.getString("LBL_SHARE_MEETING");
		else if (meetingType.equals(MeetingTypes.ST_VIDEO_MEETING))
			sInvitation = sInvitation + m_res.getString("LBL_VIDEO_MEETING");
 		return new Label(sInvitation);
	}

	protected Statusbar createStatusBar(boolean encrypted)
	{
		Image imgLock;
		// Only the lock image varies; the status bar text starts empty and its font and height
		// come from the bundle.
		if (encrypted)
			imgLock = m_loader.getImage("images/encrypt_key.gif");
		else
			imgLock = m_loader.getImage("images/no_encrypt_key.gif");
		return new Statusbar ("",
							  	m_res.getFont(	"FONT_PLAIN_NAME",
											  	"FONT_PLAIN_STYLE",
												"FONT_PLAIN_SIZE"),
								m_res.getInt("STATUSBAR_HEIGHT"),
							  	imgLock);
	}
	
	protected Panel createButtonsPanel(MeetingTypes meetingType)
	{
		final String buttonLabels[] = { 
										m_res.getString("BTN_LBL_JOIN"),
										m_res.getString("BTN_LBL_RESPOND"),
										m_res.getString("BTN_LBL_CLOSE")
										};
		// Buttons are then looked up by their localized label text, so the three labels must be
		// distinct for each field to get the right button.
		ButtonsPanel panButtons = new ButtonsPanel(buttonLabels, this,
											(short) 2);
		m_btnJoin =
			panButtons.getButton(m_res.getString("BTN_LBL_JOIN"));
		m_btnRespond =
			panButtons.getButton(m_res.getString("BTN_LBL_RESPOND"));
		m_btnClose =
			panButtons.getButton(m_res.getString("BTN_LBL_CLOSE"));

		Panel panel = new Panel();
		panel.setLayout(new BorderLayout());
		Image imgType;
		// Image depends on the meeting type
		if (meetingType.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING)) 
			imgType = m_loader.getImage("images/telephone_f.gif");
		else if (meetingType.equals(MeetingTypes.ST_AUDIO_MEETING))
			imgType = m_loader.getImage("images/audio.gif");
		else if (meetingType.equals(MeetingTypes.ST_CHAT_MEETING))
			imgType = m_loader.getImage("images/Message.gif");
		else if (meetingType.equals(MeetingTypes.ST_COLLABORATION_MEETING)) 
			imgType = m_loader.getImage("images/collaborate.gif");
		else if (meetingType.equals(MeetingTypes.ST_SHARE_MEETING)) 
			imgType = m_loader.getImage("images/share.gif");
		else if (meetingType.equals(MeetingTypes.ST_VIDEO_MEETING))
			imgType = m_loader.getImage("images/video.gif");
        else // fallback image for other types
            imgType = m_loader.getImage("images/Message.gif");
		// The meeting-type image sits west of the buttons; a type matching none of the branches
		// falls back to the chat image.
		panel.add(new ImagePanel(imgType, 0, 1), BorderLayout.WEST);
		
		panel.add(panButtons, BorderLayout.CENTER);
		return panel;
	}
	
	private KeyHandler createKeyHandler()
	{
		//Key accelerators for the dialog buttons
		Vector aKeyActions = new Vector();
		// Enter maps to Join and Escape to Close; the last three entries use mnemonic keys named
		// in the bundle, turned into key codes by getKeyCodeByString.
		aKeyActions.addElement(new KeyAction(KeyEvent.VK_ENTER){
			public void executeKeyMethod() { joinButtonPressed(); }});
		aKeyActions.addElement(new KeyAction(KeyEvent.VK_ESCAPE){
			public void executeKeyMethod() { closeButtonPressed(); }});
		aKeyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(
						  m_res.getString("MN_BTN_JOIN"))){
			public void executeKeyMethod() { joinButtonPressed(); }});
		aKeyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(
					 	  m_res.getString("MN_BTN_RESPOND"))){
			public void executeKeyMethod() { respondButtonPressed(); }});
		aKeyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(
						  m_res.getString("MN_BTN_CLOSE"))){
			public void executeKeyMethod() { closeButtonPressed(); }});
		return new KeyHandler(aKeyActions);
	}

	private void joinButtonPressed()
	{
		// The enabled check is needed because accelerators call this method directly, bypassing
		// the disabled button.
		if (!m_btnJoin.isEnabled())
			return;
		// The listener may be null; the dialog is disposed whether or not anyone is notified.
		if (m_listener != null)
			m_listener.joinDlgJoinButtonPressed(this);
		dispose();
	}
 	private void respondButtonPressed()
 	{
		// Unlike Join and Close, Respond leaves the dialog open, so it can be pressed more than
		// once.
		if (!m_btnRespond.isEnabled())
			return;
		if (m_listener != null)
			m_listener.joinDlgRespondButtonPressed(this);
		//the dialog stays open
	}
	private void closeButtonPressed()
	{
		// Close has no enabled check, and nothing in this class ever disables the Close button.
		if (m_listener != null)
			m_listener.joinDlgCloseButtonPressed(this);
		dispose();
	}

}
