package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STBase implements the functionalities of a Sametime community. It handles the login and is the
 * central point in which channels, one-time messages, multicasts, admin messages and service events
 * are routed, processed and dispatched to the registered listeners.
 */
public class STBase extends STComp implements CommunityService, ChannelService, OneTimeMsgService, ServerAppService, LightLoginService, MultiCastService {

//------------------------------------------------------------------------------
// Field Definitions
//------------------------------------------------------------------------------
  /**
  * Open channels keyed by channel id.
  */
  private Hashtable m_openChannels;

  /**
  * Event dispatcher for login events.
  */
  private Vector m_logEventListeners = new Vector();

  /**
  * Event dispatcher for OTM events.
  */
  private Vector m_otmEventListeners = new Vector();

  /**
  * Event dispatcher for AdminMsg events.
  */
  private Vector m_adminMsgListeners = new Vector();

  /**
  * Event dispatcher for MultiCast events.
  */
  private Vector m_multicastListeners = new Vector();

  /**
  * Event dispatcher for service events.
  */
  private Vector m_serviceEventListeners = new Vector();

  /**
  * Event dispatcher for received channel events.
  */
  private Vector m_channelServiceListeners = new Vector();

  /**
  * Event dispatcher for multi channel events.
  */
  private Vector m_multiChannelListeners = new Vector();

  /**
  * Login of the current session, null when logged out.
  */
  private Login m_login;


  /** Holds the awareness permission manager, created on demand */
  private AwarenessPermissionManager m_awarenessPermissionMgr;

  /**
  * Implementation peer of this component.
  */
  private final STBaseImpl m_impl;

  /** logger used to trace this class */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community");


//------------------------------------------------------------------------------
// Constructors.
//------------------------------------------------------------------------------
/**
 * Creates an instance of a community in the context of a session.
 *
 * @param p_session Session that will own this object.
 * @exception com.pelrara.sametime.core.comparch.DuplicateObjectException
 *
 */
   public STBase(STSession p_session) throws DuplicateObjectException {
    // The name passed to the super constructor is the key under which the session registers this
    // component. The registration on the next lines can throw DuplicateObjectException.
    super("com.pelrara.sametime.community.STBase", p_session);  //$NON-NLS-1$
    m_openChannels = new Hashtable();
    m_impl = new STBaseImpl(p_session);
    // Registration happens last, after the channel table and the impl exist, so the session never
    // sees a half-built component.
    getSession().registerComponent(getName(), this);
   }

  protected void start() {
    if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "start", this + " Started");  //$NON-NLS-1$
    }
  }

  protected void stop() {
    // The base class stop runs before the trace is logged.
    super.stop();

    if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this + " Stopped");  //$NON-NLS-1$
    }
  }

//------------------------------------------------------------------------------  

//  Start: Public Methods of CommunityService  

//------------------------------------------------------------------------------  

  /************************************************************************************************************
   * Registers an event listener for login events.
   *  
   * @param p_listener An instance of the LoginListener
   *  
   * @see com.pelrara.sametime.community.LoginListener
   *  
   */
  public synchronized void addLoginListener(LoginListener p_listener) {
    if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "STPROXYDEBUG addLoginListener",  //$NON-NLS-1$
                 m_impl.getKernelName() + " m_impl=" + m_impl + " listener=" + p_listener.toString());  //$NON-NLS-1$,  //$NON-NLS-2$
    }

    // Listener lists are copy-on-write: a change builds a new Vector and swaps it in, so a
    // dispatch loop that is already walking the old Vector is not disturbed when a listener adds
    // or removes listeners from inside its callback.
    Vector vec = (Vector)m_logEventListeners.clone();
    vec.addElement(p_listener);
    m_logEventListeners = vec;
  }

  /**
*********************************************************************************************************
Removes a registered LoginListener.
p_listener is the LoginListener instance that is being removed. 
*/
  public synchronized void removeLoginListener(LoginListener p_listener) {
    if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "STPROXYDEBUG removeLoginListener",  //$NON-NLS-1$
                 m_impl.getKernelName() + " m_impl=" + m_impl + " listener=" + p_listener.toString());  //$NON-NLS-1$,  //$NON-NLS-2$
    }

    Vector vec = (Vector)m_logEventListeners.clone();
    vec.removeElement(p_listener);
    m_logEventListeners = vec;
  }

  /**
*********************************************************************************************************
Registers an event listener for OTM events.
p_listener is an instance of OTMServiceListener. 
*/
public synchronized void addOTMServiceListener(OTMServiceListener p_listener) {
    Vector vec = (Vector)m_otmEventListeners.clone();
    vec.addElement(p_listener);
    m_otmEventListeners = vec;
  }

  /**
*********************************************************************************************************
Removes a registered OTMServiceListener.
p_listener is an instance of OTMServiceListener. 
*/
public synchronized void removeOTMServiceListener(OTMServiceListener p_listener) {
    Vector vec = (Vector)m_otmEventListeners.clone();
    vec.removeElement(p_listener);
    m_otmEventListeners = vec;
  }

  /**
*********************************************************************************************************
Registers an event listener for AdminMsg events.
p_listener is an instance of the AdminMsgListener. 
*/
public synchronized void addAdminMsgListener(AdminMsgListener p_listener) {
    Vector vec = (Vector)m_adminMsgListeners.clone();
    vec.addElement(p_listener);
    m_adminMsgListeners = vec;
  }

  /**
*********************************************************************************************************
Removes a registered AdminMsgListener.
p_listener is an instance of the AdminMsgListener. 
*/
public synchronized void removeAdminMsgListener(AdminMsgListener p_listener) {
    Vector vec = (Vector)m_adminMsgListeners.clone();
    vec.removeElement(p_listener);
    m_adminMsgListeners = vec;
  }

  /**
*********************************************************************************************************
Registers an event listener for MultiCast events.
p_listener is an instance of the MultiCastListener. 
*/
public synchronized void addMultiCastListener(MultiCastListener p_listener) {
    Vector vec = (Vector)m_multicastListeners.clone();
    vec.addElement(p_listener);
    m_multicastListeners = vec;
  }

  /**
*********************************************************************************************************
Removes a registered MultiCastListener.
p_listener is an instance of the MultiCastListener. 
*/
public synchronized void removeMultiCastListener(MultiCastListener p_listener) {
    Vector vec = (Vector)m_multicastListeners.clone();
    vec.removeElement(p_listener);
    m_multicastListeners = vec;
  }

  /**
*********************************************************************************************************
Registers an event listener for service events.
p_listener is an instance of the ServiceListener. 
*/
public synchronized void addServiceListener(ServiceListener p_listener) {
    Vector vec = (Vector)m_serviceEventListeners.clone();
    vec.addElement(p_listener);
    m_serviceEventListeners = vec;
  }

  /**
*********************************************************************************************************
Removes a registered ServiceListener object.
p_listener is an instance of the ServiceListener. 
*/
public synchronized void removeServiceListener(ServiceListener p_listener) {
    Vector vec = (Vector)m_serviceEventListeners.clone();
    vec.removeElement(p_listener);
    m_serviceEventListeners = vec;
  }


  public synchronized void addChannelServiceListener(ChannelServiceListener p_listener) {
    Vector vec = (Vector)m_channelServiceListeners.clone();
    vec.addElement(p_listener);
    m_channelServiceListeners = vec;
  }

  public synchronized void removeChannelServiceListener(ChannelServiceListener p_listener) {
    Vector vec = (Vector)m_channelServiceListeners.clone();
    vec.removeElement(p_listener);
    m_channelServiceListeners = vec;
  }
  
  /**
  * Adds a listener for messages sent on multiple channels.
  *
  * @see MultiChannelEventListener MultiChannelEventListener
  */
  public void addMultiChannelEventListener(MultiChannelEventListener p_listener) {
    Vector vec = (Vector)m_multiChannelListeners.clone();
    vec.addElement(p_listener);
    m_multiChannelListeners = vec;
  }

  /**
  * Removes a listener for messages sent on multiple channels.
  *
  * @see MultiChannelEventListener MultiChannelEventListener
  */
  public void removeMultiChannelEventListener(MultiChannelEventListener p_listener) {
    Vector vec = (Vector)m_multiChannelListeners.clone();
    vec.removeElement(p_listener);
    m_multiChannelListeners = vec;
  }

  /**
  * Determines whether the local client user is logged in. 
  *  
  * @return A boolean true if user is logged in. False if are not logged in.
  */
  public boolean isLoggedIn() {
    return m_impl.isLoggedIn();
  }
  
  /**
  * Returns the user instance that the client logged in with.
  */
  protected STUserInstance getUserInstance() {
    return m_impl.getLoginInfo();
  }
  
  /**
  * Returns the most recently set status for the login user.
  */
  protected STUserStatus getStatus() {
    return m_impl.getStatus();
  }

  /**
  * Returns the most recently set Privacy List for the login user.
  */
  protected STPrivacyList getPrivacy() {
    return m_impl.getPrivacyList();
  }

  /**
*********************************************************************************************************
Returns community server software version.
*/
  protected int getServerVersion() {
    return m_impl.getServerVersion();
  }

  /**
* Determines if privacy list will support group lists
* 
*/
  protected boolean isGroupPrivacySupported() {
    return m_impl.isGroupPrivacySupported();
  }
  /**
*********************************************************************************************************
Returns the server that the CommunityService instance connected to.
@see LoginEvent
*/
  protected STServer getConnectingServer() {
    return m_impl.getConnectingServer();
  }

  /**
*********************************************************************************************************
Sets the type of this community.
@see #getLoginType
*/
  public void setLoginType(short p_loginType) {
    m_impl.setLoginType(p_loginType);
  }

  /**
*********************************************************************************************************
Returns the login type for which this community was set to.
@see #setLoginType
*/
  public short getLoginType() {
    return m_impl.getLoginType();
  }

  /**
*********************************************************************************************************
Returns the community id of this connection.
*/
  public String getCommunityId() {
    return m_impl.getCommunityId();
  }

  /**
*********************************************************************************************************
Sets the login properties.
@see #setLoginType
*/
  public void setLoginProperty(short p_loginProperty) {
    m_impl.setLoginProperty(p_loginProperty);
  }

  /** 
* Sets the application name used for the login.
*/
  public void setLoginAppName(String p_loginAppName) {
    m_impl.setLoginAppName(p_loginAppName);
  }

  /**
*********************************************************************************************************
Gets the ConnectionInfo of the server that we have
successfully connected to.
*/
  public ConnectionInfo getConnectionInfo() {
    return m_impl.getConnectionInfo();
  }

  /**
*********************************************************************************************************
Gets user defined ConnectionHandler if set.
*/
  public ConnectionHandler getConnectionHandler() {
    return m_impl.getConnectionHandler();
  }

  /**
*********************************************************************************************************
Sets a list of user defined connections that this
community instance will try to connect to the servers.
*/
  public void setConnectivity(Connection[] p_connections) {
    m_impl.setConnectivity(p_connections);
  }

  /**
*********************************************************************************************************
Sets a periodic ping rate between the local client and the server.
*/
  public void setKeepAliveRate(long p_milliseconds) {
    m_impl.setKeepAliveRate(p_milliseconds);
  }

  /**
*******************************************************************************************************
Returns the login component that is specific to this user. Use it to obtain information concerning the
status of the user and other information.
@see com.pelrara.sametime.community.Login
*******************************************************************************************************
*/
  public Login getLogin() {
    return m_login;
  }

  /**
*********************************************************************************************************
Sets the online/offline status of the login user.
p_chosenStatus is the online/offline flag.
p_statusMsg is the status of the user.
*/
  public void setLoginStatus(boolean p_chosenStatus, STUserStatus p_statusMsg) {
    m_impl.setLoginStatus(p_chosenStatus, p_statusMsg);
  }
 
  /************************************************************************************************************
   * Logs the local client into the Sametime community using a password. The component notifies 
   * its listeners if the login was successful.
   *
   * @param userName Fully qualified name of this user.
   * @param password Authentication password String that the server requires.
   * @param xForwardedFor Forwarding information passed on with the login.
   *  
   */
  public void loginByPassword(String userName, String password, String xForwardedFor) {
    // The session helper records the login kind and name before the request is queued or sent. It
    // records them whichever path is taken.
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, userName);
            
    // When StaticProps.m_putAllMessagesInDispatcherQueue is set, the request is wrapped in an
    // event and handled later on the dispatcher thread. Otherwise it goes straight to the impl on
    // the caller's thread. Every request method below follows this pattern.
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD, userName, password, xForwardedFor, 
                                     null, null, null, null);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(userName, password, xForwardedFor, null, null, null, null);
    }
  }

  public void loginByPassword(String userName, String password, char[] passwordChars) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, userName);
    
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD_CHARS, userName, password, passwordChars, 
                                     null, null, null, null);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(userName, password, passwordChars, null, null, null, null);
    }
  }

  /**
*********************************************************************************************************
Logs the local client into the Sametime community using a password. The component
notifies it's listeners if the login was successful.

p_userName is the fully qualified name of this client.
p_password is authentication password string that the server requires.
p_xForwardedFor is forwarding information passed on with the login.
*/
  public void loginByPassword(String p_userName, String p_password, String p_xForwardedFor, String shouldExecuteAutomaticRedirections) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, p_userName);
    
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD, p_userName, p_password, p_xForwardedFor, 
                                     shouldExecuteAutomaticRedirections, null, null, null);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(p_userName, p_password, p_xForwardedFor, shouldExecuteAutomaticRedirections, null, null, null);
    }
  }
//----------------------------------------------------------------------------
  /**
*********************************************************************************************************
Logs the local client into the Sametime community using a password.
The component notifies its listeners if the login was successful.
p_userName is the fully qualified name of this client. <br>
p_password is authentication password string that the server requires.<br>
p_passwordChars is authentication password characters that the server requires. <br>
*/
  public void loginByPassword(String p_userName, String p_password, char[] p_passwordChars, String p_xForwardedFor) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, p_userName);
    
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD_CHARS, p_userName, p_password, p_passwordChars, 
                                     p_xForwardedFor, null, null, null);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(p_userName, p_password, p_passwordChars, p_xForwardedFor, null, null, null);
    }
  }
  //----------------------------------------------------------------------------
  public void loginByPassword(String userName, String password, String xForwardedFor, 
                              String shouldExecuteAutomaticRedirections,
                              InetAddress remotePovIp, String loginExtension) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, userName);
    
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD, userName, password, xForwardedFor, 
                                     shouldExecuteAutomaticRedirections, null, remotePovIp, loginExtension);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(userName, password, xForwardedFor, shouldExecuteAutomaticRedirections,
                             null, remotePovIp, loginExtension);
    }
  }

  //------------------------------------------------------------------------------
  public void loginByPassword(String p_userName, String p_password, char[] p_passwordChars,
                              String p_xForwardedFor, InetAddress remotePovIp, String loginExtension) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, p_userName);
    
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD_CHARS, p_userName, p_password, p_passwordChars, 
                                     p_xForwardedFor, null, remotePovIp, loginExtension);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(p_userName, p_password, p_passwordChars, p_xForwardedFor, null, 
                             remotePovIp, loginExtension);
    }
  }

  /**
*********************************************************************************************************
Logs in by using a login token. The component notifies its
listeners if the login was successful.
p_userName is the user with whom this token was created.
*/
  public void loginByToken(String p_userName, String p_secret, String p_token) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, p_userName);

    // The event is built even when the direct path is taken, in which case it goes unused.
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKEN, p_userName, p_secret, p_token, null, null, null, null);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByToken(p_userName, p_secret, p_token, null, null, null, null);
    }
  }

  /**
*********************************************************************************************************
Logs in by using login tokens. The component notifies its
listeners if the login was successful.
p_userName is the user with whom the tokens were created.
*/
  public void loginByTokens(String p_userName, String p_secret, com.pelrara.sametime.token.Token[]  p_tokens) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, p_userName);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKENS, p_userName, p_secret, p_tokens, null, null, null, null);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByTokens(p_userName, p_secret, p_tokens, null, null, null, null);
    }
  }

  /**
*********************************************************************************************************
Logs in using a login token. See
loginByToken(String p_userName, String p_secret, String p_token).
*/
  public void loginByToken(String userName, String secret, String p_token,
                           String shouldExecuteAutomaticRedirections) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, userName);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKEN, userName, secret, p_token, 
                                   shouldExecuteAutomaticRedirections, null, null, null);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByToken(userName, secret, p_token, shouldExecuteAutomaticRedirections, null, null, null);
    }
  }
//----------------------------------------------------------------------------
  /**
*********************************************************************************************************
Logs in using login tokens. See
loginByTokens(String p_userName, String p_secret, Token[] p_tokens).
*/
  public void loginByTokens(String p_userName, String p_secret, com.pelrara.sametime.token.Token[]  p_tokens,
                            String shouldExecuteAutomaticRedirections) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, p_userName);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKENS, p_userName, p_secret, p_tokens, 
                                   shouldExecuteAutomaticRedirections, null, null, null);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByTokens(p_userName, p_secret, p_tokens, shouldExecuteAutomaticRedirections, null, null, null);
    }
  }
//----------------------------------------------------------------------------
  /**
*********************************************************************************************************
Logs in using a login token. See
loginByToken(String p_userName, String p_secret, String p_token).
*/
  public void loginByToken(String userName, String secret, String p_token, 
                           String shouldExecuteAutomaticRedirections,
                           InetAddress redirectedClientIp, String loginExtension) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, userName);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKEN, userName, secret, p_token, 
                                   shouldExecuteAutomaticRedirections, null, redirectedClientIp, loginExtension);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByToken(userName, secret, p_token, shouldExecuteAutomaticRedirections, null, 
                          redirectedClientIp, loginExtension);
    }
  }
//----------------------------------------------------------------------------
  /**
*********************************************************************************************************
Logs in using login tokens. See
loginByTokens(String p_userName, String p_secret, Token[] p_tokens).
*/
  public void loginByTokens(String userName, String secret, com.pelrara.sametime.token.Token[] tokens,
                            String shouldExecuteAutomaticRedirections,
                            InetAddress redirectedClientIp, String loginExtension) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, userName);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKENS, userName, secret, tokens, 
                                   shouldExecuteAutomaticRedirections, null, redirectedClientIp, loginExtension);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByTokens(userName, secret, tokens, shouldExecuteAutomaticRedirections, null, 
                           redirectedClientIp, loginExtension);
    }
  }
  
  /**
*********************************************************************************************************
Logs in anonymously.
p_domain is anonymous domain to be used.
*/
  public void loginAsAnon(String p_domain, String p_secret) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(4, p_domain);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_ANONYMOUS, p_domain, p_secret, null, null, null, null);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsAnon(p_domain, p_secret, null, null, null, null);
    }
  }
//----------------------------------------------------------------------------
  /**
*********************************************************************************************************
Logs in anonymously.
p_domain is user defined anonymous domain.
p_anonPrefix is the anonymous name prefix.
*/
  public void loginAsAnon(String p_domain, String p_anonPrefix, String p_xForwardedFor) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(4, p_domain);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_ANONYMOUS, p_domain, p_anonPrefix, p_xForwardedFor, null, null, null);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsAnon(p_domain, p_anonPrefix, p_xForwardedFor, null, null, null);
    }
  }
  //----------------------------------------------------------------------------
  public void loginAsAnon(String domain, String anonPrefix, String password, InetAddress remotePovIp, String loginExtension) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(4, domain);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_ANONYMOUS, domain, anonPrefix, password, null, 
                                   remotePovIp, loginExtension);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsAnon(domain, anonPrefix, password, null, remotePovIp, loginExtension);
    }
  }
//------------------------------------------------------------------------------
/**
*********************************************************************************************************
Login a ServerApp on a remote community server.
p_serviceName is the name of the server application.
p_services are list of ServiceIds provided by the server application.
@see STService
*/
  public void loginAsServerApp(String p_serviceName, short p_hblInterval, String p_guid, int[] p_services) {
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(2, p_serviceName);
    
    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_AS_SERVER_APP, p_serviceName, p_hblInterval, p_guid, p_services);

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsServerApp(p_serviceName, p_hblInterval, p_guid, p_services);
    }
  }
  
  /**
*********************************************************************************************************
Logout from the server.
*/
  public void logout() {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      // This logout takes no reason. The overload below sends a different event id together with
      // the reason.
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGOUT);
      sendEvent(le);
    }
    else {
      m_impl.logout();
    }
  }

  /**
*********************************************************************************************************
Logout from the server.
p_reason is reason for logout.
*/
  public void logout(int p_reason) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGOUT_WITH_REASON, p_reason);
      sendEvent(le);
    }
    else {
      m_impl.logout(p_reason);
    }
  }
  
  /**
*********************************************************************************************************
Sets and sends a privacy list to the server.
p_privacyList is a set of privacy lists the server will use to permit/deny
messaging to specific users.
*/
  protected void setPrivacy(STPrivacyList p_privacyList) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new MyPrivacyEvent(this, 1, p_privacyList));
    }
    else {
      m_impl.setPrivacyList(p_privacyList);
    }
  }
   
  /**
*********************************************************************************************************
Sets and sends the user status to the server.
p_userStatus is the status of the user.
*/
  protected void setStatus(STUserStatus p_userStatus) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      // The status is queued first and logged afterwards. The log reads p_userStatus, so a null
      // status only throws at this point when FINER logging is enabled.
      sendEvent(new MyStatusEvent(this, 1, p_userStatus));
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "setStatus", "setStatus: type = " + Integer.toHexString(p_userStatus.getStatusType()) + //$NON-NLS-1$,  //$NON-NLS-3$
                                                                ", time = " + p_userStatus.getTime() + ", description = " + p_userStatus.getStatusDescription());  //$NON-NLS-4$,  //$NON-NLS-5$
      }
    }
    else {
      m_impl.setUserStatus(p_userStatus);
    }
  }

  /**
*********************************************************************************************************
Senses availability of a service on the community.
p_serviceId is ServiceId to check.
@see STService
*/
  public void senseService(int p_serviceId) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ServiceEvent(this, ServiceEvent.SENSE_SERVICE, p_serviceId));
    }
    else {
      m_impl.senseService(p_serviceId);
    }
  }
  
//------------------------------------------------------------------------------  

//  Start: Public Methods of OneTimeMsgService  

//------------------------------------------------------------------------------  

  /**
*********************************************************************************************************
Sends a one-time message to a client.
p_clientId is Sametime community clientId of client to send this message.
p_service is STService of the service being send to.
p_requestId is request id of this message.
p_status is status of the message being sent (valid for responses)
p_expiryTime is expiry time of this otm.
p_priority is priority of this otm.
p_otm is contents of this otm.
*/
  public void sendOTM(int p_clientId, STId p_service, int p_requestId, int p_status,
                      int p_expiryTime, short p_priority, byte[] p_otm) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new OTMEvent(this, OTMEvent.OTM_SEND, 
                             new Integer(p_clientId), p_service, p_requestId, p_status, 
                             p_expiryTime, p_priority, p_otm));
    }
    else {
      m_impl.sendTo(p_clientId, p_service, p_requestId, p_status, p_expiryTime, p_priority, p_otm);
    }
  }
  
  /**
*********************************************************************************************************
* Sends a denial notice to the sender of an OTM.
* 
p_clientId is Sametime community clientId of client to send this DENY to.
p_service is STService of the service being send to.
p_requestId is request id of the original message we are denying.
*/
  public void denyOTM(int p_clientId, STId p_service, int p_requestId) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new OTMEvent(this, OTMEvent.OTM_DENY, 
                             new Integer(p_clientId), p_service, p_requestId));
    }
    else {
      m_impl.denySend(p_clientId, p_service, p_requestId);
    }
  }

//------------------------------------------------------------------------------  

//  Start: Public Methods of ServerAppService  

//------------------------------------------------------------------------------  

  /**
  * Sets and sends the userName to the server.
  * p_userName is the user's name.
  */
  protected void changeUserName(String p_userName) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new MyNameEvent(this, 1, p_userName));
    }
    else {
      m_impl.setUserName(p_userName);
    }
  }
  
  /** Indicates to the Server that the given services are up.
*
*  @param p_services Each element in this array is the Service Id of
*  a server provided service.
*
*  @see STService STService
*
*/
public void serviceUp(int[] p_services) { 
  if (StaticProps.m_putAllMessagesInDispatcherQueue) {
    sendEvent(new LoginEvent(this, LoginEvent.SERVICE_UP, p_services));
  }
  else {
    m_impl.serviceUp(p_services);
  }
}

/** Indicates to the Server that the given services are down. 
* 
* p_services Each element in this array is the Service Id of 
* a server provided service.
* 
* @see STService STService
* 
* */
public void serviceDown(int[] p_services){
  if (StaticProps.m_putAllMessagesInDispatcherQueue) {
    sendEvent(new LoginEvent(this, LoginEvent.SERVICE_DOWN, p_services));
  }
  else {
    m_impl.serviceDown(p_services);
  }
}

//------------------------------------------------------------------------------  

//  Start: Public Methods of MultiCastService  

//------------------------------------------------------------------------------  

  /**
  * Sends a multi-cast message to many clients. 
  *
  * p_recipients - array of recipients.<br>
  * p_priority - priority of this multicast.<br>
  * p_context - contents of this message.<br>
  *
  * @see com.pelrara.sametime.core.types.STObject
  *
  */
  public void sendMultiCast(STObject[] p_recipients, short p_priority,
                              byte[] p_context) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new MultiCastEvent(this, 1, p_recipients,
                                   p_priority, p_context));
    }  
    else {
      m_impl.sendMultiCastMsg(p_recipients, p_priority, p_context);
    }
 }

//------------------------------------------------------------------------------  

//  Start: Channel Methods  

//------------------------------------------------------------------------------  

  protected void createChannel(Channel p_channel, STId p_target, int p_service, int p_protocolType,
                               int p_protocolVersion, EncLevel p_encLevel, byte[] p_createData,
                               int p_options, byte p_priority, int p_reserved) {
    // The channel goes into m_openChannels before the create request is queued or sent, so a
    // create reply that arrives right after can be matched to it by id.
    m_openChannels.put(p_channel.getChannelId(), p_channel);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.CREATE_CHANNEL, p_channel.getChannelId(), p_target, p_service, p_protocolType,
                                 p_protocolVersion, p_encLevel, p_createData, p_options, p_priority));
    }
    else {
      m_impl.createChannel(p_channel.getChannelId(), p_target, p_service, p_protocolType, p_protocolVersion,
                           p_encLevel, p_createData, p_options, p_priority, null);
    }
  }

  protected void createChannel(Channel p_channel, STId p_target, int p_service, int p_protocolType,
                               int p_protocolVersion, EncLevel p_encLevel, byte[] p_createData,
                               int p_options, byte p_priority, STUserInstance p_instance) {
    // The channel is registered before the request for the same reason as the overload above.
    m_openChannels.put(p_channel.getChannelId(), p_channel);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.CREATE_CHANNEL, p_channel.getChannelId(), p_target, p_service, p_protocolType,
                                 p_protocolVersion, p_encLevel, p_createData, p_options, p_priority, p_instance));
    }
    else {
      m_impl.createChannel(p_channel.getChannelId(), p_target, p_service, p_protocolType, p_protocolVersion,
                           p_encLevel, p_createData, p_options, p_priority, p_instance);
    }
  }

  protected void acceptChannel(Channel p_channel, int p_protocolType, int p_protocolVersion, int p_options,
                               EncLevel p_encLevel, byte[] p_acceptData, STUserInstance p_acceptor,
                               byte p_priority, STUserInstance p_remoteInstance) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.ACCEPT_CHANNEL, p_channel.getChannelId(), p_protocolType, p_protocolVersion, p_options,
                                 p_encLevel, p_acceptData, p_acceptor, p_priority, p_remoteInstance));
    }
    else {
      m_impl.acceptChannel(p_channel.getChannelId(), p_protocolType, p_protocolVersion, p_options, p_encLevel,
                           p_acceptData, null, p_acceptor, p_priority, p_remoteInstance);
    }
  }

  protected void redirectChannel(Channel p_channel, STId p_target, EncLevel p_encLevel, byte[] p_data,
                                 boolean p_redirectContinue) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.REDIRECT_CHANNEL, p_channel.getChannelId(), p_target, p_encLevel, p_data, p_redirectContinue));
    }
    else {
      m_impl.redirectChannel(p_channel.getChannelId(), p_target, p_encLevel, p_data, p_redirectContinue);
    }
  }

  protected void destroyChannel(Channel p_channel, int p_reason, byte[] p_data) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.DESTROY_CHANNEL, p_channel.getChannelId(), p_reason, p_data));
    }
    else {
      m_impl.destroyChannel(p_channel.getChannelId(), p_reason, p_data);
    }
  }

  protected void sendOnChannel(Channel p_channel, short p_messageType, byte[] p_data, boolean p_encrypt) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.SEND_ON_CHANNEL, p_channel.getChannelId(), p_messageType, p_data, p_encrypt));
    }
    else {
      m_impl.sendOnChannel(p_channel.getChannelId(), p_messageType, p_data, p_encrypt);
    }
  }

  /**
  * Sends the same message on several channels.
  */
  public void sendOnChannels(Channel[] p_channels, short p_messageType, byte[] p_data, boolean p_encrypt) {
    // The channel ids are taken now, in array order. An empty array yields an empty id list, and a
    // null element throws before anything is sent.
    int[] channelIds = new int[p_channels.length];
    for (int i = 0; i < channelIds.length; i++) {
      channelIds[i] = p_channels[i].getChannelId();
    }
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new ChannelEvent(this, ChannelEvent.SEND_ON_MULTI_CHANNEL, channelIds, p_messageType, p_data, p_encrypt));
    }
    else {
      m_impl.multiSendOnChannel(channelIds, p_messageType, p_data, p_encrypt);
    }
  }

  public Channel createChannel(int p_service, int p_protocolType, int p_protocolVersion, EncLevel p_encLevel,
                               byte[] p_createData, STId p_target) {
    // Channels made here are only constructed. Nothing is registered or sent until the Channel
    // calls back into createChannel(Channel, ...).
    return new Channel(this, p_service, p_protocolType, p_protocolVersion, p_encLevel, p_createData, p_target,
                       (byte) 7);
  }

  public Channel createChannel(int p_service, int p_protocolType, int p_protocolVersion, EncLevel p_encLevel,
                               byte[] p_createData, STId p_target, STUserInstance p_instance) {
    return new Channel(this, p_service, p_protocolType, p_protocolVersion, p_encLevel, p_createData, p_target,
                       (byte) 7, p_instance);
  }

  public Channel createChannel(int p_service, int p_protocolType, int p_protocolVersion, EncLevel p_encLevel,
                               byte[] p_createData, STId p_target, byte p_priority) {
    // priorities outside 0..15 fall back to the default level 7
    if (p_priority > 15 || p_priority < 0) {
      p_priority = 7;
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "createChannel",
                      "Create channel with invalid priority level, Using default level");
      }
    }
    return new Channel(this, p_service, p_protocolType, p_protocolVersion, p_encLevel, p_createData, p_target,
                       p_priority);
  }

  public Channel createChannel(int p_service, int p_protocolType, int p_protocolVersion, EncLevel p_encLevel,
                               byte[] p_createData, STId p_target, byte p_priority, STUserInstance p_instance) {
    // priorities outside 0..15 fall back to the default level 7
    if (p_priority > 15 || p_priority < 0) {
      p_priority = 7;
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "createChannel",
                      "Create channel with invalid priority level, Using default level");
      }
    }
    return new Channel(this, p_service, p_protocolType, p_protocolVersion, p_encLevel, p_createData, p_target,
                       p_priority, p_instance);
  }

  /**
  * Sends an admin message.
  */
  public void adminMsg(String p_message) {
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(new AdminMsgEvent(this, 1, p_message));
    }
    else {
      m_impl.adminMsg(p_message);
    }
  }


//------------------------------------------------------------------------------  

//  Start: Public Methods of LightLoginService  

//------------------------------------------------------------------------------  

  /**
  * Logs the local client into the community using a password, over the
  * connection of another community instance.
  *
  * <p> p_userName is the fully qualified name of this client.
  *  <br>
  *  p_password is authentication password string that the server requires
  *  <br>
  *  p_sessionHosting is the community whose connection is used; it must be an STBase.
   */
  public void loginByPassword(String p_userName, String p_password, ServerAppService p_sessionHosting, InetAddress 
      p_remotePovIp) {
      
    // p_sessionHosting must be an STBase, or this cast throws ClassCastException before anything
    // is recorded or sent. The login reuses that instance's connection handler rather than opening
    // a new one.
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));
       
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      // On this path the name argument is null and the user name moves to the next position. The
      // hosting connection and an empty login extension are added to the event.
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD, null, p_userName, 
                                     p_password, null, connection, p_remotePovIp, "");

      sendEvent(le);
    }
    else {

      m_impl.loginByPassword(null, p_userName, p_password, null, connection, 
                             p_remotePovIp, "");
    }
  
  }

    /**
  * Logs the local client into the community using a password, over the
  * connection of another community instance.
  *
  * <p> p_userName is the fully qualified name of this client.
  *  <br>
  *  p_password is authentication password that the server requires
  *  <br>
  *  p_sessionHosting is the community whose connection is used; it must be an STBase.
   */
  public void loginByPassword(String p_userName, char[] p_password, ServerAppService p_sessionHosting, 
      InetAddress p_remotePovIp) {
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD_CHARS, null, p_userName, 
                                     p_password, null, connection, p_remotePovIp, "");
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(null, p_userName, p_password, null, connection, p_remotePovIp, "");
    }
  }

  /**
  * Logs the local client into the community using a password, over the
  * connection of another community instance.
  *
  * <p> p_userName is the fully qualified name of this client.
  * <br>
  *  p_password is authentication password string that the server requires
  * <br>
  *  p_sessionHosting is the community whose connection is used; it must be an STBase.
   */
  public void loginByPassword(String p_userName, String p_password, String p_xForwardedFor, 
                              ServerAppService p_sessionHosting, InetAddress p_remotePovIp) {
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));
  
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD, null, p_userName, 
                                     p_password, p_xForwardedFor, connection, p_remotePovIp, "");
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(null, p_userName, p_password, p_xForwardedFor, connection, 
                             p_remotePovIp, "");
    }
  }

  /**
  * Logs the local client into the community using a password, over the
  * connection of another community instance.
  *
  * <p> p_userName is the fully qualified name of this client.
  * <br>
  *  p_passwordChars is authentication password that the server requires
  * <br>
  *  p_sessionHosting is the community whose connection is used; it must be an STBase.
   */
  public void loginByPassword(String p_userName, char[] p_passwordChars, String p_xForwardedFor, 
                              ServerAppService p_sessionHosting, InetAddress p_remotePovIp) {
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));
  
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD_CHARS, null, p_userName, 
                                     p_passwordChars, p_xForwardedFor, connection, p_remotePovIp, "");

      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(null, p_userName, p_passwordChars, p_xForwardedFor, connection, 
                             p_remotePovIp, "");
    }
  }
  //----------------------------------------------------------------------------
  public void loginByPassword(String p_userName, String p_password, String p_xForwardedFor, 
                              ServerAppService p_sessionHosting, InetAddress p_remotePovIp, 
                              String shouldExecuteAutomaticRedirections) {
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));
  
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD, null, p_userName, 
                                     p_password, p_xForwardedFor, connection, p_remotePovIp, 
                                     shouldExecuteAutomaticRedirections);

      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(null, p_userName, p_password, p_xForwardedFor, connection, 
                             p_remotePovIp, shouldExecuteAutomaticRedirections);
    }
  }
  //----------------------------------------------------------------------------
  public void loginByPassword(String p_userName, char[] p_passwordChars, String p_xForwardedFor, 
                              ServerAppService p_sessionHosting, InetAddress p_remotePovIp, String 
                              shouldExecuteAutomaticRedirections) {
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_PASSWORD_CHARS, null, p_userName, 
                                     p_passwordChars, p_xForwardedFor, connection, p_remotePovIp, 
                                     shouldExecuteAutomaticRedirections);
      sendEvent(le);
    }
    else {
      m_impl.loginByPassword(null, p_userName, p_passwordChars, p_xForwardedFor, connection, 
                             p_remotePovIp, shouldExecuteAutomaticRedirections);
    }
  }

/**
* Logs the local client into the community using a token, over the
* connection of another community instance.
*
* <p>
* p_sessionHosting is the community whose connection is used; it must be an STBase.
   */

  public void loginByToken(String p_userName, String p_secret, ServerAppService p_sessionHosting, 
                           InetAddress p_remotePovIp) { 
 
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKEN, null, p_userName, p_secret, 
                                   null, connection, p_remotePovIp, "");
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByToken(null, p_userName, p_secret, null, connection, 
                          p_remotePovIp, "");
    }
  }

/**
* Logs the local client into the community using tokens, over the
* connection of another community instance.
*
* <p>
* p_sessionHosting is the community whose connection is used; it must be an STBase.
   */

  public void loginByTokens(String p_userName, com.pelrara.sametime.token.Token[] p_tokens, ServerAppService p_sessionHosting, 
                            InetAddress p_remotePovIp) { 
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKENS, null, p_userName, p_tokens, 
                                   null, connection, p_remotePovIp, "");
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByTokens(null, p_userName, p_tokens, null, connection, 
                           p_remotePovIp, "");
    }
  }

/**
* Logs the local client into the community using a token, over the
* connection of another community instance.
*
* <p>
* p_sessionHosting is the community whose connection is used; it must be an STBase.
   */

  public void loginByToken(String p_userName, String p_secret, String p_token, 
                           ServerAppService p_sessionHosting, InetAddress p_remotePovIp,
                           String shouldExecuteAutomaticRedirections) {
  
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKEN, null, p_userName, p_secret, 
                                   p_token, connection, p_remotePovIp,
                                   shouldExecuteAutomaticRedirections);

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByToken(null, p_userName, p_secret, p_token, connection, 
                          p_remotePovIp, shouldExecuteAutomaticRedirections);
    }
  }

/**
* Logs the local client into the community using tokens, over the
* connection of another community instance.
*
* <p>
* p_sessionHosting is the community whose connection is used; it must be an STBase.
   */

  public void loginByTokens(String p_userName, com.pelrara.sametime.token.Token[] p_tokens, String p_xForwardedFor, 
                            ServerAppService p_sessionHosting, InetAddress p_remotePovIp, 
                            String shouldExecuteAutomaticRedirections) {

    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(1, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_BY_TOKENS, null, p_userName, p_tokens, 
                                   p_xForwardedFor, connection, p_remotePovIp,
                                   shouldExecuteAutomaticRedirections);
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginByTokens(null, p_userName, p_tokens, p_xForwardedFor, connection, 
                           p_remotePovIp, shouldExecuteAutomaticRedirections);
    }
  }

    /**
*********************************************************************************************************
Logs in anonymously, over the connection of another community instance.
p_anonPrefix is the anonymous name prefix.
p_sessionHosting is the community whose connection is used; it must be an STBase.
*/

  public void loginAsAnon(String p_anonPrefix, ServerAppService p_sessionHosting, InetAddress p_remotePovIp) {

    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(5, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_ANONYMOUS, null, p_anonPrefix, null, connection, p_remotePovIp, "");
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsAnon(null, p_anonPrefix, null, connection, p_remotePovIp, "");
    }
  }

  /**
* Logs in anonymously, over the connection of another community instance.
*
* <p> p_anonPrefix is the anonymous name prefix.
* <br>
* p_sessionHosting is the community whose connection is used; it must be an STBase.
*/

  public void loginAsAnon(String p_anonPrefix, ServerAppService p_sessionHosting, String p_secret,
                          InetAddress p_remotePovIp, String loginExtension) {

    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(5, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_ANONYMOUS, null, p_anonPrefix, p_secret, 
                                   connection, p_remotePovIp, loginExtension);

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsAnon(null, p_anonPrefix, p_secret, connection, p_remotePovIp, loginExtension);
    }
  }


  public void loginWithoutCredentials(String p_username, String p_secret, 
                                      ServerAppService p_connector, InetAddress p_remotePovIp) {

    ConnectionHandler connection = ((STBase) p_connector).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(3, getHostName(connection));

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      // Login without credentials records kind 3 against the host of the connecting instance's
      // connection.
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_NO_CREDENTIALS, null, 
                                     p_username, p_secret, connection, p_remotePovIp, "");
      sendEvent(le);
    }
    else {
      m_impl.loginWithoutCredentials(null, p_username, p_secret, connection, p_remotePovIp, "");
    }
  }
  //----------------------------------------------------------------------------
  public void loginWithoutCredentials(String p_username, ServerAppService p_connector, 
                                      InetAddress p_remotePovIp) {

    ConnectionHandler connection = ((STBase) p_connector).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(3, getHostName(connection));
    
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_NO_CREDENTIALS, null, 
                                     p_username, null, connection, p_remotePovIp, "");
      sendEvent(le);
    }
    else {
      m_impl.loginWithoutCredentials(null, p_username, null, connection, p_remotePovIp, "");
    }
  }
  //----------------------------------------------------------------------------
  public void loginWithoutCredentials(String p_username, String p_secret, 
                                      ServerAppService p_connector, InetAddress p_remotePovIp, 
                                      String loginExtension) {

    ConnectionHandler connection = ((STBase) p_connector).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(3, getHostName(connection));

    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_NO_CREDENTIALS, null, 
                                     p_username, p_secret, connection, p_remotePovIp, loginExtension);
      sendEvent(le);
    }
    else {
      m_impl.loginWithoutCredentials(null, p_username, p_secret, connection, p_remotePovIp, loginExtension);
    }
  }
  
  /**
   * Returns the host of the live connection when it has one. Otherwise it falls back to the host
   * name in the ConnectionInfo. It returns null when the handler is null or neither source has a
   * host.
   */
  private String getHostName(ConnectionHandler connection) {
    String hostName = null;
    
    if (connection != null) {
      if ((connection.getConnection() != null) && (connection.getConnection().getHost() != null)) {
        hostName = connection.getConnection().getHost();
      } else {
        ConnectionInfo info = connection.getConnectionInfo();
        
        if (info != null) {
          hostName = info.getHostName();
        }
      }
    }
    
    return hostName;
  }
  
  public void loginAsAnonByToken(String p_sUserId, String p_sDomain,
      ServerAppService p_sessionHosting, String p_sToken, InetAddress p_potentialRemotePovIp, String p_sLoginExt) {
    
    // A null user id is sent as an empty string. Any other value, including an empty one, passes
    // through unchanged.
    if (p_sUserId == null) {
      p_sUserId = "";
    }
    
    ConnectionHandler connection = ((STBase) p_sessionHosting).getConnectionHandler();
    
    STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName())
        .setLoginInfo(6, getHostName(connection));

    LoginEvent le = new LoginEvent(this, LoginEvent.LOGIN_ANONYMOUS_BY_TOKEN, null, p_sUserId, p_sDomain, p_sToken, 
                                   connection, p_potentialRemotePovIp, p_sLoginExt);
                                   
    if (StaticProps.m_putAllMessagesInDispatcherQueue) {
      sendEvent(le);
    }
    else {
      m_impl.loginAsAnonByToken(null, p_sUserId, p_sDomain, p_sToken, connection, 
          p_potentialRemotePovIp, p_sLoginExt);
    }
  }

//------------------------------------------------------------------------------  

//  Start: STEvent related methods.  

//------------------------------------------------------------------------------  

  protected void processSTEvent(STEvent p_event) {
    // Each event type goes to its own handler. Types not matched here fall through to STComp's
    // handling.
    if (p_event instanceof ChannelEvent)
      processChannelEvent((ChannelEvent) p_event);
    else if (p_event instanceof LoginEvent)
      processLoginEvent((LoginEvent) p_event);
    else if (p_event instanceof OTMEvent)
      processOtmEvent((OTMEvent) p_event);
    else if (p_event instanceof AdminMsgEvent)
      processAdminEvent((AdminMsgEvent) p_event);
    else if (p_event instanceof ServiceEvent)
      processServiceEvent((ServiceEvent) p_event);
    else if (p_event instanceof MyStatusEvent) {
      // My-status, my-privacy and my-name events are dropped when no Login exists, which is the
      // case before loggedIn and after loggedOut.
      if (m_login != null) {
        m_login.processMyStatusEvent((MyStatusEvent) p_event);
      }
    }
    else if (p_event instanceof MyPrivacyEvent) {
      if (m_login != null) {
        m_login.processMyPrivacyEvent((MyPrivacyEvent) p_event);
      }
    }
    else if (p_event instanceof MyNameEvent) {
      if (m_login != null) {
        m_login.processMyNameEvent((MyNameEvent) p_event);
      }
    }
    else if (p_event instanceof MultiCastEvent)
      processMultiCastEvent((MultiCastEvent) p_event);
    else if (p_event instanceof AwarenessPermissionEvent)
      m_awarenessPermissionMgr.processAwarenessPermissionsEvent((AwarenessPermissionEvent) p_event);
    else
      super.processSTEvent(p_event);
  }

  /**
* Is only aware of the event types that it creates.
*/
  protected void processChannelEvent(ChannelEvent p_event) {
    // Only the ids listed here are handled, and they mark the event consumed. Any other id is
    // ignored and the event is left unconsumed.
    switch (p_event.getId()) {
      case ChannelEvent.CHANNEL_CREATED:
        channelCreated(p_event);
        p_event.setConsumed(true);
        break;
      case ChannelEvent.CHANNEL_ACCEPTED:
        channelAccepted(p_event);
        p_event.setConsumed(true);
        break;
      case ChannelEvent.CHANNEL_DESTROYED:
        channelDestroyed(p_event);
        p_event.setConsumed(true);
        break;
      case ChannelEvent.CHANNEL_SENT:
        channelSent(p_event);
        p_event.setConsumed(true);
        break;
      case ChannelEvent.MULTI_CHANNEL_SENT:
        multiChannelSent(p_event);
        p_event.setConsumed(true);
        break;
    }
  }

  /**
* Is only aware of the event types that it creates.
*/
  protected void processLoginEvent(LoginEvent p_event) {
    switch (p_event.getId()) {
      case LoginEvent.LOGGED_IN:
        // The source is reset to this community before the listeners see the event, so they get
        // this instance whatever component built the event.
        p_event.setSource(this);
        loggedIn(p_event);
        p_event.setConsumed(true);
        break;
      case LoginEvent.LOGGED_OUT:
        p_event.setSource(this);
        loggedOut(p_event);
        p_event.setConsumed(true);
        break;
    }
  }

  /**
* Is only aware of the event types that it creates.
*/
  protected void processOtmEvent(OTMEvent p_event) {
    // This loop walks the list that was current when dispatch began. The id switch sits inside the
    // loop, so each listener is called in turn, and an unknown id calls no listener at all.
    Enumeration enumLoginEventListeners = m_otmEventListeners.elements();
    OTMServiceListener sl = null;
    while (enumLoginEventListeners.hasMoreElements()) {
      sl = (OTMServiceListener) enumLoginEventListeners.nextElement();
      switch (p_event.getId()) {
        case OTMEvent.OTM_RECIEVED:
          p_event.setSource(this);
          sl.otmRecieved(p_event);
          p_event.setConsumed(true);
          break;
        case OTMEvent.OTM_DENIED:
          p_event.setSource(this);
          sl.sendOTMDenied(p_event);
          p_event.setConsumed(true);
          break;
      }
    }
  }
//------------------------------------------------------------------------------
/**
* Is only aware of the event types that it creates.
*/
  protected void processAdminEvent(AdminMsgEvent p_event) {
    // The same per-listener dispatch as for OTM events, here with a single known id.
    Enumeration enumLoginEventListeners = m_adminMsgListeners.elements();
    AdminMsgListener sl = null;
    while (enumLoginEventListeners.hasMoreElements()) {
      sl = (AdminMsgListener) enumLoginEventListeners.nextElement();
      switch (p_event.getId()) {
        case AdminMsgEvent.MSG_RECEIVED:
          p_event.setSource(this);
          sl.adminMsgReceived(p_event);
          p_event.setConsumed(true);
          break;
      }
    }
  }

  /**
  * Is only aware of the event types that it creates.
  */
  protected void processMultiCastEvent(MultiCastEvent p_event) {
    // The same per-listener dispatch, here for received multicasts.
    Enumeration enumLoginEventListeners = m_multicastListeners.elements();
    MultiCastListener sl = null;
    while (enumLoginEventListeners.hasMoreElements()) {
      sl = (MultiCastListener) enumLoginEventListeners.nextElement();
      switch (p_event.getId()) {
        case -2147483647:
          p_event.setSource(this);
          sl.multiCastReceived(p_event);        
          p_event.setConsumed(true);
          break;
      }
    }
  }

  protected void processServiceEvent(ServiceEvent p_event) {
    // The same per-listener dispatch, here for service availability.
    Enumeration enumLoginEventListeners = m_serviceEventListeners.elements();
    ServiceListener listener = null;
    while (enumLoginEventListeners.hasMoreElements()) {
      listener = (ServiceListener) enumLoginEventListeners.nextElement();
      switch (p_event.getId()) {
        case -2147483647:
          p_event.setSource(this);
          listener.serviceAvailable(p_event);
          p_event.setConsumed(true);
          break;
      }
    }
  }

//------------------------------------------------------------------------------  

//  Private STBase Helpers.  

//------------------------------------------------------------------------------  

  protected void channelCreated(ChannelEvent p_event) {
    // Created events for ids no longer in the table, such as a channel already destroyed, are
    // ignored.
    Channel channel = (Channel) m_openChannels.get(p_event.getChannelId());
    if (null != channel) channel.channelCreated(p_event);
  }

  protected void channelAccepted(ChannelEvent p_event) {
    // The accepted channel is registered in m_openChannels before the listeners run, so a listener
    // that looks it up by id, or sends on it, already finds it.
    Channel channel = new com.pelrara.sametime.community.Channel(this, p_event);
    p_event.setSource(this);
    p_event.setChannel(channel);
    m_openChannels.put(p_event.getChannelId(), channel);
    Enumeration listeners = m_channelServiceListeners.elements();
    while (listeners.hasMoreElements())
      ((ChannelServiceListener) listeners.nextElement()).channelReceived(p_event);
    // close the channel if no listener took it
    if (!channel.isReceived()) {
      channel.close(0, null);
    }
  }
  
  /**
  * Returns the open channel with the given id, or null.
  *
  * @see Channel  Channel
  */
  public Channel getChannel( int p_channelId ){
    // The id is boxed to an Integer because the table is keyed by Integer channel ids. The method
    // returns null if the id is unknown.
    return (Channel)m_openChannels.get( new Integer( p_channelId ) );
  }

  protected void channelSent(ChannelEvent p_event) {
    // Data for ids not in the table is dropped.
    Channel channel = (Channel) m_openChannels.get(p_event.getChannelId());
    if (channel != null)
      channel.channelSent(p_event);
  }
  
  protected void multiChannelSent(ChannelEvent p_event) {
    // Registered multi-channel listeners get the message; without any,
    // it is delivered on each channel's own listener.
    Vector multiChannelListeners = m_multiChannelListeners;

    // With no multi-channel listener registered, the message is split into one event per channel
    // id and handed to each open channel. Ids with no open channel are skipped. For example, ids
    // {3, 9} with only channel 3 open deliver to channel 3 alone.
    if( multiChannelListeners == null || multiChannelListeners.isEmpty() ){
      /** channel sent on channel's listener */
      int[] channelIds = p_event.getChList();
      for( int i =0; i<channelIds.length; i++){
        Integer channelId = new Integer( channelIds[i] );
        Channel channel = (Channel) m_openChannels.get( channelId );
        if (channel != null)
          channel.channelSent(new ChannelEvent(this, ChannelEvent.CHANNEL_SENT,
                                               channelId, p_event.getMessageType(),
                                               p_event.getData(), p_event.isEncrypted()));
      }

    } else {
      /** channel sent on registered listener's */
      Enumeration enumLoginEventListeners = multiChannelListeners.elements();
      while (enumLoginEventListeners.hasMoreElements())
        ((MultiChannelEventListener) enumLoginEventListeners.nextElement()).multiChannelMsgReceived(p_event);
    }
  }

  protected void channelDestroyed(ChannelEvent p_event) {
    // A destroy event for channel id 0 is dropped without touching the open-channel table.
    if (p_event.getChannelId().intValue() == 0) {
      // channel id 0 is ignored
      return;
    }

    // The channel is removed from the table before its own callback runs, so a lookup by id during
    // that callback already returns null. A second destroy for the same id finds nothing and does
    // nothing.
    Channel channel = (Channel) m_openChannels.remove(p_event.getChannelId());
    if (channel != null) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, this.getClass().getName(), "channelDestroyed", "Destroyed channel with the following reason: 0x" + Integer.toHexString(p_event.getReason()));  //$NON-NLS-2$
      }
      channel.channelDestroyed(p_event);
    }
  }

  /**
  * Creates the login of the session and notifies the login listeners.
  */
  protected void loggedIn(LoginEvent p_event) {
    // Each login event creates a fresh Login. It is attached to the event before the listeners
    // run, so they can take it from the event, and getLogin() returns it from then on.
    m_login = new Login(this);
    p_event.setLogin(m_login);

    Enumeration enumLoginEventListeners = m_logEventListeners.elements();
    while (enumLoginEventListeners.hasMoreElements())
      ((LoginListener) enumLoginEventListeners.nextElement()).loggedIn(p_event);
  }

  /**
   * Order matters. Listeners hear of the logout first, while the login and the channels still
   * exist. Then every open channel is destroyed locally.
   */
  protected void loggedOut(LoginEvent p_event) {
    //synchronously send the loggedout to the clients.
    Enumeration enumLoginEventListeners = m_logEventListeners.elements();
    while (enumLoginEventListeners.hasMoreElements())
      ((LoginListener) enumLoginEventListeners.nextElement()).loggedOut(p_event);

    // disconnect all the channels
    Integer cid = null;
    Enumeration enumChannelIds = m_openChannels.keys();
    while (enumChannelIds.hasMoreElements()) {
      cid = (Integer) enumChannelIds.nextElement();
      channelDestroyed(new ChannelEvent(this, ChannelEvent.CHANNEL_DESTROYED, cid, 0, null));
    }

    // do this last ...
    m_login = null;
  }
  
  /**
  * Enables the automatic reconnect.
  *
  * @param p_connectionRetries - How many times to try reconnecting.
  *
  * @param p_connectionWaitSeconds - How long to wait before trying to reconnect.<br>
  */
  public void enableAutomaticReconnect(int p_connectionRetries, long p_connectionWaitSeconds){
    // Reconnect settings always go through the event queue, whatever the dispatcher-queue flag
    // says.
    sendEvent(new LoginEvent(this, LoginEvent.ENABLE_AUTOMATIC_RECONNECT, p_connectionRetries, p_connectionWaitSeconds));
  }


 /**
  * Disables Automatic Reconnects.
  *
  */
  public void disableAutomaticReconnect(){
    // Like enabling, disabling always goes through the event queue.
    sendEvent(new LoginEvent(this, LoginEvent.DISABLE_AUTOMATIC_RECONNECT));
  }

/**
   * Returns the permission manager, creating it on first use.
*/
  public AwarenessPermissionManager createAwarenessPermissionManager()
  {
      // The manager is created lazily, and later calls return the same instance.
      if (m_awarenessPermissionMgr==null)
          m_awarenessPermissionMgr=new AwarenessPermissionManager(this);
      
      return m_awarenessPermissionMgr;
  }
  
  public InetAddress getServerPovIp() {
    return m_impl.getServerPovIp();
  }
}
