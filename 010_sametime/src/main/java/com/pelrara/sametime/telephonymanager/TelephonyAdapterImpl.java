package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedObject;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.cachedresolvemanager.CachedResolveComp;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveErrorEvent;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManagerListener;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.config.ConfigurationListener;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.helpers.AwarenessListener;
import com.pelrara.sametime.telephonymanager.publishing.PreST80FailoverHandler;
import com.pelrara.sametime.telephonymanager.publishing.PreST80PublishingUserImpl;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUser;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUserImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelephonyAdapterImpl extends STCompImpl implements  ClusterManagerListener, 
ConfigurationListener,StatusListener,AttributeListener,CachedResolveListener{
	
	// ST version of this class in the caps format
    private final static String s_version = "JAVA_TOOLKIT_TEL_8,5,2,0";
    
    // Loggers
    private static String s_className = TelephonyAdapterImpl.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    
	//Cached Resolver Component
	private CachedResolveComp _crComp = null;
	
	//Cluster Manager
	private ClusterManager _clusterManager = null;
	
	//Data Model
	private TelephonyDataModel _dataModel  = null;
	
	//Handle change state from Community disconnected <-> Community connected
    private Boolean _communityDisConnected = new Boolean(true);
    private final Object _communityStateLock = new Object();
    
    //Resolver available 
    private boolean _resolverAvailable = false;
  
    //Awareness Listeners
    private Hashtable _awarenessListeners = new Hashtable();
    
    // whether the toolkit will support passive users or not.
    public static final String PASSIVE_USERS_SUPPORTED_KEY = "passive.users.supported";
    private boolean _supportPassiveUsers;

    
    // The filter for attribute listener (-1 means not set)
    private static int TELEPHONY_USER_ATTRIBUTE = -1;
    public static final String TELEPHONY_USER_ATTRIBUTE_KEY = "telephony.user.attribute";
    
    // Indicates whether the Telephony enabled users are supported or not.
    private boolean _isTelephonyEnabledUsersSupported = false;    

    // Contains a telephony user ID with a user ID needed for a resolve function.
    private Hashtable _stIdToUserName = new Hashtable();
    
	public TelephonyAdapterImpl(STSession stSession) throws DuplicateObjectException {
		super("com.pelrara.sametime.telephonymanager.TelephonyComp", stSession);
	}

	
	public void initiate(ClusterManagerListener clusterManagerListener,String configurationServerName,int configurationPort,Properties taProperties,Properties actionsProperties,Properties crProperties) {
		
        if (s_logger.isLoggable(Level.INFO))
        	s_logger.logp(Level.INFO, s_className, "initiate", "version = " + s_version);
        
        //Initiate event listener
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        configurationManager.addConfigurationListener(this);
        // Configuration files are used only when neither the adapter nor the resolver properties
        // are given. If either one is supplied, the object-properties path is taken, and a null
        // crProperties is passed on as is.
        if (taProperties == null && crProperties == null) {
            if (s_logger.isLoggable(Level.INFO))
                s_logger.logp(Level.INFO, s_className, "initiate", "About to use load the properties from the configuration files.");
            configurationManager.readConfiguration(configurationServerName,configurationPort);
            // The resolver must start after the Sametime server list has been read.
            initCachedResolver(); // Cach resolver should initiate after read ST Servers
        } else {
            if (s_logger.isLoggable(Level.INFO))
                s_logger.logp(Level.INFO, s_className, "initiate",
                        "taProperties=" + taProperties +
                        " crProperties=" + crProperties +
                        " About to use object properties and skip configuration files.");
            configurationManager.readConfiguration(taProperties, actionsProperties);
            // Cach resolver should initiate after read ST Servers
            initCachedResolver(crProperties);
        }
        // Runs after the configuration has been read, because it reads values from the
        // ConfigurationManager.
        verifyConfigurationParams();		
	}
	
    private void initCachedResolver() {
        _crComp = CachedResolveComp.getInstance();
        _crComp.addListener(this);
        _crComp.initiate();
    }

    /**
     * Initiates the Cache Resolver Component.
     * 
     */
    private void initCachedResolver(Properties crProperties) {
        _crComp = CachedResolveComp.getInstance();
        _crComp.addListener(this);
        _crComp.initiate(crProperties);
    }

    /**
     * Returns null for an STId that was never resolved or has since been removed.
     */
    public String getExternalName(STId stId) {
        return (String)_stIdToUserName.get(stId);
    }
    
	/**
	 * Put event in the event queue
	 */
	public void postEvent(STEvent stEvent)
	{
		// Put STEvent object in the event queue
		this.sendEvent(stEvent);
	}
	
	/**
	 * Process STEvent incoming form the queue
	 */
	public void processSTEvent(STEvent stEvent) {
		
		if(stEvent instanceof TelephonyEvent){
		
			TelephonyEvent event = (TelephonyEvent)stEvent;
			
			// Only add/remove-watch and set/remove status or attribute requests (700 to 705) go
			// through the resolver. Any other TelephonyEvent id is dropped here without being
			// passed to the superclass.
			switch(stEvent.getId()){
			
			//Telephony events requires resolve request
			case 700: 
			case 701: 
			case 702: 
			case 703: 
			case 704: 
			case 705: {
				
				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST,s_className,"processSTEvent","Event ID = " + event.getId());
				
				//Resolve user (handle the rest work in nameResolved() method)
				_crComp.resolveUser(event.getTelUserId(), event);
			}break;
			
			default:
				break;
			}
			
		}else

		//Handle alone internal events
			super.processSTEvent(stEvent);		
	}
	
	
/*
 * ADD_WATCH Event
 */

	/**
	 * Add the STId of the specific user to internal DB and create watch request
	 * @param stId
	 */
	private void addWatchForStId(STId stId) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST,s_className, "addWatchForStId", "adding watched for resolved user: " + stId.getId());
			
			
		//If user is already watched do nothing (prevent duplicate watch request)
		if(isUserAlreadyWatched(stId)){
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST,s_className, "addWatchForStId", "User is already watched: " + stId.getId());
			return;
		}
		
		//Select server for watch
	    ServerManager serverForWatchList = getServerForWatchList();
	    
	    if(serverForWatchList != null){
	    	
    		//Add watched user to server
    		_dataModel.getWatchListForServer(serverForWatchList.getServerURL()).addItem(new STUser(stId, "", ""));
    		
    		//Add watched user id to stId list
	    	_dataModel.addWatchedUser(stId, serverForWatchList.getServerURL());

			if (s_logger.isLoggable(Level.FINEST))
			{
				StringBuffer message = new StringBuffer();
				message.append("adding user ");
				message.append(stId.getId());
				message.append(" to watch list on server ");
				message.append(serverForWatchList);
				s_logger.logp(Level.FINEST, s_className, "addWatchForStId", message.toString());
			}
	    }else{
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE,s_className, "addWatchForStId", "No server found for watching of a user " + stId.getId());
	    }
	}

	/**
	 * Get server from cluster manager for watch request
	 * 
	 * @return
	 */
	private ServerManager getServerForWatchList(){

		//Use server for watch if there is one available and function is initiated
        ServerManager serverForWatchList = null;
		// Asks the cluster manager again while it returns a server that has no watch list yet (its
		// awareness service not yet available). The loop stops on a server with a watch list or on
		// null, and it relies on the cluster manager eventually returning one of these.
		do{
	        serverForWatchList  = _clusterManager.getServerForNewRequest();
		}while ( ( (serverForWatchList   != null) &&
					( _dataModel.getWatchListForServer( serverForWatchList.getServerURL())) == null) &&
					 (serverForWatchList != null ) );	

		if(serverForWatchList == null)
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE,s_className, "getServerForWatchList", "no available server for add watch");

		return serverForWatchList;
	}

	/**
	 * Checks in internal DB whether user watched/not watched
	 * 
	 * @param stId
	 * @return
	 */
	private boolean isUserAlreadyWatched(STId stId) {
		
        if(_dataModel.getServerForWatchedUser(stId) == null)
        	return false;
        else
        	return true;
	}	
	
    
/*
 * REMOVE_WATCH Event
 */


	/**
	 * * Remove watch from the specific STId and remove all associated  stId related data from internal DB.
	 */
	private void removeWatchForStId(STId stId,String externalId) {
		
		//Find server for this watched user
		String serverURL = _dataModel.getServerForWatchedUser(stId);

		// Removing a user that is not being watched is reported to listeners as event 600 with the
		// external id, rather than failing without a signal.
		if(serverURL == null){
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE,s_className, "removeWatchForStId", 
						"The user: " + stId.getId() + " is not in the watch list");
			
			//Send Telephony event to the listeners
			TelephonyEvent stEvent = new TelephonyEvent(this, 600, externalId);
			sendEvent(stEvent);
			return;
		}
		
		//Get server for watch list
		WatchList watchListForServer = _dataModel.getWatchListForServer(serverURL);
		
		// A server with no watch list (for example one whose awareness was lost) is reported to
		// listeners the same way, with event 600.
		if(watchListForServer == null){
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE,s_className, "removeWatchForStId", 
						" Watch list not found for user: " + stId.getId() + " server: " + serverURL);

			//Send Telephony event to the listeners
			TelephonyEvent stEvent = new TelephonyEvent(this, 600, externalId);
			sendEvent(stEvent);
			return;
		
			
		}

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST,s_className, "removeWatchForStId", 
					"Removing records in tables for user: " + stId.getId());
		
    	//Remove watched user from server
		watchListForServer.removeItem(new STUser(stId, "", ""));

		//Remove watched user from db
		_dataModel.removeWatchedUser(stId);
		
		//Remove from Caching resolver temporary data
		_crComp.removeUser(externalId);
		
		//Remove from internal Map
		_stIdToUserName.remove(stId);
	}	    
	    

/*
 * Login/Logout status Events	
 */

	/**
	 * Set/Reset the user attribute of the specific STId in the cache.
	 * 
	 * @param externalId
	 * @param stId
	 * @param stEvent
	 */
	private void setUserAttribute(String externalId,STId stId,TelephonyEvent stEvent) {
		
		String message  = "setUserAttribute";
		
		PublishingUser user = _dataModel.getPublishingUser(stId);
		
		// user exists in the cache - need to check if it carries the same status or attribute
		if(user != null){
			
			switch(stEvent.getId()){
				
			case 702:{
				int status = stEvent.getTelStatus();
				
				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST, s_className, message, "publishing another status for user: " + externalId + "status: " + status);
				
				user.setTelephonyStatus(status);
				
			}break;
			case 704:{
				
				int key = stEvent.getUserAttributeKey();
				String value = stEvent.getUserAttributeValue();
				
				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST, s_className, message, "publishing another attribute for user: " + externalId + "key: " + key + " value: " + value);
				
				user.setUserAttribute(key, value);
				
			}break;			
			
			default:
				break;
			}
			
		}
		else
			createUser(stId, stEvent);
		
	}

	/**
	 * Create PublishingUser object (one per STId)
	 * 
	 * @param stId
	 * @param stEvent
	 */
	private void createUser(STId stId, TelephonyEvent stEvent) {
		
		PublishingUser user = null;

		int key;
		String value;
		
		//Status
		if(stEvent.getId() == 702){
			key = ConfigurationManager.getInstance().getTelephonyAttributeKey();
			value = Integer.toString(stEvent.getTelStatus());
			
		}else{
			//Attribute
			key = stEvent.getUserAttributeKey();
			value = stEvent.getUserAttributeValue();	
		}
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "createUser", "publishing a NEW attribute for user: " + stEvent.getTelUserId() + "attribute key: " + key + " value: " + value);
		// The choice of publishing-user class follows the passive-users setting read in
		// verifyConfigurationParams.
		if (_supportPassiveUsers) {
		    user = new PublishingUserImpl(stId, key, value, this);
		} else {
		    user = new PreST80PublishingUserImpl(stId, key, value);
		}
		_dataModel.addPublishingUser(stId, user);
	}


	/**
	 * Reset the user attribute of the specific STId in the cache.
	 * 
	 * @param externalId
	 * @param stId
	 * @param stEvent
	 */
	private void removeUserAttribute(String externalId,STId stId,TelephonyEvent stEvent) {
		
		String message  = "removeUserAttribute";
		
		PublishingUser user = _dataModel.getPublishingUser(stId);
		
		// user exists in the cache - need to check if it have this attribute 
		if(user != null){
			switch(stEvent.getId()){
			
			//remove telephony status from the cache, then the attribute as well
			case 703:{
				
					if (s_logger.isLoggable(Level.FINEST))
						s_logger.logp(Level.FINEST, s_className, message, "removing telephony status for user: " + externalId);
					
					user.removeTelephonyStatus();
				}
				// fall through

			case 705:{
				    int key = stEvent.getUserAttributeKey();
				    				
					if (s_logger.isLoggable(Level.FINEST))
						s_logger.logp(Level.FINEST, s_className, message, "removing attribute for user: " + externalId + " attribute key: " + key);
					
					user.removeUserAttribute(key);
					
				}break;
			default:
				break;
			}
		} else {
		    if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINE, s_className, message, "publishingUser does not exist for user: " + externalId );

		}
	}
	

	/*
	 *  ClusterManagerListener implementation
	 */
	
	//On successful server login create awareness service
	public void serverLoggedIn(ServerManager manager) {
		
        if (s_logger.isLoggable(Level.FINE))
        	s_logger.logp(Level.FINE, s_className, "serverLoggedIn", "logged in event for server: " + manager.getServerURL());
        
		// Get the awareness service of this server's session
        AwarenessService awarenessService = (AwarenessService)
                manager.getSTSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
                
        if (s_logger.isLoggable(Level.FINEST))
        	s_logger.logp(Level.FINEST, s_className, "serverLoggedIn", "loading the awareness service for server: " + manager.getServerURL());
        
        //Add awareness listener for server
        AwarenessListener awarenessListener = new AwarenessListener(manager, this, awarenessService);
        awarenessService.addAwarenessServiceListener(awarenessListener);
        // The listener is kept per server so that serverLoggedOut can detach the same instance.
        _awarenessListeners.put(manager, awarenessListener);
        
        //Notify cached resolve component for adding of server
        if (s_logger.isLoggable(Level.FINE))
        	s_logger.logp(Level.FINE, s_className, "serverLoggedIn", "addServerSession for CachedResolve component");
        
        _crComp.addServerSession(manager.getSTSession(), manager.getServerName());
      } 
	
	//On successful server logout - close all internal resources for this server
	public void serverLoggedOut(ServerManager manager) {
		
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "serverLoggedOut", "Server: " + manager.getServerURL() + "loggedout. handling data ");
		
		//Remove server session from the cached resolve component
		_crComp.removeServerSession(manager.getSTSession(), manager.getServerName()); 
		
		// destroy the watch list for this server.
		destroyWatchListForServer(manager);
		
		//remove all the watched users from that server and their watch objects. - also remove them from internal db
		handleWatchedUsersOnServerLogout(manager);
		
		//Remove awareness service listener for this server
        AwarenessListener awarenessListener = (AwarenessListener) _awarenessListeners.remove(manager);
        // The removal is guarded because a server can log out without having logged in through
        // this adapter.
        if (awarenessListener != null)
        {
            AwarenessService awarenessService = (AwarenessService) manager.getSTSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
            awarenessService.removeAwarenessServiceListener(awarenessListener);
            awarenessListener = null;
        }
	}	

	/**
	 * Removes all watched users on specific server (should be called after server is logged out)
	 * 
	 * @param server
	 */
	private void handleWatchedUsersOnServerLogout(ServerManager server) {
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST,s_className, "handleWatchedUsersOnServerLogout",
					"Remove watch objects on server: " + server.getServerURL());
		
		// The users are dropped from the internal tables before any resend, so addWatchForStId
		// will not treat them as already watched and can move them to another server.
		ArrayList users = _dataModel.getWatchedUsersForServer(server.getServerURL());
			
		//Remove from internal data structure
		for (int i = 0; i < users.size(); i++) {
			_dataModel.removeWatchedUser((STId)users.get(i));
		}

		boolean communityDisconnected;
		synchronized(_communityStateLock){
			communityDisconnected = _communityDisConnected.booleanValue();
		}
		
		//Resend watch request if community is not disconnected now
		if(!communityDisconnected){
			reSendWatchRequests(users);
		}
	}
	/**
	 * Resends watch request for the given list of CS Users-
	 * 
	 * @param users
	 */
	private void reSendWatchRequests(ArrayList users) {
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST,s_className, "reSendWatchRequests",
					"Resending adding watch requests for " + users.size() + " users");

		// Each resent request carries the stored external name. A user with no mapping gives a
		// null id, which the resolver receives as is.
		for (int i = 0; i < users.size(); i++) {
			
			//Send ADD_WATCH requests
			TelephonyEvent reSendEvent = new TelephonyEvent(this,
					700,
					null,
					(String)_stIdToUserName.get((STId)users.get(i)));
			
			//Send Telephony event to the listeners
			sendEvent(reSendEvent);
		}
	}

	

	public void readInitialConfigurationFailed(String description) {
		if (s_logger.isLoggable(Level.FINE))
			s_logger.logp(Level.FINE, s_className, "readInitialConfigurationFailed", "Failed to get the list of Sametime servers");
		
		//Send read initial configuration event to the event queue
		TelephonyEvent stEvent = new TelephonyEvent(this, 902, description);
		sendEvent(stEvent);
	}


	public void cleanupCompleted() {
		
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "cleanupCompleted", "TelephonyAdapter cleanup operation endded.");
		//Send cleanup completed event to the event queue
		TelephonyEvent stEvent = new TelephonyEvent(this, 903);
		sendEvent(stEvent);		
	}
	

	//Configuration was read successfully
	public void readConfigurationCompleted() {
		
		if (s_logger.isLoggable(Level.FINE))
			s_logger.logp(Level.FINE, s_className, "readConfigurationCompleted", "configuration read , initializing required components");
		
		//Initiate components
		_dataModel = TelephonyDataModel.getInstance();
		// The data model and cluster manager are obtained only after the configuration is read, so
		// watch and awareness calls before then would hit null fields.
		_clusterManager = ClusterManager.getInstance();
		
		//Connects to the servers
		_clusterManager.addClusterManagerListener(this);
		_clusterManager.connectServers();
	}


	
	/*
	 * Community Status handling	
	 */
	
	public void communityConnected() {
	}


	//Returned form Cluster Manager
	public void communityDisconnected() {
		
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "communityDisconnected", "community disconnected");
		
		//Handle community disconnected
		//Resets _resolverAvailable if it sets to true
		boolean communityDisconnected;
		// The old value is read and the flag set to TRUE under one lock, so when several
		// disconnect callbacks race only the first one that saw a connected community runs the
		// cleanup. _resolverAvailable is reset as well, so reconnecting needs a fresh
		// resolverAvailable callback.
		synchronized(_communityStateLock){
			communityDisconnected = _communityDisConnected.booleanValue();
			_communityDisConnected = Boolean.TRUE;
			_resolverAvailable = false;
		}

		if(!communityDisconnected)
			handleCommunityDisconnected();
	}


	/**
	 * Send the community disconnected event
	 * Logoff all the publishign users objects
	 * Clear all the data structures
	 * Complete the cleanup
	 * 
	 */
	private void handleCommunityDisconnected() {
		
		//Send Telephony event to the listeners
		TelephonyEvent stEvent = new TelephonyEvent(this, 901);
		sendEvent(stEvent);		
		
		//Logs off publishing user objects of the cache
		logOffPublishingUsers();
		
		clearData();

		cleanupCompleted();
	}
	
	//Clear all the data structures in the TP
	private void clearData() {
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "clearData", "Clearing all the data structures");
		
		// Watch lists, watched users and publishing users are all dropped together with the STId
		// to name map, so a reconnect starts from an empty state.
		_dataModel.removeAllWatchLists();
		_dataModel.removeAllWatchedUsers();
		_dataModel.removeAllPublishingUsers();	
		_stIdToUserName.clear();
	}

	//Logoff publishign user objects
	//Used when community is disconnected
	private void logOffPublishingUsers() {
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "logOffPublishingUsers", "Community logged out : logging off publishing users objects");

		ArrayList users = _dataModel.getAllPublishingUsers();

		for (int i = 0; i < users.size(); i++) {
				PublishingUser user = (PublishingUser) users.get(i);
				user.cleanup();
		}
	}


	
	/*
	 * 	AwarenessListener implementation
	 */	
	
	public void awarenessServiceAvailable(ServerManager manager,AwarenessService awarenessService) {
		if (s_logger.isLoggable(Level.FINE))
			s_logger.logp(Level.FINE, s_className, "awarenessServiceAvailable", "Add watch list for a server: " + manager.getServerURL());
		
		createWatchListForServer(manager, awarenessService);
		
		//Send community available if needed
		sendCommunityAvailableIfNeeded(false);
	}

	/**
	 * Create watch list for a server
	 * @param manager
	 * @param awarenessService
	 */
	private void createWatchListForServer(ServerManager manager, AwarenessService awarenessService) {
		WatchList watchList = awarenessService.createWatchList();
		_dataModel.addWatchList(manager.getServerURL(), watchList);
		
		// In case when the Telephony enabled users are supported 
        // We should add an attribute listener.
        if (_isTelephonyEnabledUsersSupported)
		{
            if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "createWatchListForServer", 
				        "The Telephony enabled users are supported: Add an attribute listener for server: "
				        + manager.getServerURL());
            
            int [] attrFilter = new int[1];
            attrFilter[0] = TELEPHONY_USER_ATTRIBUTE;
            awarenessService.setAttrFilter(attrFilter);
            
	       watchList.addAttrListener(this);
		}

		// Add a status listener for this server.
        watchList.addStatusListener(this);
	}

	/**
	 * Destroy watch list for a server
	 * 
	 * @param manager
	 */
	private void destroyWatchListForServer(ServerManager manager) {

	
		WatchList watchList = _dataModel.removeWatchList(manager.getServerURL());
		
		if (watchList != null){
			// remove the attribute listener only if the Telephony enabled users are supported:
			if (_isTelephonyEnabledUsersSupported)
			{
				int [] attrFilter = new int[1];
				attrFilter[0] = TELEPHONY_USER_ATTRIBUTE;
				watchList.removeAttrListener(this);
			}			
			watchList.removeStatusListener(this);
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "destroyWatchListForServer", "Server: " + manager.getServerURL());
		}
	}

	public void awarenessServiceUnAvailable(ServerManager manager) {
		if (s_logger.isLoggable(Level.FINE))
			s_logger.logp(Level.FINE, s_className, "awarenessServiceUnAvailable", "Destroy watch list for a server: " + manager.getServerURL());
		
		//Handle server logout and send community unavailable if needed
		
		// destroy the watch list for this server.
		destroyWatchListForServer(manager);
		
		//remove all the watched users from that server and their watch objects. - also remove them from internal db
		handleWatchedUsersOnServerLogout(manager);

		//Send community unavailable if needed
		sendCommunityUnavailableIfNeeded();
	}

	/*
	 * 	StatusListener implementation
	 */

	/* 
	 * Callback that signals the clearing of the entire watchlist.
	 * */
	public void groupCleared(StatusEvent statusEvent) {

	}

	//Handles user status changes
	public void userStatusChanged(StatusEvent statusEvent) {
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "userStatusChanged", "UserStatus changed getting stid from cache");
		
		//UserId changed
		for (int i = 0; i < statusEvent.getWatchedUsers().length; i++) {
		STId stId = statusEvent.getWatchedUsers()[i].getId();
		
		String externalId = (String)_stIdToUserName.get(stId);
		
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "userStatusChanged", "UserStatus changed sending event to inform listeners");
	
	
		//Send Telephony event to the listeners
		TelephonyEvent stEvent = new TelephonyEvent(this,
				800,
				null,
				externalId,
				statusEvent.getWatchedUsers()[i].getStatus().getStatusType(),
				-1);
		
		sendEvent(stEvent);
		}
	}



	/*
	 * AttributeListener implementation
	 */
	
	/* This is triggered only when either an attribute is added or updated.
	 * The call also occurs when the query of a users attributes is received.
	 */
	public void attrChanged(AttributeEvent attributeEvent) {
		STWatchedObject watchedObject = attributeEvent.getWatchedObject();
		if (watchedObject instanceof STUser) {
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINER, s_className, "attrChanged","attrChanged event for user arrived");
			int eventID = 720;
			STExtendedAttribute[] list = attributeEvent.getAttributeList();
			if (list == null) {
				if (s_logger.isLoggable(Level.SEVERE))
					s_logger.logp(Level.SEVERE, s_className, "attrChanged","STExtendedAttribute object is null! User ID: " + watchedObject.getId().getId());
				return;
			}


			// Only entries whose key equals the configured telephony attribute produce event 720.
			// Other keys are logged and skipped.
			for (int i = 0, maxCount = list.length; i < maxCount; i++) {
				// we need to look only for the right attribute:
				if (list[i].getKey() == TELEPHONY_USER_ATTRIBUTE) {
				    sendSelectedAttributeEvent(eventID, watchedObject.getId(), list[i].getValue());
				} else {
					if (s_logger.isLoggable(Level.FINEST))
						s_logger.logp(Level.FINEST, s_className, "attrChanged","Not Telephony Attribute arrived,  skip to the next one");
				}
			}			
		}
	}

	/**
	 * Creates a new SelectedAttributeEvent and sends it to listeners.
	 * @param eventID
	 * @param stId
	 * @param value
	 */
    private void sendSelectedAttributeEvent(int eventID, STId stId, byte[] value) {
        if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "sendSelectedAttributeEvent", 
			        "Create a new SelectedAttributeEvent for a user: " + stId);
        STEvent stEvent = new SelectedAttributeEvent(this, eventID, stId, value);
        sendEvent(stEvent);
    }

/*
 * (non-Javadoc)
 * @see com.pelrara.sametime.awareness.AttributeListener#attrContentQueried(com.pelrara.sametime.awareness.AttributeEvent)
 * Called when a predefined callback function is called from the sametime to inform the client that
 * Attribute content was queried.
 */
	public void attrContentQueried(AttributeEvent arg0) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "attrContentQueried","");
	}

	/* This is only sometimes triggered by a removal.
	 * again, after we receive a predefined callback function from the sametime
	 * we need to inform this to the client.
	 * */
	public void attrRemoved(AttributeEvent attributeEvent) {
		STWatchedObject watchedObject = attributeEvent.getWatchedObject();
		if (watchedObject instanceof STUser) {
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINER, s_className, "attrRemoved","attrRemoved event for user arrived");
			STExtendedAttribute[] list = attributeEvent.getAttributeList();

			// Added to cover the case of removing we don't have the attribute pair. 
			if(list == null)
			{
				// If the event carries no attribute list, the event's single attribute key is
				// checked instead, so the removal (721) is still reported.
				if (attributeEvent.getAttributeKey() == TELEPHONY_USER_ATTRIBUTE) {
				    sendSelectedAttributeEvent(721, watchedObject.getId(), null);
				}
				return;
			}			
			for (STExtendedAttribute element : list) {
				// we need to look only for the right attribute:
				if (element.getKey() == TELEPHONY_USER_ATTRIBUTE) {
				    sendSelectedAttributeEvent(721, watchedObject.getId(), null);
				} else {
					if (s_logger.isLoggable(Level.FINEST))
						s_logger.logp(Level.FINEST, s_className, "attrRemoved","Not Telephony Attribute arrived,  skip to the next one");
				}
			}
		}
	}

	
	public void queryAttrContentFailed(AttributeEvent arg0) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "queryAttrContentFailed", "");
	}

	  
	/*
	 * 	CachedResolveListener implementation
	 */	

	/* Inform the client through the queue when a resolve error occurs.
	 * */
	public void errorEvent(CachedResolveErrorEvent event) {
		
		if (s_logger.isLoggable(Level.INFO))
		{
			StringBuffer sb = new StringBuffer("Resolve error occurred: ");
			sb.append(event.getDescription());
			sb.append(" for a user: ");
			sb.append(event.getExternalUserId());	
			
			s_logger.logp(Level.INFO, s_className, "errorEvent", sb.toString());
		}

		//Send Telephony event to the listeners
		TelephonyEvent stEvent = new TelephonyEvent(this,
				event.getId(),
				null,
				event.getExternalUserId());
		
		sendEvent(stEvent);	
	}


	public void flushMemoryToFileCompleted() {
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "flushMemoryToFileCompleted", "flushMemoryToFileCompleted");			
	}


	public void loadFileToMemoryCompleted() {
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "loadFileToMemoryCompleted", "loadFileToMemoryCompleted");
	}
	
	
	public void nameResolved(String externalId, STId stId, STEvent stEvent) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "nameResolved", "Resolve request is resolved successfully for user: " + externalId);
	
		//Resolve string -> STId completed
		//Put resolved stid in db
		_stIdToUserName.put(stId, externalId); 
		
		//Process the original request
		processOriginalEvent(externalId, stId, stEvent);
				
		//Send Telephony event to the listeners
		TelephonyEvent resultEvent =  new TelephonyEvent(this,
				801,
				new STUser(stId, "", ""), 
				externalId);
		
		sendEvent(resultEvent);					
	}


	/**
	 * Handles original Event
	 * 
	 * @param externalId
	 * @param stEvent
	 */
	private void processOriginalEvent(String externalId, STId stId,
			STEvent stEvent) {
		
		//Community is connected - can process
		boolean communityDisconnected;
		synchronized(_communityStateLock){
			communityDisconnected = _communityDisConnected.booleanValue();
		}
		
		// Requests resolved while the community is disconnected are discarded, yet nameResolved
		// still sends event 801 to the listeners.
		if((stEvent instanceof TelephonyEvent) && !communityDisconnected){
			
			switch(stEvent.getId()){
			
				case 700:
					addWatchForStId(stId);
					break;
					
				case 701: 
					removeWatchForStId(stId,externalId);
					break;
					
				case 702: 
				case 704: 
					setUserAttribute(externalId,stId,(TelephonyEvent)stEvent);
					break;
					
				case 703: 
				case 705: 
					removeUserAttribute(externalId,stId,(TelephonyEvent)stEvent);
					break;
				default:
					break;
			}
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST,s_className,"processOriginalEvent", 
						"Original event ID: " + stEvent.getId());
		} 
	}

	/**
	 * Community is available only after both server watch list is not empty and resolver is initiated
	 *
	 */
	private void sendCommunityAvailableIfNeeded(boolean isResolver) {
		
		boolean sendCommunityAvailable = false;
		
		synchronized(_communityStateLock){
			//Handle resolver available
			if(isResolver){
				_resolverAvailable = true;
				if (s_logger.isLoggable(Level.INFO))
					s_logger.logp(Level.INFO, s_className, 
							"sendCommunityAvailableIfNeeded", "_resolverAvailable = " + _resolverAvailable);
			}
			// The flag moves to false only when all three hold: at least one server watch list
			// exists, the community was marked disconnected, and the resolver has reported
			// available. Either callback (awareness or resolver) may arrive last, so each
			// re-checks the other's condition here. The test and the flip share one lock so event
			// 900 is sent once per connection.
			if(!_dataModel.isServerWatchListEmpty() && _communityDisConnected && _resolverAvailable){
				_communityDisConnected = Boolean.FALSE;
				sendCommunityAvailable = true;
			}
		}

		//Send community available event if needed
		if(sendCommunityAvailable){
			if (s_logger.isLoggable(Level.INFO))
				s_logger.logp(Level.INFO, s_className, 
						"sendCommunityAvailableIfNeeded", "send COMMUNITY_AVAILABLE event");
		
			//Send Community available event to the event queue
			TelephonyEvent stEvent = new TelephonyEvent(this, 900);
			sendEvent(stEvent);			
		}
	}
	
	/**
	 * Send event if server watch list is empty 
	 */
	private void sendCommunityUnavailableIfNeeded() {
		
		boolean sendCommunityDisconnected = false;
		
		synchronized(_communityStateLock){
			// Mirror of the available check. Only the transition from connected to disconnected,
			// with no server watch lists left, triggers cleanup, so repeated awareness losses do
			// not repeat it.
			if(_dataModel.isServerWatchListEmpty() && !_communityDisConnected){
					_communityDisConnected = Boolean.TRUE;
					sendCommunityDisconnected = true;
			}
		}
		
		//Send event - community is unavailable
		if(sendCommunityDisconnected){
			if (s_logger.isLoggable(Level.INFO))
				s_logger.logp(Level.INFO, s_className, 
						"sendCommunityUnavailableIfNeeded", "send COMMUNITY_UNAVAILABLE event");
			handleCommunityDisconnected();
		}

	}

	public void resolverAvailable() {
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "resolverAvailable", "resolverAvailable");
		
		//Send community available if needed
		sendCommunityAvailableIfNeeded(true);
	}
	

	public void resolverNotAvailable() {
		if (s_logger.isLoggable(Level.INFO))
			s_logger.logp(Level.INFO, s_className, "resolverNotAvailable", "resolverNotAvailable");
	}
	
 /*
  * - Internal DB (send to DataModel to be processed)	
  */
	
	//Remove user from Caching Resolver Component
	public void removeUserFromCache(String extarnalId) {
		_crComp.removeUser(extarnalId);
	}

	/**
	 * Send Login error event.
	 * @param errorCode
	 * @param message
	 */
	public void sendLoginErrorEvent(int errorCode, String message) {
		
		// Send Telephony event to the listeners.
		sendEvent(new TelephonyEvent(this, errorCode, message));
	}

    /**
     * Verifies different configuration parameters, relevant to the service and logs
     * the configuration in use.
     */
    private void verifyConfigurationParams() {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        
        // whether we support passive users or not. Supported by default.
        _supportPassiveUsers = configurationManager.getBooleanValue(PASSIVE_USERS_SUPPORTED_KEY, true);
        if (s_logger.isLoggable(Level.INFO))
            s_logger.logp(Level.INFO, s_className, "verifyConfigurationParams",
                    "Support passive users = " + _supportPassiveUsers);
		
        // Since the Telephony attribute could be either a private or a reserved one
        // we need to know what one it is.
        TELEPHONY_USER_ATTRIBUTE = configurationManager.getIntValue(
                TELEPHONY_USER_ATTRIBUTE_KEY, TELEPHONY_USER_ATTRIBUTE);
        if (s_logger.isLoggable(Level.INFO))
            s_logger.logp(Level.INFO, s_className, "verifyConfigurationParams",
                    "TELEPHONY_USER_ATTRIBUTE = " + TELEPHONY_USER_ATTRIBUTE);

        // If the Telephony attribute is set to any value different than -1
        // it means that all Telephony enabled users should be supported.
        _isTelephonyEnabledUsersSupported = (TELEPHONY_USER_ATTRIBUTE != -1);
        if (s_logger.isLoggable(Level.INFO))
            s_logger.logp(Level.INFO, s_className, "verifyConfigurationParams",
                    "_isTelephonyEnabledUsersSupported = " + _isTelephonyEnabledUsersSupported);
		
        // Without passive users support the pre-8.0 failover handler is used.
        if (!_supportPassiveUsers) {
            // Without passive users support, publishing users are PreST80PublishingUserImpl
            // objects, and this handler is constructed with a reference to the adapter.
            new PreST80FailoverHandler(this);
        }
    }


}
