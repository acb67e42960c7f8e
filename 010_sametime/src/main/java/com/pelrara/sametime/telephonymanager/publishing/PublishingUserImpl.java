package com.pelrara.sametime.telephonymanager.publishing;

import com.pelrara.sametime.community.LightLoginService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DispatchingThreadPool;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.telephonymanager.TelephonyAdapterImpl;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.userattributesa.UserAttributeSAService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes one user's attributes through a separate server-app login. Attributes are kept in
 * _userAttributes so they can be resent after every loggedIn, including relogins.
 */
public class PublishingUserImpl implements PublishingUser, LoginListener {
//------------------------------------------------------------------------------------
    private static String s_className = PublishingUserImpl.class.getName();
    private final static Logger s_logger = Logger.getLogger(s_className);
//------------------------------------------------------------------------------------
    
    private int _telephonyStatusKey = ConfigurationManager.getInstance().getTelephonyAttributeKey();
    private STSession _session;
    /**
     * One pool shared by every instance, so all publishing sessions dispatch their events on the
     * same configured number of threads.
     */
    private static DispatchingThreadPool s_threadPool = new DispatchingThreadPool(ConfigurationManager.getInstance().getThreadNumberInPool(), -1);
    private final TelephonyAdapterImpl _impl;
    private static int s_cnt = 0;
    private LightLoginService _loginService;
    private final STId _userId;
    private STId _serverId; //need this as parameter to setAttribute method
    /**
     * Stays -1 until login() picks a server. getMyAttributeSAService looks the server up by this
     * index, so it depends on a completed selection.
     */
    private int _serverIndex = -1;

    private Map _userAttributes = new Hashtable();
    /**
     * Set when logout is asked for before any login has finished. loggedIn then logs out instead
     * of publishing; the session has already been released.
     */
    private boolean _loggedOutBeforeLogin = false;
    private boolean _isReconnecting = false;

    /**
     * Main constructor. Creates all the needed STComponents based on user id and user attribute key and value.
     * These values will be updated on servers after the publishing user will be logged in
     * 
     * @param id
     * @param key
     * @param value
     * @param impl
     */
    public PublishingUserImpl(STId id, int key, String value, TelephonyAdapterImpl impl) {        
//------------------------------------------------------------------------------------        
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "PublishingUserImpl", "constractor for user: " + id + 
                    ", attribute key: " + key + " value: " + value);
        }
//------------------------------------------------------------------------------------
        _userId = id;
        _impl = impl;
        // Stored before login so that loggedIn finds it and sends it once the login completes.
        _userAttributes.put(new Integer(key), value);
        createSTComponents();
        login();
    }
    
    /**
     * Constructor which wraps the Main constructor; it invokes the Main constructor with 
     * Telephony status attr key and telephony status value.
     * 
     * @param id
     * @param value
     * @param impl
     */
    public PublishingUserImpl(STId id, int value, TelephonyAdapterImpl impl) {
        this(id, ConfigurationManager.getInstance().getTelephonyAttributeKey(), Integer.toString(value), impl);
    }
    
    /**
     * Creates all the needed STComponents
     */
    private void createSTComponents(){
        try {
            // The static counter together with this instance's string keeps each session name
            // distinct within the process.
            _session = new STSession("PublishingUserImpl" + s_cnt++ +this, s_threadPool);
            _loginService = new STBase(_session);
            _session.start();
//set properties for login service            
            _loginService.setLoginType((short)6058);
            _loginService.setLoginProperty((short)64);            
        }        
        catch (DuplicateObjectException e) {
            if (s_logger.isLoggable(Level.WARNING)) {
                s_logger.logp(Level.WARNING, s_className, "createSTComponents", e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Log in the user as should be done before we send an attribute to a server. 
     */
    private void login(){
        if(s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "login", _userId);
        }
        ServerManager select = null;
        //select a server from whom we will send the attribute to the server
        select = ClusterManager.getInstance().getServerForNewRequest();
        
        // If no server is available or it has no STBase component, nothing is sent. The attributes
        // stay queued until a later login succeeds.
        if(select != null) {                                    
            _serverIndex = select.getServerIndex();
            ServerAppService serverApp = (ServerAppService) select.getSTSession().getCompApi("com.pelrara.sametime.community.STBase");
            if(serverApp != null) {
                // The listener is added again on every login because loggedOut removes it. This
                // keeps exactly one registration per attempt.
                _loginService.addLoginListener(this);
                try {
                    // Logs in by user id only, with the all-zero IPv4 address. A four-byte array
                    // is a legal length for getByAddress, so the catch should not normally run.
                    _loginService.loginWithoutCredentials(_userId.getId(), serverApp, InetAddress.getByAddress(new byte[]{0,0,0,0}));
                }
                catch (UnknownHostException e) {
                    if(s_logger.isLoggable(Level.WARNING)) {
                        s_logger.logp(Level.WARNING, s_className, "login", e.getMessage());
                    }
                }
                
            }
        }
        if(s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "login");
        }
    }
    
    /**
     * Callback indicating a user has logged in
     */
    public void loggedIn(LoginEvent e) {
        
        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.logp(Level.FINE, s_className, "loggedIn", "user " + _userId + " has logged in to server " + " " + e.getLogin().getServer().getName() + " " + e.getLogin().getServer().getId());
        }
        // Must be set before any attributes are sent, because every set and remove call targets
        // this server id.
        _serverId = e.getLogin().getServer().getId();
        
        // A logout was requested while the login was still pending. Finish it now rather than
        // publish attributes for a user who should be gone.
        if(_loggedOutBeforeLogin) {
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "loggedIn", "user " + _userId + " will logout cause received logout request before loggedIn event");
            }
            logout();
        }
        else {
// udpate server with user attributes
            updateServerWithUserAttributes();
            // Clearing the flag lets a later network loss reconnect the server again.
            _isReconnecting = false;// reset the flag
        }        
    }
       
    /**
     * Update Server with all the user attributes
     */
    private void updateServerWithUserAttributes() {
        UserAttributeSAService uas = getMyAttributeSAService();
        // Hashtable order is unspecified, so attributes reach the server in no fixed order.
        for (Iterator iter = _userAttributes.keySet().iterator(); iter.hasNext();) {
            Integer key = (Integer) iter.next();
            String value = (String) _userAttributes.get(key);            
            sendUserAttributeToServer(key.intValue(), value, uas);
        }    
    }
       
    public void setTelephonyStatus(int telephonyStatus) {
        setUserAttribute(_telephonyStatusKey, Integer.toString(telephonyStatus));
    }
      
    /**
     * get the user attribute SA service from the server to which user is logged in
     * 
     * @return the user attribute SA service
     */
    private UserAttributeSAService getMyAttributeSAService() {
        // Uses the server chosen in login(), not the one reported in loggedIn. Both are expected
        // to be the same server.
        ServerManager select = ClusterManager.getInstance().getServerByIndex(_serverIndex);
        
        STSession session = select.getSTSession();

        /**
        * Retrieve the SA component within the STSite
        */
        return (UserAttributeSAService)session.getCompApi("com.pelrara.sametime.userattributesa.UserAttributeSAComp");
    }
    
    /**
     * update specified server with the attribute which belongs to this user 
     * 
     * @param key
     * @param value
     * @param uas
     */
    private void sendUserAttributeToServer(int key, String value, UserAttributeSAService uas) {
        String methodName = "sendUserAttributeToServer";
//------------------------------------------------------------------------------------
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, methodName, "sending an attribute for user: " + _userId + " attribute: " + key);
        }
//------------------------------------------------------------------------------------    
       uas.setAttributeOnServer(new STUser(_userId, "", ""), new STAttribute(key, value), _serverId);
    }

       
    public void removeTelephonyStatus() {
        removeUserAttributeOnServer(_telephonyStatusKey);
        _userAttributes.remove(new Integer(_telephonyStatusKey));
    }


    private void removeUserAttributeOnServer(int telephonyStatusKey) {
        String methodName = "removeUserAttributeOnServer";
//------------------------------------------------------------------------------------
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, methodName, "removing user attribute for user: " + _userId + " attribute key: " + telephonyStatusKey);
        }
//------------------------------------------------------------------------------------      
      if (_loginService.isLoggedIn()) {
          getMyAttributeSAService().removeAttributeOnServer(new STUser(_userId, "", ""), telephonyStatusKey, _serverId);
      }

      // The logout only happens once no attributes remain. removeUserAttribute empties the map
      // first, so removing the last key ends the session. removeTelephonyStatus takes its key out
      // of the map only after this check, so it never triggers this on its own.
      if(_userAttributes.isEmpty()){
          logout();
          cleanUpResources();
      }
    }
    
    public void cleanup() {
        // Order matters: logout uses _loginService, and the session is only torn down afterwards.
        logout();      
        cleanUpResources();
    }
 
 /**
  * Logs out the Publishing user
  */
    private void logout(){
//------------------------------------------------------------------------------------
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "logout", "logout for user: " + _userId);
        }
//------------------------------------------------------------------------------------

        if(_loginService.isLoggedIn()) {
            _loginService.logout();
        }
        else { //we never received loggedIn or  loggedOut events
            _loggedOutBeforeLogin = true;
        }
// keeps loggedOut from reconnecting to the server until the next loggedIn event
        _isReconnecting = true;
    }

 /**
  * Callback indicating a user has logged out
  */   
    public void loggedOut(LoginEvent e) {
        int reason = e.getReason();
        // Any loggedOut ends the pending-login state. A later login starts fresh.
        _loggedOutBeforeLogin = false;
        // Removed for every reason. Only the default branch registers again, through login().
        _loginService.removeLoginListener(this);
//------------------------------------------------------------------------------------   
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "loggedOut", "received loggedOut event for user: " + _userId +", reason: " + reason);
        }
//------------------------------------------------------------------------------------        
        switch (reason) {
            case -2147483623: // STError.ST_NETWORK_ERROR
            case -2147483129: // STError.ST_CONNECT_HOST_UNREACHABLE
            {
                StringBuffer sb = new StringBuffer();
                sb.append("user ");
                sb.append(_userId);
                sb.append(" is loggedOut due to ");
                if (reason == -2147483623) {
                    sb.append("STError.ST_NETWORK_ERROR");
                } else if (reason == -2147483129) {
                    sb.append("STError.ST_CONNECT_HOST_UNREACHABLE");
                }
                sb.append(". No relogin");
                s_logger.logp(Level.SEVERE, s_className, "loggedOut", sb.toString());
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger
                            .logp(
                                    Level.FINEST,
                                    s_className,
                                    "loggedOut",
                                    "_isReconnecting: " + _isReconnecting);
                }
                // Reconnect only when the loss was not caused by our own logout. The server is
                // looked up by the id from the last loggedIn.
                if (!_isReconnecting) {
                    ServerManager select = ClusterManager.getInstance().getServerByID(_serverId);
                    if(select != null) { //this select can be null
                        select.reconnectToServer(reason);
                    }
                }
                break;
            }
            case -2147483119: // STError.ST_CONNECT_BAD_LOGIN
                //send Login error notification to listeners
                s_logger.logp(Level.SEVERE, s_className, "loggedOut", "user " + _userId + " is loggedOut due to STError.ST_CONNECT_BAD_LOGIN. No relogin");                 
                // The cache entry is dropped before the error event is sent. Both use the same
                // external name, so listeners never see stale attributes for this user.
                _impl.removeUserFromCache(_impl.getExternalName(_userId));//take out user attributes from the cache
                _impl.sendLoginErrorEvent(607, _impl.getExternalName(_userId));
                break;
            case -2147483093: { // STError.ST_CONNECT_NO_HOME_SERVER
                s_logger.logp(Level.SEVERE, s_className, "loggedOut", "user " + _userId + " is loggedOut due to STError.ST_CONNECT_NO_HOME_SERVER. No relogin");
                break;
            }
            // A reason of 0 ends here, with no relogin and no reconnect.
            case 0:
// no relogin
                break;
            default:
/*
 * All other cases. We just are trying to perform a new login attempt
 */
                if(s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className, "loggedOut", "Perform a new login attempt");
                }
                // Relogin may pick a different server. loggedIn then resends every stored
                // attribute to it.
                login();
                break;
        }
    }
    
    /**
     * Clean up all used resources
     */
    private void cleanUpResources() {
        _session.stop();
        _session.unloadSession();
        // After this the instance cannot log in again, because createSTComponents is only called
        // from the constructor.
        _session = null;
        
    }
       
    /**
     * First this method takes out the attribute from the list and then send the info to the server
     */
    public void removeUserAttribute(int key) {
        String methodName = "removeUserAttribute";
//------------------------------------------------------------------------------------
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, methodName, "removing an attribute for user " + _userId + " attr key: " + key);
        }
//------------------------------------------------------------------------------------          
        _userAttributes.remove(new Integer(key));
        removeUserAttributeOnServer(key);
    }

    /**
     * First this method put attribute in the list and then send the data to the servers.
     * If Publishing user is not logged in we try to login and than sent attribute info to the server
     */
    public void setUserAttribute(int key, String value) {
        String methodName = "setUserAttribute";
//------------------------------------------------------------------------------------
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, methodName, "setting an attribute for user " + _userId + " attr key: " + key + " attr value: " + value);
        }
//------------------------------------------------------------------------------------ 
        // put the key-value pair into the list to be sent after log in in case of 
        // logout or login service issue the attribute value will be updated after 
        // relogin
        String previousValue = (String) _userAttributes.put(new Integer(key), value);
        if (_loginService.isLoggedIn()) {
//------------------------------------------------------------------------------------
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, methodName,
                        _userId + " already logged in. attr key: " + key + " attr value: " + value + " prev value:" + previousValue);
            }
//------------------------------------------------------------------------------------             
            if (value.equals(previousValue)) {
//------------------------------------------------------------------------------------
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.logp(Level.FINEST, s_className, methodName, _userId + " Same attrb value - skip send ");
                }
//------------------------------------------------------------------------------------
                return;
            }
            sendUserAttributeToServer(key, value, getMyAttributeSAService());
        } else {
//------------------------------------------------------------------------------------
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, methodName, _userId + " not logged in yet - try to login. ");
            }
//------------------------------------------------------------------------------------
            login();
        }
    }

    

}
