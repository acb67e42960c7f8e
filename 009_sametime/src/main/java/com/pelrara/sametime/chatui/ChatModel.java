/*
 * Wraps either a one-to-one IM model (ImModelImpl) or a conference model (PlacesModelImpl or
 * ConfModelImpl) behind one object that implements both ImModel and ConfModel, and forwards each
 * call to whichever backend is active. A non-null m_ImModel marks IM mode. switchToConference
 * closes that IM chat, copies its transcript into a new conference model and nulls m_ImModel, and
 * nothing here switches back. Every constructor registers the model with ChatUIComp, and closeChat
 * and the IM-mode meeting upgrades remove it. Registered ChatModelListeners, such as ChatPanel,
 * are told after a switch so they can rebuild their view.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.conf.ConfModel;
import com.pelrara.sametime.chatui.conf.ConfModelImpl;
import com.pelrara.sametime.chatui.conf.ConfModelListener;
import com.pelrara.sametime.chatui.conf.PlacesModelImpl;
import com.pelrara.sametime.chatui.im.ImModel;
import com.pelrara.sametime.chatui.im.ImModelAdapter;
import com.pelrara.sametime.chatui.im.ImModelImpl;
import com.pelrara.sametime.chatui.im.ImModelListener;
import com.pelrara.sametime.chatui.invitation.Invitation;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.places.Place;

import java.util.Enumeration;
import java.util.Vector;

public class ChatModel implements ImModel, ConfModel
   {
   /**
    * Looked up from the session by component name. It keeps the model registry
    * (addModel/removeModel) and supplies the audio, video and meeting settings used in IM mode.
    */
   private ChatUIComp        m_ChatUIComp;
   /**
    * Set only by the IM constructor and cleared by both switchToConference methods. Most methods
    * test it for null to decide whether to forward to the IM backend or the conference backend.
    */
   private ImModelImpl       m_ImModel = null;
   private ConfModel         m_confModel = null;
   private boolean           m_isInConfMode = false;
   private ImModelListenerImp m_imModelListener;
   /**
    * ChatModelListeners that are notified, in the order they were added, when this model switches
    * to conference or to meeting.
    */
   private Vector            m_Listeners     = new Vector();
   private boolean m_watsonServer; // detect if we should use PlacesModelImpl or ConfModelImpl
   
   /**
    * Reuses whatever ChatUIComp.getImModel returns for the partner's id, and only builds a new
    * model (which registers itself in its constructor) when that lookup is null.
    */
   protected static ChatModel getImModel(STSession session, STUser partner, Im im, boolean fOpenedByUs)
      {
      ChatModel model = ((ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp")).getImModel(partner.getId());
      if (model == null)
         model = new ChatModel(session, partner, im, fOpenedByUs);
      return model;
      }

   protected ChatModel(STSession session, String originatorName, EncLevel encLevel, STUser[] invitees, String subject)
      {
      m_isInConfMode = true;
      // The server-version check picks the conference backend: PlacesModelImpl when isWatsonServer
      // is true, otherwise ConfModelImpl.
      m_watsonServer = isWatsonServer(session);
      if( m_watsonServer )
         m_confModel = new PlacesModelImpl(session, originatorName, encLevel, invitees, subject);
      else
         m_confModel = new ConfModelImpl(session, originatorName, encLevel, invitees, subject);

      m_ChatUIComp = (ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      m_ChatUIComp.addModel(this);
      }

   public ChatModel(STSession session, Invitation invitation)
      {
      m_isInConfMode = true;
      
      m_watsonServer = isWatsonServer(session);
      // invitation type 2 is a places invitation
      boolean isPlace = (invitation.getType() == 2);
      if( isPlace )
         m_confModel = new PlacesModelImpl(session, invitation);
      else
         m_confModel = new ConfModelImpl(session, invitation.getMeetingInfo(), true);
      
      m_ChatUIComp = (ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      m_ChatUIComp.addModel(this);
      }
   
   private ChatModel(STSession session, STUser partner, Im im, boolean fOpenedByUs)
      {
      m_ChatUIComp = (ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      m_watsonServer = isWatsonServer(session);
      m_isInConfMode = false;
      
      // The IM backend receives ChatUIComp's current save-transcript mode when it is created.
      m_ImModel = new ImModelImpl(session, partner, im, fOpenedByUs, m_ChatUIComp.getSaveTranscriptMode());
      m_imModelListener = new ImModelListenerImp();
      m_ImModel.addImModelListener(m_imModelListener);
      m_ChatUIComp.addModel(this);
      // init runs last, after the failure listener is attached and the model is registered, so a
      // sendFailed reported once init runs already reaches ImModelListenerImp.
      m_ImModel.init();
      }
   
   public void addChatModelListener(ChatModelListener listener)
      {
      m_Listeners.addElement(listener);
      }

   public void removeChatModelListener(ChatModelListener listener)
      {
      m_Listeners.removeElement(listener);
      }

   public void switchToConference(STSession session, String originatorName, EncLevel encLevel, STUser[] invitees, String subject)
      {
      // Precondition: only an IM-mode model may switch, because the steps below read m_ImModel and
      // would fail on null.
      Debug.stAssert(!m_isInConfMode);
      m_ChatUIComp.modelSwitchedToConference(ChatModel.this, originatorName);
      
      // The OM flag, the transcript and the partner are read before the IM model is closed and
      // dropped, because none of them can be reached after m_ImModel is set to null.
      boolean isOmActive = m_ImModel.isOmActive();
      ChatMessage[] chatTranscript = m_ImModel.getChatTranscript();
      m_ImModel.closeChat(false, false);
      STUser partner = m_ImModel.getPartner();
      // The partner is taken out of the invitee list because the partner is invited separately
      // below, either automatically or by an explicit invitation.
      invitees = removeFromUserList(partner, invitees);
      m_ImModel.removeImModelListener(m_imModelListener);
      m_ImModel = null;
      m_isInConfMode = true;
      
      if( m_watsonServer )
         m_confModel = new PlacesModelImpl(session, originatorName, encLevel, invitees, subject);
      else
         m_confModel = new ConfModelImpl(session, originatorName, encLevel, invitees, subject);

      m_confModel.addToTranscript(chatTranscript);
      // When OM is active the partner is auto-invited. Otherwise the partner gets a normal
      // invitation, carrying the same subject, as a one-element array.
      if( isOmActive )
         m_confModel.autoInviteToConference(partner);
      else
         {
         STUser[] temp = {partner}; m_confModel.inviteToConference(temp, subject);
         }
      // Listeners are told only after m_confModel is ready, because ChatPanel responds by building
      // a ConfPanel on this model.
      notifySwitchToConference();
      }

   public void switchToConference(STSession session, MeetingInfo meetingInfo, boolean isAutoInvite)
      {
      // Same precondition as above. Here the partner is not re-invited, and the backend is chosen
      // by isAutoInvite instead of by the server version.
      Debug.stAssert(!m_isInConfMode);
      m_ChatUIComp.modelSwitchedToConference(ChatModel.this, meetingInfo.getName());
      
      ChatMessage[] chatTranscript = m_ImModel.getChatTranscript();
      m_ImModel.closeChat(false, false);
      m_ImModel.removeImModelListener(m_imModelListener);
      m_ImModel = null;
      m_isInConfMode = true;
      
      if( isAutoInvite )
         m_confModel = new PlacesModelImpl(session, meetingInfo);
      else
         m_confModel = new ConfModelImpl(session, meetingInfo);
      m_confModel.addToTranscript(chatTranscript);
      notifySwitchToConference();
      }

   // upgrade to meeting
   public void upgradeToMeeting(java.util.Vector addlusers, boolean useOwnTranscript) 
      {
      // In IM mode the IM backend performs the upgrade, and then this model is unregistered and
      // the IM chat is closed. In conference mode the call is only forwarded.
      if (m_ImModel != null) 
         {
         m_ImModel.upgradeToMeeting(addlusers, useOwnTranscript);
         m_ChatUIComp.removeModel(ChatModel.this);
         m_ImModel.closeChat(false, true);
         }
      else // in conf mode
         m_confModel.upgradeToMeeting(addlusers, useOwnTranscript);
      }

   public void upgradeToMeeting(MeetingInfo meetingInfo) 
      {
         // notify listeners of the switch to meeting
         notifySwitchToMeeting(meetingInfo);

         if (m_ImModel != null) 
            {
            // open Meeting.
            // pass this im chat history data into the meeting
            new MeetingHandler(meetingInfo, getSession(), m_ImModel.getChatTranscript());
            m_ChatUIComp.removeModel(ChatModel.this);
            m_ImModel.closeChat(false, true);
            }
      }

   public boolean isPartnerId(STId id)
      {
      if (m_ImModel != null)
         {
         STUser partner = m_ImModel.getPartner();
         // Matches only in IM mode, and only when the partner is an STUserInstance whose login id
         // equals the given id; a plain STUser partner never matches.
         if (partner instanceof STUserInstance && ((STUserInstance)partner).getLoginId().equals(id))
            return true;
         }
      return false;
      }

   public boolean isInConfMode()
      {
      return m_isInConfMode;
      }
      
   public boolean isPlacesModel()
   {
   if( null != m_confModel && m_confModel instanceof PlacesModelImpl )
       return true;
   else
       return false;
   }
   
   // ----------------------------------------
   // Begin implementation of ImModel 
   // ----------------------------------------

   public void addImModelListener(ImModelListener listener)
      {
      // In conference mode IM listeners are ignored. Listeners already added to the IM backend are
      // not moved across by switchToConference.
      if (m_ImModel != null){
         m_ImModel.addImModelListener(listener);
      }
      }

   public void removeImModelListener(ImModelListener listener)
      {
      if (m_ImModel != null){
         m_ImModel.removeImModelListener(listener);
      }
      }

   public void sendMessage(String message)
      {
      // In IM mode this goes to the IM backend, otherwise to the conference backend; the same
      // pattern repeats in the methods below.
      if (m_ImModel != null)
         m_ImModel.sendMessage(message);
      else
         m_confModel.sendMessage(message);
      }

   public void sendResponseStarted()
      {
      if (m_ImModel != null)
         m_ImModel.sendResponseStarted();
      else
         m_confModel.sendResponseStarted();
      }

   public void sendResponseCleared()
      {
      if (m_ImModel != null)
         m_ImModel.sendResponseCleared();
      else
         m_confModel.sendResponseCleared();
      }

   public void closeChat()
      {
      // The model is removed from ChatUIComp's registry before the backend closes, in both modes.
      m_ChatUIComp.removeModel(ChatModel.this);
   
      if (m_ImModel != null){
         m_ImModel.closeChat();
      }
      else{
         m_confModel.closeChat();
      }
      }

   public ChatMessage[] getChatTranscript()
      {
      if (m_ImModel != null)
         return m_ImModel.getChatTranscript();
      else
         return m_confModel.getChatTranscript();
      }

   // ---------------------------------------------------------------
   // Begin implementation of ConfModel 
   // ---------------------------------------------------------------

   public void addToTranscript(ChatMessage[] chatMessages)
      {
      // Valid only in conference mode. In IM mode it raises Debug.stAssert(false) and does not
      // forward the messages.
      if (m_ImModel != null)
         Debug.stAssert(false);
      else
         m_confModel.addToTranscript(chatMessages);
      }

   public void addConfModelListener(ConfModelListener listener)
      {
      // The conference-only operations below do nothing, or return null, while in IM mode.
      if (m_confModel != null) {
         m_confModel.addConfModelListener(listener);
      }
      }

   public void removeConfModelListener(ConfModelListener listener)
      {
      if (m_confModel != null) {
         m_confModel.removeConfModelListener(listener);
      }
      }

   public void autoInviteToConference(STUser partner)
      {
      if (m_confModel != null) {
         m_confModel.autoInviteToConference(partner);
      }
      }

   public void inviteToConference(STUser[] invitees, String subject)
      {
      if (m_confModel != null) {
         m_confModel.inviteToConference(invitees, subject);
      }
      }
   
   public MeetingInfo getConfInfo()
      {
      if (m_confModel != null) {
         return m_confModel.getConfInfo();
      }
      else{
         return null;
      }
      }

   public Place getPlace()
      {
      if (m_confModel != null) {
         return m_confModel.getPlace();
      }
      else{
         return null;
      }
      }

   public STSession getSession()
      {
      if (m_ImModel != null)
         return m_ImModel.getSession();
      else
         return m_confModel.getSession();
      }

   /**
    * The partner-related getters return null or false in conference mode, since only the IM
    * backend has a single partner.
    */
   public STUser getPartner()
      {
      if (m_ImModel != null){
         return m_ImModel.getPartner(); 
      }
      else{
         return null;
      }
      }   
   public String getPartnerName()
      {
      if (m_ImModel != null)
         return m_ImModel.getPartnerName(); 
      return null;
      }   
   public STUser[] getPeople()
      {
      // Returns null in IM mode, so callers must check before iterating.
      return (m_confModel != null) ? m_confModel.getPeople() : null;
      }

   public boolean isEncrypted()
      {
      if (m_ImModel != null){
         return m_ImModel.isEncrypted(); 
      }
      else{
         return m_confModel.isEncrypted(); 
      }
      }
   public boolean isAudioEnabled()
      {
      // In IM mode audio, bridge, video and meeting availability come from ChatUIComp's settings;
      // in conference mode the conference model answers.
      if (m_ImModel != null){
         return m_ChatUIComp.isAudioEnabled();
      }
      else{
         return m_confModel.isAudioEnabled();
      }
      }
   public boolean isAudioBridgeEnabled()
      {
      if (m_ImModel != null){
         return m_ChatUIComp.isAudioBridgeEnabled();
      }
      else{
         return m_confModel.isAudioBridgeEnabled();
      }
      }
   public boolean isVideoEnabled()
      {
      if (m_ImModel != null){
         return m_ChatUIComp.isVideoEnabled();
      }
      else{
         return m_confModel.isVideoEnabled();
      }
      }
   public boolean isMeetingEnabled()
      {
      // The Mac OS X flag disables meetings in both modes, before either backend is asked.
      if ( StaticProps.m_bMacOSX )
         return false;
      if (m_ImModel != null){
         return m_ChatUIComp.isMeetingEnabled();
      }
      else{
         return m_confModel.isMeetingEnabled();
      }
      }
   public STUserStatus getPartnerStatus()
      {
      if (m_ImModel != null){
         return m_ImModel.getPartnerStatus();
      }
      else
         return null;
      }
   public boolean isOmActive()
      {
      if (m_ImModel != null){
         return m_ImModel.isOmActive();
      }
         else 
            return false;
      }
   public boolean isViewEnabled()
   {
      if (m_ImModel != null){
         return m_ImModel.isViewEnabled();
      }
      else{
         return m_confModel.isViewEnabled(); 
      }
   }

   public void requestShowView(boolean show)
   {
      if (m_ImModel != null){
         m_ImModel.requestShowView(show);
      }
      else{
         m_confModel.requestShowView(show); 
      }
   }
   
   // bring the chat window to front
   public void requestToFront()
   {
      if (m_ImModel != null){
         m_ImModel.requestToFront();
      }
      else{
         m_confModel.requestToFront();
      }
   }

   public void acceptInvitation()
      {
      if (m_confModel != null) {
         m_confModel.acceptInvitation();
      }
      }
   public void declineInvitation()
      {
      if (m_confModel != null) {
         m_confModel.declineInvitation();
      }
      }

   //utility methods
   private void notifySwitchToConference() {
      // Walks the listener Vector through an Enumeration; notifySwitchToMeeting below does the
      // same.
      Enumeration e;
      for (e = m_Listeners.elements(); e.hasMoreElements();){
         ((ChatModelListener)e.nextElement()).switchToConference();
      }
   }

   private void notifySwitchToMeeting(MeetingInfo meetingInfo) {
      Enumeration e;
      for (e = m_Listeners.elements(); e.hasMoreElements();){
         ((ChatModelListener)e.nextElement()).switchToMeeting(meetingInfo);
      }
   }

   /**
    * Returns a copy with only the first entry equal to partner removed. For example, [A, P, B]
    * with partner P gives i = 1 and the result [A, B].
    */
   private STUser[] removeFromUserList(STUser partner, STUser[] invitees)
   {
      int i;
      for (i=0; i<invitees.length; i++) {
         if (partner.equals(invitees[i])) {
            break;
         }
      }
      
      // If the loop ran off the end, no entry matched, and the original array is returned
      // unchanged rather than copied.
      if (i == invitees.length) {
         // partner was not part of invitees
         return invitees;
      }
      
      // The new array is exactly one shorter, and k fills it in order while skipping index i.
      STUser[] newInvitees = new STUser[invitees.length-1];
      int k=0;
      for (int j=0; j<invitees.length; j++) {
         if (j != i) {
            newInvitees[k++] = invitees[j];
         }
      }
      return newInvitees;
   }
   
   public boolean isWatsonServer(STSession session ) 
   {
      CommunityService comp =(CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
      // The login's server version packs the major number in the high 16 bits and the minor number
      // in the low 16 bits.
      int serverVersion = comp.getLogin().getServerVersion();
       
      short majorVersion = (short)(serverVersion >> 16);
      short minorVersion = (short)(serverVersion & 0x0000FFFF);
       // For example, (30 << 16) | 25 gives major 30 and minor 25, so the result is true. (30 <<
       // 16) | 24 gives false, and any major value above 30 gives true.
       if ( ( majorVersion > 30) ||  ( majorVersion == 30 && minorVersion >= 25 ) )
           return true;
       else
           return false;
   }
   
   /**
    * Attached only to the IM backend by the IM constructor, and detached by switchToConference.
    */
   class ImModelListenerImp extends ImModelAdapter
      {
      public void sendFailed(int reason)
         {
         // Every failure reason other than this single code closes the chat through
         // ChatModel.closeChat, which also unregisters the model.
         if (reason != -2147483642 )
            {
            ChatModel.this.closeChat();
            }
         }
      }
   }
