/*
 * Runs one conference chat by turning ConfService callbacks into ConfModelListener calls. One
 * constructor creates a new conference and queues invitations until conferenceCreated reports it.
 * The other attaches to an existing conference described by a MeetingInfo, either to join it or to
 * answer an invitation. Most conference callbacks drop events whose id is not m_confId, keep the
 * member table keyed by login id, and pass each change on to the registered listeners. closeChat
 * unregisters the model and clears m_confId, so later sends do nothing and later events are
 * ignored.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.ChatUIComp;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.conf.ConfInfo;
import com.pelrara.sametime.conf.ConfListener;
import com.pelrara.sametime.conf.ConfService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.names.NamesEvent;
import com.pelrara.sametime.names.NamesService;
import com.pelrara.sametime.names.NamesServiceListener;
import com.pelrara.sametime.places.Place;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This implements a conference chat model
 */
public class ConfModelImpl
    implements
        ConfModel,
        ConfListener,
        LoginListener, 
        NamesServiceListener {
    
	// Constants
  private static final int RESPONSE_DATA_TYPE = 0x01;
	/**
	 * Started and cleared use different sub types; dataReceived reports any sub type other than
	 * started as cleared.
	 */
	private static final int RESPONSE_STARTED_DATA_SUB_TYPE = 0x00;
  /**
   * dataReceived treats any sub type other than started as cleared, so only the started value has
   * to be matched exactly.
   */
  private static final int RESPONSE_CLEARED_DATA_SUB_TYPE = 0x01;

	// Core
	private STSession      m_session;
	private CommunityService  m_commService;
	private ConfService    m_confService;	
    private NamesService   m_namesService;
    /**
     * Supplies the transcript mode read by both constructors and the audio, video and meeting
     * flags returned at the end of the class.
     */
    private ChatUIComp     m_chat;
    
	// Chat info
	private Integer        m_confId;
	/**
	 * conferenceCreated replaces this provisional value with one built from the server's name,
	 * display name and encryption level.
	 */
	private MeetingInfo		m_confInfo;
	/**
	 * People waiting for the conference to exist; conferenceCreated sends these and then empties
	 * the queue, and the next field does the same for auto-invites.
	 */
	private Vector         m_peopleToInvite = new Vector();
    private Vector         m_peopleToAutoInvInvite = new Vector();
	private String         m_invitation;
	/**
	 * Maps each member's STLoginId to its STUserInstance; userEntered adds entries, userLeft
	 * removes them, and getPeople copies the values.
	 */
	private Hashtable      m_peopleList = new Hashtable();
	private STUserInstance m_myUserInstance = null;
	/**
	 * Copy-on-write: add and remove replace the Vector instead of changing it, so notifying loops
	 * can enumerate it without holding the lock.
	 */
	private Vector         m_Listeners = new Vector();
    /**
     * Null when transcript mode is off, and that null is what turns off every transcript
     * operation.
     */
    private Vector         m_messagesList; // for message transcript
	private boolean        m_isEncrypted = false;
	private boolean        m_isViewEnabled = true;

	// Booleans used to handle invitations
	private boolean        m_inInvitation = false;
	/**
	 * Both invite methods read this under the object lock and queue people while it is false.
	 */
	private boolean        m_confCreated = true;
    	
	public ConfModelImpl(STSession session, String title,
		EncLevel encLevel, STUser[] people, String invitation) {
	
		m_session = session;
        // The conference counts as encrypted when the requested level is not lower than
        // ENC_LEVEL_ALL.
        m_isEncrypted = !(encLevel.isLower(EncLevel.ENC_LEVEL_ALL));
		m_confService = (ConfService)m_session.getCompApi("com.pelrara.sametime.conf.ConfComp");
		m_commService = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
		m_myUserInstance = m_commService.getLogin().getMyUserInstance();
        m_chat = (ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		m_confService.addConfListener(this);
		m_commService.addLoginListener(this);
        
        m_namesService = (NamesService)session.getCompApi(
            "com.pelrara.sametime.names.NamesComp");
        if (m_namesService != null) {
          m_namesService.addNamesServiceListener(this);
        }
	
        // m_confCreated is still true here, but addToInvitation queues directly and does not check
        // it.
        addToInvitation(people);
		m_invitation = invitation;
		
		// From this point invite calls queue their people until conferenceCreated sets the flag
		// back to true.
		m_confCreated = false;
		
        // unique conference name; the title stays the display name
        String confName = title + new Date();
		// The returned id is what every later callback is compared against.
		m_confId = m_confService.createConference(new ConfInfo(confName, title), encLevel);
        
		String commName = m_myUserInstance.getCommunityName();
		m_confInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING,
                                         confName, title,
                                         encLevel,
                                         commName,
                                         m_confId);
        
        // Vector(50) only sets the starting capacity; the list grows past 50 messages when needed.
        if (m_chat.getSaveTranscriptMode())
          m_messagesList = new Vector(50); // initial capacity of 50
	}


	public ConfModelImpl(STSession session, MeetingInfo confInfo) {
		// Passing false means the local user is joining, so acceptInvitation and declineInvitation
		// must not be used.
		this(session, confInfo, false);
	}


	/** @param isInvite true: you are being invited, false: you are joining
	 */
	public ConfModelImpl(STSession session, MeetingInfo confInfo, boolean isInvite) {
		m_session = session;
		m_confInfo = confInfo;
        m_isEncrypted = !(m_confInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL));
		// The conference already exists, so invitations are sent at once and never queued.
		m_confCreated = true;
		
		m_confService = (ConfService)m_session.getCompApi("com.pelrara.sametime.conf.ConfComp");
		m_commService = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
		m_myUserInstance = m_commService.getLogin().getMyUserInstance();
        m_chat = (ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		m_confService.addConfListener(this);
		m_commService.addLoginListener(this);
        
		m_confId = m_confInfo.getConfId();		
		// acceptInvitation and declineInvitation assert this flag and then clear it, so each
		// answers an invitation once.
		m_inInvitation = isInvite;
        
        if (m_chat.getSaveTranscriptMode())
          m_messagesList = new Vector(50); // initial capacity of 50
	}

	/**
	 * Synchronized so two changes at once cannot lose each other's update to the shared copy.
	 */
	public synchronized void addConfModelListener(ConfModelListener listener) {
		Vector newList = (Vector)m_Listeners.clone();
		newList.addElement(listener);
		m_Listeners = newList;
	}
	
	public synchronized void removeConfModelListener(ConfModelListener listener) {
		Vector newList = (Vector)m_Listeners.clone();
		newList.removeElement(listener);
		m_Listeners = newList;
	}
	

	/*
	* send message
    * @param msgText The text of the message
    */
	public void sendMessage(String msgText) {
		// m_confId becomes null after closeChat, a denial or a destroy, so text sent after that is
		// dropped without an error.
		if (m_confId != null)
			m_confService.sendText(m_confId, true, msgText);
	}
	
    public void sendResponseStarted() {
      if (m_confId != null) {
        // Sends an empty payload: the data type and sub type carry all the meaning, and receivers
        // decode them in dataReceived.
        m_confService.sendData(m_confId, false, 
        RESPONSE_DATA_TYPE, RESPONSE_STARTED_DATA_SUB_TYPE, null);
      }
    }
  
    public void sendResponseCleared() {
      if (m_confId != null) {
        m_confService.sendData(m_confId, false, 
        RESPONSE_DATA_TYPE, RESPONSE_CLEARED_DATA_SUB_TYPE, null);
      }
    }
  
	/**
	 * invite people to this conference
	 * Note: if m_confCreated == false. invitation is queued to be sent later
	 * @param newPeople people to be invited
	 * @param invite The invitation message
	 */
	synchronized public void inviteToConference(STUser[] newPeople, String invite) {
		if (m_confCreated) {
            for (int i=0; i<newPeople.length; i++) {
              // Hashtable.contains searches the values, so each invitee is compared with the
              // stored member instances through equals.
              if (!m_peopleList.contains(newPeople[i])) {  //non-members only
                m_confService.inviteToConference(m_confId,
                   newPeople[i].getId(), newPeople[i].getName(), null, invite);
              }
            }
        } 
		else {
		    // The invite text given here is not kept; queued people are later invited with
		    // m_invitation from the constructor.
		    addToInvitation(newPeople);
		}
	}
  
    /**
     * Auto-invite a user to this conference.
     *
	 * Note: if m_confCreated == false. invitation is queued to be sent later
	 * @param newPerson person to be invited
     */
	synchronized public void autoInviteToConference(STUser newPerson) {
		// Auto-invitations always go out with an empty message.
		if (m_confCreated) 
		    m_confService.autoInviteToConference(m_confId, newPerson.getId(),
                                          newPerson.getName(), null, "");
		else {
		    m_peopleToAutoInvInvite.addElement(newPerson);
		}
	}
    
    
	/**
	 * Destroys the conference with m_confId first, then clears the id so sends stop and later
	 * callbacks are filtered out.
	 */
	public void closeChat() {
		m_confService.removeConfListener(this);
		m_confService.destroyConference(m_confId);
      
      if (null != m_namesService) {
        m_namesService.removeNamesServiceListener(this);
      }
		m_commService.removeLoginListener(this);
        requestShowView(false);
		m_confId    = null;
	}

	public MeetingInfo getConfInfo() {
		return m_confInfo;
	}

    /**
     * A conference chat has no Place, so callers must handle null.
     */
    public com.pelrara.sametime.places.Place getPlace()
    {
        return null;
    }
	
	public STSession getSession() {
		return m_session;
	}
	
	/**
	 * Synchronized with userEntered and userLeft, so the array size and the enumeration see the
	 * same members; the order is whatever Hashtable gives.
	 */
	synchronized public STUser[] getPeople() {
		int i=0;
		STUser[] people = new STUser[m_peopleList.size()];

		for (Enumeration e=m_peopleList.elements(); e.hasMoreElements(); ) {
			STUser p = (STUser)e.nextElement();
			people[i++] = p;
		}  
		return people;
	}

	/**
	  * @return whether the meeting is encrypted or not
	  */
	public boolean isEncrypted() {
		return m_isEncrypted;
	}
	
    /**
      * Get the transcript of all messages/data so far
      */
    public ChatMessage[] getChatTranscript()
    {
		ChatMessage[] messages = null;;
      
      // Callers always get an array, empty when no transcript is kept, never null.
      if (null == m_messagesList) {
        // no transcript is kept, return an empty list
        messages = new ChatMessage[0];        
      }
      else {
        // make a retuned list that is a copy of the elements in this class'
        // messages list
        // synch the access to the list in case it's being updated
        synchronized(m_messagesList)
        {      
          // Sizing and copying under the list's lock keeps a concurrent addElement from changing
          // the size between the two steps.
          messages = new ChatMessage[m_messagesList.size()];
          m_messagesList.copyInto(messages);
        }
      }
      
      return messages;
    }
  
    /**
      * Combine the messages passed in with the current list of messages
      */
    public void addToTranscript(ChatMessage[] messages)
    {
      // Does nothing when transcript mode is off; when it is on, messages must be non-null.
      if (null != m_messagesList) {
        // synch the access to the list in case it's being updated
        synchronized(m_messagesList)
        {
          for (int i = 0; i < messages.length; i++) {
            m_messagesList.addElement(messages[i]);
          }        
        }
      }
    }
  
	/**
	  * This method is to be called if the user accepts an invitation
      * to a conference via a UI
	  */
	public void acceptInvitation() {
		// Valid only for a model built with isInvite true and not yet answered.
		Debug.stAssert(m_inInvitation);
		m_confService.joinToConference(m_confId);
        // The window is shown as soon as the join is requested, before the service confirms it.
        requestShowView(true);
		m_inInvitation = false;
	}

	/**
	  * This method is to be called if the user declines an invitation
      * to a conference via a UI
	  */
	public void declineInvitation() {
		Debug.stAssert(m_inInvitation);
		// Always declines with reason 0.
		m_confService.declineInvitation(m_confId, 0);
		m_inInvitation = false;
	}


	/**
	 * Reads the current listener snapshot without locking, which the copy-on-write list allows.
	 */
	public void requestShowView(boolean b) {
		Enumeration e = m_Listeners.elements();
		while (e.hasMoreElements()) {
			((ConfModelListener)e.nextElement()).setVisible(b);
		}
	}
	

	public void requestToFront() {
		Enumeration e = m_Listeners.elements();
		while (e.hasMoreElements()) {
			((ConfModelListener)e.nextElement()).toFront();
		}
	}
	
	/**
	 * Conf Svc events
	 */
	public void conferenceCreated(Integer confId,
                                  ConfInfo confInfo,
                                  EncLevel encLevel,
                                  STUserInstance userInstances[])
    {
		if (!confId.equals(m_confId))
			return;
		
		String commName = m_myUserInstance.getCommunityName();
		// The conference id stays the local one; name, display name and encryption level come from
		// the service's confInfo.
		m_confInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING,
									confInfo.getName(),
									confInfo.getDisplayName(),
									encLevel,
                                    commName,
                                    confId);
        // show the conference window
        requestShowView(true);
		
        m_isEncrypted = !(encLevel.isLower(EncLevel.ENC_LEVEL_ALL));
        encryptionModeChanged(m_isEncrypted);
        enableSendMessage(true);
        
        if (userInstances != null) {
        	// Members already present are added through userEntered, so each gets a nickname and
        	// listeners are told about it.
        	for (int i=0; i<userInstances.length; i++)
          	    userEntered(m_confId, userInstances[i]);
        }
        
        // Shares the lock with both invite methods: a call that raced this block either queued
        // before the flag changed and is sent below, or sees true and sends directly.
        synchronized(this) {
 	        m_confCreated = true;
			
			// send the invitations queued before the conference existed
    		if (!m_peopleToInvite.isEmpty()) {
        		STUser[] tmpPeople = new STUser[m_peopleToInvite.size()];
        		for (int i=0; i<tmpPeople.length; i++) {
            		tmpPeople[i] = (STUser)m_peopleToInvite.elementAt(i);
        		}
        		// Re-enters the synchronized inviteToConference with the flag now true, so the
        		// queue is sent at once and anyone matching a stored member is skipped.
        		inviteToConference(tmpPeople,m_invitation);
			
        		m_peopleToInvite.removeAllElements();
			}
          	if (!m_peopleToAutoInvInvite.isEmpty()) {
            	for (int i=0; i<m_peopleToAutoInvInvite.size(); i++) {
                	// The loop runs inside the lock with the flag true, so each call sends right
                	// away instead of adding back to the list it is walking.
                	autoInviteToConference((STUser)m_peopleToAutoInvInvite.elementAt(i));
          		}
    
          		m_peopleToAutoInvInvite.removeAllElements();
        	}
        }
	}
	
	public void conferenceDenied(Integer confId, int reason) {
        if (!confId.equals(m_confId))
            return;

        // Clearing the id first makes sends no-ops before listeners hear of the denial.
        m_confId = null;

        sendFailed(reason);
        enableSendMessage(false);
	}
	
	
	public void conferenceDestroyed(Integer confId, int reason) {
        if (!confId.equals(m_confId))
            return;

        m_confId = null;

        // Listeners are told to stop sending whatever the reason, but only a non-zero reason is
        // also reported as a failure.
        if (reason != 0)   // 0 is not reported as a failure
          sendFailed(reason);
        enableSendMessage(false);
	}

	/**
	* People entered.
	*/ 
	synchronized public void userEntered (Integer confId, STUserInstance userInstance) {
		if (!confId.equals(m_confId))
			return;
		
		STLoginId loginId = userInstance.getLoginId();
		// In the MeetingInfo constructors m_namesService stays null, so members joined that way
		// keep their nicknames and delimiters unchanged.
		if (null != m_namesService) {
		  userInstance.setNickName(m_namesService.getNickname(userInstance));
		  userInstance.setNameDelimiter(m_namesService.getNameDelimiter());
		}
        // put replaces any entry with the same login id, so a user who enters twice is stored
        // once.
        m_peopleList.put(loginId, userInstance);
    
        Enumeration e = m_Listeners.elements();
        while (e.hasMoreElements()) {
      	  ((ConfModelListener)e.nextElement()).userEntered(userInstance);
        }
		
	}
	
    
	
	/**
	* People left.
	*/
	synchronized public void userLeft(Integer confId, STLoginId  loginId) {
		if (!confId.equals(m_confId))
			return;
		
		// remove returns null for an unknown login id; after the assert, listeners would receive
		// that null user.
		STUser user = (STUser)m_peopleList.remove(loginId);
		Debug.stAssert(user != null);

        Enumeration e = m_Listeners.elements();
        while (e.hasMoreElements()) {
      	  ((ConfModelListener)e.nextElement()).userLeft(user);
        }
	}
	
    
    /**
     * Process text message by sending it to listeners
     **/
	public void textReceived(Integer confId, boolean isUrgent, STLoginId loginId, String text) {
		if (!confId.equals(m_confId))
			return;
		
		// A sender not in the member table gives a null user, and the message is still passed on.
		STUser user = (STUser)m_peopleList.get(loginId);
		boolean isMyMessage = loginId.equals(m_myUserInstance.getLoginId());	


		ChatMessage txt = new ChatMessage(user, text, isMyMessage);

        Enumeration e = m_Listeners.elements();
        
        // add the message to the transcript if needed
        if (null != m_messagesList)
          m_messagesList.addElement(txt);        

        while (e.hasMoreElements()) {
      	  ((ConfModelListener)e.nextElement()).messageReceived(txt);
        }	
	
	}
	

	public void dataReceived(Integer confId, boolean ack, STLoginId loginId, final int type, final int subType, byte[] data) {
		if (!confId.equals(m_confId))
			return;
  
        // Ignores the local user's own response signals and every data type other than the
        // response type.
        if ( ((type == RESPONSE_DATA_TYPE) &&
              (!loginId.equals(m_myUserInstance.getLoginId())))
           ) {
           Enumeration e = m_Listeners.elements();
           STUser user = (STUser)m_peopleList.get(loginId);
          
          // Sub type 0 means started; 1, or any other value, is passed on as cleared.
          boolean responseStart = (subType == RESPONSE_STARTED_DATA_SUB_TYPE);
  
           while (e.hasMoreElements()) {
              ConfModelListener chatModelListener = (ConfModelListener)e.nextElement();
              if (responseStart)
                chatModelListener.responseStarted(user);
              else
                chatModelListener.responseCleared(user);
           }
        }
	}
  
	/**
	 * Intrusion, service availability and invitation callbacks are ignored by this model.
	 */
	public void conferenceIntruded(Integer confId, STUserInstance intruder, short position) {
	}
	
	public void serviceAvailable() {
	}
	
	public void serviceUnavailable() {
	}
	
	
	
	public void invitationDeclined(Integer confId, STUserInstance instance, int reason) {
		if (!confId.equals(m_confId))
			return;
		
		Enumeration e = m_Listeners.elements();
        STUserInstance userInstance = instance;


        while (e.hasMoreElements()) {
      	  ((ConfModelListener)e.nextElement()).invitationDeclined(userInstance,reason);
        }	
	}
	
	
	public void invitedToConference(Integer confId, ConfInfo confInfo,
			STUserInstance inviter, EncLevel encLevel,
			boolean repeatedInvitation, String inviteeName) {
	}
	
	
	
	/**
	 * If the login that comes back has a different user id, the chat is closed; in both cases the
	 * stored instance is refreshed to the new login's.
	 */
	public void loggedIn(LoginEvent e) {
		STId savedId = m_myUserInstance.getId();
		
		if (!m_commService.getLogin().getMyUserInstance().getId().equals(savedId)) {	
			closeChat();
		}
		m_myUserInstance = m_commService.getLogin().getMyUserInstance();
	}
	
	
	
	public void loggedOut(LoginEvent e) {
		// Logging out only disables sending; the conference and its listeners stay registered.
		enableSendMessage(false);
	}

	protected void enableSendMessage(boolean b) {
		// Remembers the last value so isViewEnabled can report it to views created later.
		m_isViewEnabled = b;
		Enumeration e = m_Listeners.elements();
		while (e.hasMoreElements()) {
			((ConfModelListener)e.nextElement()).enableSendMessage(b);
		}
	}
	

    public void upgradeToMeeting(Vector peopleInTheMeeting, boolean shouldInviteOffliners)
    {
    }
  
  
	protected void sendFailed(int code) {
		Enumeration e = m_Listeners.elements();
		while (e.hasMoreElements()) {
			((ConfModelListener)e.nextElement()).sendFailed(code);
		}
	}

	protected void encryptionModeChanged(boolean isEncryptionModeEnabled) {
		Enumeration e = m_Listeners.elements();
		while (e.hasMoreElements()) {
			((ConfModelListener)e.nextElement()).encryptionModeChanged(isEncryptionModeEnabled);
		}
	}

	/**
	 * Appends without checking for repeats, so a user listed twice is queued twice.
	 */
	protected void addToInvitation(STUser[] people) {
		for (int i=0; i<people.length; i++)
			m_peopleToInvite.addElement(people[i]);
	}
  
   public void nameChanged(NamesEvent event)
    {
      // Walks a clone so concurrent entries and exits cannot disturb the enumeration; only the
      // first instance with a matching id is updated.
      Enumeration users = ((Hashtable)(m_peopleList.clone())).elements();
      while(users.hasMoreElements()) {
        STUser chatUser = (STUser)users.nextElement();
        if (chatUser.getId().equals(event.getUser().getId())) {
          // change the nick name of the user
          chatUser.setNickName(event.getUser().getNickName());
          break;
        }
      }
    }
  
   public void nameDelimiterChanged(NamesEvent event)
    {
      // update all users
      Enumeration users = ((Hashtable)(m_peopleList.clone())).elements();
      while(users.hasMoreElements()) {
        STUser chatUser = (STUser)users.nextElement();
        // Unlike nameChanged, every member gets the new delimiter.
        chatUser.setNameDelimiter(event.getNameDelimiter());
      }
    }
  
  /**
   * These flags are read live from the chat UI component each time, not stored by the model.
   */
  public boolean isAudioEnabled() {
    return m_chat.isAudioEnabled();
  }
  
  public boolean isAudioBridgeEnabled() {
    return m_chat.isAudioBridgeEnabled();
  }

  public boolean isVideoEnabled() {
    return m_chat.isVideoEnabled();
  }

  public boolean isMeetingEnabled() {
    return m_chat.isMeetingEnabled();
  }
  
  public boolean isViewEnabled() {
    return m_isViewEnabled;
  }
  
  
}
