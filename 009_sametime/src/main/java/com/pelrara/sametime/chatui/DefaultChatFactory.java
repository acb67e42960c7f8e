package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.invitation.InviteDialog;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.chatui.invitation.JoinDialog;
import com.pelrara.sametime.chatui.invitation.JoinDialogListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.chat.ChatAreaAdapter;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TooManyListenersException;
import java.util.Vector;

public class DefaultChatFactory implements ChatFactory {

    public static final int TOP_PANEL = 1;
    public static final int CENTER_PANEL = 2;
    public static final int BOTTOM_PANEL = 3;

    // Maps join and invite dialogs to the listeners.
    private Hashtable m_joinDialogs = new Hashtable();
    private Hashtable m_inviteDialogs = new Hashtable();

    // The bundle that gets the UI strings for this component.
    private STBundle m_resourceFile;

    // These members deal with cascading chat frames whenever
    // a new chat is opened. Each new frame is offset by 24 pixels
    // multiplied by m_cascadingIterator, which is increased by one
    // and modulo-ed by 10 every time a chat frame is positioned.
    // m_cascadingDirection tells whether the chat frames should progress
    // downward to the right (0), or downward to the left (1).
    private int m_cascadingIterator = 0;
    private int m_cascadingDirection = 0;

    // Items to be added to the frames.
    private Vector m_frameMenuItems = new Vector();

    // List of urlClick Listeners;
    private Vector m_urlClickListeners = new Vector();

    // We only allow one listener at a time for add to list.
    AddToListListener m_addToListListener;

    // The session.
    private STSession m_session;

    //The chatModel
    protected ChatModel m_chatModel;
    protected ChatFrame m_chatFrame;

    /**
     *   Listeners to the events.
     */
    private chatAreaListenerImpl  m_chatAreaListener;
    private inviteDialogListenerImpl m_inviteDialogListener;
    private joinDialogListenerImpl m_joinListener;

    /**
     * The listeners are created here, before any dialog or frame is registered with them.
     */
    public DefaultChatFactory(STSession session) {
        m_session = session;
        createListeners();
    }


    /**
     * An extension point to add GUI elements to the ChatFrame
     * @padding The padding at which the widgets are placed.
     * @chatFrame reference to the chat frame, that may be used in
     * the wrappers of the created components.
     * @return Panel to add to the chat frame, or null for none.
     */
	public Panel getCustomizedPanels(int padding, ChatFrame chatFrame) {
		return null;
	}

    public void getCustomizedMenu(MenuBar menuBar){
    	/* No Default Customizable Menu*/
    }
    
    /**
     *  Notifies the factory of a new chat being created.
     */
    @Override
    public void createView(ChatModel chatModel, String title, boolean isChatEncrypted) {

		// Creates the chat frame.
		m_chatModel = chatModel;
		// Conference mode uses the constructor without encryption or title, so both arguments are
		// ignored in that case.
		ChatFrame frame = chatModel.isInConfMode() ? new ChatFrame(chatModel) : new ChatFrame(chatModel, isChatEncrypted, title);
		m_chatFrame = frame;

		frame.addChatAreaListener(m_chatAreaListener);

		// Positions the frame.
		position(frame);

    }


    /**
     *  Shows the join meeting dialog for the given meeting.
     *  @session - current session.
     *  @info - information of the meeting to join.
     *  @inviter - the user who sent the invitation.
     *  @message - an information message we got in an invitation.
     *  @listener - the JoinMeetingListener which executes the
     join meeting or decline meeting actions.
     */
    @Override
    public void showJoinDialog(STSession session,
			       MeetingInfo info,
			       STUser inviter,
			       String message,
			       JoinMeetingListener listener) {

	checkResourceFile();

	Object[] args = {
	    inviter.getDisplayName(),
	    DateFormat.getDateInstance().format(new Date(System.currentTimeMillis()))
	};

	String title = m_resourceFile.formatString("INVITATION_FROM", args);
	String inviterName = inviter.getName();
	MeetingTypes type = info.getType();
	String name = info.getDisplayName();
	// The meeting counts as secure only when its encryption level is not below ENC_LEVEL_ALL.
	boolean isSecure = (info.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL)) ? false : true;

	JoinDialog newDlg = new JoinDialog(getMainFrame(session), title,
				   inviterName, type, name, 
				   message, isSecure, session, m_joinListener, inviter);

		// Puts the new dialog in the dialog hash table.
	JoinDialogInfo dlgInfo = new JoinDialogInfo(info, inviter, listener);
	// The dialog object is the key, and the join, close and respond handlers later look up the
	// meeting, inviter and listener with it. A dialog missing from the table makes those handlers
	// fail on a null entry.
	m_joinDialogs.put(newDlg, dlgInfo);

    }

    /**
     *  Shows a dialog to create a new conference.
     *  @param session - current session.
     *  @param activity - the activity type, such as DYNAMIC_ACTIVITY.
     *  @param title - the title of the invitation.
     *  @param message - an information message for the invitation.
     *  @param onlineUsers - list of online users.
     *  @param hideInviteList - get which list(ul, bl) should it contain to invite.
     *  @return Dialog - the dialog allowing the client to create a conference.
     *  @param listener - the InviteDialogListener receives 
     *  the events from this dialog.
     */
     @Override
     public Dialog doInviteDialog(STSession session,
				  MeetingTypes activity,
				  String title,
				  String message,
				  STUser[] onlineUsers,
				  boolean hideInviteList,
				  InviteDialogListener listener) {

		 checkResourceFile();

		// Activities for this dialog, affects the pulldown menu.
		 Vector activities = ChatConstants.getActivities(activity, true);

		InviteDialog newDlg = new InviteDialog(getMainFrame(session), session, title, message, EncLevel.ENC_LEVEL_RC2_40, onlineUsers, activities, hideInviteList);
		newDlg.setListener(m_inviteDialogListener);  
		// The screen size is fetched but the result is not used.
		Toolkit.getDefaultToolkit().getScreenSize();
		// A negative x is taken as an unplaced dialog, and the dialog is moved to 200,200 instead.
		if (newDlg.getLocation().x < 0)
	    	  newDlg.setLocation(200,200);
         newDlg.setVisible(true);
         newDlg.toFront();
         newDlg.requestFocus();

		 // Puts the new dialog in the dialog hash table.
         m_inviteDialogs.put(newDlg, listener);
         return newDlg;
      }
 

    /**
     * Displays the right error message on place holders failure.
     * @param extendedError - Extended error constant.
     * @param isOMEnabled - is OM enabled.
     */
    @Override
    public void displayErrorMessage(STSession session, int extendedError, boolean isOMEnabled) {

		checkResourceFile();
  
		   UbqDialog alertDlg = null;
		   Frame mainFrame = getMainFrame(session);
		
		   // The missing-listener code is checked before isOMEnabled, so it always gets its own
		   // message no matter what the flag is. When isOMEnabled is true, every other code shows
		   // CONF_NOTAVAIL.
		   if(extendedError == -2147482363) { // missing listener
		   	alertDlg = new UbqDialog(mainFrame, m_resourceFile.getString("FRM_TITLE_ALERT"),
		   		m_resourceFile.formatStringArray("MISSING_LISTENER"), m_resourceFile.formatStringArray("BTN_LBL_OK"));
		   }		   		    
		   else if(isOMEnabled) { // neither a listener was registed...
		   		//.. nor an OM was created.
	   		alertDlg = new UbqDialog(mainFrame, m_resourceFile.getString("FRM_TITLE_ALERT"),
	   			m_resourceFile.formatStringArray("CONF_NOTAVAIL"), m_resourceFile.formatStringArray("BTN_LBL_OK"));
	   		}
	
	   		// User is not online.
	   		else if (extendedError == -2147483642) {
		   alertDlg = new UbqDialog(mainFrame, m_resourceFile.getString("FRM_TITLE_ALERT"),
		        m_resourceFile.formatStringArray("USER_NOT_ONLINE"), m_resourceFile.formatStringArray("BTN_LBL_OK"));
	   		}
	   		
	   		// User is DND OM.
	   		else if (extendedError == -2147475455) {
		   alertDlg = new UbqDialog(mainFrame, m_resourceFile.getString("FRM_TITLE_ALERT"),
		        m_resourceFile.formatStringArray("USER_DND_OM"), m_resourceFile.formatStringArray("BTN_LBL_OK"));
	   		}

	   		// No dialog is shown for this error code.
	   		else if (extendedError != -2147483615) {
		   Object[] args = {new Integer(extendedError)};
		   alertDlg = new UbqDialog(mainFrame, m_resourceFile.getString("FRM_TITLE_ALERT"),
		        m_resourceFile.formatStringArray("CREATE_OM_DENIED", args), m_resourceFile.formatStringArray("BTN_LBL_OK"));
	   		}
	   		  
	   if (alertDlg != null)
	   alertDlg.setVisible(true);
	   }
   
   @Override
   public void closeAllWindows() {

   		// Both tables are cloned first so that hiding a dialog cannot disturb the enumeration if a
   		// listener callback removes entries from the live tables while the loop runs. Dialogs stay
   		// in the tables after being hidden here.
   		Hashtable invDialogs = (Hashtable)m_inviteDialogs.clone();
	    Hashtable joinDialogs = (Hashtable)m_joinDialogs.clone();

		for (Enumeration e = invDialogs.keys(); e.hasMoreElements();) {
	    	InviteDialog inviteDialog = (InviteDialog)e.nextElement();
	    	inviteDialog.setVisible(false);
		}
		
		for (Enumeration e = joinDialogs.keys(); e.hasMoreElements();) {
	    	JoinDialog joinDialog = (JoinDialog)e.nextElement();
	    	joinDialog.setVisible(false);
		}


    }
    
 /*
  * Handles the Join press button on the join dialog.
  * Notifies the listener - join meeting.
  */
    private void joinDlgJoinButtonPressed(JoinDialog dlg) {

	// Gets the session info from the table.
	JoinDialogInfo dlgInfo = (JoinDialogInfo) m_joinDialogs.get(dlg);

	// Informs the listener that the join button was pressed.
	(dlgInfo.m_listener).acceptMeeting(dlgInfo.m_meetingInfo);

    // Only the removal is synchronized; the earlier lookup is not.
    synchronized (this) {
    	// Removes the dialog from the table.
    	m_joinDialogs.remove(dlg);
    }
    }

 /*
  * Handles the Close press button on the join dialog.
  */
    private void joinDlgCloseButtonPressed(JoinDialog dlg) {

	// Gets the data from the table.
	JoinDialogInfo dlgInfo = (JoinDialogInfo) m_joinDialogs.get(dlg);

	// Informs the listener that the close button was pressed.
	(dlgInfo.m_listener).declineMeeting(dlgInfo.m_meetingInfo);

    synchronized (this) {
    	// Removes the dialog from the table.
    	m_joinDialogs.remove(dlg);
    }
    }


    private void joinDlgRespondButtonPressed(JoinDialog dlg) {

			// The entry is left in the table here, so after responding the dialog can still be
			// used to join or close.
			JoinDialogInfo dlgInfo = 
				(JoinDialogInfo)m_joinDialogs.get(dlg);
			
	
			/*
			 * Sanity check.
			 */
			Debug.stAssert(dlgInfo != null);
			createResponse(dlgInfo.m_inviter, m_session);

    }

    /*
     * Gets called when a url in a chat area is clicked
     */
    private void chatURLClicked(ChatAreaEvent event) {

        // Inform the app that a URL was clicked
        for (Enumeration e = m_urlClickListeners.elements(); e.hasMoreElements();) {
        UrlClickListener nextUrlListener = (UrlClickListener)e.nextElement();
        nextUrlListener.urlClicked(new UrlClickEvent(this, event.getURL()));
        }
    }


    /**
     *  Opens a 1 on 1 chat with the given user as a response
     *  to an invitation.
     */

    protected void createResponse(STUser user, STSession session) {
	    checkResourceFile();
		ChatUI chatUIApi = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    	chatUIApi.create1On1ChatById(user);
    }
    /**
     * Positions the chat frames in a cascading manner.
     * @param frame The frame the needs to be positioned.
     */
    @Override
    public void position(Window frame) {

    	// Offsets step by 24 pixels for each iterator value from 0 to 9, so the tenth frame is
    	// placed at 216,216 and the next one starts again at 0,0.
    	int xPos = m_cascadingIterator * 24;
    	int yPos = m_cascadingIterator * 24;

		// Right-to-left cascading mirrors the x offset from the screen's right edge. For example,
		// on a 1280 pixel screen with a 400 pixel frame and iterator 2, x = 1280 - 48 - 400 = 832.
		// Any direction value other than 1 cascades left to right.
		if (m_cascadingDirection == 1) {
	        xPos = Toolkit.getDefaultToolkit().getScreenSize().width - xPos - frame.getSize().width;
		}

		// Sets the location of the last frame.
        frame.setLocation(xPos, yPos);

		// Advances the cascading iterator.
        m_cascadingIterator = ++m_cascadingIterator % 10;
	}


    /**
     * Returns the size of a typical frame.
     */
     public Dimension getFrameSize() {
    	return new Dimension();
     }


    /**
    * Sets the cascading direction, either left to right or right to left.
    * @param cascadingDirection The cascading direction.
    */
     @Override
     public void setCascadingDirection(int cascadingDirection) {
   		m_cascadingDirection = cascadingDirection;
	}

    /**
    * Get the cascading direction, either left to right or right to left.
    * @return int towards which the frames are cascading.
    */
     @Override
     public int getCascadingDirection() {
   		return m_cascadingDirection;
	 }

    /**
     *  Adds a new menu item to automatically be added to every
     *  chat frame.
     *  @item The item to be added.
     *  If you would like the factory to determine
     *  the menu items, please see 
     * getCustomizedMenu.
     */
    public void addFrameMenuItem(MenuItem item) {
	m_frameMenuItems.addElement(item);
    }

    /**
     * Removes a menu item added with addFrameMenuItem.
     */
    public void removeFrameMenuItem(MenuItem item) {
        m_frameMenuItems.removeElement(item);
    }

    /**
     *  Returns an enumeration of frame menu items.
     */
    public Enumeration getFrameMenuItems() {
	return m_frameMenuItems.elements();
    }

    /**
     *  Add a URL click listener to the chat UI component. This 
     *  notifies the application when a URL is clicked 
     *  in the chat text area.
     */
    @Override
    public synchronized void addUrlClickListener(UrlClickListener listener) {
		// Copy-on-write: chatURLClicked enumerates whatever Vector is current, so writers swap in
		// a fresh copy instead of changing the one being enumerated. This means a listener added
		// or removed during a click is not seen by that click.
		Vector vclone = (Vector) m_urlClickListeners.clone();
		vclone.addElement(listener);
		m_urlClickListeners = vclone;
    }

    /**
     *  Thread-safe removal of a url click listener from the Chat UI
     *  Component.
     */
    @Override
    public synchronized void removeUrlClickListener(UrlClickListener listener) {
	Vector vclone = (Vector) m_urlClickListeners.clone();
	vclone.removeElement(listener);
	m_urlClickListeners = vclone;
    }

    /**
     * Adds a listener that throws an exception if there is already
     * a listener.
     */

    @Override
    public void addAddToListListener(AddToListListener listener) throws TooManyListenersException {
    	// Only one add-to-list listener is allowed; a second add fails until
    	// removeAddToListListener clears the slot.
    	if (m_addToListListener != null)
    		throw new TooManyListenersException();
    	m_addToListListener = listener;
    }

    /**
     * Removes the listener.
     */
    @Override
    public void removeAddToListListener(AddToListListener listener) {
    	Debug.stAssert(m_addToListListener == listener);
    	// The slot is cleared even if a different listener is passed, unless the assertion stops
    	// it.
    	m_addToListListener = null;
    }


 /**
 * Retrieves the TextModifier for this ChatFactory.
 * The default returns null.
 */
  public TextModifier getTextModifier(ChatFrame chatFrame){
  	// override to supply a chatframe aware TextModifier
  	// for multiple chat support.
  	return null;
  }
 
  /**
    * Retrieves the currently registered add to list listener.
    */
    @Override
    public AddToListListener getAddToListListener() {
    
    	return m_addToListListener;
    }


    @Override
    public void showMeetingInfoDialog(boolean isAlert) {
	    showMeetingInfoDialog(isAlert, null);
    }

    @Override
    public void showMeetingInfoDialog(boolean isAlert, DialogListener listener) {
	
	   checkResourceFile();

	   String frmTitle = m_resourceFile.getString("ALERT_TITLE");
	   String[] dlgText = isAlert ?
	     m_resourceFile.formatStringArray("ALERT_TEXT") :
	     m_resourceFile.formatStringArray("UPGRADE_TEXT");
	   String[] dlgButtonLabel = {m_resourceFile.getString("BTN_LBL_OK")};

	   // If no frame is stored under "mainFrame", a new, unshown Frame is used as the owner. This
	   // is the same fallback as getMainFrame.
	   Frame mainFrame = (Frame)m_session.getSessionProperty("mainFrame");
	   if (mainFrame == null) {	mainFrame = new Frame(); }

	   UbqDialog dlg = new UbqDialog(mainFrame, frmTitle, dlgText, dlgButtonLabel);

	   if (listener != null)
	   dlg.addListener(new UbqDialogHandler(listener));

	   dlg.setVisible(true);

    }
    	
/*
 * Handles the Cancel press button on the invite dialog.
 * This method cancels the Invite Dialog.
 */
private void inviteDialogCanceled(Dialog dlg) {

	// remove Invite dialog of the hashtable
	InviteDialogListener listener;

	synchronized (this) {
	   // The entry is removed under the lock so that only one of cancel or send gets the listener.
	   // The second event finds null and throws on the call below.
	   listener = (InviteDialogListener)m_inviteDialogs.remove(dlg);
	}

	listener.inviteDialogCanceled(dlg);

}

/*
 * Handles the Send press button on the invite dialog.
 * Passes the send event to the dialog's listener.
 */
private void inviteDlgSendClicked(Dialog dlg, String topic, String msgText,
		  								STUser[] selected, EncLevel encLevel, Vector activities) {

	// remove Invite dialog of the hashtable
	InviteDialogListener listener;

	synchronized (this) {
	   listener = (InviteDialogListener)m_inviteDialogs.remove(dlg);
	}

	listener.inviteDlgSendClicked(dlg, topic, msgText, selected, encLevel, activities);
 }


    /*
     * If a session property named "mainFrame" contains a Frame,
     * this method will return that Frame. Otherwise, return 
     * a newly created Frame.
     */
    Frame getMainFrame(STSession session) {
	Frame mainFrame =
	    (Frame)session.getSessionProperty("mainFrame");
	return (mainFrame == null)? new Frame() : mainFrame;
    }

    /**
     * Checks to see if the resource file and related fields
     * have been initialized. If not, then initialize the fields.
     */
    private void checkResourceFile() {

	// The bundle is loaded lazily on first use. Every method that reads m_resourceFile must call
	// this first.
	if (m_resourceFile == null) {
	    ResourceLoaderService resourceLoader =
		(ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");

	    m_resourceFile = resourceLoader.getBundle("properties/chatui");
	}

    }


	/**
         * Listener to the JoinDialog events. 
         * Due to the fact that this class implements the JoinDialogListener iface 
		 * which the DefaultChatFactory does not implement, these methods 
		 * have to be in an inner class. The left part of the name pointes on the 
		 * responsibility of the method.
		 */
	class joinDialogListenerImpl implements JoinDialogListener {
        /**
		 * This method is notifyed when the join button is clicked.
		 */
        @Override
        public void joinDlgJoinButtonPressed(JoinDialog dialog) {
        	DefaultChatFactory.this.joinDlgJoinButtonPressed(dialog);
        }

        /**
		 * This method is notifyed when the close button is clicked.
		 */
        @Override
        public void joinDlgCloseButtonPressed(JoinDialog dialog) {
        	DefaultChatFactory.this.joinDlgCloseButtonPressed(dialog);
        }

        /**
		 * This method is notifyed when the respond button is clicked.
		 */
        @Override
        public void joinDlgRespondButtonPressed(JoinDialog dialog) {
        	DefaultChatFactory.this.joinDlgRespondButtonPressed(dialog);
        }
    }

   /**
    * Listener to the chat area events. 
    * Due to the fact that this class extend the Adapter class 
	* which the DefaultChatFactory does not implement, these methods 
	* have to be in an inner class. The left part of the name pointes 
	* on the responsibility of the method.
	*/
    class chatAreaListenerImpl extends ChatAreaAdapter {
    	
        /**
         * This method is notifyed when the url is clicked in the chat area.
         */
 	    @Override
 	    public void chatURLClicked(ChatAreaEvent e) {
 	    	DefaultChatFactory.this.chatURLClicked(e);
 	    }
    }
    
    /**
     * Listener to the InviteDialog events. 
     * Due to the fact that this class implements the IniviteDialogListener iface 
	 * which the DefaultChatFactory does not implement, these methods 
	 * have to be in an inner class. The left part of the name pointes on the 
	 * responsibility of the method.
	 */
    class inviteDialogListenerImpl implements InviteDialogListener {
        /**
         * This method is notifyed when the cancel button is clicked.
         */
    	@Override
    	public void inviteDialogCanceled(Dialog dialog) {
    		DefaultChatFactory.this.inviteDialogCanceled(dialog);
    	}
    	
        /**
         * This method is notifyed when the send button is clicked.
         */
    	@Override
    	public void inviteDlgSendClicked(Dialog dialog, 
			 						 String topic,
			 						 String msgText,
			 						 STUser[] selected,
			 						 EncLevel encLevel,
			 						 Vector activities) {
    		DefaultChatFactory.this.inviteDlgSendClicked(dialog, topic, msgText, selected, encLevel, activities);	
    	}      
    }
    
    /**
     * This method is notifyed when we have to beep
     * when message is recieved.
     */
    public void messageReceived(ChatMessage message, boolean isActive){
    	// The beep happens only for text the user did not send, and only when isActive is true.
    	if( !message.isMyText() ){
    		if( isActive ){
    			Toolkit.getDefaultToolkit().beep();
    		}
    	}
    }
    
    private void createListeners() {
		m_inviteDialogListener = new inviteDialogListenerImpl();
		m_joinListener = new joinDialogListenerImpl();
		m_chatAreaListener = new chatAreaListenerImpl();
	}
    
}
