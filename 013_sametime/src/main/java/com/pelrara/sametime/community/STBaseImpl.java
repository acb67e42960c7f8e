package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.VpKernel;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.MessageDispatcher;
import com.pelrara.sametime.core.comparch.STCompEvent;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.token.Token;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bridges the session's event dispatcher and the VpKernel. Request events from the dispatcher
 * become kernel calls, and kernel callbacks are sent back out as events. Kernel-originated event
 * ids have the high bit set: -2147483647 is 0x80000001, -2147483646 is 0x80000002, and so on.
 * Request ids are small values such as 0 to 13.
 */
public class STBaseImpl extends VpKernel implements STEventListener, TimerListener {

  /**
   * Constructs a new STBaseImpl object.
   * @param session The STSession instance that this component is associated with.
   * @exception com.pelrara.sametime.core.comparch.DuplicateObjectException Thrown if the events for this component can not be received/sent.
   */
  public STBaseImpl(STSession session) throws DuplicateObjectException {
    m_session = session;
    // Registering here means request events reach this object before start(). Events this object
    // sends stay suppressed until processSTEvent handles the start event.
    m_session.getDispatcher().addSTEventListener(this);
  }

  /**
   * Starts this component.
   * <p> A STBase component will do nothing until it is started.
   */
  public void start() {
    if(m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, this.getClass().getName(), "start", this + ": Start Called.");
  }

  /**
   * Stops this component.
   * <p> Removes this component from the session's dispatcher and logs out
   * if logged in or in the process of logging in.
   */
  public void   stop()
   {
     if(m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this + ": Stop Called.");
     MessageDispatcher dispatcher = m_session.getDispatcher();
     // Removing the listener first stops new request events from reaching this component while it
     // logs out.
     if ( dispatcher != null )
      dispatcher.removeSTEventListener ( this );
     stopAutoReconnect();

     // Log out also while a login is still in progress.
     if (isLoggedIn() || m_loggingIn) {
        logout(0);
        m_loggingIn = false;
     }
   }

//------------------------------------------------------------------------------------------------
//
//                             Loggins / Logouts
//
//------------------------------------------------------------------------------------------------

  public synchronized boolean loginByPassword(String host, String loginName, String password, String community, ConnectionHandler ch, InetAddress ip, String location) {

      // Only one login at a time. The flag set below stays true until onLogin, onLogout or stop()
      // clears it.
      if(isLoggedIn() || m_loggingIn) {
         return false;
      }

      // Stops a pending reconnect and resets its count, so the timer cannot start a second login
      // alongside this one.
      stopAutoReconnect();

      // Set before the kernel call so a callback or timer tick arriving during the login sees a
      // login in progress.
      m_loggingIn = true;
      // Set the connection handler before you call the VPKernel login class
      setConnectionHandler(ch);
      // Set name and location information, it might be required by the server to get this information.
      setIp(ip);
      setLocation(location);
      // The result is the kernel's. False is also returned, without touching the kernel, when a
      // login is already active or pending.
      return super.loginByPassword(host,loginName,password,community);
  }

  /**
   * Same as the String overload but takes the password as a char array. It is reached from login
   * event id 11.
   */
  public synchronized boolean loginByPassword(String host, String loginName, char[] password, String community, ConnectionHandler ch, InetAddress ip, String location) {

      if(isLoggedIn() || m_loggingIn) {
          return false;
      }

      stopAutoReconnect();

      m_loggingIn = true;
      // Set the connection handler before you call the VPKernel login class
      setConnectionHandler(ch);
      // Set name and location information, it might be required by the server to get this information.
      setIp(ip);
      setLocation(location);
      return super.loginByPassword(host, loginName, password, community);
  }

  /**
   * Logs in with a single token.
   * <P>
   * Returns false if already logged in or logging in.
   *
   * @param host The host to connect to.
   * @param loginName Login user name.
   * @param token The token associated with the login name.
   * @param community The community name.
   */
  public synchronized boolean loginByToken(String host, String loginName, String token, String community, ConnectionHandler ch, InetAddress ip, String location) {

      if(isLoggedIn() || m_loggingIn) {
          return false;
      }

      stopAutoReconnect();

      m_loggingIn = true;
      // Set the connection handler before you call the VPKernel login class
      setConnectionHandler(ch);

      // Set name and location information, it might be required by the server to get this information.
      setIp(ip);
      setLocation(location);
      return super.loginByToken(host, loginName, token, community);
  }

  /**
   * Logs in anonymously with a single token.
   * <P>
   * Returns false if already logged in or logging in.
   *
   * @param host The host to connect to.
   * @param loginName Login user name.
   * @param token The token associated with the login name.
   * @param community The community name.
   */
  public synchronized boolean loginAsAnonByToken(String host, String loginName, String token, String community, ConnectionHandler ch, InetAddress ip, String location) {

      if(isLoggedIn() || m_loggingIn) {
          return false;
      }

      stopAutoReconnect();

      m_loggingIn = true;
      // Set the connection handler before you call the VPKernel login class
      setConnectionHandler(ch);

      // Set name and location information, it might be required by the server to get this information.
      setIp(ip);
      setLocation(location);
      return super.loginAsAnonByToken(host, loginName, token, community);
  }

  /**
   * Logs in with one or more tokens.
   * <P>
   * If the session does not support multiple tokens, only the first
   * token is used; with an empty token array no login occurs.
   * Returns false if already logged in or logging in.
   *
   * @param host The host to connect to.
   * @param loginName Login user name.
   * @param tokens An array of one or more Tokens.
   * @param community The community name.
   */
  public synchronized boolean loginByTokens(String host, String loginName, Token[] tokens, String community, ConnectionHandler ch, InetAddress ip, String location) {

      if(isLoggedIn() || m_loggingIn) {
          return false;
      }

      stopAutoReconnect();

      m_loggingIn = true;
      // Set the connection handler before you call the VPKernel login class
      setConnectionHandler(ch);

      // Set name and location information, it might be required by the server to get this information.
      setIp(ip);
      setLocation(location);

      // The helper is looked up by session name. Without multiple-token support, only the first
      // token's string is sent, as a single-token login.
      if ( ! STSessionHelperMgr.getInstance()
              .getSTSessionHelper( m_session.getName() ).multipleTokensSupported() ) {
          if (tokens.length > 0)
             return super.loginByToken(host, loginName, tokens[0].getTokenString(), community);
          else {
              m_loggingIn = false;
              return false;
          }
      } else {
          return super.loginByTokens(host, loginName, tokens, community);
      }
  }

  /**
   * This method logs you in the STCommunity as "Anonymous" user (password
   * is not required).
   * @param host The host to connect to.
   * @param community The community name.
   */
  public synchronized boolean loginAsAnon(String host, String loginName, String community, ConnectionHandler ch, InetAddress ip, String location) {

      if(isLoggedIn() || m_loggingIn) {
          return false;
      }

      stopAutoReconnect();

      m_loggingIn = true;
      // Set the connection handler before you call the VPKernel login class
      setConnectionHandler(ch);

      // Set name and location information, it might be required by the server to get this information.
      setIp(ip);
      setLocation(location);
      return super.loginAsAnon(host, loginName, community);
  }

  /**
   * Logs the application in as a server application.
   * @param host The host to connect to.
   * @param loginType The type of login to make with loginAsServerApp.
   * @param loginName Login user name.
   * @param sids An int array containing the service types supported by this application.
   * @return Returns false if logged in or logging in already, otherwise the result of the kernel login.
   */
  public synchronized boolean loginAsServerApp(String host, short loginType, String loginName, int[] sids) {
    // Unlike the other logins, no connection handler, address or location is set before the kernel
    // call.
    if(m_logger.isLoggable(Level.FINEST))
        m_logger.logp(Level.FINEST, this.getClass().getName(), "loginAsServerApp", "enter");

    if(isLoggedIn() || m_loggingIn) {
      if(m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, this.getClass().getName(), "loginAsServerApp", "already logged in");
      return false;
    }
    stopAutoReconnect();
    m_loggingIn = true;
    return super.loginAsServerApp(host, loginType, loginName, sids);
  }

  /**
   * Stops any automatic reconnect and logs out.
   */
  public boolean logout() {
    //
    // make sure to stop any reconnect attempts
    //
    stopAutoReconnect();
    return super.logout();
  }

//------------------------------------------------------------------------------------------------
//
//                            Event Handlers
//
//------------------------------------------------------------------------------------------------
  /**
   * Sends the event through the session's dispatcher.
   */
  protected void sendEvent(STEvent evt)
  {
    //
    // NOTE: once the component has been stopped, no event is sent.
    //
    if (! isActive()) {
      if ( m_logger.isLoggable ( Level.FINE ) )
        m_logger.fine ( "Attempt to send an event after the component has been stopped. Event ID = 0x" + Integer.toHexString ( evt.getId() ) );
      return;
    }

    MessageDispatcher dispatcher = null;
    // The dispatcher is fetched once into a local, so the null check and the send use the same
    // object.
    if ( m_session == null || ( dispatcher = m_session.getDispatcher() ) == null ) {
      if ( m_logger.isLoggable ( Level.WARNING ) )
        m_logger.warning ( "Unable to send event, ID = 0x" + Integer.toHexString ( evt.getId() ) + " - " +
                ( ( m_session == null ) ? "STSession is null." : "MessageDispatcher is null." ) );
      return;
    }

    dispatcher.sendEvent ( evt );
  }

  /**
   * This method is overloaded to returns the description string of the class name
   * and the STSession.
   */
  public String  toString ( )
  {
    // Returns, for example, "{com.pelrara.sametime.community.STBase(impl), STSession = " followed by
    // the session's own string and "}".
    return "{" + getName() + "(impl), STSession = " + m_session + "}";
  }

  /**
   * Returns the STSession associated with this component
   * @see STBase#getSession
   */
  public STSession getSession() {
      return m_session;
  }

  /**
   * Returns the component name in com.pelrara... format.
   */
  public String getName() {
    return "com.pelrara.sametime.community.STBase";
  }

  public boolean isActive(){
    return m_active;
  }

//------------------------------------------------------------------------------------------------
//
//                            VpKernel Callbacks
//
//------------------------------------------------------------------------------------------------

  /** Called internally  by VpKernel.*/
  protected void onLogin()
  {
    //
    // When properly authenticated to the server,
    // call this method to send down a login event.
    //
    super.onLogin();
    m_loggingIn = false;
    // Resets the failure count, so a later drop is treated as a first failure again. It also stops
    // the timer, so no tick tries to log in while already logged in.
    stopAutoReconnect();
    sendEvent( new LoginEvent ( this, -2147483647, getHost () ) );
  }

  /** Called internally  by VpKernel. */
  protected void onLogout ( int reason )
  {

    super.onLogout ( reason );

    LoginEvent evt = null;

    // The reconnect branch is entered only while m_reconnectAttempts is positive. That happens
    // only after enableAutomaticReconnect, which also creates m_reconnectTimer, so the timer is
    // non-null where start() is called. By default both counters are 0 and this test is false.
    if (m_failedReconnectAttempts < m_reconnectAttempts)
    {
        //
        // Try to reconnect
        //

        if ( m_failedReconnectAttempts == 0 )
        {
            // FIRST TIME RECONNECT

            boolean reconnecting = false;

            // Only certain logout reasons are retried.
            if ( reason == -2147483131 ||
                 reason == -2147483125 ||
                 reason == -2147483124 ||
                 reason == -2147483116 ||
                 reason == -2147483105 ||
                 reason == -2147483106 ||
                 reason == -2147483103 ||
                 reason == -2147483101 ||
                 reason == -2147483100 ||
                 reason == -2147483099 ||
                 reason == -2147483098 ||
                 reason == -2147483623 ||
                 reason == -2147483089
                 )
            {
                reconnecting = true;
                m_failedReconnectAttempts++;
                m_reconnectTimer.start();
            }

            evt = new LoginEvent(this, -2147483646, reason, getHost(), reconnecting);
        }
        else
            // keep trying to reconnect
            m_failedReconnectAttempts++;
    }
    else
    {
        // Either we have run out of attempts or we are not supposed to
        // reconnect, so just send an event out.
        stopAutoReconnect();
        evt = new LoginEvent(this, -2147483646, reason, getHost());
    }

    // Clearing the flag lets the next timer tick call reconnect() and lets a new login request
    // pass its guard.
    m_loggingIn = false;

    // No event is sent for a failed retry while reconnecting.
    if ( evt != null )
      sendEvent( evt );
  }

  /** Called internally  by VpKernel. */
  protected void onCreateChannel(int channelId, int toId, int sid, int prtyp, EncLevel encLevel, EncLevel peerEncryptionLevel, byte[]cinfo, STUserInstance sender, byte priority)
  {
    //
    // Create a channel event and send it.
    //
    super.onCreateChannel(channelId, toId, sid, prtyp, encLevel, peerEncryptionLevel, cinfo, sender, priority );
    // The channel id is boxed because ChannelEvent takes it as an Integer.
    sendEvent( new ChannelEvent(this, -2147483647, new Integer(channelId), toId, sid, prtyp, encLevel, peerEncryptionLevel, cinfo, sender, priority ) );
  }

  /** Called internally  by VpKernel. */
  protected int onAcceptChannel(int channelId, int sid, int prtyp, int prtver, EncLevel encLevel, byte[] stuff, byte[] cinfo, STUserInstance user, byte priority, STId acceptor )
  {
    super.onAcceptChannel( channelId, sid, prtyp, prtver, encLevel, stuff, cinfo, user, priority, acceptor );
    STUser rexUser = new STUser(acceptor, "", "");
    // The acceptor id is wrapped in an STUser with two empty strings before being sent out.
    sendEvent( new ChannelEvent(this, -2147483646, new Integer(channelId), sid, prtyp, prtver, encLevel, stuff, user, priority, rexUser ));
    return 1;
  }

  /** Called internally  by VpKernel. */
  protected void onDestroyChannel(int chId, int reason, byte[] stuff )
  {
    super.onDestroyChannel( chId, reason, stuff );
    sendEvent( new ChannelEvent(this, -2147483645, new Integer(chId), reason, stuff ));
  }

  /** Called internally  by VpKernel. */
  protected void onSendOnChannel ( int channelId, short msgType, byte[]data, boolean encrypted ) {
    super.onSendOnChannel ( channelId, msgType, data, encrypted );
    sendEvent ( new ChannelEvent ( this, -2147483644, new Integer ( channelId ), msgType, data, encrypted ) );
  }

  /** Called internally  by VpKernel. */
  protected void onMultiSendOnChannel ( int[] chIDlist, short msgType, byte[]data ) {
    super.onMultiSendOnChannel ( chIDlist, msgType, data );
    // Multi-channel sends are always reported with the encrypted flag false.
    sendEvent ( new ChannelEvent ( this, -2147483643, chIDlist, msgType, data, false ) );
  }

  /** Called internally  by VpKernel. */
  protected void onSendTo(int reqId, STId partyId, int serviceType, int prType, int prVersion, short msgType, byte[] data )
  {
    super.onSendTo( reqId, partyId, serviceType, prType, prVersion, msgType, data);
    sendEvent( new OTMEvent(this, -2147483647, new Integer(reqId), partyId, serviceType, prType, prVersion, msgType, data ));
  }

  /** Called internally  by VpKernel.*/
  protected void onSendToDenied(int reqId, STId partyId, int reason)
  {
    super.onSendToDenied( reqId, partyId, reason );
    sendEvent( new OTMEvent(this, -2147483646, new Integer(reqId), partyId, reason ));
  }

  /** Called internally  by VpKernel.*/
  protected void onSetStatus(STUserStatus status)
  {
    super.onSetStatus( status );
    sendEvent( new MyStatusEvent(this, -2147483647, status ) );
  }

  /** Called internally  by VpKernel.*/
  protected void onSetPrivacyList(STPrivacyList pl ) {

        super.onSetPrivacyList( pl );

        STPrivacyList tmplist = null;
        // Clone the list so the app cannot modify our internal data
        tmplist = (STPrivacyList)pl.clone();

        sendEvent(new MyPrivacyEvent(this, -2147483647, tmplist));
  }

  /** Called internally  by VpKernel.*/
  protected void onSetPrivacyDenied(int reason) {
        super.onSetPrivacyDenied(reason);
        sendEvent(new MyPrivacyEvent(this, -2147483646, new Integer(reason)));
  }

  /** Called internally  by VpKernel. */
  protected void onVisibilityRequested(STUser[] whoSelf)
  {
    super.onVisibilityRequested( whoSelf );
    sendEvent( new AwarenessPermissionEvent(this, -2147483647, whoSelf ));
  }

  /** Called internally  by VpKernel.*/
  protected void onAckVisibilityAccepted(STUser[] whoSelf)
  {
    // This callback and the next do not call the superclass first; they only send the event.
    sendEvent( new AwarenessPermissionEvent(this, -2147483646, whoSelf));
  }

  /** Called internally  by VpKernel.*/
  protected void onVisibilityCancelled(STUser[] whoSelf)
  {
    sendEvent( new AwarenessPermissionEvent(this, -2147483645, whoSelf));
  }

  /** Called internally  by VpKernel.*/
  protected void onServiceSensed(int serviceType)
  {
    super.onServiceSensed( serviceType );
    sendEvent( new ServiceEvent(this,ServiceEvent.SERVICE_SENSED, serviceType));
  }

  /**
   * Called internally by VpKernel when an admin message arrives.
   */
  protected void onAdminMsg(String msgText)  {
        super.onAdminMsg(msgText);
        sendEvent(new AdminMsgEvent(this, -2147483647, msgText));
  }


  /**
   * Called internally by VpKernel when a multicast message arrives.
   */
  protected void onMultiCast(STUser sender, short type, byte[] data)  {
        super.onMultiCast(sender, type, data);
        sendEvent(new MultiCastEvent(this, -2147483647, sender, type, data));
  }

/**
  * Called internally by VpKernel when the user name was set.
  */
  protected void onSetUserName(String name)  {
        super.onSetUserName(name);
        sendEvent(new MyNameEvent(this, -2147483647, name));
  }

  /** Called internally  by VpKernel. */
  protected void onSetUserNameDenied(int errType)
  {
    super.onSetUserNameDenied( errType );
    sendEvent( new MyNameEvent(this, -2147483646, new Integer(errType)));
  }

//------------------------------------------------------------------------------------------------
//
//                            Event Handling
//
//------------------------------------------------------------------------------------------------
  /** internal event handling. */
  public void processSTEvent(STEvent evt) {
    if(evt instanceof ChannelEvent) {
      processChannelEvent((ChannelEvent) evt);
    }
    else if(evt instanceof LoginEvent) {
      processLoginEvent((LoginEvent) evt);
    }
    else if(evt instanceof OTMEvent) {
      processOtmEvent((OTMEvent) evt);
    }
    else if(evt instanceof ServiceEvent) {
      processServiceEvent((ServiceEvent) evt);
    }
    else if(evt instanceof MyPrivacyEvent) {
      processMyPrivacyEvent((MyPrivacyEvent) evt);
    }
    else if(evt instanceof MyStatusEvent) {
      processMyStatusEvent((MyStatusEvent) evt);
    }
    else if(evt instanceof MyNameEvent) {
      processNameEvent((MyNameEvent) evt);
    }
    else if(evt instanceof AdminMsgEvent) {
      processAdminEvent((AdminMsgEvent) evt);
    }
    else if(evt instanceof MultiCastEvent) {
      processMultiCastEvent((MultiCastEvent) evt);
    }
    else if(evt instanceof STCompEvent){
      switch(evt.getId()){
        case 0: // start
          start();
          // Until the start event arrives, m_active stays false and every kernel callback event is
          // dropped by sendEvent, even though the listener was registered in the constructor.
          m_active = true;
          evt.setConsumed(true);
          break;
        // m_active is cleared before stop(), so any event raised by the logout inside stop() is
        // dropped by sendEvent. On start the order is reversed: start() runs first, then the
        // component is marked active.
        case 1: // stop
          m_active = false;
          stop();
          evt.setConsumed(true);
          break;
      }
    }
  }
  /** internal event handling. */
  protected void processChannelEvent(ChannelEvent evt) {
    // The name is set before each kernel call, so the warning below names the request that failed.
    String msgOfEvent = "unknown";
    try {

      switch(evt.getId()) {

        case 1:
          msgOfEvent = "CREATE_CHANNEL";
          createChannel(evt.getChannelId(), evt.getToId(), evt.getServiceType(), evt.getProtocolType(), evt.getProtocolVersion(), evt.getEncLevel(), evt.getData(), evt.getOptions(), evt.getPriority(), evt.getCreator());
          evt.setConsumed(true);
          break;

        case 2:
          msgOfEvent = "DESTROY_CHANNEL";
          destroyChannel(evt.getChannelId(), evt.getReason(), evt.getData());
          evt.setConsumed(true);
          break;

        case 3:
          msgOfEvent = "SEND_ON_CHANNEL";
          sendOnChannel(evt.getChannelId(), evt.getMessageType(), evt.getData(), evt.isEncrypted());
          evt.setConsumed(true);
          break;

        case 4:
          msgOfEvent = "ACCEPT_CHANNEL";
          acceptChannel(evt.getChannelId(), evt.getServiceType(), evt.getProtocolType(), evt.getProtocolVersion(), evt.getEncLevel(), evt.getData(), evt.getRemoteInfo(), evt.getPriority(), evt.getAccpetor());
          evt.setConsumed(true);
          break;

        case 5:
          msgOfEvent = "SEND_ON_MULTI_CHANNEL";
          multiSendOnChannel(evt.getChList(), evt.getMessageType(), evt.getData(),evt.isEncrypted());
          evt.setConsumed(true);
          break;

          case 6:
          msgOfEvent = "REDIRECT_CHANNEL";
          redirectChannel(evt.getChannelId(), evt.getToId(), evt.getEncLevel(), evt.getData(), evt.isRedirectContinue() );
          evt.setConsumed(true);
          break;
      }
    } catch ( Exception e ) {
      m_logger.log(Level.WARNING, "Unexpected exception procoessing ChannelEvent type [" + msgOfEvent + "]", e );
    }
  }

  /** internal event handling. */
  protected void processLoginEvent(LoginEvent evt) {

    // Ids 0, 1, 2, 3, 9, 10, 11 and 13 route to the guarded login methods. Their boolean results
    // are discarded, so a refused login still marks the event consumed.
    switch(evt.getId()) {

      case 0:
         loginByPassword(evt.getHost(),evt.getLoginName(),evt.getPassword(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;

      case 9:
         loginWithoutCredentials(evt.getHost(),evt.getLoginName(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;

      case 1:
         loginByToken(evt.getHost(),evt.getLoginName(),evt.getPassword(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;

      case 10:
         loginByTokens(evt.getHost(),evt.getLoginName(),evt.getTokens(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;

      case 2:
         loginAsAnon(evt.getHost(),evt.getLoginName(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;

      case 4:
         logout();
         evt.setConsumed(true);
         break;

      case 3:
         loginAsServerApp(evt.getHost(),evt.getLoginType(),evt.getLoginName(),evt.getServiceTypes());
         evt.setConsumed(true);
         // falls through
      case 13:
         loginAsAnonByToken(evt.getHost(),evt.getLoginName(),evt.getPassword(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;
      case 5:
         serviceUp(evt.getServiceTypes());
         evt.setConsumed(true);
         break;
      case 6:
         serviceDown(evt.getServiceTypes());
         evt.setConsumed(true);
         break;
      // Enabling reconnect does not mark the event consumed, unlike the other cases here.
      case 8:
         enableAutomaticReconnect(evt.getNumOfReconnectAttempts(), evt.getSleepTimeBetweenReconnects());
         break;
      case 11:
         loginByPassword(evt.getHost(),evt.getLoginName(),evt.getPasswordChars(),evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
         evt.setConsumed(true);
         break;
      case 12:
         logout(evt.getReason());
         evt.setConsumed(true);
         break;
      case 7:
         disableAutomaticReconnect();
         evt.setConsumed(true);
         break;
    }
  }

  protected void processOtmEvent(OTMEvent evt) {

    switch(evt.getId()) {
      case 1:
         sendTo(evt.getReqId(), evt.getPartyId(), evt.getServiceType(), evt.getPrType(), evt.getPrVersion(), evt.getMsgType(), evt.getData());
         evt.setConsumed(true);
         break;
      case 2:
         denySend(evt.getReqId(), evt.getPartyId(), evt.getReason());
         evt.setConsumed(true);
         break;
    }
  }

  protected void processServiceEvent(ServiceEvent evt) {
    switch(evt.getId()) {
      case ServiceEvent.SENSE_SERVICE:
         senseService(evt.getServiceType());
         evt.setConsumed(true);
         break;
    }
  }

  protected void processMyPrivacyEvent(MyPrivacyEvent evt) {
    switch(evt.getId()) {
      case 1:
         setPrivacyList(evt.getPrivacyList());
         evt.setConsumed(true);
         break;
    }
  }

  protected void processMyStatusEvent(MyStatusEvent evt) {
    switch(evt.getId()) {
      case 1:
         setUserStatus(evt.getStatus());
         evt.setConsumed(true);
         break;
    }

  }

  protected void processNameEvent(MyNameEvent evt) {
    switch(evt.getId()) {
      case 1:
         setUserName(evt.getName());
         evt.setConsumed(true);
         break;
    }
  }

  protected void processAdminEvent(AdminMsgEvent evt) {
    switch(evt.getId()) {
      case 1:
         adminMsg(evt.getMsgText());
         evt.setConsumed(true);
         break;
    }
  }

  protected void processMultiCastEvent(MultiCastEvent evt) {
    switch(evt.getId()) {
      case 1:
         sendMultiCastMsg(evt.getRecipients(), evt.getType(), evt.getData());
         evt.setConsumed(true);
         break;
    }
  }

//------------------------------------------------------------------------------------------------
//
//                     Automatic Reconnect as a result of a Connect failure
//
//------------------------------------------------------------------------------------------------

  /**
     *  Enables automatic reconnect after certain logout reasons.
     *  Stops any running reconnect timer, resets the fail count and creates
     *  a new timer with the given interval.
     *  <P>
     *  @param maxReconnectAttempts The maximum number of reconnect attempts.
     *  @param sleepTimeBetweenReconnects The amount of time to wait before attempting reconnection.
     */
  private void enableAutomaticReconnect(int maxReconnectAttempts,
                                long sleepTimeBetweenReconnects) {
    // Stopping the old timer first prevents it from ticking after it is replaced. The new timer is
    // only created here; onLogout starts it.
    stopAutoReconnect();
    m_reconnectAttempts = maxReconnectAttempts;
    m_failedReconnectAttempts = 0;
    m_reconnectTimer = new Timer ( sleepTimeBetweenReconnects, this);
  }

    /**
     *  This method informs the object to no longer retry
     *  reconnection in the case of a connection drop. It stops any timer currently
     *  in operation, and sets the retry count to 0.
     */
  private void disableAutomaticReconnect() {
    stopAutoReconnect();
    // With zero attempts allowed, onLogout's reconnect branch is never entered and every logout is
    // reported directly. The timer object itself is kept.
    m_reconnectAttempts = 0;
  }

//------------------------------------------------------------------------------------------------
//
//                             Timer handling
//
//------------------------------------------------------------------------------------------------
  /** internal interface method handling. */
  public synchronized boolean timerTick() {

    // Reconnect only if neither logged in nor logging in.
    if ( m_loggingIn || isLoggedIn() )
      return true;

    // Set before reconnect() so that further ticks and any login request are refused until onLogin
    // or onLogout clears it. The tick always returns true, whether or not a reconnect was started.
    m_loggingIn = true;
    reconnect();
    return true;
  }

//------------------------------------------------------------------------------------------------
//
//                             Helper methods
//
//------------------------------------------------------------------------------------------------

  /**
   * Stop the auto reconnect timer, if it is running, and reset the fail count.
   */
  private void stopAutoReconnect( ) {

    if(m_logger.isLoggable(Level.FINEST))
        m_logger.logp(Level.FINEST, this.getClass().getName(), "stopAutoReconnect", "enter");

    // The timer is null until automatic reconnect has been enabled once.
    if ( null != m_reconnectTimer ) {
      if(m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, this.getClass().getName(), "stopAutoReconnect", "stop timer");
      m_reconnectTimer.stop();
    }
    // The count is reset even when no timer exists, so every login attempt and every successful
    // login starts counting from zero.
    m_failedReconnectAttempts = 0;
  }

  /**
   *  Login to server without providing any credentials.
   *  Returns false if logging in already or if no connection handler is given.
   */
  public synchronized boolean loginWithoutCredentials ( String host, String loginName, String community, ConnectionHandler ch, InetAddress ip, String location ) {

    // This login checks only for a pending login, not for an existing session. A null connection
    // handler is refused before any state changes.
    if (m_loggingIn) {
        return false;
    }
    if (ch == null)
    {
        return false;
    }

    stopAutoReconnect();

    m_loggingIn = true;
    // Set the connection handler before you call the VPKernel login class
    setConnectionHandler(ch);

    // Set name and location information, it might be required by the server to get this information.
    setIp(ip);
    setLocation(location);

    return super.loginWithoutCredentials( host, loginName, community );
  }

  //------------------------------------------------------------------------------------------------------
  //
  // internal data members
  //
  //------------------------------------------------------------------------------------------------------
  private boolean m_active=false; // used to signal correct start/stop life cycle

  // used to prevent other login requests to be processed while logging in
  private boolean m_loggingIn = false;

  /**
   * Maximum number of automatic reconnect attempts.
   */
  private   int   m_reconnectAttempts;

  /**
   * Number of failed reconnect attempts so far.
   */
  private  int    m_failedReconnectAttempts;

  /**
   * Timer that triggers reconnect attempts.
   */
  private Timer m_reconnectTimer;

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community");

} // class
