package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.connection.Connection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This component provides the base functionality which is needed to establish a connection
 * with the Sametime community server.
 */
public class STBase extends STComp implements OneTimeMsgService, ChannelService, CommunityService {
   /**
    * All work against the server is delegated to this object; the public requests reach it only as
    * events sent through the session dispatcher.
    */
   private STBaseImpl impl;
   private Login login;
   /**
    * Every listener vector is copy-on-write: add and remove build a new vector under the lock, so
    * dispatch loops can enumerate the old one without locking, and a listener that unregisters
    * itself during a callback does not disturb the loop.
    */
   private Vector channelServiceListeners;
   private Vector serviceListeners;
   private Vector adminMsgListeners;
   private Vector otmServiceListeners;
   private Vector loginListeners;
   /**
    * Maps the Integer channel uniquifier to its Channel. It is filled by dispatchChannelEvent and
    * notifyChannelCreated and emptied by removeChannel, including on logout.
    */
   private Hashtable channels ;

   /**
    * Gets the type of the login.
    *
    * @return	the login type
    */
   public short getLoginType() {
      return impl.getLoginType();
   }

   /**
    * Creates a channel for an incoming channel request and notifies the registered
    * <code>ChannelServiceListener</code>s. The channel is closed if it is still
    * unhandled after the listeners were notified.
    *
    * @param evt A ChannelEvent.
    */
   protected void dispatchChannelEvent(ChannelEvent evt) {
      Channel ch = new Channel(this, evt);
      evt.setSTBase(this);
      evt.setChannel(ch);
      // The channel is registered before the listeners run, so a listener that answers at once can
      // find it by its uniquifier.
      channels.put(evt.getUniquifier(), ch);
      Enumeration enumeration = channelServiceListeners.elements();
      while(enumeration.hasMoreElements()) {
         ChannelServiceListener es = (ChannelServiceListener)enumeration.nextElement();
         es.channelReceived(evt);
      }

      // If no listener took up the request, it is closed with reason 0 so the requester is not
      // left waiting.
      if (ch.isUnhandled()) {
         ch.close(0, null);
      }
   }

   /**
    * This message is sent to all the registered <code>ServiceListener</code>s to notify
    * them that this server supports a particular service (as specified by
    * ServiceEvent.getServiceType()).
    * These messages are sent in response to a senseService(int).
    *
    * @param event	notification message
    */
   protected void dispatchServiceEvent(ServiceEvent event) {
      Enumeration enumeration = serviceListeners.elements();
      while(enumeration.hasMoreElements()) {
         ServiceListener serviceListener = (ServiceListener)enumeration.nextElement();
         // Only SERVICE_SENSED is delivered. Events with any other id pass through without being
         // consumed.
         switch(event.getId()) {
            case ServiceEvent.SERVICE_SENSED:
               event.setSTBase(this);
               serviceListener.serviceAvailable(event);
               // The event is marked consumed once per listener, so it stays unconsumed only when
               // no listener is registered.
               event.setConsumed(true);
         }
      }
   }

   /**
    * Notifies the registered <code>AdminMsgListener</code>s of an admin message.
    *
    * @param event An AdminMsgEvent.
    */
   protected void dispatchAdminMsgEvent(AdminMsgEvent event) {
      Enumeration enumeration = adminMsgListeners.elements();
      while(enumeration.hasMoreElements()) {
         AdminMsgListener adminListener = (AdminMsgListener)enumeration.nextElement();
         switch(event.getId()) {
            // Only this id is delivered to admin listeners; it matches the id the implementation
            // uses in onAdminMsg.
            case -2147483647:
               event.setSTBase(this);
               adminListener.adminMsgReceived(event);
               event.setConsumed(true);
         }
      }
   }

   /**
    * This message allows an application to deny a received OTM.
    *
    * @param reqId The Request Id.
    * @param party This is the userId or the community.
    * @param reason This is the reason code for denial.
    */
   public void denyOTM(int reqId, STId party, int reason) {
      // Id 2 is the deny request that STBaseImpl.handleOTM turns into a kernel denyOTM call.
      sendEvent((STEvent)(new OTMEvent(this, 2, new Integer(reqId), party, reason)));
   }

   /**
    * @param ch a Channel.
    * @param party The party to open the channel to.
    * @param svcType The serviceType.
    * @param prType The payload type.
    * @param prVersion The version of the payload type.
    * @param encLevel The encryption level.
    * @param openData byte[] controller data.
    * @param reqId The Request Id.
    */
   protected void notifyChannelCreated(Channel ch, STId party, int svcType, int prType, int prVersion, EncLevel encLevel, byte[] openData, int reqId) {
      // The channel is stored before the open request is sent, so the later "created" or "closed"
      // answer for this uniquifier finds it in the table.
      channels.put(ch.getUniquifier(), ch);
      // Id 1 is handled as openChannel by STBaseImpl.handleChannel.
      sendEvent((STEvent)(new ChannelEvent(this, 1, ch.getUniquifier(), party, svcType, prType, prVersion, encLevel, openData, reqId)));
   }

   /**
    * Creates a new Channel to the given party.
    *
    * @param svcType The serviceType.
    * @param prType The payload type.
    * @param prVersion This is the version.
    * @param encLevel The encryption level.
    * @param openData byte[] controller data.
    * @param party The party to open the channel to.
    * @return Channel        the channel created
    */
   public Channel createChannel(int svcType, int prType, int prVersion, EncLevel encLevel, byte[] openData, STId party) {
      // The channel is not added to the table here. That happens in notifyChannelCreated.
      return new Channel(this, svcType, prType, prVersion, encLevel, openData, party);
   }

   /**
    * This is the main STEvent dispatching method.
    * 
    * @param event The event to dispatch.
    */
   protected void processSTEvent(STEvent event) {
      if (event instanceof ChannelEvent) {
         processChannelEvent((ChannelEvent)event);
      } else if (event instanceof LoginEvent) {
         dispatchLoginEvent((LoginEvent)event);
      } else if (event instanceof OTMEvent) {
         dispatchOTMEvent((OTMEvent)event);
      } else if (event instanceof AdminMsgEvent) {
         dispatchAdminMsgEvent((AdminMsgEvent)event);
      } else if (event instanceof ServiceEvent) {
         dispatchServiceEvent((ServiceEvent)event);
      } else if (event instanceof MyStatusEvent) {
         // These status, privacy and name events assume a Login exists. Login is null before the
         // first login and again after logout.
         login.processMyStatusEvent((MyStatusEvent)event);
      } else if (event instanceof MyPrivacyEvent) {
         login.processMyPrivacyEvent((MyPrivacyEvent)event);
      } else if (event instanceof MyNameEvent) {
         login.processMyNameEvent((MyNameEvent)event);
      } else {
         super.processSTEvent(event);
      }
   }

   /**
    * This sets the rate at which keep alives are sent to the server.
    *
    * @param period 	the keep alive period.
    */
   public void setKeepAliveRate(long period) {
      impl.setKeepAliveRate(period);
   }

   /**
    * This message allows an application to sense for a servers support for a
    * particular registered service.
    * The result of calling this function will be a ServiceListener.serviceAvailable()
    * message for each sensed service.
    *
    * @param svcType This is the service to sense for.
    */
   public void senseService(int svcType) {
      // Id 1 is the sense request. The reply comes back as SERVICE_SENSED through
      // dispatchServiceEvent, once for each sensed service.
      sendEvent((STEvent)(new ServiceEvent(this, 1, svcType)));
   }

   /**
    * Log in anonymously to the specified community.
    *
    * @param community the community (as a string).
    * @param initialName the intial name.
    */
   public void loginAsAnon(String community, String initialName) {
      // Id 2 is anonymous login in STBaseImpl.handleLogin. Ids 0, 1 and 3 are password, token and
      // logout.
      sendEvent((STEvent)(new LoginEvent(this, 2, community, initialName)));
   }

   /**
    * Removes a previously registered ChannelServiceListener.
    *
    * @param listener ChannelService listener to remove
    */
   public synchronized void removeChannelServiceListener(ChannelServiceListener listener) {
      Vector vector = (Vector)channelServiceListeners.clone();
      vector.removeElement(listener);
      channelServiceListeners = vector;
   }

   /**
    * Removes a previously registered AdminMsgListener.
    *
    * @param listener AdminMsg listener to remove
    */
   public synchronized void removeAdminMsgListener(AdminMsgListener listener) {
      Vector vector = (Vector)adminMsgListeners.clone();
      vector.removeElement(listener);
      adminMsgListeners = vector;
   }

   /**
    * Removes a previously registered ServiceListener.
    *
    * @param listener Service listener to remove
    */
   public synchronized void removeServiceListener(ServiceListener listener){
      Vector vector = (Vector)serviceListeners.clone();
      vector.removeElement(listener);
      serviceListeners = vector;
   }
   
   /**
    * Log in by password to the specified community.
    *
    * @param community the community (as a string).
    * @param initialName the intial name.
    * @param password The password.
    */
   public void loginByPassword(String community, String initialName, String password) {
      // The password travels inside the event as its credentials field.
      sendEvent((STEvent)(new LoginEvent(this, 0, community, initialName, password)));
   }
   
   /**
    * This function indicates as to whether the user is logged in or not.
    *
    * @return true if user is already logged in.
    */
   public boolean isLoggedIn() {
      return impl.isLoggedIn();
   }
   
   /**
    * @param ch a Channel.
    * @param svcType The serviceType.
    * @param prType The payload type.
    * @param prVersion The version of the payload type.
    * @param encLevel The encryption level.
    * @param openedData byte[] controller data.
    * @param userInstance the userInstance.
    */
   protected void notifyChannelAccepted(Channel ch, int svcType, int prType, int prVersion, EncLevel encLevel, byte[] openedData, STUserInstance userInstance) {
      // Id 4 is handled as acceptChannel by the implementation.
      sendEvent((STEvent)(new ChannelEvent(this, 4, ch.getUniquifier(), svcType, prType, prVersion, encLevel, openedData, userInstance)));
   }

   /**
    * Removes the channel of the event and notifies it that it was closed.
    *
    * @param evt A ChannelEvent.
    */
   protected void removeChannel(ChannelEvent evt) {
      // Uniquifier 0 is ignored, so it never looks up or removes a channel.
      if (evt.getUniquifier().intValue() == 0) {
         return;
      } else {
         Channel ch = (Channel)channels.remove(evt.getUniquifier());
         // A close for a uniquifier that is not in the table fails this assertion.
         Debug.assert_(ch != null);
         ch.handleClosed(evt);
         return;
      }
   }

   /**
    * Adds a LoginListener callback object for listening to login events.
    * A login listener is used for being notified of a login or logout of the server.
    *
    * @param listener login listener to add
    */
   public synchronized void addLoginListener(LoginListener listener) {
      Vector vector = (Vector)loginListeners.clone();
      vector.addElement(listener);
      loginListeners = vector;
   }

   /**
    * Passes a channel message to its channel.
    *
    * @param evt A ChannelEvent.
    */
   protected void routeChannelEvent(ChannelEvent evt) {
      Channel ch = (Channel)channels.get(evt.getUniquifier());
      // A message for an unknown channel fails this assertion before anything is dispatched.
      Debug.assert_(ch != null);
      ch.handleMessage(evt);
      return;
   }

   /**
    * @param event This is the event coming off the wire to be dispatched.
    */
   protected void dispatchOTMEvent(OTMEvent event) {
      Enumeration enumeration = otmServiceListeners.elements();
      while(enumeration.hasMoreElements()) {
         OTMServiceListener otmListener = (OTMServiceListener)enumeration.nextElement();
         switch(event.getId()) {
            // This id is an incoming OTM. The next case is a denial of an OTM this client sent.
            case -2147483647:
               event.setSTBase(this);
               otmListener.otmRecieved(event);
               event.setConsumed(true);
               break;
            case -2147483646:
               event.setSTBase(this);
               otmListener.sendOTMDenied(event);
               event.setConsumed(true);
         }
      }
   }

   /**
    * Dispatches login and logout notifications to the registered
    * <code>LoginListener</code>s.
    *
    * @param evt A LoginEvent.
    */
   protected void dispatchLoginEvent(LoginEvent evt) {
      // A LoginEvent that carries one of the request ids (0 to 3) is not handled here.
      switch(evt.getId()) {
         case -2147483647:
            evt.setSTBase(this);
            handleLoggedIn(evt);
            evt.setConsumed(true);
            break;
         case -2147483646:
            evt.setSTBase(this);
            handleLoggedOut(evt);
            evt.setConsumed(true);
      }
   }

   /**
    * Constructor.
    * 
    * @param session        the current STSession.
    * @exception DuplicateObjectException if the object already exist.
    */
   public STBase(STSession session) throws DuplicateObjectException {
      // The implementation is created after all collections exist, because it registers as a
      // dispatcher listener and may deliver events at once. The component is registered with the
      // session last.
      super("STBase", session);
      channels = new Hashtable();
      loginListeners = new Vector();
      otmServiceListeners = new Vector();
      adminMsgListeners = new Vector();
      serviceListeners = new Vector();
      channelServiceListeners = new Vector();
      impl = null;
      impl = new STBaseImpl(session);
      getSession().registerComponent(getName(), this);
   }

   /**
    * This message is used to send an OTM.
    *
    * @param reqId user defined request ID.
    * @param party This is the party:  userId or community.
    * @param svcType This is the service type.
    * @param prType This is the Payload type.
    * @param prVersion This is the payload version.
    * @param msgType This is the application defined message type.
    * @param data The data is the byte array to be sent. Can be null.
    */
   public void sendOTM(int reqId, STId party, int svcType, int prType, int prVersion, short msgType, byte[] data) {
      // The request id is echoed back in a denial, which lets the caller match it.
      sendEvent((STEvent)(new OTMEvent(this, 1, new Integer(reqId), party, svcType, prType, prVersion, msgType, data)));
   }
   
   /**
    * @return the userInstance.
    */
   protected STUserInstance getUserInstance() {
      return impl.getUserInstance();
   }

   /**
    * 
    * @return the Server.
    */
   protected STServer getServer() {
      return impl.getServer();
   }

   /**
    * This message is used to log out of the community.
    */
   public void logout() {
      // Id 3 makes the implementation call the kernel logout.
      sendEvent((STEvent)(new LoginEvent(this, 3)));
   }

   /**
    * Removes a previously registered OTMServiceListener.
    *
    * @param listener OTMService listener to remove
    */
   public synchronized void removeOTMServiceListener(OTMServiceListener listener) {
      Vector vector = (Vector)otmServiceListeners.clone();
      vector.removeElement(listener);
      otmServiceListeners = vector;
   }

   /**
    * Adds a ChannelServiceListener.
    *
    * @param listener ChannelService listener to add
    */
   public synchronized void addChannelServiceListener(ChannelServiceListener listener){
      Vector vector = (Vector)channelServiceListeners.clone();
      vector.addElement(listener);
      channelServiceListeners = vector;
   }

   /**
    * Adds an AdminMsgListener.
    *
    * @param listener AdminMsg listener to add
    */
   public synchronized void addAdminMsgListener(AdminMsgListener listener) {
      Vector vector = (Vector)adminMsgListeners.clone();
      vector.addElement(listener);
      adminMsgListeners = vector;
   }

   /**
    * Adds a ServiceListener.
    *
    * @param listener Service listener to add
    */
   public synchronized void addServiceListener(ServiceListener listener) {
      Vector vector = (Vector)serviceListeners.clone();
      vector.addElement(listener);
      serviceListeners = vector;
   }

   /**
    * @param status The status.
    */
   protected void fireMyStatus(STUserStatus status) {
      // Id 1 is the set request. The implementation answers with an id of -2147483647 carrying the
      // previous status.
      sendEvent(new MyStatusEvent(this, 1, status));
   }

   /**
    * Return this clients status.
    * 
    * @return Client Status. 
    */
   protected STUserStatus getMyStatus() {
      return impl.getMyStatus();
   }

   /**
    * @param list The privacylist.
    * @see com.pelrara.sametime.core.types.STPrivacyList
    */
   protected void firePrivacyList(STPrivacyList list) {
      sendEvent(new MyPrivacyEvent(this, 1, list));
   }

   /**
    * Returns this client's privacy list.
    * 
    * @return Privacy List.
    * @see                com.pelrara.sametime.core.types.STPrivacyList
    */
   protected STPrivacyList getPrivacyList() {
      return impl.getPrivacyList();
   }

   /**
    * Notifies this component that this component is being started.
    */
   protected void start() {
      Debug.println(this + " Started");
   }

   /**
    * @return keepalive period.
    */
   protected int getKeepAliveRate() {
      return impl.getKeepAliveRate();
   }

   /**
    * Creates the Login and notifies the registered <code>LoginListener</code>s.
    *
    * @param evt A LoginEvent.
    */
   protected void handleLoggedIn(LoginEvent evt) {
      // A fresh Login is created for every login and attached to the event before listeners see
      // it.
      login = new Login(this);
      evt.setLogin(login);
      Enumeration enumeration = loginListeners.elements();
      while(enumeration.hasMoreElements()) {
         LoginListener loginListener = (LoginListener)enumeration.nextElement();
         loginListener.loggedIn(evt);
      }
   }


   /**
    * Log in by token to the specified community.
    *
    * @param community the community.
    * @param initialName the initialName.
    * @param tokenValue the token.
    */
   public void loginByToken(String community, String initialName, String tokenValue) {
      // The token is sent as the event's credentials, the same way as a password.
      sendEvent((STEvent)(new LoginEvent(this, 1, community, initialName, tokenValue)));
   }

   /**
    * Return the login.
    * 
    * @return Login a login.
    */
   public Login getLogin() {
      // Returns null before login and after logout.
      return login;
   }

   /**
    * @param ch A channel.
    * @param msgType The message Type.
    * @param data byte[] message.
    * @param forceEncrypted true if the message must be encrypted.
    */
   protected void sendChannelMessage(Channel ch, short msgType, byte[] data, boolean forceEncrypted) {
      // Id 3 is handled as sendChannelMessage. forceEncrypted is carried over unchanged.
      sendEvent((STEvent)(new ChannelEvent(this, 3, ch.getUniquifier(), msgType, data, forceEncrypted)));
   }

   /**
    * @param ch A channel.
    * @param closeReason The reason for closing.
    * @param data byte[] message.
    */
   protected void notifyChannelRejected(Channel ch, int closeReason, byte[] data) {
      // Id 2 is handled as the kernel closeChannel, with the given reason and data.
      sendEvent((STEvent)(new ChannelEvent(this, 2, ch.getUniquifier(), closeReason, data)));
   }

   /**
    * Notifies the registered <code>LoginListener</code>s and closes all open channels.
    *
    * @param evt A LoginEvent
    */
   protected void handleLoggedOut(LoginEvent evt) {
      // Listeners are told of the logout first, while the channels still exist. The channels are
      // closed after that.
      Enumeration enumeration = loginListeners.elements();
      do {
         if (!enumeration.hasMoreElements()) {
            break;
         }
         LoginListener loginListener = (LoginListener)enumeration.nextElement();
         loginListener.loggedOut(evt);
      } while(true);
      // removeChannel removes entries from this Hashtable while its keys are being enumerated.
      enumeration = channels.keys();
      do {
         if (!enumeration.hasMoreElements()) {
            break;
         }
         Integer uniquifier = (Integer)enumeration.nextElement();
         // A local close event with reason 0 is built for each remaining channel, so every channel
         // gets handleClosed.
         ChannelEvent closeEvt = new ChannelEvent(this, -2147483645, uniquifier, 0, null);
         removeChannel(closeEvt);
      } while(true);
      // Cleared last so that the logout listeners above can still reach the old Login.
      login = null;
   }

   /**
    * Notifies the channel of the event that it was opened.
    *
    * @param evt A ChannelEvent.
    */
   protected void deliverChannelEvent(ChannelEvent evt) {
      Channel ch = (Channel)channels.get(evt.getUniquifier());
      Debug.assert_(ch != null);
      ch.handleOpened(evt);
   }

   /**
    * @param evt A ChannelEvent.
    */
   protected void processChannelEvent(ChannelEvent evt) {
      // -2147483645 is closed, -2147483644 is a message, -2147483647 is created or accepted, and
      // -2147483646 is an incoming open request. These match the ids used by STBaseImpl.
      switch(evt.getId()) {
         case -2147483645:
            removeChannel(evt);
            evt.setConsumed(true);
            break;
         case -2147483644:
            routeChannelEvent(evt);
            evt.setConsumed(true);
            break;
         case -2147483647:
            deliverChannelEvent(evt);
            evt.setConsumed(true);
            break;
         case -2147483646:
            dispatchChannelEvent(evt);
            evt.setConsumed(true);
      }
   }

   /**
    *
    * @see STBaseImpl#setConnectivity
    * @param connections the connections to use
    */
   public void setConnectivity(Connection connections[]) {
      impl.setConnectivity(connections);
   }

   /**
    * @param name the MyName.
    */
   protected void fireMyName(String name) {
      sendEvent(new MyNameEvent(this, 1, name));
   }

   /**
    * Notifies this component that this component is being stopped.
    */
   protected void stop() {
      Debug.println(this + " Stopped");
   }

   /**
    * Adds an OTMServiceListener.
    *
    * @param listener OTMService listener to add
    */
   public synchronized void addOTMServiceListener(OTMServiceListener listener) {
      Vector vector = (Vector)otmServiceListeners.clone();
      vector.addElement(listener);
      otmServiceListeners = vector;
   }

   /**
    * Removes a previously registered LoginListener.
    *
    * @param listener login listener to remove
    */
   public synchronized void removeLoginListener(LoginListener listener) {
      Vector vector = (Vector)loginListeners.clone();
      vector.removeElement(listener);
      loginListeners = vector;
   }

   /**
    * This function is used to control which login type you want to use.
    *
    * @param loginType the login type to apply.
    */
   public void setLoginType(short loginType) {
      impl.setLoginType(loginType);
   }
}
