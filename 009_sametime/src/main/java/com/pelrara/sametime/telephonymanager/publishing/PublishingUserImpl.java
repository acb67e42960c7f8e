/*
 * Keeps one user's attributes published to a community server in the cluster through a light login
 * made on that user's behalf. The constructor caches a first attribute, builds a session on a
 * thread pool shared by all instances, and asks the cluster for a server to log in to. Attribute
 * changes are cached in _userAttributes and sent only while logged in; otherwise they trigger a
 * login, and loggedIn pushes the whole cache. loggedIn and loggedOut drive the state: a logout
 * requested before login completes is replayed on login, and some logout reasons start a new login
 * or a server reconnect.
 */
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

public class PublishingUserImpl implements PublishingUser, LoginListener{
	
	private static String s_className = PublishingUserImpl.class.getName();
	private final static Logger s_logger = Logger.getLogger(s_className);
	
    /**
     * Read once per instance; setTelephonyStatus and removeTelephonyStatus both use this key, the
     * same one the status-only constructor uses.
     */
    private int _telephonyStatusKey = ConfigurationManager.getInstance().getTelephonyAttributeKey();
	
    private STSession			_session;
	/**
	 * Shared by every instance, so all user sessions run their events on one pool sized from
	 * configuration.
	 */
	private static DispatchingThreadPool	s_threadPool = new DispatchingThreadPool(ConfigurationManager.getInstance().getThreadNumberInPool(), -1);
	private final TelephonyAdapterImpl		_impl;
	/**
	 * Static counter that, with this object's string form, gives each session a distinct name.
	 */
	private static int			s_cnt = 0;
	private LightLoginService	_loginService;
	private final STId			_userId;
	private STId    			_serverId;
	/**
	 * Index of the cluster server picked by the last login; getMyAttributeSAService looks the
	 * server up by it, and it stays -1 if no server was ever found.
	 */
	private int 				_serverIndex = -1;
	/**
	 * Cache of attribute key to string value; it is the source for the full push after each login
	 * and its emptiness decides when the user is logged out for good.
	 */
	private Map					_userAttributes;             //Integer
	/**
	 * Set by logout and cleared after a successful login push; while set, a network-type logout
	 * does not ask the server to reconnect.
	 */
	private boolean 			_isReconnecting;
    /**
     * Records a logout that arrived while not logged in, so loggedIn can undo the login once it
     * finishes.
     */
    private boolean             _loggedOutBeforeLogin;
	
	public PublishingUserImpl(STId id, int statusKey, String statusValue, TelephonyAdapterImpl impl) {
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, "PublishingUserImpl", "constractor for user: " + id + ", attribute key: " + statusKey + " value: " + statusValue);
		}
		_loggedOutBeforeLogin = false;
		_userAttributes = new Hashtable();
		_isReconnecting = false;
		_userId = id;
		_impl = impl;
		// Hashtable rejects null keys and values, so statusValue must be non-null.
		_userAttributes.put(new Integer(statusKey), statusValue);
    	// The session must exist before login, which uses _loginService.
    	createSTComponents();
    	login();
	}
	
	public PublishingUserImpl(STId id, int status, TelephonyAdapterImpl impl){
		this(id, ConfigurationManager.getInstance().getTelephonyAttributeKey(), Integer.toString(status), impl);
	}

	private void createSTComponents(){
		try {
			_session = new STSession("PublishingUserImpl" + s_cnt++ + this, s_threadPool);
			_loginService = new STBase(_session);
			_session.start();
			_loginService.setLoginType((short)6058);
			_loginService.setLoginProperty((short)64);
		} catch(DuplicateObjectException e) {
			if(s_logger.isLoggable(Level.WARNING)){
				s_logger.logp(Level.WARNING, s_className, "createSTComponents", e.getLocalizedMessage());
			}
		}
	}
	
    private void login(){
    	if(s_logger.isLoggable(Level.FINER)){
    		s_logger.entering(s_className, "login", _userId);
    	}
    	
    	// If the cluster offers no server, or the server has no component for the name below, no
    	// login is attempted and the user stays logged out until a later setUserAttribute retries.
    	ServerManager server =  ClusterManager.getInstance().getServerForNewRequest();
    	if(server != null){
	    	_serverIndex = server.getServerIndex();
	    	ServerAppService plugin = 
	    		(ServerAppService)server.getSTSession().getCompApi("com.pelrara.sametime.community.STBase");
	        if(plugin != null){        		
	            // The listener is added on each attempt; loggedOut removes it, which is why every
	            // relogin path goes through here again.
	            _loginService.addLoginListener(this);
	            try{
	    			_loginService.loginWithoutCredentials(_userId.getId(), plugin, InetAddress.getByAddress(new byte[] { 0,0,0,0 }));
	            }
	            catch (UnknownHostException e) {
	            	if(s_logger.isLoggable(Level.WARNING)){
	            		s_logger.logp(Level.WARNING, s_className, "login", e.getMessage());
	            	}
	            	plugin = null;
	            }
	        }
    	}
    	if(s_logger.isLoggable(Level.FINER)){
    		s_logger.exiting(s_className, "login");
    	}
    }
    
	public void loggedIn(LoginEvent e) {
		if(s_logger.isLoggable(Level.FINE)){
			s_logger.logp(Level.FINE, s_className, "loggedIn",   ("user " + _userId + " has logged in to server " +
	    				" " + e.getLogin().getServer().getName() + " " + e.getLogin().getServer().getId()));
		}
		// Later sends and removals target this server id, so it must be set before
		// updateServerWithUserAttributes runs.
		_serverId = e.getLogin().getServer().getId();
		if(_loggedOutBeforeLogin){
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, "loggedIn", "user " + _userId + " will logout cause received logout request before loggedIn event");
			}
			logout();
		}else{
			updateServerWithUserAttributes();
			_isReconnecting = false;
		}
	}
	
	private void updateServerWithUserAttributes(){
		UserAttributeSAService attrccService = getMyAttributeSAService();
		// Sends every cached attribute, in Hashtable order, so values set while logged out reach
		// the server after login.
		for(Iterator iter = _userAttributes.keySet().iterator(); iter.hasNext();){
			Integer key = (Integer) iter.next();
			String value = (String) _userAttributes.get(key);
			sendUserAttributeToServer(key.intValue(), value, attrccService);
		}
	}
	
    public void setTelephonyStatus(int status){
    	setUserAttribute(_telephonyStatusKey, Integer.toString(status));
    }
    
    private UserAttributeSAService getMyAttributeSAService(){
    	// Resolves the attribute service on the server chosen by the last login, not on whichever
    	// server is least loaded now.
    	UserAttributeSAService userAttributeSAService = (UserAttributeSAService) ClusterManager.getInstance().getServerByIndex(_serverIndex).getSTSession().getCompApi("com.pelrara.sametime.userattributesa.UserAttributeSAComp");
    	return userAttributeSAService;
    }

    private void sendUserAttributeToServer(int key, String value, UserAttributeSAService attrService){
    	String methodName = "sendUserAttributeToServer";
    	if(s_logger.isLoggable(Level.FINEST)){
    		s_logger.logp(Level.FINEST, s_className, methodName, "sending an attribute for user: " + _userId + " attribute: " + key);
    	}
    	// The STUser carries only the id; the two other fields are empty strings.
    	attrService.setAttributeOnServer(new STUser(_userId, "", ""), new STAttribute(key, value), _serverId);
    }

	public void removeTelephonyStatus(){
		removeUserAttributeOnServer(_telephonyStatusKey);
		_userAttributes.remove(new Integer(_telephonyStatusKey));
	}
	
	private void removeUserAttributeOnServer(int key){
    	String methodName = "removeUserAttributeOnServer";
    	if(s_logger.isLoggable(Level.FINEST)){
    		s_logger.logp(Level.FINEST, s_className, methodName, "removing user attribute for user: " + _userId + " attribute key: " + key);
    	}
		// While logged out the server holds no attribute for this user, so only the local cache
		// matters.
		if(_loginService.isLoggedIn()){
			UserAttributeSAService attrService = getMyAttributeSAService();
			attrService.removeAttributeOnServer(new STUser(_userId, "", ""), key, _serverId);		
		}
		// Only logs out and releases the session once no attributes are left;
		// removeTelephonyStatus takes the key out of _userAttributes only after this check, so on
		// its own it rarely reaches this point.
		if(_userAttributes.isEmpty()){
			logout();
			cleanUpResources();
		}
	}
	
	/**
	 * Unlike the removal paths, always logs out and releases the session, whatever the cache
	 * holds.
	 */
	public void cleanup(){
		logout();

		cleanUpResources();
	}
	
	private void logout(){
    	if(s_logger.isLoggable(Level.FINEST)){
    		s_logger.logp(Level.FINEST, s_className, "logout", "logout for user: " + _userId);
    	}
		if(_loginService.isLoggedIn()) {
			_loginService.logout();
		} else {
            // The pending logout is recorded so that loggedIn() can log out when the login
            // completes; the session has already been released by then.
            _loggedOutBeforeLogin = true;
        }
		
		_isReconnecting = true;
	}

	public void loggedOut(LoginEvent e){
		// The reason selects the handling below: two codes may trigger a server reconnect, two
		// only log, a bad-login code also drops the user from the adapter, 0 does nothing, and any
		// other value starts a fresh login.
		int reason = e.getReason();
        // Any pending logout is considered done once the logout event arrives.
        _loggedOutBeforeLogin = false;
        _loginService.removeLoginListener(this);
    	if(s_logger.isLoggable(Level.FINEST)){
    		s_logger.logp(Level.FINEST, s_className, "loggedOut", "received loggedOut event for user: " + _userId + ", reason: " + reason);
    	}
        
		switch(reason){
			case -2147483623:
			case -2147483129:{ 
				StringBuffer buff = new StringBuffer("user ");
				buff.append(_userId);
				buff.append(" is loggedOut due to ");
				if(reason == -2147483623){
					buff.append("STError.ST_NETWORK_ERROR");
				}else if(reason == -2147483129){
					buff.append("STError.ST_CONNECT_HOST_UNREACHABLE");
				}
				buff.append(". No relogin");
				s_logger.logp(Level.SEVERE, s_className, "loggedOut",  buff.toString());
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST, s_className, "loggedOut", "_isReconnecting: " + _isReconnecting);
				}
				// Reconnect is asked of the server only when no logout was requested since the
				// last login; after an explicit logout, _isReconnecting is true and the user is
				// left logged out.
				if(!_isReconnecting){
					ServerManager srv = ClusterManager.getInstance().getServerByID(_serverId);
					if(srv != null){
						srv.reconnectToServer(reason);
					}
				}
				break;
			}
			case -2147483093:
				s_logger.logp(Level.SEVERE, s_className, "loggedOut",  "user " + _userId + " is loggedOut due to STError.ST_CONNECT_NO_HOME_SERVER. No relogin");
				break;
			case -2147483119:
				s_logger.logp(Level.SEVERE, s_className, "loggedOut",  "user " + _userId + " is loggedOut due to STError.ST_CONNECT_BAD_LOGIN. No relogin");
				// Removes the user from the adapter's cache under its external name and reports
				// error 607 for it, so no relogin is attempted.
				_impl.removeUserFromCache(_impl.getExternalName(_userId));
				_impl.sendLoginErrorEvent(607, _impl.getExternalName(_userId));
				break;
			case 0:
				break;
			default:
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST, s_className, "loggedOut", "Perform a new login attempt");
				}
				// login asks the cluster for a server again, so the new attempt may land on a
				// different server and update _serverIndex.
				login();
				break;
		}
	}
	
	/**
	 * Stops and unloads the session and drops the reference; the object is not meant to be used
	 * again after this.
	 */
	private void cleanUpResources(){
		_session.stop();
		_session.unloadSession();
		_session = null;
	}
	
	public void removeUserAttribute(int key){
		String methodName = "removeUserAttribute";
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, methodName, "removing an attribute for user " + _userId + " attr key: " + key);
		}
		// The cache entry goes first, so removing the last key makes the cache empty and
		// removeUserAttributeOnServer logs out and releases the session; for example, with only
		// the telephony key cached, removeUserAttribute of that key ends the login.
		_userAttributes.remove(new Integer(key));
		removeUserAttributeOnServer(key);
	}
	
	public void setUserAttribute(int key, String value){
		String methodName = "setUserAttribute";
    	if(s_logger.isLoggable(Level.FINEST)){
    		s_logger.logp(Level.FINEST, s_className, methodName, "setting an attribute for user " + _userId + " attr key: " + key + " attr value: " + value);
    	}
    	Integer integerKey = new Integer(key);
		// put returns the old value, which is compared below; value must be non-null because
		// Hashtable rejects null.
		String previousValue = (String) _userAttributes.put(integerKey, value);
		
		if(_loginService.isLoggedIn()){
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, methodName, _userId + " already logged in. attr key: " + key + " attr value: " + value + " prev value:" + previousValue);
			}
			
			// For example, setting key 5 to "3" twice while logged in sends once; changing it to
			// "4" sends again.
			if(value.equals(previousValue)){//attribute wasn't change should do nothing
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST, s_className, methodName, _userId + " Same attrb value - skip send ");
				}
				return;
			}
			
			sendUserAttributeToServer(key, value, getMyAttributeSAService());
		}else{
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST, s_className, methodName, _userId + " not logged in yet - try to login. ");
			}
			// The new value is already cached, so loggedIn will send it together with the rest
			// after this login succeeds.
			login();
		}
	}
}
