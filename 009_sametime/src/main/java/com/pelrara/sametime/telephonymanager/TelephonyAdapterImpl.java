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

/**
 * The telephony adapter component: resolves telephony users, watches their status
 * and publishes their attributes.
 */
public class TelephonyAdapterImpl extends STCompImpl 
									implements ClusterManagerListener, 
									ConfigurationListener,
									StatusListener,
									AttributeListener,
									CachedResolveListener {
				

    private static final String s_version = "JAVA_TOOLKIT_TEL_8,5,2,0";
	private static String s_className = TelephonyAdapterImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private CachedResolveComp _crComp = null;
	
	private ClusterManager _clusterManager = null;
	private TelephonyDataModel _dataModel = null;
	private Boolean _communityDisConnected = new Boolean(true);
	private final Object _communityLock = new Object();
	private boolean _resolverAvailable = false;
	private Hashtable _awarenessListeners = new Hashtable();
	
	public static final String PASSIVE_USERS_SUPPORTED_KEY = "passive.users.supported";	
	private boolean _supportPassiveUsers;
	
	private static int TELEPHONY_USER_ATTRIBUTE = -1;
	public static final String TELEPHONY_USER_ATTRIBUTE_KEY = "telephony.user.attribute";
	private boolean _isTelephonyEnabledUsersSupported = false;
	
	private Hashtable _stIdToUserName = new Hashtable();
	
	
	public TelephonyAdapterImpl(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.telephonymanager.TelephonyComp",(STSession)session);
	}
	
	/**
	 * Helper function. initiate needed components (i.e. ConfigurationManager, CachedResolveComp)
	 * @param theClusterManagerListener the cluster manager listener
	 * @param host the configuration host
	 * @param port the configuration port
	 * @param taProperties Properties holds Telephony Adapter properties ( if not equal null then ignore xml file and take properties from here) 
	 * @param configProperties Properties holds Configuration Manager properties (if not equal null then ignore xml file and take properties from here) 
	 * @param crProperties Properties holds CachedResolve Comp properties (if not equal null then ignore xml file and take properties from here) 
	 * @return none
	 */
	 public void initiate(ClusterManagerListener theClusterManagerListener, String host, int port, Properties taProperties, Properties configProperties, Properties crProperties) {
		if(s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "initiate","version = " + s_version);
		}
		
		// init the configuration manager
		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		// Register before reading the configuration, so that readConfigurationCompleted or
		// readInitialConfigurationFailed reaches this adapter.
		configurationManager.addConfigurationListener(this);
		
		
		// The configuration files are used only when both taProperties and crProperties are null.
		// If either is given, the object path is taken, even when configProperties alone is null.
		if(taProperties == null && crProperties == null ) {
			if(s_logger.isLoggable(Level.INFO)) {
				s_logger.logp(Level.INFO, s_className, "initiate","About to use load the properties from the configuration files.");
			}
			
			// read configuration according to the parameters
			configurationManager.readConfiguration(host, port);
			
			// init cached resolve
			initCachedResolver();
			
		} else {
			if(s_logger.isLoggable(Level.INFO)) {
				s_logger.logp(Level.INFO, s_className, "initiate","taProperties=" + taProperties + " crProperties=" + crProperties + " About to use object properties and skip configuration files.");
			}
			
			// read configuration according to the parameters
			configurationManager.readConfiguration(taProperties, configProperties);
			
			// init cached resolve
			initCachedResolver(crProperties);
		}
		
		// verify configuration parameters
		verifyConfigurationParams();
	}
	
	
	/**
	 * Used when settings come from the configuration files. The listener is added before
	 * initiate(), so resolver callbacks such as resolverAvailable are received.
	 */
	private void initCachedResolver() {
		// get the cached resolve core for usage 
		_crComp = CachedResolveComp.getInstance();
		_crComp.addListener(this);
		
		_crComp.initiate();
		
		
	}
	
	/**
	 * Same as above, but the cached resolve component takes its settings from crProperties.
	 */
	private void initCachedResolver(Properties crProperties) {
		// get the cached resolve core for usage 
		_crComp = CachedResolveComp.getInstance();
		_crComp.addListener(this);
		
		_crComp.initiate(crProperties);
	}
	
	
	/**
	 * Returns null for an id that has not been resolved yet, or that was removed by a 701 or a
	 * community disconnect.
	 */
	public String getExternalName(STId stId) {
		return ((String)_stIdToUserName.get(stId));
	}

	/**
	 * postEvent posts event to the listeners.
	 * @param event the event to send
	 * @return none
	 */
	public void postEvent(STEvent event) {
		// Public entry so helpers holding this adapter can post events to its listeners.
		sendEvent(event);
	}

	/**
	 * processSTEvent - called when we are initiated with an event to process
	 * @param event the event to process
	 * @return none
	 */
	@Override
	public void processSTEvent(STEvent event) {
		
		// Only telephony events with ids 700 to 705 are handled here. Other telephony ids are
		// dropped, and other event types go to the base class.
		if(event instanceof TelephonyEvent) {
			TelephonyEvent eventObject = (TelephonyEvent)event;
			
	        switch (eventObject.getId()) {
	            case 700:
	            case 701:
	            case 702:
	            case 703:
	            case 704:
	            case 705:
	            {
            		if(s_logger.isLoggable(Level.FINEST)) {
            			s_logger.logp(Level.FINEST, s_className, "processSTEvent", "Event ID = " + eventObject.getId());
            		}
            		
            		// resolve the user first, the event is handled once the name is resolved
            		String externalId = eventObject.getTelUserId();
            		// Handling goes on once the resolve finishes. The original event travels with
            		// the request and comes back in nameResolved, which runs processOriginalEvent,
            		// or in errorEvent if the resolve fails.
            		_crComp.resolveUser(externalId, eventObject);
            		
            		break;
	            }

	            default:	            		            	
	                break;
	        }
		} else {
			super.processSTEvent(event);
		}
	}


	/**
	 * Adds one watch for a resolved user. A user already mapped to a server is not added again, so
	 * repeated 700 events for the same user do not create duplicate watches.
	 */
	private void addWatchForStId(STId stId) {
		
		if(s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "addWatchForStId", "adding watched for resolved user: " + stId.getId());
		}
		
		// first of all check if a user is already watched
		boolean alreadyWatched = isUserAlreadyWatched(stId);
		if (alreadyWatched) {
			if(s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "addWatchForStId", "User is already watched: " + stId.getId());
			}
			return;
		}
		
		// find a server
		ServerManager serverForNewWatch = getServerForWatchList();
		if (serverForNewWatch != null) {
			
			WatchList serverWatchList =  _dataModel.getWatchListForServer(serverForNewWatch.getServerURL());
			// add the user to the server list
			serverWatchList.addItem(new STUser(stId, "", ""));
			
			// add a watched user to the watched user list and mark a server associated with this user
			_dataModel.addWatchedUser(stId, serverForNewWatch.getServerURL());
			
			if(s_logger.isLoggable(Level.FINEST)) {
				StringBuffer logStr = new StringBuffer();
				logStr.append("adding user ");
				logStr.append(stId.getId());
				logStr.append(" to watch list on server ");
				logStr.append(serverForNewWatch);
				
				s_logger.logp(Level.FINEST, s_className, "addWatchForStId", logStr.toString());
	        }
			
		} else {
			if(s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className, "addWatchForStId", "No server found for watching of a user " + stId.getId());
			}
		}
	}
	
	
	// returns a server offered by the cluster manager that has a watch list
	private ServerManager getServerForWatchList() {
		ServerManager serverRegLeastUsers = null;
		// Servers offered by the cluster manager that have no watch list yet (their awareness
		// service is not available) are skipped, and the next one is requested. The loop ends only
		// when a server with a list is found or the cluster manager returns null.
		while ((serverRegLeastUsers = _clusterManager.getServerForNewRequest())!= null) {
			if (_dataModel.getWatchListForServer(serverRegLeastUsers.getServerURL()) != null) {
				break;
			}							
		} 
		
		
		if (serverRegLeastUsers == null) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className, "getServerForWatchList", "no available server for add watch");
	        }
		}
		return serverRegLeastUsers;
	}
	
	
	private boolean isUserAlreadyWatched(STId stId) {
		if (_dataModel.getServerForWatchedUser(stId) == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Event 600 is sent when the user has no server record, or that server has no watch list. In
	 * both cases nothing is removed, and the name mapping and resolver cache entry are kept.
	 */
	private void removeWatchForStId(STId stId, String telUserId) {
		
        
		String serverForWatchRemove =  _dataModel.getServerForWatchedUser(stId);
		if(serverForWatchRemove == null) {
			if(s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className, "removeWatchForStId", "The user: " + stId.getId() + " is not in the watch list");
			}
			
			// inform the runtime app that resolve is failed!!
			sendEvent(new TelephonyEvent(this, 600, telUserId));
		} else {
			
			WatchList watchList = _dataModel.getWatchListForServer(serverForWatchRemove);
		
		
			// remove the user from the SERVER list
			if(watchList == null ) {
				if(s_logger.isLoggable(Level.SEVERE)) {
					s_logger.logp(Level.SEVERE, s_className, "removeWatchForStId", " Watch list not found for user: " + stId.getId() + " server: " + serverForWatchRemove);
				}
				// inform the runtime app that resolve is failed!!
				sendEvent(new TelephonyEvent(this, 600, telUserId));
			} else {
				if(s_logger.isLoggable(Level.FINEST)) {
					s_logger.logp(Level.FINEST, s_className, "removeWatchForStId", "Removing records in tables for user: " + stId.getId() );
				}
				// A new STUser with empty names is passed in. Removal relies on the watch list
				// matching the user by its id.
				watchList.removeItem(new STUser(stId,"",""));
				// remove the user from the table of watched users
				_dataModel.removeWatchedUser(stId);
				

				// remove the user from the internal cache of cached resolve
				_crComp.removeUser(telUserId);
				
				// remove stId to external name value from hashtable
				_stIdToUserName.remove(stId);
			}
		}
        
	}
	
	
	/**
	 * Called for 702 and 704. An existing publisher is updated in place, and the first such event
	 * for a user creates the publisher instead.
	 */
	private void setUserAttribute(String extUser, STId stId, TelephonyEvent eventObject) {
		String methodName = "setUserAttribute";
		PublishingUser publishingUser = _dataModel.getPublishingUser(stId);
		
		// if user has already been published
		if (publishingUser != null) {
				
			switch(eventObject.getId()) {
				case 702: {
					int status = eventObject.getTelStatus();
					if(s_logger.isLoggable(Level.FINEST)) {
						String strLog = "publishing another status for user: " + extUser + "status: " + status;
						s_logger.logp(Level.FINEST, s_className, methodName, strLog);
					}
					publishingUser.setTelephonyStatus(status);
					break;
				}
				
				case 704: {
					int key = eventObject.getUserAttributeKey();
					String value = eventObject.getUserAttributeValue();
					if(s_logger.isLoggable(Level.FINEST)) {
						String strLog = "publishing another attribute for user: " + extUser + "key: " + key + " value: " + value;
						s_logger.logp(Level.FINEST, s_className, methodName, strLog);
					}
					publishingUser.setUserAttribute(key, value);
					break;
				}
			}
		} else {
			// Any event id reaching here builds the user from this event's data. Later 702 or 704
			// events then update it.
			createUser(stId, eventObject);
		}
	}
	
	private void createUser(STId stId, TelephonyEvent eventObject) {
		int key = -1;
		String value = null;
		
		
		
		// creat a new entry
		
		// if this is an status event use the default attribute for status attribute
		if( eventObject.getId() == 702 ) {
			// retrieve the Telephony attribute key from the configuration
			key = ConfigurationManager.getInstance().getTelephonyAttributeKey();
			// The status is published as its decimal text, so status 3 becomes "3".
			value = Integer.toString(eventObject.getTelStatus()); 
			
		} else {
			// this is a custom attribute use the key and value written in the event
			key = eventObject.getUserAttributeKey();
			value = eventObject.getUserAttributeValue();
		}
		
		if(s_logger.isLoggable(Level.FINEST)) {
			String strLog = "publishing a NEW attribute for user: " + eventObject.getTelUserId() + "attribute key: " + key + " value: " + value;
			s_logger.logp(Level.FINEST, s_className, "createUser", strLog);
		}
		
		
		// create the publishing object according to the attribute publishing
		
		PublishingUser publishingUser = null;
		// With passive users supported, the publisher gets a reference to this adapter. Otherwise
		// the pre-8.0 publisher is used.
		if(_supportPassiveUsers) {
			publishingUser = new PublishingUserImpl(stId, key, value, this);
		} else {
			publishingUser = new PreST80PublishingUserImpl(stId, key, value);
		}
		
		_dataModel.addPublishingUser(stId, publishingUser);
		
		
	}
	
	/**
	 * For 703 the telephony status is removed and then the event's attribute key is removed too.
	 * For 705 only the attribute key is removed. Any other id returns without changes.
	 */
	private void removeUserAttribute(String extUser, STId stId, TelephonyEvent eventObject) {
		String methodName = "removeUserAttribute";
		PublishingUser publishingUser = _dataModel.getPublishingUser(stId);
		
		if (publishingUser != null) {
			switch (eventObject.getId()) {
				case 703:
					{
					if(s_logger.isLoggable(Level.FINEST)) {
						String strLog = "removing telephony status for user: " + extUser ;
						s_logger.logp(Level.FINEST, s_className, methodName, strLog);
					}	
					publishingUser.removeTelephonyStatus();
					break;
				}
				case 705: {
					break;
				}
				default: {
					return;
				}
			}
			// Both 703 and 705 reach this line, so a 703 event also removes whatever key
			// getUserAttributeKey returns.
			int key = eventObject.getUserAttributeKey();
			if(s_logger.isLoggable(Level.FINEST)) {
				String strLog = "removing attribute for user: " + extUser + " attribute key: " + key;
				s_logger.logp(Level.FINEST, s_className, methodName, strLog);
			}	
			publishingUser.removeUserAttribute(key);
			
		} else {
			if(s_logger.isLoggable(Level.FINEST)) {
				String strLog = "publishingUser does not exist for user: " + extUser;
				s_logger.logp(Level.FINE, s_className, methodName, strLog);
			}	
		}
		
		
	}

	// handle logged in event from a server session manager
	@Override
	public void serverLoggedIn(ServerManager server) {
		if(s_logger.isLoggable(Level.FINE)) {
			String strLog = "logged in event for server: " + server.getServerURL();
			s_logger.logp(Level.FINE, s_className, "serverLoggedIn", strLog);
		}	
		
		
		// Load awareness service.
		AwarenessService awarenessService = (AwarenessService)server.getSTSession()
        															.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
		
		if (s_logger.isLoggable(Level.FINEST)) {
			String strLog = "loading the awareness service for server: " + server.getServerURL();
			s_logger.logp(Level.FINEST, s_className, "serverLoggedIn", strLog);	
        }
		
		// One listener per server. Through it, the awareness service reports
		// awarenessServiceAvailable and awarenessServiceUnAvailable back to this adapter.
		AwarenessListener listener = new AwarenessListener(server, this, awarenessService);
		awarenessService.addAwarenessServiceListener(listener);
		
		// save the listener in order to remove it when the server logs out
		_awarenessListeners.put(server, listener);
		
		
		if(s_logger.isLoggable(Level.FINE)) {
			String strLog = "addServerSession for CachedResolve component";
			s_logger.logp(Level.FINE, s_className, "serverLoggedIn", strLog);
		}	
		// add the server to the CachedResolve list of servers
		_crComp.addServerSession(server.getSTSession(), server.getServerName());
		
	}

	// handle logged out event from a server session manager
	@Override
	public void serverLoggedOut(ServerManager server) {
		if (s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "serverLoggedOut", "Server: " + server.getServerURL() + "loggedout. handling data ");			
		}
				
		// remove the server from the CachedResolve list of servers
		_crComp.removeServerSession(server.getSTSession(),server.getServerName());
		

		// remove the watch list from the model!!
		destroyWatchListForServer(server);	
		
		handleWatchedUsersOnServerLogout(server);
		
		
		// remove the Awareness Service listener
		AwarenessListener aListener = (AwarenessListener) _awarenessListeners.remove(server); 
		if (aListener != null) {
			AwarenessService aService = (AwarenessService)server.getSTSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
			aService.removeAwarenessServiceListener(aListener);
			aListener = null;
		}
		
	}
	
	private void handleWatchedUsersOnServerLogout(ServerManager server) {
	// remove all the watched users of the server from the data model
		
		
		if(s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "handleWatchedUsersOnServerLogout", "Remove watch objects on server: " + server.getServerURL());
		}

		// remove watch records from the data model, and save the list of users
		// in order to re-send them to watch.
		ArrayList watchedUsersOnServer = _dataModel.getWatchedUsersForServer(server.getServerURL());
		// The user records must be cleared before the resend. Otherwise addWatchForStId would find
		// the old server record and treat each user as already watched.
		for (int i=0; i<watchedUsersOnServer.size(); i++) {
			_dataModel.removeWatchedUser((STId)watchedUsersOnServer.get(i));
		}				
			
		// if the community is still connected re-send all users watches		
		boolean communityConnected = true;
        synchronized (_communityLock) {
        	communityConnected = !_communityDisConnected.booleanValue();
		}
        // After a disconnect, clearData has already emptied the tables, so no watches are resent.
        if (communityConnected) {
	    	// resubmit the watch to the servers
	    	reSendWatchRequests(watchedUsersOnServer);	
 		}
	
	}
	
	/**
	 * Each user is resubmitted as a new 700 event with its external name. It is then resolved
	 * again and placed on whatever server getServerForWatchList offers.
	 */
	private void reSendWatchRequests(ArrayList watchedUsers) {
		// resubmit the watch list again
		if(s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "reSendWatchRequests", "Resending adding watch requests for " + watchedUsers.size() + " users");
		}
		for (int i=0; i<watchedUsers.size(); i++) {
			// resubmit the watch to ST
			sendEvent(new TelephonyEvent(this, 700, null, (String)_stIdToUserName.get((STId)watchedUsers.get(i))));
		}
	}
	
	@Override
	public void readInitialConfigurationFailed(String reason) {
		// if the read failed the TA informs its client
		if(s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "readInitialConfigurationFailed", "Failed to get the list of Sametime servers" );
		}	
		// Event 902 carries the failure reason to the client of the adapter.
		sendEvent(new TelephonyEvent(this, 902, reason));
	}
	
	
    /**
     * Sends event 903 after the data has been cleared.
     */
    public void cleanupCompleted() {
		if(s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "cleanupCompleted", "TelephonyAdapter cleanup operation endded.");
		}	
	    // inform the owner of the adapter that it has finished cleaning its data
	    sendEvent(new TelephonyEvent(this, 903));
    }
	
	/**
	 * handle configuration manager uploaded parameters
	 */
	@Override
	public void readConfigurationCompleted() {
		
		if(s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "readConfigurationCompleted", "configuration read , initializing required components" );
		}	
		
		
		// init all the singleton managers
		_dataModel = TelephonyDataModel.getInstance();
		_clusterManager = ClusterManager.getInstance();
		_clusterManager.addClusterManagerListener(this);
		
		// connect the community
		_clusterManager.connectServers();
	}
	
	// callback from the ClusterManager
	@Override
	public void communityConnected() {
		// nothing to do here
	}
	
	// callback from the ClusterManager
	@Override
	public void communityDisconnected() {
		
		if(s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "communityDisconnected", "community disconnected"  );
		}	
		
		boolean sendDisconnectEvent = true;
		// Only the change from connected to disconnected triggers cleanup, so repeated disconnect
		// callbacks send 901 and clear the data once. The resolver is also marked unavailable, so
		// the community is reported available again only after both a watch list and the resolver
		// come back.
		synchronized (_communityLock) {
			sendDisconnectEvent = !_communityDisConnected.booleanValue();
			_communityDisConnected = Boolean.TRUE;
			_resolverAvailable = false;		
		}
		
		if (sendDisconnectEvent) {
			handleCommunityDisconnected();
		}
		
		
		 
	}
	
	/**
	 * The order is: notify with 901, then log off the publishers while they are still in the data
	 * model, then clear all tables, then send 903.
	 */
	private void handleCommunityDisconnected() {
		
		// inform the runtime app is disconnected now
		sendEvent(new TelephonyEvent(this, 901)); 
		
		// log off the publishing objects
		logOffPublishingUsers();
		
		// clear the data
		clearData();
		
		// inform listeners that cleanup is completed 
		cleanupCompleted();
	}
	
	/**
	 * The mapping of ids to external names is cleared as well. Status events that arrive
	 * afterwards carry a null name until the users are resolved again.
	 */
	private void clearData() {
		if(s_logger.isLoggable(Level.FINEST)) {
			  s_logger.logp(Level.FINEST, s_className, "clearData", "Clearing all the data structures");
		}	
		
		// clear all watch lists
		_dataModel.removeAllWatchLists();
		
		// clear all watched users
		_dataModel.removeAllWatchedUsers();
		
		// clear all the publishing users
		_dataModel.removeAllPublishingUsers();
		
		 _stIdToUserName.clear();
	}
	
	
	private void logOffPublishingUsers() {
		
		if(s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "logOffPublishingUsers", "Community logged out : logging off publishing users objects");
		}
		
		ArrayList publishingUsers = _dataModel.getAllPublishingUsers();
		for (int i=0; i<publishingUsers.size(); i++) {
			((PublishingUser)publishingUsers.get(i)).cleanup();
		}
	}
	
	// callback from the server session manager
	public void awarenessServiceAvailable(ServerManager server, AwarenessService awarenessService) {
		if(s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "awarenessServiceAvailable", "Add watch list for a server: " + server.getServerURL());
		}
		
		createWatchListForServer(server, awarenessService);
		
		// A new watch list may be the missing condition for reporting the community available. The
		// resolver state is left unchanged here.
		sendCommunityAvailableIfNeeded(false);
	}
	
	/**
	 * The attribute filter and listener are added only when a telephony attribute key is
	 * configured. The flag is read at this point, so a list created earlier keeps the setting it
	 * was created with.
	 */
	private void createWatchListForServer(ServerManager server, AwarenessService awarenessService) {
		
		// create a new watch list
        WatchList watchList = awarenessService.createWatchList();
        
        // add the server to the server list with new watch list
        _dataModel.addWatchList(server.getServerURL(), watchList);
        
        // add an attribute listener if the telephony attribute supported
        if (_isTelephonyEnabledUsersSupported) {
        	if(s_logger.isLoggable(Level.FINE)) {
            	s_logger.logp(Level.FINE, s_className, "createWatchListForServer", "The Telephony enabled users are supported: Add an attribute listener for server: " + server.getServerURL());
            }
        	int[] attrKey = { TELEPHONY_USER_ATTRIBUTE };
        	// The filter is set on the awareness service of this server, not on the single list,
        	// and it limits the attributes to the configured telephony key.
        	awarenessService.setAttrFilter(attrKey);
			watchList.addAttrListener(this);
		}
        
        // add a status listener to the new watch list
		watchList.addStatusListener(this);
	}
	
	/**
	 * The listeners are removed only if the data model still held a list for the server. Both
	 * logout and the loss of the awareness service call this method.
	 */
	private void destroyWatchListForServer(ServerManager server) {

		// remove the watch list of the server from the data model and get it
		WatchList watchList = _dataModel.removeWatchList(server.getServerURL());
		
		// if the list existed (it is possible that the server has already removed the list)
		if (watchList != null) {
			// remove the relevant attribute listener if the telephony attribute supported
			if (_isTelephonyEnabledUsersSupported) {
		    	int[] attrKey = { TELEPHONY_USER_ATTRIBUTE };
				watchList.removeAttrListener(this);
			}
			
			// remove the user status listener
			watchList.removeStatusListener(this);
			
			if(s_logger.isLoggable(Level.FINE)) {
		    	s_logger.logp(Level.FINE, s_className, "destroyWatchListForServer", "Server: " + server.getServerURL());
		    }
		}
	}
	
	public void awarenessServiceUnAvailable(ServerManager server) {
		if(s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "awarenessServiceUnAvailable", "Destroy watch list for a server: " + server.getServerURL());
		}
		
		// Same order as on logout: remove the list first, so the watches resent by the next call
		// go to other servers. Then check whether any list is left.
		destroyWatchListForServer(server);
		handleWatchedUsersOnServerLogout(server);
		
		sendCommunityUnavailableIfNeeded();
	}

	
	@Override
	public void groupCleared(StatusEvent arg0) {
		
	}
	
	@Override
	public void userStatusChanged(StatusEvent e) {
		
		
		// user status changed just send a notification with the whole user - no reason to cache it
		if(s_logger.isLoggable(Level.FINEST)) {
        	s_logger.logp(Level.FINEST, s_className, "userStatusChanged", "UserStatus changed getting stid from cache");
        }
		
		// Each watched user of the event gets its own notification.
		for (int i = 0; i < e.getWatchedUsers().length; i++) {
		STId userId = e.getWatchedUsers()[i].getId();
    	String extName = null;
		
    	extName = (String)_stIdToUserName.get(userId);
		
    	if(s_logger.isLoggable(Level.FINEST)) {
        	s_logger.logp(Level.FINEST, s_className, "userStatusChanged", "UserStatus changed sending event to inform listeners");
        }
    	// Sends event 800 with the external name and the status type. If the user was never
    	// resolved, or was removed, the name is null.
    	TelephonyEvent telephonyEvent = new TelephonyEvent(this, 800, null, extName, e.getWatchedUsers()[i].getStatus().getStatusType(), -1);
			
		sendEvent(telephonyEvent);
		}
	}
	
	
	
	// handle the attribute change event from the watch list
	@Override
	public void attrChanged(AttributeEvent attributeEvent) {
		         
        
		
        // extract the user/group id
        STWatchedObject watchedObject = attributeEvent.getWatchedObject();
        if (watchedObject instanceof STUser) {
        	
            
            if (s_logger.isLoggable(Level.FINEST)) {      	
	        	s_logger.logp(Level.FINER, s_className, "attrChanged", "attrChanged event for user arrived");
	        }
            
            	            
            // get List of attributes
            STExtendedAttribute[] attrList = attributeEvent.getAttributeList();
            
            if (attrList == null) {
            	if (s_logger.isLoggable(Level.SEVERE)) {
    	        	s_logger.logp(Level.SEVERE, s_className, "attrChanged", "STExtendedAttribute object is null! User ID: " + watchedObject.getId().getId());
    	        }
            	return ;
            }
                
            for (int i=0; i<attrList.length ; i++) {
                
            	// Only the configured telephony attribute key is forwarded. When no key is
            	// configured the value is -1, and only an attribute with key -1 would match.
            	if (attrList[i].getKey() != TELEPHONY_USER_ATTRIBUTE) {            	
                	if (s_logger.isLoggable(Level.FINEST)) {
    		        	s_logger.logp(Level.FINEST, s_className, "attrChanged", "Not Telephony Attribute arrived,  skip to the next one");
    		        }
            		continue;
            	} 
            	
                	                
                // Each matching attribute is sent as event 720 with its raw byte value.
                sendSelectedAttributeEvent(720, watchedObject.getId(), attrList[i].getValue());
                
            }
        }
	}
	
	private void sendSelectedAttributeEvent(int eventId, STId id, byte[] value) {
		
		if (s_logger.isLoggable(Level.FINEST)) {    
        	s_logger.logp(Level.FINEST, s_className, "sendSelectedAttributeEvent", "Create a new SelectedAttributeEvent for a user: " + id);
        }
    	
    	TelephonyEvent eventObject = null; 
    	
    	sendEvent(new SelectedAttributeEvent(this, eventId, id, value));
    	
	}
	
	
	@Override
	public void attrContentQueried(AttributeEvent attrEvent) {
		if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "attrContentQueried", "");
        }
	}
	
	@Override
	public void attrRemoved(AttributeEvent attributeEvent) {
        

        STWatchedObject watchedObject = attributeEvent.getWatchedObject();
        if (watchedObject instanceof STUser) {

        	if (s_logger.isLoggable(Level.FINEST)) {
        		s_logger.logp(Level.FINER, s_className, "attrRemoved", "attrRemoved event for user arrived");
            }
        	STExtendedAttribute[] attrList = attributeEvent.getAttributeList();
            
            // get List of attributes
            if (attrList == null && attributeEvent.getAttributeKey() == TELEPHONY_USER_ATTRIBUTE) {
            	sendSelectedAttributeEvent(721, watchedObject.getId(), null);
            	
            } else if (attrList != null) {
	            for (STExtendedAttribute attr : attrList) {
					if (attr.getKey() != TELEPHONY_USER_ATTRIBUTE) {
						
						if (s_logger.isLoggable(Level.FINEST)) {
	    		        	s_logger.logp(Level.FINEST, s_className, "attrRemoved", "Not Telephony Attribute arrived,  skip to the next one");
	    		        }
	            		continue;
	            	}
			    	sendSelectedAttributeEvent(721, watchedObject.getId(), null);
				}
            }
            
            
        }
        
	}
	
	@Override
	public void queryAttrContentFailed(AttributeEvent attrEvent) {
		if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "queryAttrContentFailed", "");
        }
	}
	
	
	@Override
	public void errorEvent(CachedResolveErrorEvent resolveErrorEvent) {
    	if (s_logger.isLoggable(Level.INFO)) {
        	StringBuffer strLog = new StringBuffer("Resolve error occurred: ");
        	strLog.append(resolveErrorEvent.getDescription());
        	strLog.append(" for a user: ");
        	strLog.append(resolveErrorEvent.getExternalUserId());
        	
        	s_logger.logp(Level.INFO, s_className, "errorEvent", strLog.toString());
        }
    	
            		
    	// The resolver's error id is passed through unchanged as the telephony event id, together
    	// with the external user id.
    	TelephonyEvent convertedEvent = new TelephonyEvent(this, resolveErrorEvent.getId(), null, resolveErrorEvent.getExternalUserId());
    	
    	
    	sendEvent(convertedEvent);
	}
	
	@Override
	public void flushMemoryToFileCompleted() {
		if (s_logger.isLoggable(Level.INFO)) {
        	s_logger.logp(Level.INFO, s_className, "flushMemoryToFileCompleted", "flushMemoryToFileCompleted");
        }
	}
	
	@Override
	public void loadFileToMemoryCompleted() {
		if (s_logger.isLoggable(Level.INFO)) {
        	s_logger.logp(Level.INFO, s_className, "loadFileToMemoryCompleted", "loadFileToMemoryCompleted");
        }
	}
	
	
	@Override
	public void nameResolved(String externalId, STId stId, STEvent event) {
		if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "nameResolved", "Resolve request is resolved successfully for user: " + externalId);
        }
        
		// The mapping is stored before the original event is handled. Status events, watch resends
		// and 800 notifications read it to find the external name.
		_stIdToUserName.put(stId, externalId);
		
		// The success event 801 is sent after this call, even when the event was dropped because
		// the community is disconnected.
		processOriginalEvent(externalId, stId, event);
    	
    	// inform the runtime app a resolve succeeded
    	TelephonyEvent tEvent = new TelephonyEvent(this, 801, new STUser(stId,"", ""), externalId);
    	
        sendEvent(tEvent);
	}
	
	private void processOriginalEvent(String telUserId, STId serverUserId, STEvent origEvent) {
		
		// if the community is still connected
		// take appropriate action according to event
		boolean communityDisconnected = false;
		synchronized (_communityLock) {
        	communityDisconnected = _communityDisConnected.booleanValue(); 
		}
		// While the community is disconnected, resolved events are not acted on. Ids outside 700
		// to 705 are ignored as well.
		if (origEvent instanceof TelephonyEvent && !communityDisconnected) {
			switch(origEvent.getId()) {
            	case 700: {
            		addWatchForStId(serverUserId);
            		break;
            	}
            	case 701: {
            		removeWatchForStId(serverUserId, telUserId);
            		break;

            	}
	            case 702:
	            case 704: {
	            	setUserAttribute(telUserId, serverUserId, (TelephonyEvent)origEvent);
					break;
				}
	            case 703: 
	            case 705: {
	            	removeUserAttribute(telUserId, serverUserId, (TelephonyEvent)origEvent);
					break;
				}
            		          
			}
			if (s_logger.isLoggable(Level.FINEST)) {
            	s_logger.logp(Level.FINEST, s_className, "processOriginalEvent", "Original event ID: " + origEvent.getId());
            }
		}
	}
	
	
	
	/**
	 * Event 900 is sent only on the change from disconnected to connected. That change needs at
	 * least one server watch list and an available resolver. The true argument records that the
	 * resolver has just become available.
	 */
	private void sendCommunityAvailableIfNeeded(boolean resolverJustAvailable) {
		boolean sendEvent = false;
		
		synchronized (_communityLock) {
			// set the _resolverAvailable if just available
			if (resolverJustAvailable) {
				_resolverAvailable = true;
				if(s_logger.isLoggable(Level.INFO)) {
		    		s_logger.logp(Level.INFO, s_className, "sendCommunityAvailableIfNeeded", "_resolverAvailable = " + _resolverAvailable);
		    	}	
			}
			
			// if the community was disconnected and watch list not empty && the resolve is operational send the event
			// will be sent once
			if (!_dataModel.isServerWatchListEmpty() && _communityDisConnected.booleanValue() && _resolverAvailable) {
				// The flag is cleared inside the lock, so two callbacks racing here send 900 at
				// most once.
				_communityDisConnected = Boolean.FALSE; 
				sendEvent = true;
		    	
			}
		}
		
		// send event if needed
		if (sendEvent) {
			if(s_logger.isLoggable(Level.INFO)) {
	    		s_logger.logp(Level.INFO, s_className, "sendCommunityAvailableIfNeeded", "send COMMUNITY_AVAILABLE event");
	    	}	
			sendEvent(new TelephonyEvent(this, 900)); 
		}
	}
	
	
	private void sendCommunityUnavailableIfNeeded() {
		
		boolean sendEvent = false;
		synchronized (_communityLock) {
			// if no watch list is left and the community was connected, mark it disconnected
			// will be sent once
			if (_dataModel.isServerWatchListEmpty() && !_communityDisConnected.booleanValue()) {
				_communityDisConnected = Boolean.TRUE;
				sendEvent = true;
			}
		}
		
		// send event if needed
		if (sendEvent) {
			if(s_logger.isLoggable(Level.INFO)) {
	    		s_logger.logp(Level.INFO, s_className, "sendCommunityUnavailableIfNeeded", "send COMMUNITY_UNAVAILABLE event");
	    	}
			// handleCommunityDisconnected will send the event to RuntimeApp
			handleCommunityDisconnected();
		}		
	}
	
	@Override
	public void resolverAvailable() {
		if(s_logger.isLoggable(Level.INFO)) {
	    	s_logger.logp(Level.INFO, s_className, "resolverAvailable", "resolverAvailable");
	    }	
		
		// The resolver becoming available can be the last condition for reporting the community
		// available.
		sendCommunityAvailableIfNeeded(true);
		
	}
	
	@Override
	public void resolverNotAvailable() {
		if(s_logger.isLoggable(Level.INFO)) {
	    	s_logger.logp(Level.INFO, s_className, "resolverNotAvailable", "resolverNotAvailable");
	    }	
	}
	
	
	public void removeUserFromCache(String telephonyUserId) {
		_crComp.removeUser(telephonyUserId);
	}
	
	/**
	 * Sends the given error id and message to the adapter's listeners unchanged.
	 */
	public void sendLoginErrorEvent(int errorEventType, String errorMessage) {
		sendEvent(new TelephonyEvent(this, errorEventType, errorMessage));
	}
	
	
	private void verifyConfigurationParams() {
		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		
		// verify mandatory parameters
		
		// support passive users, default is true
		_supportPassiveUsers = configurationManager.getBooleanValue(PASSIVE_USERS_SUPPORTED_KEY, true);
		if (s_logger.isLoggable(Level.INFO)) {
					
			s_logger.logp(Level.INFO, s_className, "verifyConfigurationParams", "Support passive users = " + _supportPassiveUsers);
									
		}
		
		
		// extract the telephony user attribute
		TELEPHONY_USER_ATTRIBUTE = configurationManager.getIntValue(TELEPHONY_USER_ATTRIBUTE_KEY, TELEPHONY_USER_ATTRIBUTE);
		if (s_logger.isLoggable(Level.INFO)) {
			
			s_logger.logp(Level.INFO, s_className, "verifyConfigurationParams", "TELEPHONY_USER_ATTRIBUTE = " + TELEPHONY_USER_ATTRIBUTE);
									
		}
		
		// if a valid value of attribute exists set flag
		_isTelephonyEnabledUsersSupported = TELEPHONY_USER_ATTRIBUTE != -1;
		if (s_logger.isLoggable(Level.INFO)) {
			
			s_logger.logp(Level.INFO, s_className, "verifyConfigurationParams", "_isTelephonyEnabledUsersSupported = " + _isTelephonyEnabledUsersSupported);
									
		}
		
		// fail over handles only if passive users are not supported
		if (!_supportPassiveUsers) {
			// init failover
			PreST80FailoverHandler faileOverHandler = new PreST80FailoverHandler(this);	
		}
	}

}
