/*
 * Sends login-attribute publish and remove requests to the server over a channel opened on demand,
 * and reports each server response as a LoginAttributeEvent. processSTEvent passes each
 * LoginAttributeMessage to publish or remove; if the channel is not open, the message is queued
 * and openChannel is called, and channelOpened later submits everything queued. Each submitted
 * request raises m_waitingResponseCount and each response lowers it; when the count reaches zero
 * the channel is closed, or a reopen is started if more requests were queued meanwhile. Queue
 * changes and count updates are made under the component's own lock, and channel callbacks share
 * the open flags with callers.
 */
package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

class LoginAttributeImpl extends STCompImpl {

   /**
    * Each response type is its send type with the high bit set; for example, publish 0x0 is
    * answered by 0x8000 and remove 0x1 by 0x8001.
    */
   static final short CHAN_PUBLISH_SEND = (short)0x0;
   static final short CHAN_PUBLISH_RESPONSE = (short)0x8000;
   static final short CHAN_REMOVE_SEND = (short)0x1;
   static final short CHAN_REMOVE_RESPONSE = (short)0x8001;
   /**
    * Passed as the reason when this component closes the channel, so channelClosed can tell that
    * close from others and skip the failure event.
    */
   final int CHAN_NORMAL_CLOSE = 0x8492D;

   private STSession m_session = null;
   private CommunityService m_comm;
   private ChannelService m_channelService;
   private Channel m_channel = null;
   /**
    * True from channelOpened until a close or open failure; while true, requests are submitted
    * directly instead of queued.
    */
   private boolean m_channelOpen = false;
   /**
    * True from the call to open() until the channel opens, fails or closes; it stops openChannel
    * from issuing a second open.
    */
   private boolean m_channelOpenRequested;
   /**
    * Messages waiting for an open channel; channelOpened submits them in insertion order, then
    * clears the list.
    */
   private ArrayList m_requestQueue = new ArrayList(); //LoginAttributeMessage has been buffered
   /**
    * Requests sent without a response yet; returning to zero triggers the close or reflush in
    * updateWaitingResponseCount.
    */
   private int m_waitingResponseCount = 0; //requests sent but waiting for response
   private boolean m_verbose = false;
   private ChannelListenerHandler m_channelListenerHandler;
   private LoginListenerHandler m_loginListenerHandler;
   private ServiceListenerHandler m_serviceListenerHandler;

   // logging stuff
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.loginattribute");
   /**
    * A separate logger that, at FINE, records each attribute id and value as it is sent.
    */
   private Logger m_caps_logger = Logger.getLogger("com.pelrara.sametime.loginattribute.caps");

   LoginAttributeImpl(STSession session) throws DuplicateObjectException{
      super("com.pelrara.sametime.loginattribute.LoginAttributeComp", session);

      msg("Constructor");
      m_session = session;
 
      m_comm = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
      if ( null != m_comm ) {
         m_comm.addServiceListener(
            m_serviceListenerHandler = new ServiceListenerHandler() );
         m_comm.addLoginListener(
            m_loginListenerHandler = new LoginListenerHandler() );
      }
      else {
         // The assertion records the missing service; componentLoaded can attach one later.
         Debug.stAssert(m_comm != null );
      }
   }
   
   private void msg(String s) {
      // Verbose printing replaces logging rather than adding to it, since the logger is checked
      // only in the else branch.
      if (m_verbose)
         System.out.println("LoginAttributeImpl: "+s);
      else if (m_logger.isLoggable(Level.FINER)) {
         m_logger.logp( Level.FINER, getClass().getName(), "msg", "LoginAttributeImpl: "+s );
      }
   }

   
   protected void processSTEvent(STEvent event) {
      if ( event instanceof LoginAttributeImplEvent ) {
         LoginAttributeImplEvent mce = (LoginAttributeImplEvent)event;
         // Id 0 publishes and id 1 removes an attribute; any other id is dropped.
         switch (mce.getId()) {
         case 0:
            msg("processSTEvent: PUBLISH");
            publishLoginAttribute(mce.getLAM());
            break;
         case 1:
            msg("processSTEvent: REMOVE");
            removeLoginAttribute(mce.getLAM());
            break;
         }
      }
      else {
         super.processSTEvent(event);
      }
   }
   

   //----------------------------------------------------------
   // section: Message.
   // Request and response handler
   //----------------------------------------------------------

   private synchronized void openChannel() {
      // An open already in flight is not repeated; the queued messages are sent when it completes.
      if (m_channelOpenRequested) {
         msg("openChannel already in progress ignoring");
         return;
      }
      msg("openChannel() channelService= "+m_channelService);
      // The channel service and channel are built on the first call only; later calls reuse the
      // same channel and just reopen it.
      if (m_channelService == null) {
          m_channelService = (ChannelService)m_session.getCompApi( "com.pelrara.sametime.community.STBase");
         // The value 66 used here is the same service type sensed in loggedIn and matched in
         // serviceAvailable.
         m_channel = m_channelService.createChannel(
            66, 
            66, 
            0, //no special qualities
            EncLevel.ENC_LEVEL_ALL, 
            null, 
            null);
      
         m_channel.addChannelListener(
            m_channelListenerHandler = new ChannelListenerHandler() );
      }
      // Only a closed channel is opened; if it is already open, nothing happens here beyond the
      // log line.
      if ( m_channel != null && !m_channel.isOpen() ) { 
         m_channel.open();
         m_channelOpenRequested = true;
      }
      else {
         msg("Got straggler capability request");
      }
   }

   private void queueRequest(LoginAttributeMessage lam) {
      msg("queueRequest(LoginAttributeMessage lam)");
      synchronized (this) {
          // The add is locked, and the flush runs after the lock is released; flushRequestQueue
          // takes the same lock itself.
          m_requestQueue.add(lam);
      }
      flushRequestQueue();
   }
   
   private synchronized void flushRequestQueue() {
      // With an empty queue no channel is opened.
      if (m_requestQueue.size() > 0) {
         openChannel();
      }
   }

   private synchronized void updateWaitingResponseCount(int delta) {
      // Example: two submits raise the count to 2, and after both responses it is 0, so the
      // channel closes unless new requests were queued in between.
      m_waitingResponseCount += delta;
      if (m_waitingResponseCount == 0) {
         if (m_requestQueue.size() > 0) {
            flushRequestQueue();            
         }
         else {
            // Closing with CHAN_NORMAL_CLOSE lets channelClosed skip the failure event, and
            // resetting both flags makes the next request queue and reopen.
            m_channel.close(CHAN_NORMAL_CLOSE,null);
            m_channelOpen = false;
            m_channelOpenRequested = false;
         }
      }
   }
   
   private void submitRequest(LoginAttributeMessage lam) {

      msg("submitRequest() msgType: "+lam.getMsgType()+" RequestId: "+lam.getRequestId());
      try {
         // The message is serialized first; only if that succeeds is it sent and counted.
         NdrOutputStream ndr = new NdrOutputStream();
         lam.dump(ndr);
         if(m_caps_logger.isLoggable(Level.FINE)){
           // The value bytes are turned into a String in the platform default charset only for
           // this log line.
           if(null != lam.getValue()){
             m_caps_logger.fine("Sending login attribute to server ["+lam.getAttributeId()+"]"
           		                 +" with value ["+ (new String(lam.getValue()))+"]");
           }else{
             m_caps_logger.fine("Sending login attribute to server ["+lam.getAttributeId()+"]"
           		                 +" with value [null]");
           }
         }
         m_channel.sendMsg(lam.getMsgType(), ndr.toByteArray(), false);
         updateWaitingResponseCount(1);
      }
      catch (IOException ioe) {
         // A serialization failure is logged as a warning, and the request is dropped with no
         // event.
         m_logger.logp(Level.WARNING, "LoginAttributeImpl", "submitRequest", "LoginAttributeImpl.submitRequest failed.", ioe);
      }
   }
 
   private void handleServerResponse(ChannelEvent event) {
      msg("handleResponse(ChannelEvent event)");
      NdrInputStream ins = new NdrInputStream(event.getData());
      // The response is decoded with its message type, which selects the event type below.
      LoginAttributeMessage lam = new LoginAttributeMessage(event.getMessageType(), ins);
      
      int type=0;
      // Publish responses map to event type 0 and remove responses to 1; channelMsgReceived routes
      // only these two types here.
      switch (lam.getMsgType()) {
      case CHAN_PUBLISH_RESPONSE:
         type = 0;
         break;
      case CHAN_REMOVE_RESPONSE:
         type = 1;
         break;
      }
      // The request id and status let the caller match this result to the request it made.
      sendEvent( new LoginAttributeEvent( this, type, lam.getRequestId(), lam.getStatus()));
      
      // The count is lowered after the event is sent, so a resulting close or reflush follows the
      // notification.
      updateWaitingResponseCount(-1);
   }

   //----------------------------------------------------------
   // section: Public Internal API entry points
   //----------------------------------------------------------

   private void removeLoginAttribute(LoginAttributeMessage lam)
   {
      // Submitted at once on an open channel; otherwise queued until channelOpened drains the
      // queue.
      if (m_channelOpen) {
         submitRequest(lam);
      }
      else {
          queueRequest(lam);
      }
   }

   private void publishLoginAttribute(LoginAttributeMessage lam)
   {
      msg("publishLoginAttribute(LoginAttributeMessage lam)");
      if (m_channelOpen) {
         submitRequest(lam); 
      }
      else {
          queueRequest(lam);
      }
   }

   public void componentLoaded(STCompApi cmp){
      // Attaches only when the constructor found no community service, so handlers are not
      // registered twice.
      if ( m_comm == null && cmp instanceof CommunityService) {
         m_comm = (CommunityService)cmp;
         m_comm.addLoginListener( m_loginListenerHandler = new LoginListenerHandler() );
         m_comm.addServiceListener( m_serviceListenerHandler = new ServiceListenerHandler() );
      }
   }
   
   
   //----------------------------------------------------------
   // section: Event Handlers.
   //----------------------------------------------------------

   private class ServiceListenerHandler implements ServiceListener {

      public void serviceAvailable (ServiceEvent event) {
         // Only service type 66 is reported, as event 50.
         if ( event.getServiceType() == 66 ) {
            msg( "serviceAvailable(ServiceEvent event)" );
            sendEvent( new LoginAttributeEvent( this, 50 ) );
         }
      }
   }

   /**
    * This class handles the state of the login attribute channel
    * and routes server responses to the response handler
    */
   private class ChannelListenerHandler implements ChannelListener {

      public void channelOpened (ChannelEvent event) {
         msg( "channelOpened(ChannelEvent event) queue= "+m_requestQueue.size() );
         // The flags are updated before the queue is drained, so requests arriving afterwards are
         // submitted directly.
         m_channelOpen = true;
         m_channelOpenRequested = false;
         // This locks the outer component, the same lock taken by queueRequest.
         synchronized (LoginAttributeImpl.this) {
             // Each submit raises the waiting count, so the channel stays open until every drained
             // request has been answered.
             for (int i = 0; i < m_requestQueue.size(); i++) {
                 LoginAttributeMessage request = (LoginAttributeMessage)m_requestQueue.get(i);
                 submitRequest(request);
             }
             m_requestQueue.clear();
         }
      }

      public void channelOpenFailed (ChannelEvent event) {
         msg( "channelOpenFailed(ChannelEvent event)" );

         // After a failed open the queue keeps its messages; listeners get event 51 with the
         // reason.
         m_channelOpen = false;
         m_channelOpenRequested = false;

         sendEvent( new LoginAttributeEvent( this, 51 , event.getReason()));
      }

      public void channelClosed (ChannelEvent event) {
         // ignore channels other than our own
         if (event.getSource() != m_channel) {
            return;
         }
         msg( "channelClosed(ChannelEvent event)" );

         m_channelOpen = false;
         m_channelOpenRequested = false;

         // A close this component made with CHAN_NORMAL_CLOSE produces no event; any other reason
         // is reported as event 51.
         if (event.getReason() != CHAN_NORMAL_CLOSE) {
            sendEvent( new LoginAttributeEvent( this, 51 , event.getReason()));
         }
         
         // Requests queued during the close are flushed on the timer's own thread with zero delay,
         // not inside this callback.
         if (m_requestQueue.size() > 0) {
            msg("Found straggler requests after channel closed event.  Scheduling flush job.");   
            Timer timerPop = new Timer();
            TimerTask timerTask = new TimerTask() {
               public void run() {
                  flushRequestQueue();
               }
            };
            timerPop.schedule(timerTask, 0L); //do this once
         }
      }

      public void channelMsgReceived (ChannelEvent event) {
         msg( "ChannelMsgReceived:"+ Integer.toHexString(event.getMessageType()) );
         // Message types other than the two response types are ignored.
         switch ( event.getMessageType() ){
            case CHAN_PUBLISH_RESPONSE:
            case CHAN_REMOVE_RESPONSE:
               handleServerResponse(event);
               break;
         }
      }
   }
   
   private class LoginListenerHandler implements LoginListener {
      public void loggedIn( LoginEvent loginevent ){
         msg("loggedIn(LoginEvent event)");
         // Asks for service type 66; an available service is reported back through
         // serviceAvailable as event 50.
         m_comm.senseService( 66 );
      }

      public void loggedOut( LoginEvent loginevent ) {
         msg("loggedOut(LoginEvent event)");
      }
   }
   
   
   //----------------------------------------------------------
   // section: Bits and pieces
   //----------------------------------------------------------

   protected void start() {
      msg( "start()" );
   }

   
   protected void stop() {
      super.stop();
      msg( "stop()" );
      // Unregisters the handlers held in fields; the channel itself is left in its current state.
      if ( m_channel != null ) { 
         m_channel.removeChannelListener( m_channelListenerHandler );
      }
      if ( m_comm != null ) {
         m_comm.removeServiceListener( m_serviceListenerHandler );
         m_comm.removeLoginListener( m_loginListenerHandler );
      }
   }
}
