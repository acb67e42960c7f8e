/*
 * Holds the state behind one group chat and passes conference events on to the registered view
 * listeners. It is built either around an existing meeting, which is ready at once and may have an
 * invitation waiting to be accepted or declined, or by asking the conference service to create a
 * new conference. In the second case, invitations are queued until conferenceCreated arrives for
 * the matching id, sets ready and sends them. Incoming conference callbacks are filtered by
 * confId, update the participants table keyed by login id and the optional transcript, and are
 * then passed to each ConfModelListener. closeChat, or a login as a different user, detaches the
 * model from the services and clears confId, after which the send methods do nothing.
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
 *The model that is used by the group chat. You can use it to support your 
 *own view for group chat.
 */

public class DefaultConfModel
   implements
      NamesServiceListener,
      LoginListener,
      ConfListener,
      ConfModel {
   /**
   *Creates a conference model based on the meetingInfo object. 
   *@param STSession The session.
   *@param meetingInfo The meeting info containing information on the meeting.
   *@param pending Conference invitation pending if this is true.
   */

   public DefaultConfModel(
      STSession STSession,
      MeetingInfo meetingInfo,
      boolean pending) {
      this.session = STSession;
      this.meetingInfo = meetingInfo;
      // Encryption counts as on unless the meeting's level is below ENC_LEVEL_ALL.
      encrypted = !this.meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
      // The conference already exists, so invitations go straight to the service instead of being
      // queued.
      ready = true;
      confService = (ConfService) session.getCompApi("com.pelrara.sametime.conf.ConfComp");
      communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
      myInstance = communityService.getLogin().getMyUserInstance();
      chatUIComp = (ChatUIComp) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      // Registering for conference and login events here means callbacks can arrive as soon as
      // construction ends. This constructor never looks up a names service, so userEntered skips
      // nickname resolution for models built this way.
      confService.addConfListener(this);
      communityService.addLoginListener(this);
      confId = meetingInfo.getConfId();
      invitationPending = pending;
      // A transcript exists only in save-transcript mode. Otherwise it stays null, textReceived
      // records nothing and getChatTranscript returns an empty array.
      if (chatUIComp.getSaveTranscriptMode()) {
         transcript = new Vector(50);
      }
   }

   /**
   *Creates a conference model based on the meetingInfo object. 
   *@param session The session.
   *@param info The meeting info containing information on the meeting.
   */

   public DefaultConfModel(
         STSession session,
         MeetingInfo info) {
         // Delegates with pending false, so declineInvitation and acceptInvitation would fail
         // their assertion on a model built this way.
         this(session, info, false);
      }

   /**
   *Creates a conference model with the parameters. 
   *@param STSession The session.
   *@param placeName The display name, also used as prefix of the unique meeting name.
   *@param encLevel The encryption level.
   *@param invitees Users information on the people who will be invited
   * to join in.
   *@param inviteMessage The message that will be sent along with the invitation.
   */

   public DefaultConfModel(
      STSession STSession,
      String placeName,
      EncLevel encLevel,
      STUser[] invitees,
      String inviteMessage) {
      this.session = STSession;
      encrypted = !encLevel.isLower(EncLevel.ENC_LEVEL_ALL);
      confService = (ConfService) session.getCompApi("com.pelrara.sametime.conf.ConfComp");
      communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
      myInstance = communityService.getLogin().getMyUserInstance();
      chatUIComp = (ChatUIComp) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      confService.addConfListener(this);
      communityService.addLoginListener(this);
      namesService =
         (NamesService) session.getCompApi("com.pelrara.sametime.names.NamesComp");
      if (namesService != null) {
         namesService.addNamesServiceListener(this);
      }
      // Invitees are queued before the conference exists and are sent from conferenceCreated. The
      // array must be non-null because queueInvitees reads its length.
      queueInvitees(invitees);
      this.inviteMessage = inviteMessage;
      // Stays false until conferenceCreated reports this confId, so inviteToConference and
      // autoInviteToConference queue until then.
      ready = false;
      // The meeting name is the place name followed by the current Date's string form, for example
      // "Team" plus the date text, so it changes with the creation time.
      String meetingId = placeName + new Date();
      ConfInfo confInfo = new ConfInfo(meetingId, placeName);
      // The id returned here is what conferenceCreated and every later callback are matched
      // against.
      confId = confService.createConference(confInfo, encLevel);
      String communityId = myInstance.getCommunityName();
      // Provisional meeting info; conferenceCreated replaces it with one built from the server's
      // ConfInfo.
      meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, meetingId, 
		      placeName, encLevel, communityId, confId);
      if (chatUIComp.getSaveTranscriptMode()) {
	 transcript = new Vector(50);
      }
   }
         
   
   // ################################ ConfListener Interface ###############
    
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.conf.ConfListener#conferenceCreated(java.lang.Integer, com.pelrara.sametime.conf.ConfInfo, com.pelrara.sametime.core.constants.EncLevel, com.pelrara.sametime.core.types.STUserInstance[])
	 */
	public void conferenceCreated(
		Integer conferenceId,
		ConfInfo confInfo,
		EncLevel encLevel,
		STUserInstance[] userList) {
		// Callbacks for other conferences are ignored. Integer ids are compared with equals, not
		// identity.
		if (!conferenceId.equals(confId)) {
			  return;
		   }

		String communityId = myInstance.getCommunityName();
		String meetingId = confInfo.getName();
		String displayName = confInfo.getDisplayName();

		meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, meetingId, displayName, encLevel, communityId, conferenceId);
		// The view is shown before encryption and send-enablement are reported, so listeners get
		// those updates in that order.
		requestShowView(true);
		this.encrypted = !encLevel.isLower(EncLevel.ENC_LEVEL_ALL);
		notifyEncryptionChanged(encrypted);
		setViewEnabled(true);
		if (userList != null) {
		  for (int i = 0; i < userList.length; i++) {
		    // Users already present go through userEntered, so they get nicknames and listener
		    // notifications like later arrivals.
		    userEntered(confId, userList[i]);
		  }
		}
		   
		// send invitations that were queued up while we were waiting for 
		// the conference create to complete
		synchronized (this) {
		  ready = true;
		  if (!pendingInvitees.isEmpty()) {
		    STUser[] invitees = new STUser[pendingInvitees.size()];
		    for (int i=0; i < invitees.length; i++) {
		      invitees[i]=(STUser)pendingInvitees.elementAt(i);
		    }   
		    // With ready now true, this call sends directly and skips anyone already in
		    // participants. Queued users get the inviteMessage field, not the message that was
		    // passed when they were queued.
		    inviteToConference(invitees, inviteMessage);
		    // remove them so they aren't sent twice
		    pendingInvitees.removeAllElements();
		  } 
		  
		  if (!autoInvitees.isEmpty()) {
		    for (int i=0;i<autoInvitees.size();i++) {
		      // Each auto-invitee goes through autoInviteToConference, which now forwards to the
		      // service with an empty message.
		      autoInviteToConference((STUser)autoInvitees.elementAt(i));
		    }
		    pendingInvitees.removeAllElements();
		  }
		}
	 }
   
   /**
   * Called when the conference is destroyed.
   */
   
   public void conferenceDestroyed(Integer conferenceId, int reason) {
      if (!conferenceId.equals(confId)) {
         return;
      }
      // Clearing confId makes sendMessage and the response senders skip, and makes later callbacks
      // for the old id fail the match.
      confId = null;
      // A nonzero reason is reported to listeners as a send failure before sending is disabled.
      if (reason != 0) {
         notifySendFailed(reason);
      }
      setViewEnabled(false);
   }

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.conf.ConfListener#invitedToConference(java.lang.Integer, com.pelrara.sametime.conf.ConfInfo, com.pelrara.sametime.core.types.STUserInstance, com.pelrara.sametime.core.constants.EncLevel, boolean, java.lang.String)
	 */
	public void invitedToConference(Integer conferenceId, ConfInfo confInfo,
		STUserInstance inviter, EncLevel encLevel, boolean autoInvite, String message) {
	}
   
   /**
   * A user has left the conference.
   */
   
   public synchronized void userLeft(Integer conferenceId, STLoginId id) {
      if (!conferenceId.equals(confId)) {
         return;
      }
      // The Hashtable is keyed by login id. The asserted result is what listeners receive, so it
      // may be null if the id was never entered.
      STUser user = (STUser) participants.remove(id);
      Debug.stAssert(user != null);
  
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.userLeft(user);
      }
   }
    
    
/**
*A user has entered the conference.
*/ 
public synchronized void userEntered(Integer conferenceId, STUserInstance userInstance) {
      if (!conferenceId.equals(confId)) {
         return;
      }
      
      STLoginId id = userInstance.getLoginId();
      if (namesService != null) {
         // When a names service is present, the nickname and delimiter are applied before the
         // instance is stored and announced.
         userInstance.setNickName(namesService.getNickname(userInstance));
         userInstance.setNameDelimiter(namesService.getNameDelimiter());
      }

      // put replaces any earlier entry for the same login id, so a user entering twice is listed
      // once.
      participants.put(id, userInstance);

      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.userEntered(userInstance);
      }
   }
 
   /**
   *Called when the conference is intruded.
   */
   public void conferenceIntruded(Integer conferenceId, 
	STUserInstance intruderInstance, short reason) {

   }
      
  
   /**
   *A data message has been received from a user.
   */

   public void dataReceived(
      Integer conferenceId,
      boolean multicast,
      STLoginId srcId,
      int dataType,
      int dataSubType,
      byte[] data) {
         
      if (!conferenceId.equals(confId)) {
         return;
      } 
	
      // only response notifications are handled
      if (dataType != 1) {
         return;
      }
         
      // The model's own response notifications are not echoed back to its listeners.
      if (srcId.equals(myInstance.getLoginId())) {
         return;
      }

      Enumeration e = listeners.elements();
      // The user is null when the sender is not in participants; listeners receive that null.
      STUser user = (STUser)participants.get(srcId);
      // Subtype 0 means a response started. Any other subtype, including the 1 sent by
      // sendResponseCleared, clears it.
      boolean show = dataSubType == 0;
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         if (show) {
            l.responseStarted(user);
         } else {
            l.responseCleared(user);
         }
      }
   }

   /**
    * Unlike dataReceived, the user's own text is delivered too, marked by the local flag so views
    * can tell it apart.
    */
   public void textReceived(
      Integer conferenceId,
      boolean multicast,
      STLoginId srcId,
      String text) {
      if (!conferenceId.equals(confId)) {
         return;
      }
      STUser user = (STUser)participants.get(srcId);
      boolean local = srcId.equals(myInstance.getLoginId());
      ChatMessage cm = new ChatMessage(user, text, local);
      
      Enumeration e = listeners.elements();
      // The message is recorded before listeners run, so a listener that reads the transcript
      // already sees it.
      if (transcript != null) {
         transcript.addElement(cm);
      }
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.messageReceived(cm);
      }
   }

   /**
   * Reports that the send has failed.
   */

   protected void notifySendFailed(int reason) {
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.sendFailed(reason);
      }
   }

   public boolean isVideoEnabled() {
      return chatUIComp.isVideoEnabled();
   }
      
   public boolean isAudioEnabled() {
      return chatUIComp.isAudioEnabled();
   }

   /**
   * Sends the response .
   * @see ConfModel#sendResponseStarted()
   */
   public void sendResponseStarted() {
      if (confId != null) {
         // Sends type 1, subtype 0 with no payload, which dataReceived on other participants turns
         // into responseStarted.
         confService.sendData(confId, false, 1, 
         0, null);
      }
   }
      
   /**
   * Clear the response request .
   * @see ConfModel#sendResponseCleared()
   */

   public void sendResponseCleared() {
      if (confId != null) {
         // Subtype 1 makes receivers call responseCleared.
         confService.sendData(confId, false, 1, 
         1, null);
      }
   }
      
   /**
   * Closes the chat. 
   * @see ConfModel#closeChat()
   */

   public void closeChat() {
      // Removing the conference listener first means this model gets no callbacks while the
      // conference is being destroyed.
      confService.removeConfListener(this);
      confService.destroyConference(confId);
      if (namesService != null) {
         namesService.removeNamesServiceListener(this);
      }
      communityService.removeLoginListener(this);
      requestShowView(false);
      confId = null;
   }
      
   /**
   *Sends a chat message to the group.
   * @see ConfModel#sendMessage(String)
   */
   public void sendMessage(String message) {
      if (confId != null) {
         confService.sendText(confId, true, message);
      }
   }
   
   /**
    * Queued users stay in pendingInvitees until conferenceCreated flushes and empties it.
    */
   protected void queueInvitees(STUser []invitees) {
      for (int i=0;i<invitees.length;i++)
         pendingInvitees.addElement(invitees[i]);
   }
   
   /**
   * Invites a user to the conference.
   * @see ConfModel#inviteToConference(STUser[],String)
   */                                            

   public synchronized void inviteToConference(
         STUser[] participants,
         String message) {
         // Before the conference is created, users are only queued; the message argument is not
         // stored with them.
         if (ready) {
            for (int i = 0; i < participants.length; i++) {
               // Hashtable.contains checks values, so a user whose instance is already in
               // participants by equals is not invited again.
               if (!this.participants.contains(participants[i])) {
                  confService.inviteToConference(
                     confId,
                     participants[i].getId(),
                     participants[i].getName(),
                     null,
                     message);
               }
            }
         } else
            queueInvitees(participants);
      }

   /**
   * Called when the service becomes available.
   */
   public void serviceAvailable() {
   }
   
   /**
   *Called when the service becomes unavailable.
   */
   public void serviceUnavailable() {
   }

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#declineInvitation()
	 */
	public void declineInvitation() {
		// Declining is only expected while an invitation is pending; the flag is then cleared so
		// it cannot be answered twice.
		Debug.stAssert(invitationPending);
		confService.declineInvitation(confId, 0);
		invitationPending = false;
 }

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#acceptInvitation()
	 */
	public void acceptInvitation() {
		Debug.stAssert(invitationPending);
		// Joining the conference and showing the view; participants fill in later through
		// userEntered callbacks.
		confService.joinToConference(confId);
		requestShowView(true);
		invitationPending = false;
 }

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#isMeetingEnabled()
	 */
	public boolean isMeetingEnabled() {
		return chatUIComp.isMeetingEnabled();
		   }

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#isAudioBridgeEnabled()
	 */
	public boolean isAudioBridgeEnabled() {
		return chatUIComp.isAudioBridgeEnabled();
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#isEncrypted()
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#isViewEnabled()
	 */
	public boolean isViewEnabled() {
		return viewEnabled;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#getConfInfo()
	 */
	public MeetingInfo getConfInfo() {
		return meetingInfo;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#getPlace()
	 */
	public Place getPlace() {
		// There is no place object for a plain conference chat.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#getPeople()
	 */
	public synchronized STUser[] getPeople() {
		// Takes a snapshot under the model lock. The order follows Hashtable enumeration, not join
		// order.
		STUser[] ret = new STUser[participants.size()];
		Enumeration e = participants.elements();
		int i = 0;
		while (e.hasMoreElements()) {
			ret[i] = (STUser) e.nextElement();
			i++;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#getSession()
	 */
	public STSession getSession() {
		return session;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#getChatTranscript()
	 */
	public ChatMessage[] getChatTranscript() {
		 ChatMessage[] ret = null;
		if (transcript != null) {
		  // The copy is made under the transcript's lock, so the caller gets a separate array that
		  // later messages do not change.
		  synchronized(transcript) {
		    ret = new ChatMessage[transcript.size()];
		    transcript.copyInto(ret);
		  }
		} else {
		  ret = new ChatMessage[0];
		}
		return ret;
}

/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#addToTranscript(com.pelrara.sametime.chatui.ChatMessage[])
	 */
	public void addToTranscript(ChatMessage[] messages) {
		// Messages are dropped when the transcript is disabled. A null messages array fails only
		// when a transcript exists.
		if (this.transcript != null) {
		  synchronized(this.transcript) {
		    for (int i=0;i<messages.length;i++)
		      this.transcript.addElement(messages[i]);
		  }
		}
}

/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#upgradeToMeeting(java.util.Vector, boolean)
	 */
	public void upgradeToMeeting(Vector invitees, boolean isAutoJoin) {
}

/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#addConfModelListener(com.pelrara.sametime.chatui.conf.ConfModelListener)
	 */
	public synchronized void addConfModelListener(ConfModelListener listener) {
		// Copy-on-write: notification loops that already hold an enumeration of the old vector
		// keep iterating it unchanged.
		Vector vec = (Vector) listeners.clone();
		vec.addElement(listener);
		listeners = vec;
}

/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#removeConfModelListener(com.pelrara.sametime.chatui.conf.ConfModelListener)
	 */
	public synchronized void removeConfModelListener(ConfModelListener listener) {
		Vector vec = (Vector) listeners.clone();
		vec.removeElement(listener);
		listeners = vec;
}
	   
/* (non-Javadoc)
	 * @see com.pelrara.sametime.chatui.conf.ConfModel#autoInviteToConference(com.pelrara.sametime.core.types.STUser)
	 */
	public synchronized void autoInviteToConference(STUser participant) {
	   // Before the conference exists, the user is held in autoInvitees; once ready, it goes out
	   // with a null field and an empty message.
	   if (ready) {
		
		  confService.autoInviteToConference(confId, 
						     participant.getId(), 
						     participant.getName(),
						     null,
						     "");
	   }
	   else
	      autoInvitees.addElement(participant);
	}

   // #################### Implementation of NamesServiceListener Interface #################

   public void nameChanged(NamesEvent event) {
      // Iterates a clone so that concurrent entries and departures do not disturb the loop. Only
      // the first participant with the changed user's id is updated, then the method returns.
      Enumeration e = ((Hashtable)participants.clone()).elements();
      while (e.hasMoreElements()) {
         STUser user = (STUser)e.nextElement();
         if (user.getId().equals(event.getUser().getId())) {
            user.setNickName(event.getUser().getNickName());
            return;
         }
      }
   }
   
   public void nameDelimiterChanged(NamesEvent event) {
      // Every current participant takes the new delimiter; users who enter later get it from the
      // names service in userEntered.
      Enumeration e = ((Hashtable)participants.clone()).elements();
      while (e.hasMoreElements()) {
	STUser user = (STUser)e.nextElement();
	user.setNameDelimiter(event.getNameDelimiter());
      }
   }

   // ############################ Implementation of Login Listener #################
    
    
   public void loggedIn(LoginEvent event) {
      // The previous user id is kept so a login under a different identity can be detected.
      STId oldId = myInstance.getId();

      // a different user logged in, so the chat is closed
      if (!communityService.getLogin().getMyUserInstance().getId().equals(oldId)) {
	    // Closing detaches all listeners and destroys the conference before myInstance is
	    // replaced.
	    closeChat();
      }
      
      // Refreshed even when the chat stays open, so later self-checks in dataReceived and
      // textReceived use the current login id.
      myInstance = communityService.getLogin().getMyUserInstance(); // remember the user instance with the default login id
   }
   
   public void loggedOut(LoginEvent event) {
      // Logging out only disables sending; confId and participants are kept.
      setViewEnabled(false);
   }
   

   protected void notifyEncryptionChanged(boolean encryption) {
      // Tells each listener whether the conference is encrypted, as computed in the constructor or
      // in conferenceCreated.
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.encryptionModeChanged(encryption);
      }
   }

   public void requestToFront() {
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.toFront();
      }
   }

   public void requestShowView(boolean b) {
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.setVisible(b);
      }
   }

   /**
    * The flag backs isViewEnabled, and listeners get the same value through enableSendMessage.
    */
   protected void setViewEnabled(boolean b) {
      viewEnabled = b;
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener l = (ConfModelListener) e.nextElement();
         l.enableSendMessage(b);
      }
   }

   public void invitationDeclined(Integer confId, STUserInstance userInst, int code) {
      // The parameter shadows the field, so the stored id is read through this.
      if (!confId.equals(this.confId)) {
         return;
      }
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         ConfModelListener cml = (ConfModelListener) e.nextElement();
         cml.invitationDeclined(userInst, code);
      }
   }

   /**
    * Guarded by the model lock together with pendingInvitees and autoInvitees; conferenceCreated
    * sets it to true.
    */
   private boolean ready;
   private MeetingInfo meetingInfo;
   
   private ChatUIComp chatUIComp;
   private NamesService namesService;
   private ConfService confService;
   private CommunityService communityService;
   private STSession session;
   private String inviteMessage;
   /**
    * Users waiting for the conference to be created; emptied once conferenceCreated has invited
    * them.
    */
   private Vector pendingInvitees = new Vector();
   private Vector autoInvitees = new Vector();
   /**
    * Null when no conference is active, after conferenceDestroyed or closeChat; every send method
    * checks it first.
    */
   private Integer confId;
   private STUserInstance myInstance;
   /**
    * Maps login id to the participant's user instance and is changed only by userEntered and
    * userLeft.
    */
   private Hashtable participants = new Hashtable();
   private boolean invitationPending = false;
   private boolean encrypted = false;
   /**
    * Null unless the save-transcript mode was on when the model was built.
    */
   private Vector transcript;
   private boolean viewEnabled = true;
   /**
    * Never changed in place; add and remove swap in a modified clone.
    */
   private Vector listeners = new Vector();

   
}
