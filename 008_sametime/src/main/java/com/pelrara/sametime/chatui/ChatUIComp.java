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
 * Sametime ChatUI component. It provides chat functionality to Sametime
 * applications, in the form of 1-on-1 instant messaging, conferencing,
 * and throw a meeting services. The component extends STComp to take advantage
 * of the layer dependencies API and is notified when other components are
 * loaded.
 *
 */
public class ChatUIComp extends STComp implements ChatUI, InviteDialogListener,
                                                    ResolveListener, InvitationListener,
                                                    JoinMeetingListener, LoginListener
{
   // the session passed to the constructor
   private STSession m_session;

   // a handle to the im service
   private InstantMessagingService m_ImService;

   // a handle to the communication UI methods
   private CommUI m_commuiMethods;
   
   // the community service
   private CommunityService m_commService;

   // a list of ChatModels, with partner STId as the key
   private Hashtable m_ImModelList = new Hashtable();

   // a list of ChatModels, with the conference name as the key
   private Hashtable m_confModelList = new Hashtable();

   // a list of objects implementing the meeting listener interface
   private Vector m_meetingListeners = new Vector();

   // our chat factory (i.e. the object in charge of creating views
   // based on our models)
   private ChatFactory m_chatFactory;

   // if true, causes chat windows to blink when messages arrive
   private boolean m_blinkOnMessage = true;
   
   // if true, causes chat windows to beep when messages arrive
   private boolean m_beepOnMessage = true;
   
   // if true, causes chat windows to be brought to front when messages arrive
   private boolean m_toFrontOnMessage = false;
   
   // a hashtable holding pending Resolves, with the resolver as the key
   // and the name being resolved as the value
   private Hashtable m_pendingImResolves = new Hashtable();

   // same as above, but for conferences
   private Hashtable m_pendingConfResolves = new Hashtable();
   
   // A list of all the invitations that this chatUI instance knows about that are pending user action.
   // is filled in by invitedToMeeting
   private Hashtable m_pendingInvitations = new Hashtable();
   
   //a manager to gain access to pending invitations (present and past)
   private InvitationManager m_inviteManager;
   
   // the server we are logged in to
   private STServer m_ourServer;

   // My UserInstance.
   private STUserInstance m_myInfo;
   
   // if true, will record a transcript of every conversation
   private boolean m_saveTranscript = true;
   
   // Any of our logging
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui"); 
    
   /**
    * Initializes the chat UI component
    *
    * @param session The Sametime session
    * @exception DuplicateObjectException is thrown if another component with
    * the same class name as this one already exists in this session
    */
   public ChatUIComp( STSession session )
       throws DuplicateObjectException
   {
      super( "com.pelrara.sametime.chatui.ChatUIComp", session );
      m_session = session;
      m_session.registerComponent( getName(), this );

      // load our chat factory
      try {
         // The factory is created by reflection from its class name. Any failure is only logged at
         // FINER, which leaves m_chatFactory null until setChatFactory() supplies one. Every
         // method except closeAll() uses the factory without a null check.
         String className = "com.pelrara.sametime.chatui.DefaultChatFactory";
         Class[] paramClass = { STSession.class };
         Constructor constructor =
               Class.forName(className).getConstructor(paramClass);
               
         if (constructor != null) {
            m_chatFactory = (ChatFactory) constructor.newInstance(
                  new Object[] {m_session});
         }
      } catch (InstantiationException exc) {
         if ( m_logger.isLoggable( Level.FINER ) )
            m_logger.logp( Level.FINER, getClass().getName(), 
                           "<init>", "Failed instantiate default chat factory" );
      } catch (IllegalAccessException exc) {
         if ( m_logger.isLoggable( Level.FINER ) )
            m_logger.logp( Level.FINER, getClass().getName(), 
                           "<init>", "Failed instantiate default chat factory" );
      } catch (NoSuchMethodException exc) {
         if ( m_logger.isLoggable( Level.FINER ) )
            m_logger.logp( Level.FINER, getClass().getName(), 
                           "<init>", "Failed instantiate default chat factory consructor" );
      } catch (InvocationTargetException exc) {
         if ( m_logger.isLoggable( Level.FINER ) )
            m_logger.logp( Level.FINER, getClass().getName(), 
                           "<init>", "Failed instantiate default chat factory consructor" );
      } catch (ClassNotFoundException exc) {
         if ( m_logger.isLoggable( Level.FINER ) )
            m_logger.logp( Level.FINER, getClass().getName(),
                           "<init>", "Failed to find class" ); 
      }

      // attempt to get the im service if it exists
      m_ImService = (InstantMessagingService) m_session.getCompApi(
                        "com.pelrara.sametime.im.ImComp" );

      // If the IM component is not loaded yet, componentLoaded() picks it up later. Either path
      // registers the listener and the plain im type exactly once, because componentLoaded() only
      // acts while m_ImService is still null.
      if ( m_ImService != null )
      {
         // add ourselves to the im service listeners
         addImServiceListener();

         // we always support the plain im type
         m_ImService.registerImType( 1 );
      }

      m_commuiMethods = (CommUI) m_session.getCompApi(
              "com.pelrara.sametime.commui.CommUIComp" );

      // The watcher must exist before the community block below, because that block calls
      // addServer on it when the session is already logged in.
      m_serverWatcher = new ServerWatcher(m_session);

      // add ourselves to the comm service dynamic loading. If the comm service
      // is already loaded, then the method componentLoaded() will not be
      // called, so we will handle it here and grab the handle.
      m_commService = (CommunityService) m_session.getCompApi(
              "com.pelrara.sametime.community.STBase");
      if (m_commService != null) {
         m_commService.addLoginListener(this);
         
         // See if we're already logged in.  If so, get my info.
         if (m_commService.isLoggedIn()) {
            Login loginService = m_commService.getLogin();
            m_myInfo = loginService.getMyUserInstance();
            m_ourServer = loginService.getServer();
            m_serverWatcher.addServer(m_ourServer);
         }
      }
      
      // Create our invitation manager
      m_inviteManager = new InvitationManager(this.getSession());
      // The manager reports incoming invitations back to invitedToMeeting().
      m_inviteManager.setListener(this);
   }

   /**
    * The start() method is invoked when the component is first started, i.e.
    * right after the constructor and before any other interface methods.
    * This implementation verifies that the Instant Messaging service is loaded.
    */
    public void start()
    {
        // The IM service must have been found, either in the constructor or through
        // componentLoaded(), by the time the component starts.
        Debug.stAssert(m_ImService != null);
    }

    /**
     * The stop() method is called before the component layer
     * is unloaded.
     */
     public void stop()
    {
        closeAll();
    }

    /**
     * Called to notify the comp that another component was loaded
     * The parameter represents the comp API of the newly loaded component
     */
    public void componentLoaded( STCompApi compApi )
    {
        // check if the comp API is the im service api
        if ( null == m_ImService &&
             compApi instanceof InstantMessagingService )
        {
            m_ImService = (InstantMessagingService) compApi;
            addImServiceListener();

            // we always support the plain im type
            m_ImService.registerImType( 1 );
        }

        // check if the comp API is the comm UI method api
        if ( null == m_commuiMethods &&
             compApi instanceof CommUI )
        {
            m_commuiMethods = (CommUI) compApi;
        }
        
        // is it the community service
        if (null == m_commService && 
                compApi instanceof CommunityService) 
        {
            m_commService = (CommunityService) compApi;
            m_commService.addLoginListener(this);
            
            // See if we're already logged in.  If so, get my info.
            if (m_commService.isLoggedIn()) {
                Login loginService = m_commService.getLogin();
                m_myInfo = loginService.getMyUserInstance();
                m_ourServer = loginService.getServer();
                m_serverWatcher.addServer(m_ourServer);
            }
        }
    }
    
    /**
     * Registers a listener for meeting events.
     */
    public void addMeetingListener( MeetingListener listener ) {
        m_meetingListeners.addElement( listener );
    }

    /**
     * Removes a listener.
     */
    public void removeMeetingListener( MeetingListener listener ) {
        m_meetingListeners.removeElement( listener );
    }

    /**
     * Registers a listener for UrlClick events.
     */
    public void addUrlClickListener( UrlClickListener listener ) {
        m_chatFactory.addUrlClickListener( listener );
    }

    /**
     * Removes a listener.
     */
    public void removeUrlClickListener( UrlClickListener listener ) {
        m_chatFactory.removeUrlClickListener( listener );
    }

    /**
     * Creates a recipient list and throws a meeting of the type specified.
     *
     * @param meetingTypes type of meeting ( chat, share, ... )
     * @param meetingTitle Title for the meeting
     * @param meetingMessage Initial message for the meeting
     * @param openInviteDlg Whether to put up an invitation dialog
     * @param userList Array of STUsers to invite to meeting
     * @see MeetingListener
     */
    public void createMeeting( MeetingTypes meetingTypes, String meetingTitle,
                               String meetingMessage, boolean openInviteDlg,
                               STUser[] userList) {

        // Audio calls never open the invite dialog and do not pass the meeting message, whatever
        // openInviteDlg says.
        if ( meetingTypes.equals( MeetingTypes.ST_CHAT_MEETING ) ) {
            createConferenceChat( meetingTitle, meetingMessage, openInviteDlg,
                                  userList );
        } else if ( meetingTypes.equals( MeetingTypes.ST_AUDIO_CALL) ) {
            
            // launch a meeting handler to throw the meeting
            new MeetingHandler( meetingTypes, meetingTitle,
                                userList,
                                EncLevel.ENC_LEVEL_RC2_40, getSession() );
            
        } else {
            if ( openInviteDlg ) {
                // Ask the chat factory to display an invite dialog.
                m_chatFactory.doInviteDialog( getSession(), meetingTypes,
                                              meetingTitle, meetingMessage,
                                              userList, true, this );
            } else {
                // launch a meeting handler to throw the meeting
                new MeetingHandler( meetingTypes, meetingTitle, null,
                                    meetingMessage, 
                                    userList,
                                    EncLevel.ENC_LEVEL_RC2_40, getSession() );
            }
        }
    }

    
    public void createMeeting( String meetingTitle, 
                               Vector attrList, 
                               String meetingMessage,
                               STUser[] userList, 
                               EncLevel encryptionAttr ) 
    {
        // Removing the current user keeps the local user out of the invitee list for both chat and
        // non-chat meetings.
        STUser[] userListNoSelf = removeMyselfFromList(userList);
        
        MeetingTypes meetingType = ChatConstants.getMeetingType( attrList );
        if (meetingType.equals( MeetingTypes.ST_CHAT_MEETING )) {
            // Create a conference chat model, and tell our factory to
            // throw a window.
            ChatModel cm = new ChatModel( this.getSession(), meetingTitle, 
                                          encryptionAttr, userListNoSelf, 
                                          meetingMessage); 
            m_chatFactory.createView( cm, null, false );
                    
        } else {
            // launch a meeting handler to throw the meeting
            new MeetingHandler( meetingType, meetingTitle,
                                attrList, meetingMessage, userListNoSelf, 
                                encryptionAttr, getSession() );
            
        }
    }
    
    /**
     * Invite another set of users to the meeting.  
     *  
     * @param meetingInfo The info about the meeting to which we are inviting
     *                     others.
     * @param meeting The current meeting place.
     * @param meetingMessage The initial string to put in the invitation textbox
     * 
     * @param userList User list to send invitation to
     */
    public void inviteToMeeting(MeetingInfo meetingInfo, 
                                Place meeting,
                                String meetingMessage, 
                                STUser[] userList,
                                boolean sendMail,
                                boolean canceledByUser)
    {
        inviteToMeeting(meetingInfo, meeting, meetingMessage,
                        userList, sendMail, canceledByUser, false);
    }
    
    public void inviteToMeeting(MeetingInfo meetingInfo, 
            Place meeting, 
            String meetingMessage,
            STUser[] userList,
            boolean sendMail,
            boolean canceledByUser,
            boolean proposeEncryption)
    {
       // only applies when a single user is invited
       boolean hideViewUserOption = canceledByUser && userList.length == 1;
       if ( m_logger.isLoggable( Level.FINER ) )
          m_logger.logp( Level.FINER, getClass().getName(),
                         "inviteToMeeting", "Inviting to meeting. SSL port = " + 
                         meetingInfo.getSSLPort() );
       new MeetingInviter( meetingInfo, meeting, meetingMessage,
                           userList, sendMail, hideViewUserOption, 
                           proposeEncryption, this.getSession() );
    }

    /**
     * Creates a chat with just one user, so that we avoid the invite
     * dialog obtaining the same result. The name is resolved first.
     *
     * @param firstName name of the user with whom to chat.
     */
    public void create1On1Chat(String firstName) {
        String[] userFirstNameInArray = new String[1];
        userFirstNameInArray[0] = firstName;
        Resolver resolver;

        // Use the comm UI resolve user methods.
        synchronized (this) {
            resolver = new Resolver(userFirstNameInArray, m_commuiMethods, this);
            m_pendingImResolves.put(resolver, firstName);
        }
    }

    public void create1On1ChatById( STUser user )
   {
      // Existing models are keyed by partner STId, so a second request for the same partner only
      // raises the existing window.
      ChatModel cm = (ChatModel) m_ImModelList.get( user.getId() );

      if ( cm == null )
      {
         // Before we actually attempt to create a new 1 on 1 Im, check the
         // partner's status. For these states, don't even attempt to create it.
         AwarenessService awareness = (AwarenessService)m_session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
         STUserStatus partnerStatus = awareness.findUserStatus(user);
         // For the two status values checked here, an error is shown and neither an Im nor a model
         // is created. The awareness component must be loaded, since its handle is used without a
         // null check.
         if (partnerStatus != null) 
         {
            if (partnerStatus.isStatus((short) 0) || partnerStatus.isStatus((short) 128)) 
            {
               int errorCode = -2147475455;
               m_chatFactory.displayErrorMessage( m_session, errorCode, false );
               return;
            }
         }
         
         if ( m_logger.isLoggable( Level.FINER ) )
            m_logger.logp( Level.FINER, getClass().getName(),
                           "create1On1ChatById", "create1On1ChatById creating model, user = " + user );
         EncLevel enc;
      
         // If we're talking to an external user, we want to set encryption to none
         if (user.isExternalUser()) {
            enc = EncLevel.ENC_LEVEL_NONE;
         } else {
            enc = EncLevel.ENC_LEVEL_RC2_40;
         }
         
         // create a new Im and ChatModel for the user, and tell the factory
         Im im = m_ImService.createIm( user, enc, 1 );
         cm = ChatModel.getImModel(this.getSession(), user, im, true );
         m_chatFactory.createView(cm, user.getName(), true);
      } else {
         // bring the chat window to be in front
         cm.requestToFront();
      }
    }

    /**
     * Called to start a conversation between more than two
     * people. Like createMeeting, ask if this method should display the
     * invite dlg.
     *
     * @param meetingTitle title for the conference chat
     * @param chatMessage initial message for the conference chat
     * @param openInviteDlg should the invite dialog be displayed
     * @param users array of STUsers with whom to chat.
     */
    public void createConferenceChat( String meetingTitle,
                                      String chatMessage,
                                      boolean openInviteDlg,
                                      STUser[] users )
    {
        if ( openInviteDlg ) {
            m_chatFactory.doInviteDialog( getSession(),
                                          MeetingTypes.ST_CHAT_MEETING,
                                          meetingTitle, chatMessage,
                                          users, true, this );
        } else {
            // Create a conference chat model, and tell our factory to
            // throw a window.
            ChatModel cm = new ChatModel( this.getSession(), meetingTitle, 
                                          ConfModel.CONF_ENC_LEVEL, users, chatMessage );
            
            // ChatFactory will tie the chat view to the model.
            m_chatFactory.createView( cm, null, false );
        }
    }

    /**
     * Sets whether the chat windows should beep on receiving a
     * chat message or invitation. By default, this is set
     * to true.
     *
     * @param beep whether the chat window should beep
     */
    public void setBeepOnMessage( boolean beep )
    {
        m_beepOnMessage = beep;
    }

    /**
     * Returns true if the chat windows should beep on receiving
     * a chat message or invitation.
     *
     * @return whether the chat window should beep
     */
    public boolean getBeepOnMessage()
    {
        return m_beepOnMessage;
    }
    
    /**
     * Sets whether the chat windows should blink on receiving a
     * chat message or invitation. By default, this is set
     * to true.
     *
     * @param blink whether the chat window should blink
     */
    public void setBlinkOnMessage( boolean blink )
    {
        m_blinkOnMessage = blink;
    }

    /**
     * Returns true if the chat windows should blink on receiving
     * a chat message or invitation.
     *
     * @return blink whether the chat window should blink
     */
    public boolean getBlinkOnMessage()
    {
        return m_blinkOnMessage;
    }

    /**
     * Sets whether the chat windows should pop-to-front on 
     * receiving a chat message or invitation.
     * By default, this is set to false.
     *
     * @param toFront whether the chat window should be brought to front.
     */
    public void setToFrontOnMessage( boolean toFront )
    {
        m_toFrontOnMessage = toFront;
    }

    /**
     * Returns true if the chat windows should be brought to
     * front when receiving a chat or invitation.
     *
     * @return whether the chat window should be brought to front
     */
    public boolean getToFrontOnMessage()
    {
        return m_toFrontOnMessage;
    }

    /**
     * Sets the chatFactory to the passed in object.
     *
     * @param chatFactory object that will create views based on
     * chat models
     */
    public void setChatFactory( ChatFactory chatFactory )
    {
        m_chatFactory = chatFactory;
    }

    /**
     * Gets the chatFactory.
     *
     * @return chatFactory object that will create views based on
     * chat models
     */
    public ChatFactory getChatFactory()
    {
        return m_chatFactory;
    }

    /**
     * Returns whether the Audio Bridge is enabled or not, as the server
     * attributes say.  Returns false if the attributes are not known.
     */
    public boolean isAudioBridgeEnabled() {
       // Before any login, m_ourServer is null, and before the attributes arrive, info is null.
       // Either way the feature is reported as off.
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.audioBridgeEnabled : false);
    }

    /**
     * Returns whether audio meetings are enabled or not, as the server
     * attributes say.  Returns false if the attributes are not known.
     */
    public boolean isAudioEnabled() {
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.audioEnabled : false);
    }

    /**
     * Returns whether video meetings are enabled or not, as the server
     * attributes say.  Returns false if the attributes are not known.
     */
    public boolean isVideoEnabled() {
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.videoEnabled : false);
    }

    /**
     * Returns whether app share is enabled or not.  Always returns true
     * when not connected to a Savannah server.  When connected to a Savannah
     * server, the server attributes will dictate the return value.
     */
    public boolean isAppShareEnabled() {
       // Servers below the version checked in isSavannahServer() always report app share as
       // enabled, even before any attributes are known.
       if (!isSavannahServer()) 
          return true;
       
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.appShareEnabled : false);
    }

    /**
     * Returns whether white board is enabled or not. Always returns true
     * when not connected to a Savannah server. When connected to a Savannah
     * server, the server attributes will make the return value.
     */
    public boolean isWhiteBoardEnabled() {
       if (!isSavannahServer())
          return true;

       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.wbEnabled : false);
    }

    /**
     * Returns whether throwing generic meetings is enabled or not, as the server
     * attributes say.  Returns false if the attributes are not known.
     */
    public boolean isMeetingEnabled() {
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.meetingEnabled : false);
    }

    /**
     * Returns what the ssl port should be.  Returns 0 while the server
     * attributes are not known.
     */
    public int getSSLPort() {
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.sslPort : 0);
    }
    
    /**
     * Returns the meeting server URL.  Will return the empty string if the
     * server attributes are not loaded yet.
     */
    public String getMeetingURL() {
       ServerAttributes info = m_serverWatcher.getServerAttributes(m_ourServer);
       return (info != null ? info.meetingURL : "");
    }    
    
   public InvitationManager getInvitationManager()
   {
      return m_inviteManager;
   }
   
   public ServerWatcher getServerWatcher() {
       return m_serverWatcher;
   }

   /**
    * Sets the cascading direction of the multi-document interface of chat windows.
    *
    * @param direction Cascading direction that the factory should follow
    */
   public void setCascadingDirection(int direction) {
       m_chatFactory.setCascadingDirection(direction);
   }

   /**
    * Gets the cascading direction of the multi-document interface of chat windows.
    *
    * @return returns the cascading direction
    */
   public int getCascadingDirection() {
       return m_chatFactory.getCascadingDirection();
   }

   
    /**
     * Adds a model to the list so that we can share the model
     * across windows.  The ChatUI component, when starting a
     * new ChatModel for whatever reason, should first check
     * to see if an existing model exists for that target.
     *
     * @param model Model to add to the list
     */
    synchronized void addModel(ChatModel model)
    {
        // Conference models are keyed by conference name and IM models by partner id. Adding a
        // second model with the same key replaces the first in the table, but both keep their
        // listeners.
        if ( model.isInConfMode() ) {
            String confName = model.getConfInfo().getName();
            m_confModelList.put(confName, model);
            addConfModelListener(model);
        } else {
            m_ImModelList.put(model.getPartner().getId(), model);
            addImModelListener(model);
        }
    }

    /**
     * Removes a model from the hashtable.
     *
     * @param model Model to be removed from the list
     */
    synchronized void removeModel(ChatModel model)
    {
        // Only the table entry is removed. Listeners added in addModel() stay on the model.
        if ( model.isInConfMode() ) {
            String confName = model.getConfInfo().getName();
            m_confModelList.remove(confName);
        } else {
            m_ImModelList.remove(model.getPartner().getId());
        }
    }

    /**
     * Switches a model from an Im to a conf model.  Removes the
     * model from the Im list and adds it to the conf list.
     *
     * @param cm Model that is to be switched
     */
    synchronized void modelSwitchedToConference( ChatModel cm, String confName )
    {
        // The model leaves the IM table before it enters the conference table, so it is listed in
        // only one of them. The IM listener added earlier stays attached.
        m_ImModelList.remove( cm.getPartner().getId());
        m_confModelList.put( confName, cm );
        addConfModelListener( cm );
    }
    
    /**
     * Attempts to find a model by the partner STId.
     *
     * @param id the partner STId (which can be found from the user list).
     */
    ChatModel getImModel(STId id)
    {
        return (ChatModel) m_ImModelList.get(id);
    }
    
    /**
     * Called when an Im is received from the Instant Messaging service.
     * All but the plain im type are ignored. If an Im is received
     * whose partner has no ChatModel, it is assumed that a normal
     * im conversation was started.
     *
     * @param imEvent the ImEvent that is received from the Im service.
     */
    private void imReceived( ImEvent imEvent )
    {
        Im im = (Im) imEvent.getSource();

        // Ims of any other type are left to whatever registered for that type.
        if ( im.getType() != 1 )
            return;

        STUserInstance partnerInfo = im.getPartnerDetails();
        STId partnerId = partnerInfo.getId();

        // see if we already have a model for this partner
        if ( m_ImModelList.get( partnerId ) == null )
        {
          // create a model and view to display the Im
          ChatModel newModel = ChatModel.getImModel(this.getSession(), partnerInfo, im, false);

          // make sure that there was not timing problem somewhere
          if ( m_ImModelList.get(partnerId)==null)  {

              // must have been from someone not in our list, so
              // add it.  This is the inbound IM case.
              m_ImModelList.put( partnerId, newModel );
              addImModelListener( newModel );
          }

          m_chatFactory.createView(newModel,
                                   im.getPartnerDetails().getName(),
                                   false);
        }
    }
    
    /**
     * Method that listens to meeting invitations.  Called when we receive an invitation.
     * @param invite The invitation object which gives us meta-data about the meeting and
     * a hook off of which we can accept or decline.
     */
    public void invitedToMeeting(Invitation invite,
                                 boolean autoJoinImMeetings)
    {
        MeetingInfo minfo = invite.getMeetingInfo();
        MeetingTypes mtype = minfo.getType();
        
        // If we are attending a meeting of type we don't understand, then
        // we refuse it.
        if ( !isMeetingTypeSupported(mtype) ) {
           if ( m_logger.isLoggable( Level.FINER ) )
              m_logger.logp( Level.FINER, getClass().getName(),
                             "invitedToMeeting", "Invited to an unsupported meeting type: " + mtype );

            return;
        }

        // If this has to do with a meeting bit, but there are no listeners, then we
        // decline the meeting and log the explanation
        if ( !mtype.equals(MeetingTypes.ST_CHAT_MEETING) && m_meetingListeners.isEmpty() )
        {
            System.out.println("Programer: In order to deal with "
                                  + "this invitation you should register a meeting listener to "
                                  + "the ChatUI component.");
            
            int cause = -2147482363;
            m_chatFactory.displayErrorMessage(getSession(), cause, true);
            invite.decline(cause);
            return;
        }
        
        
        //Based on mtype, we will handle accordingly
        boolean autoJoinSuccessful = false;
        
        // Auto-join is tried only when requested. If it fails, the invitation falls through to the
        // join dialog just as if auto-join had been off.
        if(autoJoinImMeetings) {
           autoJoinSuccessful = autoJoinMeeting(invite);
        }
        
        // If the meeting was not joined automatically, let the user decide.
        if(!autoJoinImMeetings || !autoJoinSuccessful) {
           // Notify the user of another invite.  We do not give them the opportunity to create/join
           // a transient meeting--they must accept or deny via the dialog.
           MeetingInfo meetingInfo = invite.getMeetingInfo();

           //Insert that this is a pending Invitation
           m_pendingInvitations.put(new Integer(meetingInfo.hashCode()),invite);
           
           m_chatFactory.showJoinDialog(getSession(), meetingInfo,
                                        invite.getInviter(),
                                        invite.getInviteMessage(),
                                        this);
        }
        
    } // end invitedToMeeting()
    
    
   public void acceptMeeting(MeetingInfo info)
   {
      // The pending entry is keyed by the hash code of the MeetingInfo, so the caller must pass an
      // info whose hashCode() equals the one stored in invitedToMeeting(). Removing the entry
      // means each invitation can be accepted or declined only once.
      Invitation invite = (Invitation)m_pendingInvitations.remove(new Integer(info.hashCode()));
      
      Debug.stAssert(invite != null);
      
      if (info.getType().equals(MeetingTypes.ST_CHAT_MEETING))
      {
         // Pull out existing model if possible
         ChatModel cm = (ChatModel) m_confModelList.get( info.getName() );
         
         // If a model for this conference name already exists, it is kept and no new view is
         // opened.
         if ( cm == null )
         {
            cm = new ChatModel( this.getSession(), invite ); 
            cm.acceptInvitation();
            m_chatFactory.createView( cm, null, false );
         }
      }
      else
      {
         // Accept the invite with Gen Meeting handler
         invite.accept();

         // launch the meeting
         boolean capabilityBased = invite.getType()==3;
         launchMeeting( info, capabilityBased, false ); //not audio only
      }
   }
   
   public void declineMeeting(MeetingInfo info)
   {
      // Find the invitation via the meeting info hash
      Invitation invite = (Invitation)m_pendingInvitations.remove(new Integer(info.hashCode()));
      // The decline code is fixed and does not depend on the meeting type.
      Debug.stAssert(invite != null);
      
      invite.decline(-2147482359);
   }
    
    /**
     * Called when the user presses send from the invite dialog (
     * brought up from either createMeeting or createConferenceChat.
     *
     * @param dialog the invite dialog
     * @param meetingTitle title of the meeting or conference.
     * @param meetingMessage initial message for the dialog.
     * @param userList the user list from the dialog
     * @param encryptionAttr the encryption level
     * @param attrList the meeting attributes
     */
    public void inviteDlgSendClicked( Dialog dialog, String meetingTitle,
                                      String meetingMessage,
                                      STUser[] userList,
                                      EncLevel encryptionAttr,
                                      Vector attrList) {
       this.createMeeting( meetingTitle, attrList, meetingMessage,
                           userList, encryptionAttr );

 
    }

    /**
     * Called when the user presses cancel in the invite dialog.
     *
     * @param dialog the invite dialog
     */
    public void inviteDialogCanceled( Dialog dialog ) {

    }

    /**
    * Called when the state of the resolves has changed
    */
   public synchronized void resolved( Resolver resolver, STUser users[] ) {

      // check if we had a pending resolve for im chat
      Object obj = m_pendingImResolves.remove( resolver );
      if ( obj != null ) {
         // Only the first resolved user is used, so a successful resolve must return at least one
         // user. Resolvers that are not in the IM pending table are ignored.
         create1On1ChatById(users[0]);
         return;
      }
   }

   /**
    * Called when the resolve has failed for some reason; nothing is done.
    */
   public void resolveFailed( Resolver resolver, int code ) {
   }

   /**
    * Called when there is a send failure for either im/conf. An error
    * dialog will be displayed based on the error code.
    *
    * @param cause error code
    * @param isConference true if the error is from a conf model, false for Im
    */
   public void sendFailed(int cause, boolean isConference) {
       // if there's an error display a dialog
      if (cause != 0 ) {
          m_chatFactory.displayErrorMessage(getSession(), cause, isConference);
      }
   }
   
   /**
    * Attempt to automically join the meeting.
    * Will either join the Im with the added meeting info, or the conference.
    * @param invite The invite object
    * @return True if it was joined
    */
   private boolean autoJoinMeeting(Invitation invite) {

      boolean autoJoinSuccessful = true;
      MeetingInfo minfo = invite.getMeetingInfo();
      
      //Conference Meeting
      //inviteDialog wants to invite a user to talk, have ChatModel upgrade the current Im Model
      if(minfo.getType().equals(MeetingTypes.ST_CHAT_MEETING)) {
         // An invitation of type 2 forces the Im model to switch to a conference.
         boolean forceConference = (invite.getType()==2);
         autoJoinSuccessful = autoJoinConference(minfo, invite.getInviter(), forceConference);
      } 
      // Im with a meeting that wants to be formed.
      else {
         
         STId imPartnerId = invite.getInviter().getId();
         
         // See if we have one Im/conf like it
         ChatModel cm = (ChatModel) m_ImModelList.remove(imPartnerId);
         if(cm != null) {
            cm.upgradeToMeeting(minfo);
         } else {
            autoJoinSuccessful = false;
         }
      }
      return autoJoinSuccessful;
   }
   
   /**
    * Boolean function to judge whether a meeting is supported
    * @param mtype The MeetingType to judge on
    * @return true if it is supported, else false
    */
   private boolean isMeetingTypeSupported(MeetingTypes mtype) {
      return (mtype.equals(MeetingTypes.ST_AUDIO_MEETING) ||
                mtype.equals(MeetingTypes.ST_CHAT_MEETING) ||
                mtype.equals(MeetingTypes.ST_VIDEO_MEETING) ||
                mtype.equals(MeetingTypes.ST_SHARE_MEETING) ||
                mtype.equals(MeetingTypes.ST_COLLABORATION_MEETING) ||
                mtype.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING) ||
                mtype.equals(MeetingTypes.ST_AUDIO_CALL) );
   }
   
   //Removes myself from the list of users who were invited to the meeting
   private STUser[] removeMyselfFromList(STUser[] userList) {

      // A null list is passed through as null rather than turned into an empty array.
      if (userList==null)
         return null;
   
      Vector outList = new Vector();
      for ( int ii=0; ii<userList.length; ii++ ) {
         // This requires m_myInfo, which is only set once a login has been seen. A non-null list
         // before then cannot be filtered. For example, [A, me, B] becomes [A, B].
         if ( userList[ii].getId().equals(m_myInfo.getId()) )
            continue;
         outList.addElement(userList[ii]);
      }
      STUser[] userListNoSelf = new STUser[outList.size()];
      outList.copyInto(userListNoSelf);
      return userListNoSelf;
   }
   
   private boolean autoJoinConference(MeetingInfo minfo, STUser inviter, boolean forceConference) {
      // See if we have an Im (to who the inviter is talking) that we can turn into
      // a conference
      STId inviterId = inviter.getId();
      boolean autoJoinSuccessful = true;
      
      // Look for the inviter in our Im list
      ChatModel cm = (ChatModel) m_ImModelList.remove(inviterId);
      
      // The inviter could have a different id than the model's key,
      // so look through the models for a matching partner
      if ( cm == null )
      {
         // This is a fallback for when the inviter's id is not the table key. The last model whose
         // partner matches wins, and a model found this way is not removed from the IM table here.
         Enumeration enumeration = m_ImModelList.elements();
         while( enumeration.hasMoreElements() )
         {
            ChatModel chatm = (ChatModel) enumeration.nextElement();
            if ( chatm.isPartnerId( inviterId ))
               cm = chatm;
         }
      }

      // Activate the model
      if(cm != null) {
         cm.switchToConference(getSession(), minfo, forceConference);
      } else {
         autoJoinSuccessful = false;
      }
      return autoJoinSuccessful;
   }
   
   void launchMeeting( MeetingInfo info, boolean audioOnly ) {
       // This overload always launches with directLaunch off.
       launchMeeting( info, false, audioOnly );
   }

   void launchMeeting( MeetingInfo info, boolean directLaunch, boolean audioOnly 
                      ) {
       // Copy our meeting listener, so we can launch with appropriate listeners.
       Vector meetingList = (Vector)m_meetingListeners.clone();       
       //Launch
       new MeetingLauncher( this.getSession(), info,
                            meetingList, directLaunch, audioOnly );
   }

    /**
     * Adds the ImServiceListener to the ImService.
     */
    protected void addImServiceListener()
    {
        // Each call registers another listener, so callers must call this only once per service to
        // avoid handling every Im twice.
        m_ImService.addImServiceListener(
            new ImServiceListener()
            {
                public void imReceived( ImEvent imEvent )
                {
                    ChatUIComp.this.imReceived( imEvent );
                }
            }
        );
    }

    /**
     * Adds an Im model listener, which will pass on certain
     * ImModelEvents as ChatUIEvents to other listeners of this
     * ChatUIComp object.
     */
    protected void addImModelListener( ChatModel cm ) {
        cm.addImModelListener(
            new ImModelAdapter() {
                public void sendFailed( int cause ) {
                    ChatUIComp.this.sendFailed( cause, false );
                }
            }
        );
    }

    /**
     * Adds a conference model listener, which will pass on
     * certain ImModelEvents as ChatUIEvents to other listeners of
     * this ChatUIComp object.
     */
    protected void addConfModelListener( ChatModel cm ) {
        cm.addConfModelListener(
          new ConfModelAdapter() {
              public void sendFailed( int cause ) {
                  ChatUIComp.this.sendFailed( cause, true );
              }
          }
        );
    }

    /**
     * Closes all previous model and views.
     */
    void closeAll()
    {
        // Models are closed before the factory closes its windows. Neither table is cleared here.
        Enumeration enumeration = m_ImModelList.elements();
        while (enumeration.hasMoreElements()) {
            ((ChatModel) enumeration.nextElement()).closeChat();
        }
        enumeration = m_confModelList.elements();
        while (enumeration.hasMoreElements()) {
            ((ChatModel) enumeration.nextElement()).closeChat();
        }

        if (m_chatFactory != null) {
            // close all of the windows too
            m_chatFactory.closeAllWindows();
        }
    }

   public void loggedIn(LoginEvent event) {
      Login loginService = m_commService.getLogin();
      STUserInstance newUserId = loginService.getMyUserInstance();

      // Disconnect all the models if login is to a different user.
      if( m_myInfo != null && !m_myInfo.getId().equals(newUserId.getId()) ) {
         closeAll();
      } else { // Just clear the hashtable
          m_confModelList.clear();
      }
      
      // Save new login to service
      m_myInfo = newUserId;
      m_ourServer = loginService.getServer();
      // The watcher is told about the server on every login, which lets the server attribute
      // getters start returning values.
      m_serverWatcher.addServer(m_ourServer);
   }

   public void loggedOut(LoginEvent event) {
   }
      

   protected boolean isSavannahServer() {
      CommunityService commService = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");

      // Without a login there is no server version to read, so this returns false. The app share
      // and white board checks then report the feature as enabled.
      if (commService.isLoggedIn() == false)
         return false;

      Login login = commService.getLogin();
      int version = login.getServerVersion();
      // The version packs the major number in the high 16 bits and the minor number in the low 16
      // bits. For example, 0x001E001D gives major 30 and minor 29, which passes the check, while
      // 0x001E001C (30.28) does not.
      short major = (short)(version >> 16);
      short minor = (short)(version & 0xffff);
           
      return (major > 30 || (major == 30 && minor >= 29));
   }

   /**
    * This is assigned in the constructor before anything reads it, even though it is declared down
    * here.
    */
   private ServerWatcher m_serverWatcher;
   
   /**
    * If set to true, each conversation will be recorded.
    * 
    * @param saveLog if true, conversations will be recorded.
    */
   public void setSaveTranscriptMode(boolean saveLog) {
      m_saveTranscript = saveLog;
   }
   /** 
    * Returns a value saying whether the transcript recorder will be activated or not.
    * 
    * @return a value saying whether the transcript recorder will be activated or not.
    */
   public boolean getSaveTranscriptMode () {
      return m_saveTranscript;
   }
}
