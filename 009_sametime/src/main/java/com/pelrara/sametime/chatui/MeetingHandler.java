package com.pelrara.sametime.chatui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.SectionAdapter;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.UserInPlace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>MeetingHandler</code> class handles the creation
 * of the meeting.
 * 
 *
 */
public class MeetingHandler implements PlaceListener
{
     

    final static int MEETING_PLACE_TYPE = 0;


    final static int SEND_TRANSCRIPT_DATA_TYPE = 9051;

    Place m_place;
    ChatUI m_chat;
     
    MeetingInfo m_meetingInfo;
    STUser[] m_users;
    String m_inviteText;
     
    Vector m_activities = new Vector();
    boolean m_initiator;
    boolean m_omUpgrade;
    boolean m_autoInvite = false;
    ChatMessage[] m_transcript;
    boolean m_moveToSection;
    Section m_backSection;
    STSession m_session;     
    
    private ServerWatcher m_serverWatcher;

/**
 * Constructor.
 * Used when creating a new meeting.
 * The new place is created. When this object received the entered callback
 * it invites the users to the meeting.
 *
 */
    MeetingHandler( MeetingTypes type, String displayName,
		    Vector activities,
		    String message, STUser[] users, EncLevel encleveL,
			STSession session )
    {
        m_session = session;
        m_users = users;
        m_inviteText = message;
        m_initiator = true;
        m_omUpgrade = false;
        m_activities = activities;      
        m_chat = (ChatUI) m_session.getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );

        PlacesService ps = (PlacesService) m_session.getCompApi( "com.pelrara.sametime.places.PlacesComp" );      

        // Get the current time.
        long currentTime = System.currentTimeMillis();
        // add the current time to the hascode of the place display name to
        // create the placeId string and get a rough hash to guarantee
        // uniqueness.
        String placeId = String.valueOf( displayName.hashCode() +
                                       currentTime );
        m_place = ps.createPlace( placeId,
                                  displayName,
                                  encleveL,
                                  MEETING_PLACE_TYPE,
                                  (short)2 );

	if ( m_logger.isLoggable( Level.FINER ) ) {
	    m_logger.logp( Level.FINER,
		    getClass().getName(), "<init>",
		    "Place Name : " + m_place.getName() );

	    m_logger.logp( Level.FINER,
		    getClass().getName(), "<init>",
		    "Number of activities in place: "
			+ m_place.getActivitiesNum()
			+ "place type: " + m_place.getPlaceType() );
	}
        m_meetingInfo = new MeetingInfo( type, //meeting type
                                         displayName, // display name
                                         encleveL, // encryption level
                                         placeId, // placeId
                                         "", // url
                                         "", // conf id
                                         m_chat.getSSLPort(),
                                         m_chat.getMeetingURL());
        // The listener is registered before enter so that the entered or enterFailed callback
        // reaches this handler.
        m_place.addPlaceListener( this );
        m_place.enter( "", (short)0, true );
    }

/**
 * Constructor.
 * Used when creating a new meeting.
 * The new place is created. When this object received the entered callback
 * it invites the users to the meeting.
 *
 */

    MeetingHandler(MeetingTypes type, String displayName,
		   STUser[] users, EncLevel encleveL,
		   STSession session)
    {    
        m_session = session;
        m_users = users;
        m_initiator = true;
        m_omUpgrade= false;
        m_chat = (ChatUI) m_session.getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );

        PlacesService ps = (PlacesService) m_session.getCompApi( "com.pelrara.sametime.places.PlacesComp" );

        // Get the current time.
        long currentTime = System.currentTimeMillis();
        // add the current time to the hascode of the place display name to
        // create the placeId string and get a rough hash to guarantee
        // uniqueness.
        String placeId = String.valueOf( displayName.hashCode() +
                                       currentTime );
        m_place = ps.createPlace( placeId,
                                  displayName,
                                  encleveL,
                                  MEETING_PLACE_TYPE,
                                  (short)2 );

	if ( m_logger.isLoggable( Level.FINER ) ) {
	    m_logger.logp( Level.FINER,
		    getClass().getName(), "<init>",
		    "Place Name : " + m_place.getName() );

	    m_logger.logp( Level.FINER,
		    getClass().getName(), "<init>",
		    "Number of activities in place: "
			+ m_place.getActivitiesNum()
			+ "place type: " + m_place.getPlaceType() );
	}
        
        m_meetingInfo = new MeetingInfo( type, //meeting type
                                         displayName,// display name
                                        encleveL, // encryption level
                                         placeId, // placeId
                                         "", // url
                                         "", // conf id
                                         m_chat.getSSLPort(),
                                         m_chat.getMeetingURL());
        m_place.addPlaceListener( this );
        m_place.enter( "", (short)0, true );
    }

/**
 * Constructor.
 * Used when joining an existing meeting.
 *
 */
    public MeetingHandler( MeetingInfo meetingInfo, 
			   STSession session, Place joinPlace, 
			   ChatMessage[] transcript, 
			   Vector activities,
			   boolean initiator )
    {
        m_session = session;
        m_initiator = initiator;
        m_omUpgrade= false;
        m_meetingInfo = meetingInfo;
        m_activities = activities;
        m_transcript = transcript;
        m_chat = (ChatUI) m_session.getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );
         
        // No users are set, so finish() sends no invitations. Place parameters are written only
        // when this client created the meeting.
        m_place = joinPlace;
        m_place.addPlaceListener( this );
        //	if the meeting was created from this client, we need to set the place params
        if (m_initiator) setPlaceParams();
        // finish() runs at once instead of waiting for an entered callback.
        finish();
    }

/**
 * Constructor. Used for Chat Takeover.
 * Used when doing the upgrade for an existing escalation, including all users.
 * The method creates the new place.
 */
   public MeetingHandler( MeetingTypes type,
                          String displayName,
                          Vector activities,
                          EncLevel encleveL,
                          STSession session,
		          STUser userTakeOver,
		          boolean autoInvite,
                          ChatMessage[] transcript)
   {
         m_session = session;
         m_initiator = true;
         m_omUpgrade= true;
	 m_transcript = transcript;
	 m_autoInvite = autoInvite;
         m_activities = activities;      
         m_chat = (ChatUI) m_session.getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );

         PlacesService ps = (PlacesService) m_session.getCompApi( "com.pelrara.sametime.places.PlacesComp" );      
         // Get the current time.
         long currentTime = System.currentTimeMillis();
         
        // add the current time to the hascode of the place display name to
        // create the placeId string and get a rough hash to guarantee
        // uniqueness.
         String placeId = String.valueOf( displayName.hashCode() +
                                       currentTime );
         m_place = ps.createPlace( placeId,
                                  displayName,
                                  encleveL,
                                  MEETING_PLACE_TYPE,
                                  (short)2 );
        m_meetingInfo = new MeetingInfo( type, //meeting type
                                         displayName,
                                         encleveL, // encryption level
                                         placeId, // placeId
                                         "", // url
                                         "", // conf id
                                         m_chat.getSSLPort(),
                                         m_chat.getMeetingURL());
        // Only the takeover user is invited.
        m_users = new STUser[1];
	m_users[0] = userTakeOver;
        m_place.addPlaceListener( this );       
        m_place.enter( "", (short)0, true );	    
    }
/**
 * Constructor.
 * Used for joining an existing OM upgrade meeting.
 */
    public MeetingHandler( MeetingInfo meetingInfo, STSession session,
                       ChatMessage[] transcript)
    {  
        m_session = session;
        // m_place and m_users stay null, so finish() sends no invitations and launching depends on
        // the dialog's OK.
        m_initiator = false;
        m_omUpgrade = true;
        m_transcript = transcript;
        m_meetingInfo = meetingInfo;
        m_chat = (ChatUI) m_session.getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );
        PlacesService ps = (PlacesService) m_session.getCompApi( "com.pelrara.sametime.places.PlacesComp" );
	finish();
    }

    
/**
 * Invoked on the from PlaceListener interface
 * <p>
 * A callback that indicates the place has been entered.
 * <p>
 * @param event The event arguments: the place this event is fired for.
 */
    public void entered(PlaceEvent event)
    {
        // The server name is stored before finish(), because the launch URL can be built from it
        // when the meeting has no URL of its own.
        m_meetingInfo.setServerName( event.getPlace().getServer().getName());
	if(m_meetingInfo.getType().equals( MeetingTypes.ST_AUDIO_CALL))   
            setPlaceParamsAudioCall();
        else
	      setPlaceParams();
	finish();
    }

/**
 * Invoked on the from PlaceListener interface
 * <p>
 * A callback that indicates the attempt to enter the place has failed.
 * <p>
 * @param event The event arguments: the reason for failure.
 */
    public void enterFailed(PlaceEvent event)
    {
	if ( m_logger.isLoggable( Level.FINER ) ) {
	    m_logger.logp( Level.FINER,
		    getClass().getName(), "enterFailed",
		    "CHATUI: Can't enter the place" );
	}
        // pass that info the the chatui send failed mechanish	
	((ChatUIComp)m_chat).sendFailed( event.getReason(), true);
    }

/**
 * Invoked on the PlaceListener interface
 * <p>
 * A callback that indicates the place has been left.
 * <p>
 * @param event The event arguments: the place this event is fired for.
 */
    public void left(PlaceEvent event)
    {
	if ( m_logger.isLoggable( Level.FINER ) ) {
	    m_logger.logp( Level.FINER,
		    getClass().getName(), "left",
		    "CHATUI: Place Left" );
	}
    }
/**
 * Invoked on the PlaceListener interface
 * <p>
 * A callback that indicates a section has been added to the place.
 * <p>
 * @param event The event arguments: the section that has been added.
 */
    public void sectionAdded(PlaceEvent event)
    {
        Section section = event.getSection();
        if (section.isStage()) 
	{
            // add a listener to recieve messages about users entering
            // the meeting place
            section.addSectionListener(new SectionAdapter() {

                public void usersEntered(SectionEvent event) {
                    handleUsersEntered(event.getUsers());
                }

            });
        }
        else 
	{
            // Any non-stage section becomes the back section, and the latest one added replaces
            // any earlier one.
            m_backSection = section;
            if (m_moveToSection) 
	    {
                // The flag is cleared before moving so that the deferred move runs only once.
                m_moveToSection = false;
                moveToBackSection();
            }
        }
    }

/**
 * Invoked on the PlaceListener interface
 * <p>
 * A callback that indicates an activity has been added to the place.
 * <p>
 * @param event The event arguments: the activity type that has been added.
 */
    public void activityAdded(PlaceEvent event)
    {
	if ( m_logger.isLoggable( Level.FINER ) ) {
	    m_logger.logp( Level.FINER,
		    getClass().getName(), "activityAdded",
		    "activity Added: " + event.getActivityType() );
	}
    }

/**
 * Invoked on the PlaceListener interface
 * <p>
 * A callback that indicates an attempt to add an activity has failed.
 * <p>
 * @param event The event arguments: the activity type that failed to be added.
 */
    public void addActivityFailed(PlaceEvent event)
    {
	if ( m_logger.isLoggable( Level.FINER ) ) {
	    m_logger.logp( Level.FINER,
		    getClass().getName(), "addActivityFailed",
		    "CHATUI: Add Activity Failed " + event.getActivityType() );
	}
    }  
    private void setPlaceParamsAudioCall(){
          // For an audio call, m_users must be non-null, because the generator iterates it.
          AudioCallParticipantXMLGenerator audioCallXMLGenerator = new AudioCallParticipantXMLGenerator(m_users);
	  String xmlString = audioCallXMLGenerator.getParticipantXML();        
	  // Stores the participant XML under attribute 23126, then closes the place.
	  STExtendedAttribute psea = new STExtendedAttribute(23126,xmlString);    
          m_place.changeAttribute(psea);
          // will get closed for cts audio call
          m_place.close();  
    }
/**
 * Setups place attributes including list of activities, the meeting name,
 * the originating user id and the opening time.
 */
	private void setPlaceParams() { 
        // Defaults are filled in first so that removeActivities filters the defaults as well as a
        // caller's list. The no-argument-activities constructor always takes this path, because
        // its vector starts empty.
        if ( m_activities == null || m_activities.size() == 0) { 
            m_activities = ChatConstants.getActivities(m_meetingInfo.getType(), false );
        }
        removeActivities();

	    // Produces one trailing comma per entry. For example, [37129, 38101] gives "37129,38101,",
	    // and an empty list gives "".
	    String requestedActivities = getRequestedActivities();
	    STExtendedAttribute psea = new STExtendedAttribute( 9002, requestedActivities );
        m_place.changeAttribute( psea ); 

        psea = new STExtendedAttribute( 9001, m_meetingInfo.getDisplayName());
        m_place.changeAttribute( psea );
 
	    // set the chat type.
	    psea = new STExtendedAttribute( 9004, 1);
        m_place.changeAttribute( psea );

        // put the originator attribute.
        NdrOutputStream nout = new NdrOutputStream();
        // On IOException the trace is printed and the attribute is still set with whatever bytes
        // were written.
        try {
            m_place.getMyselfInPlace().getId().dump(nout);
        }
        catch( IOException e) { e.printStackTrace(); }

        psea = new STExtendedAttribute(9005, nout.toByteArray());
        m_place.changeAttribute( psea );

        // put the open time attribute.
        long tickcount = System.currentTimeMillis();
        // The open time is in milliseconds.
        psea = new STExtendedAttribute( 9006, tickcount );
        m_place.changeAttribute( psea );


        // Every element must be an Integer; any other type fails the cast.
        Enumeration elem = m_activities.elements();
        while ( elem.hasMoreElements() ) {
	        int activity = ( (Integer) elem.nextElement() ).intValue();
	        m_place.addActivity( activity, null);
        }
	// close the place if only these activities were requested
        if (( m_activities.size() ==1 && m_activities.contains( new Integer(38101)))
            ||( m_activities.size() ==2 && 
               m_activities.contains( new Integer(38101)) 
               && m_activities.contains(new Integer(37126)) )){
	 	    m_place.close();
	 }
    }

/**
 * Move the current client to the back section of the place.
 */
	private void moveToBackSection() { 
        // If the back section is not known yet, the move waits until sectionAdded supplies it.
        if (m_backSection != null) { 
	        m_place.getMyselfInPlace().changeSection( m_backSection );
        }
        else 
	{ 
	    // move on after backSection is filled in via sectionAdded
	    m_moveToSection = true;
        }
    }
    
    
    /**
     * Audio calls skip both invitations and the dialog. A null user list skips only the
     * invitations.
     */
    private void finish() { 
        if(!m_meetingInfo.getType().equals( MeetingTypes.ST_AUDIO_CALL))
        {
            if ( m_users != null ) {
	            if (!m_omUpgrade) 
            	    ((ChatUIComp)m_chat).inviteToMeeting( m_meetingInfo, m_place,
					m_inviteText, m_users, 
                        false, false, true);
	            else
	            // OM upgrade
                    ((ChatUIComp)m_chat).inviteToMeeting( m_meetingInfo, m_place,
					"", m_users, false, m_autoInvite, true);
	            }
             // The dialog is shown to initiators and joiners alike. Only a joiner launches from
             // it, through DialogHandler, while an initiator launches right below.
             showRelaxDialog(m_initiator);
        }
        if (m_initiator)
             launchBrowser();
	
    }

/**
 * Called when the relax dialog is dismissed and the user
 * wants to get into the meeting.
 */
    void launchBrowser() { 
         ((ChatUIComp)m_chat).launchMeeting( m_meetingInfo,
                false, m_initiator );
                // Did we have users, or did we just wanted to test
             if ( m_users == null && m_place != null ) {
                // With no users, the place is closed once the meeting has been launched. The null
                // check covers the OM-join constructor, which never sets m_place.
                m_place.close();
             }
    
    }

/**
 * Displays the relax dialog.
 */
    private void showRelaxDialog(boolean initiator)
    { 
        m_chat.getChatFactory().showMeetingInfoDialog( initiator, new DialogHandler() );
    } 


    private String getRequestedActivities()
    {
	    StringBuffer buff = new StringBuffer();
	    Enumeration elements = m_activities.elements();
	    while ( elements.hasMoreElements() ) {
	        int act = ( (Integer)elements.nextElement() ).intValue();
	        buff.append( act );
	        buff.append( "," );
	    }
	    return buff.toString();
    }

/**
 * Invoked when users enter the stage section; nothing is done with them.
 */	
	private void handleUsersEntered(UserInPlace[] users)
    {
	}

    /**
     * Create a string that represents the meeting
     * transcript
     */
	private String createTranscriptString() 
	{ 
		// Each message becomes "<display name>   <text>\n", with three spaces between name and
		// text.
		String msg = "";
        
        for ( int i=0; i < m_transcript.length; i++ ) {

		msg += m_transcript[i].getUser().getDisplayName();
		msg += "   ";
		msg += m_transcript[i].getText();
		msg += "\n";		
        }
        
		return msg;
	} 


/** DialogListener.
* Handles the closing of the meeting info dialog.
*/
    class DialogHandler implements DialogListener
    {
        int OK = 1;
	    public void dialogClosed( int result )
	    { 
            // Result 1 (OK) from a joiner's dialog is the only path that launches.
            if (!m_initiator) {
                if ( result == OK )
                {
		            launchBrowser();
                }
            }
        }    
    }

    public void sendFailed(PlaceMemberEvent event)
    {
    }

    public void attributeChanged(PlaceMemberEvent event)
    {
    }
    
    public void attributeRemoved(PlaceMemberEvent event)
    {
    }

    public void changeAttributeFailed(PlaceMemberEvent event)
    {
	    if ( m_logger.isLoggable( Level.FINER ) ) {
	        m_logger.logp( Level.FINER,
		        getClass().getName(), "changeAttributeFailed",
		        "Meeting handler was unabled to set attribute "
		        + event.getAttributeKey() );
	    }
    }

    public void removeAttributeFailed(PlaceMemberEvent event)
    {
    }

    public void sectionRemoved(PlaceEvent event)
    {
    }

    public void invite15UserFailed(PlaceEvent event)
    {
    }

    public void activityRemoved(PlaceEvent event)
    {
    }

    public void addAllowedUsersFailed(PlaceEvent pe)
    {
    }

    /**
    * Invoked when removing allowed users fails.
    * @param pe The PlaceEvent describing the failure.
    */
    public void removeAllowedUsersFailed(PlaceEvent pe)
    {
    }
    /**
    * Invoked when the query content attribute method fails
    * on error PlaceMemberEvent is passed.
    * @param pe The PlaceMemberEvent, containing the reason for why the query failed.
    */
    public void queryAttrContentFailed(PlaceMemberEvent pe)
    {
    }
    
	/**
	* Remove some of the activities depending on the configuration of the server.
	* For example, if URL push is not enabled on the server, that activity
	* is removed.
	*/
	void removeActivities()
	{
	    ChatUIComp chat = ( ChatUIComp ) m_session.getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );
        ServerWatcher serverWatcher = chat.getServerWatcher();

        CommunityService stbase = (CommunityService) m_session.getCompApi( "com.pelrara.sametime.community.STBase" );

        // Attributes are read for the server this session is logged in to.
        ServerAttributes attributes =  serverWatcher.getServerAttributes(stbase.getLogin().getServer());
        
	    Vector newActivities = new Vector();
	    Enumeration elements = m_activities.elements();

	    while ( elements.hasMoreElements() )
	    {
            Integer task = ( Integer ) elements.nextElement();
	        // 37129 is kept only when URL push is enabled and 37130 only when questions and
	        // answers are enabled. All other entries pass through.
	        if (task.intValue() == 37129)
	        {
	            if (attributes.isUrlPushEnabled())  newActivities.addElement( task );
	        }
            else if (task.intValue() == 37130)
            {
	            if ( attributes.isQuestionsAndAnswersEnabled() )
                    newActivities.addElement( task );
            }
	        else newActivities.addElement( task );
	    }
	    // A new vector replaces the old one, so the vector the caller passed in is left unchanged.
	    // The original order is kept.
	    m_activities = newActivities;
	}

    class AudioCallParticipantXMLGenerator {

		 final String XML_VERSION = "<?xml version=\"1.0\" ?>";
		 final String PARTICIPANTS = "participants";
		 final String PARTICIPANT = "participant";
		 final String NAME = "name";
		 final String CANONICAL_NAME = "canonicalname";
		 final String PHONENUMBER = "phonenumber";
		 final String LABEL = "label";
		 final String VALUE = "value";

		 STUser[] users = null;

		 public AudioCallParticipantXMLGenerator(STUser [] users)
		 {
		   this.users = users;
		 }

	 	 public String getParticipantXML()
		 {
            // Example output for one user: <?xml version="1.0"
            // ?><participants><participant><name>A &amp;
            // B</name><canonicalname>…</canonicalname></participant></participants>.
            StringBuffer participantXml = new StringBuffer();
            participantXml.append(XML_VERSION);

            participantXml.append(getOpeningKey(this.PARTICIPANTS));

            for(int cnt =0;cnt<users.length;cnt++)
            {
              participantXml.append(getOpeningKey(this.PARTICIPANT));
              STUser user = users[cnt];
              
                 participantXml.append(getOpeningKey(this.NAME));
                 participantXml.append(escapeXml(user.getDisplayName()));
                 participantXml.append(getClosingKey(this.NAME));
                 participantXml.append(getOpeningKey(this.CANONICAL_NAME));
                 participantXml.append(escapeXml(user.getId().getId()));
                 participantXml.append(getClosingKey(this.CANONICAL_NAME));
              
              participantXml.append(getClosingKey(this.PARTICIPANT));
            }
            participantXml.append(getClosingKey(this.PARTICIPANTS));

            return participantXml.toString();
	}

	     protected String getOpeningKey(String keyName)
	     {
		    String openingKey = "<"+keyName;
		    openingKey += ">";
		    return openingKey;
	     }
	     protected String getClosingKey(String keyName)
	     {
		  String closingKey = "</"+keyName;
		  closingKey += ">";
		  return closingKey;
	    }

	     // Escapes XML markup characters in element text; null is passed through.
	     protected String escapeXml(String text)
	     {
		  // Characters are handled one at a time, so an existing "&amp;" becomes "&amp;amp;". For
		  // example, "a<b" becomes "a&lt;b".
		  if (text == null)
		      return null;
		  StringBuffer escaped = new StringBuffer();
		  for (int i = 0; i < text.length(); i++) {
		      char ch = text.charAt(i);
		      if (ch == '&') escaped.append("&amp;");
		      else if (ch == '<') escaped.append("&lt;");
		      else if (ch == '>') escaped.append("&gt;");
		      else if (ch == '"') escaped.append("&quot;");
		      else if (ch == '\'') escaped.append("&apos;");
		      else escaped.append(ch);
		  }
		  return escaped.toString();
	     }
}
    
    /**
     * This instance initializer runs before any constructor body, so the constructors can log
     * through it.
     */
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui");
}
