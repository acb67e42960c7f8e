package com.pelrara.sametime.chatui;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.chatui.conf.ConfModel;
import com.pelrara.sametime.chatui.conf.ConfModelAdapter;
import com.pelrara.sametime.chatui.im.ImModelAdapter;
import com.pelrara.sametime.chatui.invitation.Invitation;
import com.pelrara.sametime.chatui.invitation.InvitationListener;
import com.pelrara.sametime.chatui.invitation.InvitationManager;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.chatui.invitation.MeetingInviter;
import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.Place;

import java.awt.Dialog;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* ChatUIComp is a component class that implements the ChatUI interface.
* ChatUIComp should not be used directly or extended - USE the ChatUI interface instead.
* <p>
*
*/
public class ChatUIComp extends STComp implements ChatUI,
	InviteDialogListener,	// used when holding meeting invites
	ResolveListener,		// used when filling in invitees
	InvitationListener,		// used when receiving meeting invites
	JoinMeetingListener,	// used when holding meeting accept/reject
	LoginListener {			// used when logged in/out
	
	private STSession 					m_session;
	private InstantMessagingService 	m_ImService;
	private CommUI						m_commuiMethods;
	private CommunityService 			m_commService;
	// this hashtable hold a ChatModel for every 1-on-1 chat view that currently exists
	private Hashtable m_ImModelList = new Hashtable();
	// this hashtable hold a ChatModel for every multiparty chat view that currently exists
	private Hashtable m_confModelList = new Hashtable();
	// holds MeetingListener objects - the ones we tell about new meetings
	private Vector m_meetingListeners = new Vector();
	// reference to our chat factory object that creates various UI dialogs and windows
	private ChatFactory m_chatFactory;
	// boolean that tells us if BLINK mode is on
	private boolean m_blinkOnMessage = true;
	// boolean that tells us if BEEP mode is on
	private boolean m_beepOnMessage = true;
	// boolean that tells us if TO-FRONT mode is on
	private boolean m_toFrontOnMessage = false;
	// list of pending resolve operations
	private Hashtable m_pendingImResolves = new Hashtable();
	private Hashtable m_pendingConfResolves = new Hashtable();
	// list of meeting invitations that I'm currently dealing with
	private Hashtable m_pendingInvitations = new Hashtable();
	// we also hold a pointer to InvitationsManager that manages meeting invitations
	// currently being handled
	private InvitationManager m_inviteManager;
	// we also have a ServerWatcher object that monitors server attributes such as has video
	private ServerWatcher m_serverWatcher;
	// id of the server we are logged into
	private STServer m_ourServer;
	// are we saving the transcripts of multiparty chats
	private boolean m_saveTranscript = true;
	// STUserInstance object that holds id and other info about us
	private STUserInstance m_myInfo;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui");

	/**
	* Constructor for ChatUIComp.
	*/
	public ChatUIComp(STSession session) throws DuplicateObjectException {
		// call our super
		super("com.pelrara.sametime.chatui.ChatUIComp",session);
		// hold the session
		m_session = session;
		// register ourselves with the session
		m_session.registerComponent(getName(),this);

		// create an initial chat factory and store it internally
	  	try {
	  		// The default factory is loaded by name through reflection. On any failure it is only
	  		// logged at FINER, and m_chatFactory stays null until setChatFactory supplies one. Of
	  		// the methods here, only closeAll checks for null.
	  		Class factoryClass = Class.forName("com.pelrara.sametime.chatui.DefaultChatFactory");
			Constructor factoryConstructor = factoryClass.getConstructor(new Class[] {STSession.class});
			if (factoryConstructor != null)
				m_chatFactory = (ChatFactory) factoryConstructor.newInstance(new Object[] {m_session});
		} catch (InstantiationException instEx) {	
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER,this.getClass().getName(),"<init>","Failed instantiate default chat factory");
		} catch (IllegalAccessException illegEx) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER,this.getClass().getName(),"<init>","Failed instantiate default chat factory");
		} catch (NoSuchMethodException noMethEx) {
				if (m_logger.isLoggable(Level.FINER))
					m_logger.logp(Level.FINER,this.getClass().getName(),"<init>","Failed instantiate default chat factory consructor");
		} catch (InvocationTargetException invoEx) {
				if (m_logger.isLoggable(Level.FINER))
					m_logger.logp(Level.FINER,this.getClass().getName(),"<init>","Failed instantiate default chat factory consructor");
		} catch (ClassNotFoundException cnfe) {
				if (m_logger.isLoggable(Level.FINER))
					m_logger.logp(Level.FINER,this.getClass().getName(),"<init>","Failed to find class");
		}
		// get a pointer to the Instant Messaging API
		m_ImService = (InstantMessagingService) m_session.getCompApi("com.pelrara.sametime.im.ImComp");
		// The IM component may not be loaded yet. If so, componentLoaded attaches the listener and
		// registers type 1 when it arrives.
		if (m_ImService != null) {
			// add an ImServiceListener to it
			addImServiceListener();
			// register on it as an IM handler for the basic IM type
			m_ImService.registerImType(1);
		}
		// get a pointer to CommUIComp's API
		m_commuiMethods = (CommUI)m_session.getCompApi("com.pelrara.sametime.commui.CommUIComp");
		// create a ServerWatcher that monitors server attributes (what a surprise)
		m_serverWatcher  = new ServerWatcher(m_session);
		// get a pointer to the CommunityService API and register a LoginListener with it
		m_commService = (CommunityService) m_session.getCompApi("com.pelrara.sametime.community.STBase");
		// When the community service is loaded later, componentLoaded does the same registration
		// and login pickup.
		if (m_commService != null) {
			m_commService.addLoginListener(this);
			// if we are already logged in we won't get the notification,
			// so pick up our login info now
			if (m_commService.isLoggedIn()) {
				Login login = m_commService.getLogin();
				m_myInfo = login.getMyUserInstance();
				m_ourServer = login.getServer();
				// add our server to the server watcher
				m_serverWatcher.addServer(m_ourServer);
			}
		}
		// create a meeting invitation manager to handle meeting invites
		m_inviteManager = new InvitationManager(getSession());
		// This makes invitedToMeeting the receiver for incoming meeting invitations.
		m_inviteManager.setListener(this);
	}
	/**
	* start is called by STSession when the session starts.
	* STComp - do not invoke.
	*/
	public void start() {
		// assert that we have indeed found the IM service
		Debug.stAssert(m_ImService != null);
	}
	/**
	* Called by STSession when we should terminate ourselves.
	* STComp - do not invoke.
	*/
	public void stop() {
		// Stopping closes every chat model and any windows the factory still holds.
		closeAll();
	}
		/**
	* Implementation of the componentLoaded method.
	* STComp - do not invoke.
	*/
	public void componentLoaded(STCompApi api) {
		// Each service is taken only if the constructor did not already find it. Listeners and the
		// IM type registration therefore happen once per service.
		if (null == m_ImService && api instanceof InstantMessagingService) {
			m_ImService = (InstantMessagingService) api;
			addImServiceListener();
			m_ImService.registerImType(1);
		}
		if (null == m_commuiMethods && api instanceof CommUI) {
			m_commuiMethods = (CommUI) api;
		}
		if (null == m_commService && api instanceof CommunityService) {
			m_commService = (CommunityService)api;
			m_commService.addLoginListener(this);
			// if we are already logged in we won't get the notification,
			// so pick up our login info now
			if (m_commService.isLoggedIn()) {
				Login login = m_commService.getLogin();
				m_myInfo = login.getMyUserInstance();
				m_ourServer = login.getServer();
				// add our server to the server watcher
				m_serverWatcher.addServer(m_ourServer);
			}
		}
	}
	/**
	* addMeetingListener adds a MeetingListener to our list of meeting handlers. All meeting handlers
	* are notified when a meeting is launched (after our invite dialogs are done).
	* @param l	 MeetingListener to add
	*/
	public void addMeetingListener(MeetingListener l) {
		// add to our internal list of meeting handlers
		m_meetingListeners.addElement(l);
	}
	/**
	* removeMeetingListener removes a MeetingListener from our list of meeting handlers.
	* @param l	 MeetingListener to remove.
	*/
	public void removeMeetingListener(MeetingListener l) {
		// remove from our internal list of meeting handlers
		m_meetingListeners.removeElement(l);
	}
	/**
	* addUrlClickListener adds a UrlClickListener to our list.
	* <BR> UrlClickListener are notified when a user clicks on a url during a chat.
	* @param l	 UrlClickListener to add.
	*/
	public void addUrlClickListener(UrlClickListener l) {
		m_chatFactory.addUrlClickListener(l);
	}
	/**
	* removeUrlClickListener removes a UrlClickListener from our list.
	* @param l	 UrlClickListener to remove.
	*/
	public void removeUrlClickListener(UrlClickListener l) {
		m_chatFactory.removeUrlClickListener(l);
	}
	/**
	* <P>createMeeting creates a new meeting.</P>
	*  <P>If prompt is set to false, the request to invite is passed into the impl for the meeting handlers to use.
	*  If prompt is set to true, then this method replicates the functionality provided by the client app and allows the full interaction sequence of setting up the types of meetings, setting the topic, who to invite etc.</P>
	@param meetingTypes the required meeting type.  If a CHAT meeting is requested, then chat dialog is launched directly with the requested invitees.
	@param pageTitle the title of the meeting chat page, For chat meetings, the pageTitle is simply displayed in the title of the conference window. For Other meetings, the pageTitle is displayed in the conference invite dialog.
	@param topic - specifies the topic or subject of the meeting
	@param prompt - If prompt is set to true, then this method replicates the functionality provided by the client app and allows the full interaction sequence of setting up the types of meetings, setting the topic, who to invite etc.
	If false, then the requested meeting is launched directly with the requested invitees.
	@param inviteList - the intial invite list. if Prompt is true - the invitations are pre-selected.
	*/
	public void createMeeting(MeetingTypes meetingTypes, String pageTitle, String topic, boolean prompt, STUser[] inviteList) {
		// if we're creating a chat meeting, call the corresponding function
		if (meetingTypes.equals(MeetingTypes.ST_CHAT_MEETING)) {
			// Chat meetings go to createConferenceChat, which honours the prompt flag.
			createConferenceChat(pageTitle,topic,prompt,inviteList);
			return;
		}
		// if we are trying to start an audio call then prompt is always false (no dialog)
		if (meetingTypes.equals(MeetingTypes.ST_AUDIO_CALL)) {
			// Audio calls ignore both prompt and topic, and always use RC2 40-bit encryption.
			new MeetingHandler(meetingTypes, pageTitle, inviteList, EncLevel.ENC_LEVEL_RC2_40, getSession());
			return;
		}
		// display our small meeting invite dialog
		if (prompt) {
			m_chatFactory.doInviteDialog(getSession(), meetingTypes, pageTitle, topic, inviteList, true, this);
		}
		// launch the meeting without displaying the small invite dialog
		else{ 
			// No meeting type vector is passed on this path; the single type given is used.
			new MeetingHandler (meetingTypes, pageTitle, null, topic, inviteList, EncLevel.ENC_LEVEL_RC2_40, getSession());
		}
	}
	/**
	* createMeeting creates a meeting of the first requested type with the given invitees,
	* without prompting.
	**/
	public void createMeeting(String title, Vector meetingTypes, String subject, STUser[] inviteList, EncLevel encLevel) {
		//scrub Inviterlist of self, as SDK will balk at this
		//and throw error
	    	STUser[] finalInviteList = this.removeMyselfFromList(inviteList);
		// determine desired meeting type
		MeetingTypes firstRequestedMeetingType = ChatConstants.getMeetingType(meetingTypes);

	    // if we're creating a chat meeting, call the corresponding function
		if (firstRequestedMeetingType.equals(MeetingTypes.ST_CHAT_MEETING)) {
		    // This chat path never prompts. The invitees passed on are the list without our own
		    // id.
		    ChatModel mod = new ChatModel(getSession(), title, encLevel,finalInviteList,subject );
		    m_chatFactory.createView(mod, null, false);
		}
		else{
			// The full type vector is passed on along with the first type picked from it.
			new MeetingHandler (firstRequestedMeetingType, title, meetingTypes, subject, finalInviteList, encLevel, getSession());
		}
	}

	/**
	* inviteToMeeting invites a few people to an already existing meeting. The inviting user is notified
	* by a InvitationResponseListener if the invitation is declined. If notify is set to true, a small
	* IM window appears instead of the full conference view, where the invited user(s) get a friendly
	* message notifying them that someone is inviting them to join.
	* @param mi			 an object describing the meeting that we're inviting to.
	* @param title			 the title of the invitation, displayed when an invitee gets a notification.
	* @param inviteeList		 an array of STUser objects that specify whose invited.
	* @param createEnc		 is the meeting encrypted (recommended)
	* @param notify			 should we notify the invitees with a small IM window.
	*/
	public void inviteToMeeting(MeetingInfo mi, Place place, String title, STUser[] inviteeList,
								 boolean createEnc, boolean notify) {
		// by default we don't send the meeting's password
		inviteToMeeting(mi,place,title,inviteeList,createEnc,notify,false);
	}
	// same as the above but you can also decide whether to send the meeting's password.
	// this method is used mostly when inviting external users
	public void inviteToMeeting(MeetingInfo mi, Place place, String title, STUser[] inviteeList,
								 boolean createEnc, boolean notify, boolean sendKeyInText) {
		// do not try to create an IM window with multiple users
		boolean reallyNotify = (notify && inviteeList.length == 1);
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER,this.getClass().getName(),"inviteToMeeting","Inviting to meeting. SSL port = "+mi.getSSLPort());
		// create a handler that sets this work in motion
		new MeetingInviter(mi,place,title,inviteeList,createEnc,reallyNotify,sendKeyInText,getSession());
	}

	/**
	* create1On1chat creates a 1-on-1 IM chat window between us and the user specified by loginId.
	* @param loginId	 the login id of the person we're chatting with.
	*/
	public void create1On1Chat(String loginId) {
		// create a resolver that returns with an id instead of all the name candidates
		String[] userArray = new String[1];
		userArray[0] = loginId;
		// The resolver is created and recorded under the lock. resolved() also synchronizes on
		// this, so when it is called on another thread it cannot look up the resolver before its
		// entry exists.
		synchronized (this) {
			Resolver r = new Resolver(userArray,m_commuiMethods,this);
			m_pendingImResolves.put(r,loginId);
		}
	}
	/**
	* create1On1chat creates a 1-on-1 IM chat window between us and the user specified by STUser.
	* @param user STUser instance that specifies who we're chatting with.
	*/
	public void create1On1ChatById(STUser user) {
		// check if we don't already have a ChatView with that person
		ChatModel mod = (ChatModel)m_ImModelList.get(user.getId());
		// There is one 1-on-1 model per partner id. An existing chat is brought to the front
		// instead of opening a second one.
		if (mod == null) {
			// look for a user status to determine if we can create a chat or not
			AwarenessService awarenessService = (AwarenessService)m_session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
			STUserStatus userStatus = awarenessService.findUserStatus(user);
			// A partner whose status is 0 or 128 gets the error dialog and no chat. When no status
			// is known (null), the chat goes ahead.
			if (userStatus != null && 
				 (userStatus.isStatus((short) 0) || userStatus.isStatus((short) 128))) {
				m_chatFactory.displayErrorMessage(m_session,-2147475455,false);
				return;
			}
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER,this.getClass().getName(),"create1On1ChatById","create1On1ChatById creating model, user = " + user);
			EncLevel encLevel;
			// External users get an unencrypted IM; everyone else gets RC2 40-bit.
			if (user.isExternalUser()) encLevel = EncLevel.ENC_LEVEL_NONE;
			else encLevel = EncLevel.ENC_LEVEL_RC2_40;
			Im testIm = m_ImService.createIm(user, encLevel, 1);
			// This passes true, while imReceived passes false for chats the partner started.
			mod = ChatModel.getImModel(getSession(),user, testIm, true);
			m_chatFactory.createView(mod, user.getName(), true);
		} else {
			mod.requestToFront();
		}
	}
	/**
	* createConferenceChat creates a multiparty chat. If "prompt" is set to true, a small dialog pops up
	* and lets us choose who to invite and set a title to the chat.
	* @param title	 a string indicating the title of the chat. Null if "prompt" is set to true.
	* @param prompt	 if set to true, a window pops up for us to choose who to invite and set the title.
	*				 If set to false then it uses the "title" parameter and no popup appears.
	* @param inviteeArray	 the people we're chatting with - to avoid the invite dialog.
	*/
	public void createConferenceChat(String title, String subject , boolean prompt, STUser[] inviteeArray) {
		if (!prompt) {
			// create a new ConfModel
			ChatModel mod = new ChatModel(getSession(), title, ConfModel.CONF_ENC_LEVEL,inviteeArray,subject);
			// and ask the factory to create a view for it
			m_chatFactory.createView(mod, null, false);
		}
		else m_chatFactory.doInviteDialog(getSession(), MeetingTypes.ST_CHAT_MEETING, title, subject, inviteeArray, true, this);
	}
	/**
	* setBeepOnMessage sets whether or not we want to turn on BEEP mode. If set to true, incoming
	* messages cause the computer to BEEP.
	* @param beep	 boolean that tells us if BEEP is on or off
	*/
	public void setBeepOnMessage(boolean beep) {
		m_beepOnMessage = beep;
	}
	/**
	* getBeepOnMessage returns true if BEEP mode is on and false if it is off.
	* @return	boolean that tells us if BEEP is on or off
	*/
	public boolean getBeepOnMessage() {
		return m_beepOnMessage;
	}
	/**
	* setBlinkOnMessage sets whether or not we want to turn on BLINKING mode. If set to true, incoming
	* messages cause the window that received them to blink (for Win32).
	* @param blink	 boolean that tells us if BLINK is on or off
	*/
	public void setBlinkOnMessage(boolean blink) {
		m_blinkOnMessage = blink;
	}
	/**
	* getBlinkOnMessage returns true if BLINK mode is on and false if it is off.
	* @return	boolean that tells us if BLINK is on or off
	*/
	public boolean getBlinkOnMessage() {
		return m_blinkOnMessage;
	}
	/**
	* setToFrontOnMessage sets whether or not we want to turn on TO-FRONT mode. If set to true,
	* incoming messages cause the window to pop-up to the forground.
	* @param toFront	 boolean that tells us if TO-FRONT is on or off
	*/
	public void setToFrontOnMessage(boolean toFront) {
		m_toFrontOnMessage = toFront;
	}
	/**
	* getToFrontOnMessage returns true if TO-FRONT mode is on and false if it is off.
	* @return	boolean that tells us if TO-FRONT is on or off
	*/
	public boolean getToFrontOnMessage() {
		return m_toFrontOnMessage;
	}
	/*
	* The following functions enable the application to take full control of the chat view.
	* In stead of the standard gui which ChatView provides, the application can choose to 
	* write its own GUI when using these functions. The application uses "dumb" views to display
	* and receive information from the user, while it itself has to arrange all of the flow of data
	* to and from the chat
	* NOTE: It is very important to understand the flow and protocol of parts etc. in order for these
	* functions to make sense.
	*/

	/**
	* setChatFactory replaces the standard UI factory with the one provided by the application.
	* It allows the application to provide its own gui for the chat.
	* @param f	 our new factory - the one provided by the application
	*/
	public void setChatFactory(ChatFactory f) {
		m_chatFactory = f;
	}
	/**
	* getChatFactory return the current ChatFactory being used.
	* @return	ChatFactory a pointer to our factory.
	*/
	public ChatFactory getChatFactory() {
		return m_chatFactory;
	}
	/**
	* isAudioBridgeEnabled returns whether audio bridging is enabled on the server we're currently
	* logged into.
	* @return	boolean true if audio-bridging is enabled and false if it isn't.
	*/
	public boolean isAudioBridgeEnabled() {
		// Get server attributes for our server
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		// Until the watcher holds attributes for m_ourServer, every capability check in this group
		// reads false, getSSLPort returns 0 and getMeetingURL returns an empty string.
		return s != null?s.audioBridgeEnabled:false;
	}
	
	/**
	* isAudioEnabled returns whether audio is enabled on the server we're currently
	* logged into.
	* @return	boolean true if audio is enabled and false if it isn't.
	*/
	public boolean isAudioEnabled() {
		// Get server attributes for our server
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		return s != null?s.audioEnabled:false;
	}

	/**
	* isVideoEnabled returns whether video is enabled on the server we're currently
	* logged into.
	* @return	boolean true if video is enabled and false if it isn't.
	*/
	public boolean isVideoEnabled() {
		// Get server attributes for our server
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		return s != null?s.videoEnabled:false;
	}

	/**
	* isAppShareEnabled returns whether application sharing is enabled on the server we're currently
	* logged into.
	* @return	boolean true if application sharing is enabled and false if it isn't.
	*/
	public boolean isAppShareEnabled() {
	// Servers that fail isSavannahServer, including the case where we are not logged in, always
	// report application sharing as available. Only the others are checked against the watched
	// attributes.
	if (!isSavannahServer()) return true;
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
	  return s != null?s.appShareEnabled:false;
	}

	/**
	* isWhiteBoardEnabled returns whether whiteboarding is available on the server we're currently
	* logged into.
	* @return	boolean true if whiteboarding is enabled and false if it isn't.
	*/
	public boolean isWhiteBoardEnabled() {
	// The same rule as isAppShareEnabled: whiteboarding is reported as available unless
	// isSavannahServer holds.
	if (!isSavannahServer()) return true;
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		return s != null?s.wbEnabled:false;
	}
	/**
	* isMeetingEnabled returns whether meetings are enabled on the server we're currently
	* logged into.
	* @return	boolean true if meetings are enabled, false if they aren't.
	*/
	public boolean isMeetingEnabled() {
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		return s != null?s.meetingEnabled:false;
	}

	/**
	* getSSLPort returns the port that the server we're currently logged in uses for encrypted 
	* communication.
	* @return	int the ssl port. if it doesn't support ssl, returns 0.
	*/
	public int getSSLPort() {
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		return s != null?s.sslPort:0;
	}

	/**
	* getMeetingURL returns the server's meeting URL
	* @return	string a URL for meetings.
	*/
	public String getMeetingURL() {
		ServerAttributes s = m_serverWatcher.getServerAttributes(m_ourServer);
		return s != null?s.meetingURL:"";
	}

	public InvitationManager getInvitationManager() {
		return m_inviteManager;
	}

	public ServerWatcher getServerWatcher() {
		return m_serverWatcher;
	}
	
	public void setCascadingDirection(int direction) {
		m_chatFactory.setCascadingDirection(direction);
	}
	public int getCascadingDirection() {
		return m_chatFactory.getCascadingDirection();
	}
	/*
	* Methods that are not part of the API
	*/
	/**
	* addModel adds a new model to our list of models. This method is called by ChatView.
	*/
	synchronized void addModel(ChatModel mod) {
		// add it to one of the two lists depending on whether we're chatting with a group or a person
		if (mod.isInConfMode()) {
			// The conference name is the same key that acceptMeeting and modelSwitchedToConference
			// use.
			String key = mod.getConfInfo().getName();
			m_confModelList.put(key,mod);
			addConfModelListener(mod);
		}
		else {
			// The 1-on-1 table is keyed by partner id and the conference table by conference name.
			// Adding a model under a key that is already present replaces the earlier model in the
			// table.
			m_ImModelList.put(mod.getPartner().getId(),mod);
			addImModelListener(mod);
		}
	}
	/**
	* removeModel removes a model from our list of models. This method is called by ChatView.
	*/
	synchronized void removeModel(ChatModel mod) {
		// remove it from one of the two lists depending on whether we're chatting with a group or a person
		if (mod.isInConfMode()) {
			String key = mod.getConfInfo().getName();
			m_confModelList.remove(key);
		} else m_ImModelList.remove(mod.getPartner().getId());
	}
	/**
	* modelSwitchedToConference moves a model from our 1-on-1 chat hashtable to our multiparty chat
	* hashtable. This way when an invitation comes in, we can find it quickly (by conf name) rather than
	* going over all 1-on-1 chat models.
	*/
	synchronized void modelSwitchedToConference(ChatModel mod, String confName) {
		// move it from the 1-on-1 list to the conference list
		m_ImModelList.remove(mod.getPartner().getId());
		// After the move the model is found by conference name only. A listener is attached as a
		// conference model, so later send failures are reported with inConfMode true.
		m_confModelList.put(confName,mod);
		addConfModelListener(mod);
	}
	ChatModel getImModel(STId partnerId) {
		return (ChatModel)m_ImModelList.get(partnerId);
	}
	/*
	* Message handling functions
	*/
	private void imReceived(ImEvent imEvent) {
		// source of that event is the IM object - the one between us and partner
		Im newIm = (Im)imEvent.getSource();
		// Only IMs of type 1 are handled. That is the type registered with the IM service in the
		// constructor and in componentLoaded.
		if (newIm.getType() != 1) return;
		// try to find a model that is registered for that IM
		STUserInstance partnerDetails = newIm.getPartnerDetails();
		STId partnerId = partnerDetails.getId();
		// Partner STId is the key shared by addModel, removeModel, getImModel and the upgrade
		// paths.
		ChatModel mod = (ChatModel)m_ImModelList.get(partnerId);
		// if a model already exists there is nothing more to do here.
		// otherwise this signifies a new incoming IM!
		if (mod == null) {
			// create a mediatory Model that dispatches information between us and the ChatView
			mod = ChatModel.getImModel(getSession(), partnerDetails, newIm, false);
			// double check if the model really didn't exist (could get called twice if partner sends two messages
			// in rapid succession).
			if (m_ImModelList.get(partnerId) == null) {
				// The model is stored and given a listener only if no other model was stored for
				// this partner in the meantime.
				m_ImModelList.put(partnerId, mod);
				addImModelListener(mod);
			}
			// create a ChatView for it
			String title = newIm.getPartnerDetails().getName();
			m_chatFactory.createView(mod, title, false);
		}
	}
	/*
	* Invitation handling function (for when we get invited to a conference or IM)
	*/
	public void invitedToMeeting(Invitation invite, boolean autoAccept) {
	  	// Without auto-accept, the user is always asked through the join dialog.
	  	boolean forcePrompt = !autoAccept;
	  MeetingInfo info = invite.getMeetingInfo();
	  /*
	   * Check to see that we understand what kind of meeting this is.
	   * Paranoid check to make sure we understand the meeting type.
	   */
	  MeetingTypes type = info.getType();
	  // Unsupported types are dropped with only a log entry. No decline is sent, so the inviter
	  // gets no reply from here.
	  if (isMeetingTypeSupported(type) == false) {
		if (m_logger.isLoggable(Level.FINER))
		  m_logger.logp(Level.FINER,this.getClass().getName(),"invitedToMeeting","Invited to an unsupported meeting type: " + type);
		return;
	  }
	  /*
	   * We require that the UI programmer register a meeting handler (listener) to
	   * deal with the meeting that she is inviting us to.
	   * We have already wrapped our Conf meeting as a 'model' and handled it
	   * internally through the ConfModelListener callbacks.
	   */
	  if (!type.equals(MeetingTypes.ST_CHAT_MEETING) && m_meetingListeners.isEmpty()) {
		// Non-chat meetings need at least one MeetingListener to handle them. Without one, the
		// invitation is declined with the error code so the inviter is not left waiting.
		System.out.println("Programer: In order to deal with this invitation you should register"
						   + " a meeting listener to the ChatUI component.");
		// this invitation will go unanswered unless we reply with some sort of error
		// this tells the inviter that we cannot handle their invitation.
		int repCode = -2147482363;
		m_chatFactory.displayErrorMessage(getSession(), repCode, true);
		invite.decline(repCode);
		return;
	  }
	  // handle IM upgrading to MEETING - we still force prompting
	  boolean upgrade = false;
	  // autoJoinMeeting runs only for auto-accepted invites. It removes the inviter's model from
	  // m_ImModelList as a side effect when it upgrades that model.
	  if (forcePrompt == false) {
		upgrade = autoJoinMeeting(invite);
	  }
	  // A prompt is shown when the caller did not auto-accept, or when there was no existing chat
	  // to upgrade. Pending invitations are stored by the MeetingInfo hash code, so acceptMeeting
	  // and declineMeeting find one only when given a MeetingInfo with the same hash.
	  if (forcePrompt || !upgrade) {
		// pop up the damned invite confirm dialog to see if they want to join or reject
		MeetingInfo mi = invite.getMeetingInfo();
		// store the invitation internally
		m_pendingInvitations.put(new Integer(mi.hashCode()),invite);
		// pop up an invitation dialog and let user decide what to do
		m_chatFactory.showJoinDialog(getSession(),mi,invite.getInviter(), invite.getInviteMessage(),this);
	  }
	}
	/**
	* acceptMeeting is called by the chat factory to let us know that the user decided to
	* accept the meeting that we announced by calling showJoinDialog().
	*/
	public void acceptMeeting(MeetingInfo meetingInfo) {
		// retrieve the original invitation we got and stuck in pending
		Invitation invitation = (Invitation)m_pendingInvitations.remove(new Integer(meetingInfo.hashCode()));
		// The entry has already been removed above, so a second accept or decline for the same
		// meeting finds nothing.
		Debug.stAssert(invitation != null);
		// if we're joining a conference, we first need to create a new conf model
		if (meetingInfo.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
			// see if a ChatModel already exists - you never know...
			ChatModel mod = (ChatModel)m_confModelList.get(meetingInfo.getName());
			if (mod == null) {
				// now create a ChatModel wrapping this invitation and create a view for it
				mod = new ChatModel(getSession(), invitation);
				// The model accepts the invitation itself before its view is created. When a model
				// with this conference name already exists, nothing is accepted or shown.
				mod.acceptInvitation();
				m_chatFactory.createView(mod, null, false);
			}
		// otherwise, let us launch the meeting without actually passing in a TWComp
		// the meeting listener is expected to make new TW comps as needed.
		} else {
		  invitation.accept();
		  // The invitation is accepted before the meeting handlers are launched. Invitation type 3
		  // is what sets the isWB flag.
		  launchMeeting(meetingInfo, invitation.getType()==3,false);
		}
	}
	/**
	* declineMeeting is called by the chat factory to let us know that the user decided to
	* decline the meeting that we announced by calling showJoinDialog().
	*/
	public void declineMeeting(MeetingInfo meetingInfo) {
		// retrieve the invitation we got
		Invitation in = (Invitation)m_pendingInvitations.remove(new Integer(meetingInfo.hashCode()));
		Debug.stAssert(in != null);
		// decline it
		in.decline(-2147482359);
	}
	// handle send click by passing the buck to createMeeting
	public void inviteDlgSendClicked(Dialog d, String title, String subject,
									STUser[] invitees, EncLevel encLevel, Vector meetingTypes) {
		createMeeting(title, meetingTypes, subject, invitees, encLevel);
	}
	// we don't need to handle cancel clicks
	public void inviteDialogCanceled(Dialog d) {
	}
	// The callback invoked when Communication Service components are resolved.
	// In our case this is the moment to create a chat with the resolved user.
	public synchronized void resolved(Resolver r, STUser user[])
	{
		// see if the resolve was started from an IM chat window
		if (m_pendingImResolves.remove(r) != null)
			create1On1ChatById(user[0]);
	} // resolved()
	// if resolve fails, do nothing - the resolver window would've popped up
	public void resolveFailed(Resolver r, int errCode) {}
	/**
	* Called by the Model when a send failed, so we can pop-up an error dialog.
	*/
	public void sendFailed(int stErrCode, boolean inConfMode) {
		// An error code of 0 produces no dialog.
		if (stErrCode != 0) m_chatFactory.displayErrorMessage(getSession(),stErrCode, inConfMode);
	}
	/*
	* Private functions
	*/
	// upgrades an existing IM chat to the meeting; returns false if there is no chat to upgrade
	private boolean autoJoinMeeting(Invitation invitation) {
		boolean upgrade = true;
		MeetingInfo info = invitation.getMeetingInfo();
		if (info.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
			// Only invitation type 2 makes switchToConference receive true for its dialog flag.
			boolean joinOrInviteTo = (invitation.getType() == 2) ;
			upgrade = autoJoinConference(info, invitation.getInviter(),joinOrInviteTo);
		} else {
			// get the ChatModel that should exist
			STId inviterId = invitation.getInviter().getId();
			// On success, the model is taken out of the 1-on-1 table. A later IM from the same
			// partner therefore starts a fresh model in imReceived rather than reaching the
			// upgraded one.
			ChatModel mod = (ChatModel)m_ImModelList.remove(inviterId);
			if (mod != null) {
				// upgrade
				mod.upgradeToMeeting(info);
			} else {
				// if it has timed out we should back off
				upgrade = false;
			}
		}
		return upgrade;
	}
	private boolean isMeetingTypeSupported(MeetingTypes type) {
		// Any type not in this list makes invitedToMeeting drop the invitation.
		boolean isGood  =
		type.equals(MeetingTypes.ST_AUDIO_MEETING) ||// shld upgrade IM invitations
		type.equals(MeetingTypes.ST_CHAT_MEETING) ||
		type.equals(MeetingTypes.ST_VIDEO_MEETING) ||	// cannot be upgraded from IM invite
		type.equals(MeetingTypes.ST_SHARE_MEETING) ||	// cannot be upgraded from IM invite
		type.equals(MeetingTypes.ST_COLLABORATION_MEETING) ||	// cannot be upgraded from IM invite
		type.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING) ||	// cannot be upgraded from IM invite
		type.equals(MeetingTypes.ST_AUDIO_CALL);// shld upgrade IM invitations
		return isGood;
	}
	// we need to remove ourself from any lists before creating the meeting because we cannot force 
	// cancel invitations to ourself
	private STUser[] removeMyselfFromList(STUser[] inviteeList) {
		// A null list stays null. A list holding only ourselves becomes an empty array.
		if(inviteeList == null) return null;
		Vector tempVec = new Vector();
		for (int i = 0; i < inviteeList.length; i++) {
			// Entries are compared by id and keep their order. This needs m_myInfo, which is set
			// only once a login has been seen.
			if (!inviteeList[i].getId().equals(m_myInfo.getId())) {
				tempVec.addElement(inviteeList[i]);
			}
		}
		STUser[] resultArray = new STUser[tempVec.size()];
		tempVec.copyInto(resultArray);
		return resultArray;
	}
	// upgrades an IM to a conference model
	private boolean autoJoinConference(MeetingInfo info,STUser inviter, boolean doInviteDlg) {
		boolean success = true;
		STId inviterId = inviter.getId();
		// get the ChatModel that should exist
		ChatModel mod = (ChatModel)m_ImModelList.remove(inviterId);
		// if it doesn't exist for some reason, try to go over all of m_imModelList				
		if (mod == null) {
			// In this fallback scan the matching model is not removed from m_ImModelList; only the
			// direct lookup above removes it. If several models match isPartnerId, the last one
			// enumerated wins.
			Enumeration models = m_ImModelList.elements();
			while (models.hasMoreElements()) {
				ChatModel currModel = (ChatModel)models.nextElement();
				if (currModel.isPartnerId(inviterId)) mod = currModel;
			}		
		}
		// A false return makes invitedToMeeting fall back to the join dialog.
		if (mod != null) {
			// upgrade
			mod.switchToConference(getSession(), info,doInviteDlg);
		} else {
			// if it has timed out we should back off
			success = false;
		}			
		return success;
	}
	/**
	* launchMeeting launches the applicable meeting handlers: giving them an opportunity to
	* either create the appropriate UI view or simply enhance any existing common features
	* such as audio.
	*/
	void launchMeeting(MeetingInfo mi, boolean isWB) {
		launchMeeting(mi,false,isWB);
	}
	/**
	* launchMeeting launches the applicable meeting handlers: giving them an opportunity to
	* either create the appropriate UI view or simply enhance any existing common features
	* such as audio.
	*/
	void launchMeeting(MeetingInfo mi,boolean isWB,boolean isAutoJoin) {
		// retrieve the list of listeners - we want to make sure it doesn't change
		// underneath us during the launch process.
		Vector listeners = (Vector)m_meetingListeners.clone();
		// The launcher gets a snapshot of the listeners, so a listener added or removed from now
		// on does not affect this launch.
		new MeetingLauncher(getSession(), mi, listeners, isWB,isAutoJoin);
	}
	// various callbacks on the IM service, conf service etc. that we factor out for neatness sake
	protected void addImServiceListener() {
		m_ImService.addImServiceListener(new ImServiceListener() {
			public void imReceived(ImEvent imEvent) {
				ChatUIComp.this.imReceived(imEvent);
			}
		});
	}
	/**
	 * Send failures from 1-on-1 models are reported with inConfMode false.
	 */
	protected void addImModelListener(ChatModel mod) {
		mod.addImModelListener(new ImModelAdapter() {
			public void sendFailed(int stErrCode) {
				ChatUIComp.this.sendFailed(stErrCode, false);
			}
		});
	}
	/**
	 * Send failures from conference models are reported with inConfMode true.
	 */
	protected void addConfModelListener(ChatModel mod) {
		mod.addConfModelListener(new ConfModelAdapter() {
			public void sendFailed(int stErrCode) {
				ChatUIComp.this.sendFailed(stErrCode, true);
			}
		});
	}
	// closes every open chat, both 1-on-1 and conference, and any remaining factory windows
	void closeAll() {
		// close all open 1-on-1 windows
		// we close the models themselves because the factory may not remember them
		Enumeration mods = m_ImModelList.elements();
		while (mods.hasMoreElements()) {
			ChatModel mod = (ChatModel)mods.nextElement();
			mod.closeChat();
		}
		// close all open conference windows
		// we close the models themselves because the factory may not remember them
		mods = m_confModelList.elements();
		while (mods.hasMoreElements()) {
			ChatModel mod = (ChatModel)mods.nextElement();
			mod.closeChat();
		}
		// finally close any windows that the factory may still remember (failed
		// invites etc.)
		if (m_chatFactory != null) {
			// The factory is closed last so that any windows not tied to a model are also closed.
			m_chatFactory.closeAllWindows();
		}
	}
	/*
	* Community service callbacks
	*/
	public void loggedIn(LoginEvent event) {
		Login login = m_commService.getLogin();
		STUserInstance info = login.getMyUserInstance();
		// if we've ever logged in before with a different user, uninitialize the chat session
		if (m_myInfo != null && !(m_myInfo.getId().equals(info.getId()))) closeAll();
		else m_confModelList.clear();
		m_myInfo = info;
		m_ourServer = login.getServer();
		// Each login adds its server to the watcher, so the capability checks follow the server we
		// are logged into now.
		m_serverWatcher.addServer(m_ourServer);
	}
	public void loggedOut(LoginEvent event) {
		// we care not of thy departure
	}
	/*
  	 * setSaveTranscriptMode is used with Conferencing servers that support
  	 * storing of transcripts as text or enriched text. Transcripts are not stored when
  	 * conferencing is to a Notes client.
  	 */
  	public void setSaveTranscriptMode(boolean transcript) {
		m_saveTranscript = transcript;
	}
	/*
 	* getSaveTranscriptMode is used with Conferencing servers that support
 	* storing of transcripts as text or enriched text. Transcripts are not stored when
 	* conferencing is to a Notes client.
 	*/
 	public boolean getSaveTranscriptMode() {
		return m_saveTranscript;
	}
	
	// check to see which version of the SameTime server we are logged into
	protected boolean isSavannahServer() {
	 // This looks up the community API again on each call instead of using m_commService.
	 CommunityService comm = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
	 // When not logged in, this reports false. isAppShareEnabled and isWhiteBoardEnabled then
	 // return true without consulting the server watcher.
	 if (!comm.isLoggedIn()) return false;
	
	 int version = comm.getLogin().getServerVersion();
	 // The high 16 bits of the server version hold the major number and the low 16 bits the minor.
	 // For example, 0x001E001D gives major 30 and minor 29, which passes the test below;
	 // 0x001E001C gives minor 28 and fails.
	 short majorVersion = (short)(version >> 16);
	
	 // This is true for major versions above 30, and for major 30 only when the minor is 29 or
	 // more. Both halves are cast to short, so a half of 0x8000 or more reads as negative and
	 // fails the test.
	 return (majorVersion > 30 || (majorVersion == 30 && ((short)(version & 0xFFFF)) >= 29));
	}
}
