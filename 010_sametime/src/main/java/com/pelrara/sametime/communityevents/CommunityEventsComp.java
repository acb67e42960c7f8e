/*
 * Bridges community event notifications from the server to local listener objects over one main
 * channel and any number of extra channels. After login, loggedIn opens the main channel, and
 * channelOpened sends subscribe requests for event kinds that already have listeners. Adding the
 * first listener of a kind subscribes to it with message type 100, and removing the last one
 * unsubscribes with type 101. channelMsgReceived reads an event type and a protocol version from
 * each message and passes the rest to a parser that builds an event object and calls each
 * registered listener. Login, online, SA login and service-up events are also kept in history
 * tables keyed by id, which snapshot events replay to listeners that join later. Listener vectors
 * are always replaced by modified copies, so a dispatch loop already enumerating the old vector is
 * not disturbed.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunityEventsComp extends STComp implements CommunityEventsService, ChannelListener, LoginListener { 
	
	//--Events
	private static final int	VPK_EVENT_USER_LOGIN				= 0x11;    
    /**
     * Event ids sent in subscribe and unsubscribe requests and read as the first int of each
     * incoming message; each id is matched by a case in channelMsgReceived.
     */
    private static final int	VPK_EVENT_USER_LOGOUT				= 0x12;
    private static final int	VPK_EVENT_USER_STATUS				= 0x13;
    private static final int	VPK_EVENT_USER_PRIVACY_MODE			= 0x14;
    private static final int	VPK_EVENT_USER_PRIVACY_LIST			= 0x15;    
    /**
     * Both selective status list ids are subscribed and unsubscribed together, and both are
     * dispatched to the same listener vector.
     */
    private static final int	VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST	= 0x20;
    private static final int	VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST	= 0x21;

    
    
    private static final int	VPK_EVENT_USER_LOGIN_FAILED			= 0x16;    
    
    private static final int	VPK_EVENT_USER_UP					= 0x17;
    private static final int	VPK_EVENT_USER_DOWN					= 0x18;
    private static final int	VPK_EVENT_USER_DATA_CHANGE			= 0x19;
    
    /**
     * Service up and down are subscribed as a pair on the main channel only, tracked by
     * m_isSubscribedToServiceAvailable.
     */
    private static final int	VPK_EVENT_SERVICE_UP				= 0x51;
    private static final int	VPK_EVENT_SERVICE_DOWN				= 0x52;
    
    /**
     * SC login and logout are subscribed together; checkForEarlySubscriber resends them only on
     * the main channel.
     */
    private static final int	VPK_EVENT_SC_LOGIN					= 0x53;
    private static final int	VPK_EVENT_SC_LOGOUT					= 0x54;
    
	//--Misc Channel
    private static final int	VPK_EVENT							= 'f';    
    /**
     * A received message whose type equals this value sets the ngStream flag, which is passed to
     * the STUserInstance and InetAddress readers so they use the matching stream layout.
     */
    private static final int	VPK_EVENT_NG						= 'g';
    

	/**
	 * Set in the constructor if the STBase component is already loaded, otherwise in
	 * componentLoaded; this component registers itself as its login listener in either case.
	 */
	CommunityService				m_communityService;

	
	private ChannelService			m_channelService;
	/**
	 * Main channel, created on login and set to null on logout; subscribe and unsubscribe requests
	 * are dropped while it is null or not open.
	 */
	private Channel					m_channel;
	/**
	 * Extra channels, added when they report open and removed when they close; requests that
	 * target all channels are also sent to each of these.
	 */
	private Vector					m_addChannels = new Vector();

	private Vector					m_comunityEventsAvailableListeners	= new Vector();
	private Vector					m_comunityLoginListeners			= new Vector();
	/**
	 * Latest login event per login id string, replayed to login listeners that join later; logout
	 * removes the entry, and removing the last listener clears the table.
	 */
	private Hashtable		        m_loginEventsHistory				= new Hashtable();
	private Vector					m_comunityLoginFailedListeners		= new Vector();	
	private Vector					m_userStatusListeners				= new Vector();
	private Vector					m_userPrivacyListeners				= new Vector();
	private Vector					m_usersListeners					= new Vector();
	/**
	 * Latest online event per user id string, added on user up and removed on user down, replayed
	 * by snapshotUsers.
	 */
	private Hashtable				m_usersEventsHistory				= new Hashtable();
	private Vector					m_usersStorageListeners				= new Vector();
	private Vector					m_loginSAListeners					= new Vector();
	/**
	 * Latest SA login event per user instance id, replayed by snapshotLoginSA.
	 */
	private Hashtable				m_loginSAEventsHistory				= new Hashtable();
	private Vector					m_servicesListeners					= new Vector();
	/**
	 * Latest service-up event per login id, removed on service down and replayed by
	 * snapshotServices.
	 */
	private Hashtable				m_servicesEventsHistory				= new Hashtable();
	/**
	 * Server this session connected through, recorded in loggedIn; isNewServer compares announcing
	 * servers against its id.
	 */
	private STServer				m_mainServer;
	private Logger					m_logger							= Logger.getLogger("com.pelrara.sametime.communityevents");
	
	private Vector							m_selectiveStatusListListeners		= new Vector();
	
	private Vector							m_privacyModeListeners				= new Vector();
	
	/**
	 * True only once a service up/down subscribe request has been sent without an IOException; it
	 * decides whether a new service listener gets a snapshot or triggers a subscribe, and is reset
	 * on logout and on unsubscribe.
	 */
	private boolean 			m_isSubscribedToServiceAvailable    = false; 
	
	public CommunityEventsComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.communityevents.CommunityEventsComp", session);

		// Both service interfaces come from the same component name; if it is not loaded yet both
		// stay null until componentLoaded supplies them.
		m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
		m_communityService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if (m_communityService != null) {
			m_communityService.addLoginListener(this);	
		}
		// Registration makes this component the target of events posted with sendEvent, including
		// the snapshot events handled in processSTEvent.
		session.registerComponent(getName(), this);
		
	}
	
    protected void componentLoaded(STCompApi compApi) 
    {        
        // Each reference is filled only while still null, so an instance found in the constructor
        // is never replaced and the login listener is never added a second time.
        if(m_channelService == null && (compApi instanceof ChannelService))
            m_channelService=(ChannelService)compApi;
        if(m_communityService == null && (compApi instanceof CommunityService))
        {
        	m_communityService=(CommunityService)compApi;
        	m_communityService.addLoginListener(this);
        }
    }
    
    /**
     * Snapshot events let a listener that joins after the first be added and brought up to date on
     * the component's own event path, apart from the add call that queued it. The event id picks
     * which listener vector to extend and which history to replay; ids other than the four handled
     * cases are ignored, and non-snapshot events go to the base class.
     */
    protected void processSTEvent(STEvent event) 
    {
    	if(event instanceof SendSnapshotEvent)
    	{
    		SendSnapshotEvent e = (SendSnapshotEvent)event;
    		switch(event.getId())
    		{
    			case VPK_EVENT_USER_LOGIN:
    				snapshotLogin(((SendSnapshotEvent)event).getListner());
    				break;
    			case VPK_EVENT_USER_UP:
                    snapshotUsers(e.getListner());
    				break;
    			case VPK_EVENT_SERVICE_UP:
                    snapshotServices(e.getListner());
    				break;
    			case VPK_EVENT_SC_LOGIN:
                    snapshotLoginSA(e.getListner());
    				break;
    		}
    	}
    	else{
    		super.processSTEvent(event);
    	}
    }
    
	protected void start() {
	}

	protected void stop() {
	}

	/**
	 * Opening is only requested here; subscriptions and the service-available broadcast wait for
	 * the channelOpened callback.
	 */
	public void loggedIn(LoginEvent event) {
		m_mainServer = m_communityService.getLogin().getConnectingServer();
		createMainChannel();
	}

	/**
	 * Drops channel references on logout and resets the service subscription flag, so the next
	 * main channel subscribes again.
	 */
	public void loggedOut(LoginEvent event) {
		m_channel = null;
		m_isSubscribedToServiceAvailable = false;
		// Extra channels belong to the old login, so later subscribe requests must not be sent to
		// them.
		m_addChannels.removeAllElements();
	}
	
	public synchronized void addCommunityEventsServiceListener(CommunityEventsServiceListener listener) {
		//		--Update Vector
		Vector v = (Vector) m_comunityEventsAvailableListeners.clone();
		v.addElement(listener);
		m_comunityEventsAvailableListeners = v;
		
//		--Broadcast service is available
		if (m_channel != null) {
			// A listener added after the main channel opened missed the broadcast, so it gets the
			// same available event, id 9 as in broadcastServiceAvailable(true), at once; a closed
			// or missing channel gives no call.
			if (m_channel.isOpen()) {
				CommunityEventsServiceEvent event = new CommunityEventsServiceEvent(this, 9);
				listener.serviceAvailable(event);			
			}
		}
	}//addCommunityEventsServiceListener
	
	public synchronized void removeCommunityEventsServiceListener(CommunityEventsServiceListener listener) {
		Vector v = (Vector) m_comunityEventsAvailableListeners.clone();
		v.removeElement(listener);
		m_comunityEventsAvailableListeners = v;		
	}//removeCommunityEventsServiceListener
	
	/**
	 * Only the first listener is added directly and triggers the login and logout subscriptions.
	 * Later listeners are added by snapshotLogin when the queued snapshot event is processed,
	 * which also replays the current login history to them.
	 */
	public synchronized void addUserLoginListener(UserLoginListener listener) {
//		--Update Vector		
		if (m_comunityLoginListeners.size() == 0) {
			Vector v = (Vector) m_comunityLoginListeners.clone();
			v.addElement(listener);
			m_comunityLoginListeners = v;
			subscribeToEvents(VPK_EVENT_USER_LOGIN, true);
			subscribeToEvents(VPK_EVENT_USER_LOGOUT, true);
		}
		else {
			sendEvent(new SendSnapshotEvent(this,VPK_EVENT_USER_LOGIN,listener));
		}
	}//addUserLoginListener
	
	/**
	 * When the last listener leaves, both subscriptions are dropped and the history is cleared,
	 * since no more logouts will arrive to keep it current.
	 */
	public synchronized void removeUserLoginListener(UserLoginListener listener) {
		Vector v = (Vector) m_comunityLoginListeners.clone();
		v.removeElement(listener);
		m_comunityLoginListeners = v;	
		if (m_comunityLoginListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_LOGIN, true);
			unsubscribeToEvents(VPK_EVENT_USER_LOGOUT, true);
			m_loginEventsHistory.clear();
		}
	}//removeUserLoginListener
	
	/**
	 * Size 1 after the add means this is the first listener, so the subscription is sent exactly
	 * once for the group.
	 */
	public synchronized void addUserLoginFailedListener(UserLoginFailedListener listener) {
	    Vector v = (Vector) m_comunityLoginFailedListeners.clone();
		v.addElement(listener);
		m_comunityLoginFailedListeners = v;
		if (m_comunityLoginFailedListeners.size() == 1) {
			subscribeToEvents(VPK_EVENT_USER_LOGIN_FAILED, true);
		}
	}//addUserLoginFailedListener
	
	public synchronized void removeLoginFailedListener(UserLoginFailedListener listener) {	    
		Vector v = (Vector) m_comunityLoginFailedListeners.clone();
		v.removeElement(listener);
		m_comunityLoginFailedListeners = v;
		if (m_comunityLoginFailedListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_LOGIN_FAILED, true);
		}
	}//removeLoginFailedListener
	
	/**
	 * Same first-add subscribe and last-remove unsubscribe pattern; status events keep no history,
	 * so no snapshot is sent.
	 */
	public synchronized void addUserStatusListener(UserStatusListener listener) {
		Vector v = (Vector) m_userStatusListeners.clone();
		v.addElement(listener);
		m_userStatusListeners = v;
		if (m_userStatusListeners.size() == 1) {
			subscribeToEvents(VPK_EVENT_USER_STATUS, true);
		}
	}//addUserStatusListener
	
	public synchronized void removeUserStatusListener(UserStatusListener listener) {
		Vector v = (Vector) m_userStatusListeners.clone();
		v.removeElement(listener);
		m_userStatusListeners = v;	
		if (m_userStatusListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_STATUS, true);
		}		
	}//removeUserStatusListener
	
	/**
	 * Only the privacy list event is subscribed here; the privacy mode event has its own listener
	 * vector and subscription in addPrivacyModeListener.
	 */
	public synchronized void addUserPrivacyListener(UserPrivacyListener listener) {
		Vector v = (Vector) m_userPrivacyListeners.clone();
		v.addElement(listener);
		m_userPrivacyListeners = v;
		if (m_userPrivacyListeners.size() == 1) {	
			subscribeToEvents(VPK_EVENT_USER_PRIVACY_LIST, true);
		}
	}//addUserPrivacyListener
	
	public synchronized void removeUserPrivacyListener(UserPrivacyListener listener) {
		Vector v = (Vector) m_userPrivacyListeners.clone();
		v.removeElement(listener);
		m_userPrivacyListeners = v;		
		if (m_userPrivacyListeners.size() == 0) {	
			unsubscribeToEvents(VPK_EVENT_USER_PRIVACY_LIST, true);
		}
	}//removeUserPrivacyListener
	
	/**
	 * As with login listeners, the first listener subscribes to user up and down, and each later
	 * one is added through a snapshot event that replays the users currently online.
	 */
	public synchronized void addUserOnlineListener(UserOnlineListener listener) {
		if (m_usersListeners.size() == 0) {		
			Vector v = (Vector) m_usersListeners.clone();
			v.addElement(listener);
			m_usersListeners = v;		
			subscribeToEvents(VPK_EVENT_USER_UP, true);
			subscribeToEvents(VPK_EVENT_USER_DOWN, true);
		}
		else {
			sendEvent(new SendSnapshotEvent(this,VPK_EVENT_USER_UP,listener));
		}
	}//addUserOnlineListener	

	public synchronized void removeUserOnlineListener(UserOnlineListener listener) {
		Vector v = (Vector) m_usersListeners.clone();
		v.removeElement(listener);
		m_usersListeners = v;
		if (m_usersListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_UP, true);
			unsubscribeToEvents(VPK_EVENT_USER_DOWN, true);
			m_usersEventsHistory.clear();
		}		
	}//removeUserOnlineListener	
	
	/**
	 * Data change events carry no history; the first listener subscribes and the last removal
	 * unsubscribes.
	 */
	public synchronized void addUserStorageListener(UserStorageListener listener) {
		Vector v = (Vector) m_usersStorageListeners.clone();
		v.addElement(listener);
		m_usersStorageListeners = v;
		if (m_usersStorageListeners.size() == 1) {
			subscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, true);
		}
	}//addUserStorageListener	

	public synchronized void removeUserStorageListener(UserStorageListener listener) {
		Vector v = (Vector) m_usersStorageListeners.clone();
		v.removeElement(listener);
		m_usersStorageListeners = v;
		if (m_usersStorageListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, true);
		}		
	}//removeUserStorageListener		
	
	/**
	 * Same snapshot pattern as user login; the later listener receives saLoggedIn for each entry
	 * in m_loginSAEventsHistory.
	 */
	public synchronized void addSALoginListener(SALoginListener listener) {

		if (m_loginSAListeners.size() == 0) {			
			Vector v = (Vector) m_loginSAListeners.clone();
			v.addElement(listener);
			m_loginSAListeners = v;
			subscribeToEvents(VPK_EVENT_SC_LOGIN, true);
			subscribeToEvents(VPK_EVENT_SC_LOGOUT, true);
		}
		else {
			sendEvent(new SendSnapshotEvent(this,VPK_EVENT_SC_LOGIN,listener));
		}		
	}//addSALoginListener	

	public synchronized void removeSALoginListener(SALoginListener listener) {
		Vector v = (Vector) m_loginSAListeners.clone();
		v.removeElement(listener);
		m_loginSAListeners = v;
		if (m_loginSAListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_SC_LOGIN, true);
			unsubscribeToEvents(VPK_EVENT_SC_LOGOUT, true);
			m_loginSAEventsHistory.clear();
		}		
	}//removeSALoginListener		

	/**
	 * Chosen by the subscription flag rather than the vector size: if the subscription has not
	 * succeeded yet, the listener is added directly and the subscribe is retried, otherwise it
	 * joins through a snapshot of known services.
	 */
	public synchronized void addServiceAvailableListener(ServiceAvailableListener listener) {
		
		if (m_isSubscribedToServiceAvailable) {	 
			sendEvent(new SendSnapshotEvent(this,VPK_EVENT_SERVICE_UP,listener));	 
		}
		else {
			Vector v = (Vector) m_servicesListeners.clone();
			v.addElement(listener);
			m_servicesListeners = v;
			subscribeToServiceAvailableEvents();
		}		
	}//addServiceAvailableListener	

	public synchronized void removeServiceAvailableListener(ServiceAvailableListener listener) {
		Vector v = (Vector) m_servicesListeners.clone();
		v.removeElement(listener);
		m_servicesListeners = v;
		if (m_servicesListeners.size() == 0) {
			// The unsubscribe request is sent only when a subscription was recorded; the history
			// is cleared either way.
			if (m_isSubscribedToServiceAvailable) {
				unsubscribeToServiceAvailableEvents();	     
			}
			m_servicesEventsHistory.clear();
		}		
	}//removeServiceAvailableListener		
	
	
	/**
	 * Wraps a single id in an array; the result is false when the main channel is missing or
	 * closed, or on an IOException.
	 */
	private boolean subscribeToEvents(int eventId, boolean subscribeAllChannels) {
		int[] eventsIdList = {eventId};
		return (subscribeToEvents(eventsIdList, subscribeAllChannels));
	}

	/**
	 * Each id gets its own message: an int 1 followed by the event id, sent as type 100 on the
	 * main channel and, when subscribeAllChannels is set, on each extra channel. For ids {0x51,
	 * 0x52} two messages go to the main channel. An IOException stops the loop, so ids after the
	 * failing one are not sent.
	 */
	private boolean subscribeToEvents(int[] eventsIdList, boolean subscribeAllChannels) {
		if (m_channel == null) { return false;}
		if (!m_channel.isOpen()) {return false;}

		try {
			for (int i = 0; i < eventsIdList.length; i++) {
				NdrOutputStream dos = new NdrOutputStream();
				dos.writeInt(1);
				dos.writeInt(eventsIdList[i]);

				m_channel.sendMsg((short) 100, dos.toByteArray(), false);
		
				if (subscribeAllChannels) {
					for(int j = 0; j < m_addChannels.size(); j++) {
						((Channel) m_addChannels.elementAt(j)).sendMsg((short) 100, dos.toByteArray(), false);
					}
				}
			}
			return true;
		}
		catch (IOException e) {
            String msg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();
            if(m_logger.isLoggable(Level.FINER)) m_logger.logp(Level.FINER, getClass().getName(),"subscribeToEvents", msg);
            e.printStackTrace();
			return false;
		}
	}//subscribeToEvents
	
	/**
	 * Sends one subscribe message to the given channel only, with no result;
	 * checkForEarlySubscriber uses it to catch up a channel that just opened.
	 */
	private void subscribeToEvents(int eventId, Channel channel) {
		
		if (channel == null) { return; }
		if (!channel.isOpen()) { return; }

		NdrOutputStream dos = new NdrOutputStream();		
		
		try {
			dos.writeInt(1);				
			dos.writeInt(eventId);

			channel.sendMsg((short) 100, dos.toByteArray(), false);
		}
		catch (IOException e) {
			String msg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();
			if(m_logger.isLoggable(Level.FINER)) m_logger.logp(Level.FINER, getClass().getName(),"subscribeToEvents", msg);		
			e.printStackTrace();
		}
	}//subscribeToEvents	

	private boolean unsubscribeToEvents(int eventId, boolean unsubscribeAllChannels) {
		int[] eventsIdList = {eventId};
		return unsubscribeToEvents(eventsIdList, unsubscribeAllChannels);
	}//unsubscribeToEvents	
	
	/**
	 * Mirror of subscribeToEvents with message type 101; the same payload of int 1 and the event
	 * id identifies what to drop.
	 */
	private boolean unsubscribeToEvents(int[] eventsIdList, boolean unsubscribeAllChannels) {
		if (m_channel == null) { return false;}
		if (!m_channel.isOpen()) {return false;}

		try {
			for (int i = 0; i < eventsIdList.length; i++) {
				NdrOutputStream dos = new NdrOutputStream();
				dos.writeInt(1);
				dos.writeInt(eventsIdList[i]);

				m_channel.sendMsg((short) 101, dos.toByteArray(), false);
		
				if (unsubscribeAllChannels) {
					for(int j = 0; j < m_addChannels.size(); j++) {
						((Channel) m_addChannels.elementAt(j)).sendMsg(
							(short) 101, dos.toByteArray(), false);
					}
				}
			}
			return true;
		}
		catch (IOException e) {
            String msg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();
            if(m_logger.isLoggable(Level.FINER)) m_logger.logp(Level.FINER, getClass().getName(),"unsubscribeToEvents", msg);
            e.printStackTrace();
			return false;
		}		
		
	}//unsubscribeToEvents	
	
		
	private void createMainChannel() {
		// The null passed where createChannel passes an id gives the main channel; channelOpened
		// tells the two apart by comparing with m_channel.
		m_channel = m_channelService.createChannel(1, 3, 0, EncLevel.ENC_LEVEL_NONE, null, null);
		m_channel.addChannelListener(this);
		m_channel.open();
		
	}//createMainChannel
	
	/**
	 * Extra channel toward the server identified by id, opened for servers announced in
	 * processServiceUpEvent; it joins m_addChannels only when channelOpened reports it open.
	 */
	private void createChannel(STId id) {
		Channel channel = m_channelService.createChannel(1, 3, 0, EncLevel.ENC_LEVEL_NONE, null, id);
		channel.addChannelListener(this);
		channel.open();

	}//createChannel	

    /**************************************************************************
    *  ChannelListener interface methods: 
    **************************************************************************/
    public void channelOpened(ChannelEvent event)
    {
        // The main channel triggers the service subscription and the available broadcast, any
        // other channel is kept in m_addChannels, and both then get catch-up subscriptions.
        Channel channel=event.getChannel();
		
		if (channel.equals(m_channel)) {
			if (!m_isSubscribedToServiceAvailable) {
				subscribeToServiceAvailableEvents();	
			}
	        broadcastServiceAvailable(true);
        }
        else
        {
        	m_addChannels.addElement(channel);
        }
    
        checkForEarlySubscriber(channel);        

    }//channelOpened
    
    /**
     * Service events are requested on the main channel only, since subscribeToEvents gets false;
     * the flag stays false when the send fails, so a later call or channel open retries.
     */
    private void subscribeToServiceAvailableEvents()    
    {
        if (m_isSubscribedToServiceAvailable) {
            return;
        }

        int[] eventsToSubscribe = {VPK_EVENT_SERVICE_UP, VPK_EVENT_SERVICE_DOWN};
        boolean result = subscribeToEvents(eventsToSubscribe, false);
        if (result){
            m_isSubscribedToServiceAvailable = true;
        }
    }//subscribeToServiceAvailableEvents
    
    /**
     * The flag is cleared whether or not the unsubscribe messages were sent.
     */
    private void unsubscribeToServiceAvailableEvents()
    {
        if (!m_isSubscribedToServiceAvailable) {
            return;
        }

        int[] eventsToSubscribe = {VPK_EVENT_SERVICE_DOWN, VPK_EVENT_SERVICE_UP};
        unsubscribeToEvents(eventsToSubscribe,false);
        m_isSubscribedToServiceAvailable = false;
    }    
	/**
	 * Only a failure of the main channel is reported to service listeners; a failed extra channel
	 * is never added to m_addChannels.
	 */
	public void channelOpenFailed(ChannelEvent event) 
	{
		Channel channel = event.getChannel();			
		if (channel.equals(m_channel)) {
			broadcastServiceAvailable(false);
		}
	}//channelOpenFailed	

	/**
	 * Any closed channel stops calling back into this component and is dropped from the extra
	 * list; m_channel itself is kept until logout.
	 */
	public void channelClosed(ChannelEvent event) 
	{
		Channel channel = event.getChannel();			
		if (channel.equals(m_channel)) {
			broadcastServiceAvailable(false);			
		}
		channel.removeChannelListener(this);
		m_addChannels.removeElement(channel);		
	}
	
	/**
	 * Ids 9 and 16 become the event id seen by listeners; the same event object goes to every
	 * listener, through serviceAvailable or serviceUnavailable.
	 */
	private void broadcastServiceAvailable (boolean meetingServiceAvailable) {

		int eventId;
		if (meetingServiceAvailable) {
			eventId = 9;
		}
		else {
			eventId = 16;
		}
			
		CommunityEventsServiceEvent event = new CommunityEventsServiceEvent(this, eventId);
		Enumeration enumArr = m_comunityEventsAvailableListeners.elements();
		while(enumArr.hasMoreElements()) {
			CommunityEventsServiceListener listener = (CommunityEventsServiceListener) enumArr.nextElement();
			if (meetingServiceAvailable) {
				listener.serviceAvailable(event);
			}
			else
			{
				listener.serviceUnavailable(event);				
			}
		}//while(enumArr.hasMoreElements())
	}//broadcastServiceAvailable
	
	
	/**
	 * Listeners added before a channel was open had their subscribe requests dropped, so each kind
	 * with at least one listener is requested again on this channel. SC login and service events
	 * are requested only when the channel is the main one, matching where the add methods send
	 * them.
	 */
	private void checkForEarlySubscriber(Channel channel) 
	{
		if (m_comunityLoginListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_LOGIN, channel);
			subscribeToEvents(VPK_EVENT_USER_LOGOUT, channel);					
		}
		if (m_comunityLoginFailedListeners.size() != 0) {
		    subscribeToEvents(VPK_EVENT_USER_LOGIN_FAILED, channel);		    
		}		
		if (m_userStatusListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_STATUS, channel);		
		}	
		if (m_userPrivacyListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_PRIVACY_LIST, channel);		
		}	
		if (m_usersListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_UP, channel);				
			subscribeToEvents(VPK_EVENT_USER_DOWN, channel);						
		}	
		if (m_usersStorageListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, channel);				
		}		
		if (m_selectiveStatusListListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, channel);
			subscribeToEvents(VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, channel);
		}
		if (m_privacyModeListeners.size() != 0) {
			subscribeToEvents(VPK_EVENT_USER_PRIVACY_MODE, channel);
		}
		if (m_loginSAListeners.size() != 0) {
			if (channel.equals(m_channel)) {
				subscribeToEvents(VPK_EVENT_SC_LOGIN, channel);							
				subscribeToEvents(VPK_EVENT_SC_LOGOUT, channel);
			}
		}		
		if (m_servicesListeners.size() != 0) {
			if (channel.equals(m_channel)) {
			    subscribeToServiceAvailableEvents();
			}
		}		
	}//checkForEarlySubscriber	
	
	
	
	/* @see com.pelrara.sametime.community.ChannelListener#channelMsgReceived(com.pelrara.sametime.community.ChannelEvent)
	 */	
	public void channelMsgReceived(ChannelEvent event) 
	{
		Channel channel = event.getChannel();
		// Only the 'g' message type sets this flag; any other type, including 0, parses the legacy
		// layout.
		boolean ngStream = (event.getMessageType() != 0) && (event.getMessageType() == VPK_EVENT_NG);		
		
		// Every message starts with the event type and a protocol version; the selected parser
		// reads the rest of the same stream, so these two reads must come first.
		NdrInputStream dis = new NdrInputStream(event.getData());
		
		int eventType = 0;
		
		try {
			eventType = dis.readInt();			
			dis.readInt(); // protocol version

			// Unknown event types are ignored, and an IOException while reading the header is
			// printed without notifying anyone.
			switch (eventType) {				
				case VPK_EVENT_USER_LOGIN:
				    processUserLoginEvent(dis, channel, ngStream);
					break;
				case VPK_EVENT_USER_LOGOUT:
				    processUserLogoutEvent(dis, channel, ngStream);
					break;
				case VPK_EVENT_USER_LOGIN_FAILED:
				    processUserLoginFailedEvent(dis, channel, ngStream);
				    break;
				
				case VPK_EVENT_USER_STATUS:
					processUserStatusEvent(dis, channel);
					break;

				case VPK_EVENT_USER_PRIVACY_LIST:
					processUserPrivacyListEvent(dis, channel);
					break;
					
				case VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST:
				    processUserSingleSelectiveStatusListEvent(dis, channel);
				    break;
		    
				case VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST:
				    processUserMultipleSelectiveStatusListEvent(dis, channel);
				    break;
						
				case VPK_EVENT_USER_PRIVACY_MODE:
				    processUserPrivacyModeEvent(dis, channel);
				    break;
					
				case VPK_EVENT_USER_UP:
					processUserUpEvent(dis, channel);
					break;
					
				case VPK_EVENT_USER_DOWN:
					processUserDownEvent(dis, channel);
					break;
					
				case VPK_EVENT_USER_DATA_CHANGE:
					processUserDataChangedEvent(dis, channel);
					break;
					
				case VPK_EVENT_SC_LOGIN:
					processSALoginEvent(dis, ngStream);
					break;
				
				case VPK_EVENT_SC_LOGOUT:
					processLogoutSAEvent(dis, ngStream);
					break;	
					
				case VPK_EVENT_SERVICE_UP:
				    processServiceUpEvent(dis, ngStream);				    
				    break;
				case VPK_EVENT_SERVICE_DOWN:
					processServiceDownEvent(dis, ngStream);
					break;
			default: break;
			}//switch
		} catch (IOException e) {
            e.printStackTrace();
		}
	}//channelMsgReceived
	
	
	
	/**
	 * Payload: a user instance, a short that is read and discarded, an int version, then an
	 * optional address. Listeners are called before the event is stored, and the history entry for
	 * the same login id string is replaced.
	 */
	private void processUserLoginEvent(NdrInputStream dis, Channel channel, boolean ngStream)
	{
		try {
			STUserInstance  userInstance;			
			
			userInstance = new STUserInstance(dis, ngStream);
		
			// Read only to move the stream past this field; its value is not used.
			dis.readShort();
            
			userInstance.setVersion( dis.readInt());			
			
			try {
				userInstance.setNetIp(dis.readInetAddress(ngStream));
			}
			catch (IOException e) {				
				// the address is optional
			}

			// The sending channel's remote info tells listeners which server reported the event.
			STUserInstance remoteInfo = channel.getRemoteInfo();			
			
			UserLoginEvent e = new UserLoginEvent(this, VPK_EVENT_USER_LOGIN, userInstance, remoteInfo);
		
			Enumeration enumArr = m_comunityLoginListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserLoginListener listener = (UserLoginListener) enumArr.nextElement();
				listener.userLoggedIn(e);			
			}//while(enumArr.hasMoreElements())
			
            m_loginEventsHistory.put(userInstance.getLoginId().toString(), e);
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}

	/**
	 * Reads only the user instance, notifies each listener through userLoggedOut, then removes
	 * that login id from the history so snapshots no longer replay it.
	 */
	private void processUserLogoutEvent(NdrInputStream dis, Channel channel, boolean ngStream)
	{
		try {
			STUserInstance  userInstance = new STUserInstance(dis, ngStream);

			STUserInstance remoteInfo = channel.getRemoteInfo();			
			
			UserLoginEvent e = new UserLoginEvent(this, VPK_EVENT_USER_LOGIN, userInstance, remoteInfo);
		
			Enumeration enumArr = m_comunityLoginListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserLoginListener listener = (UserLoginListener) enumArr.nextElement();
				listener.userLoggedOut(e);			
			}//while(enumArr.hasMoreElements())
			
            m_loginEventsHistory.remove(userInstance.getLoginId().toString());
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}

	/**
	 * Payload: UTF user name, short version, address, int exception id, and a UTF reason only when
	 * bytes remain. Any IOException before dispatch means no listener is called.
	 */
	private void processUserLoginFailedEvent (NdrInputStream dis, Channel channel, boolean ngStream) {
	    String userName = "";
	    String failureReason = "";
	    int exceptionId = 0;
	    short exceptionVersion = 0;
	    InetAddress addr = null;        
	    try {
	        userName 	        = dis.readUTF();
	        exceptionVersion 	= dis.readShort();
	        addr 			    = dis.readInetAddress(ngStream);
	        exceptionId 		= dis.readInt();	        	        
	        // The reason is optional, so an empty stream here leaves failureReason as the empty
	        // string.
	        if ( dis.available() != 0 ) {
	            failureReason = dis.readUTF();
	        }
	        STUserInstance remoteInfo = channel.getRemoteInfo();
	    
	        UserLoginFailedEvent e = new UserLoginFailedEvent(this, VPK_EVENT_USER_LOGIN_FAILED, userName, exceptionVersion, addr, exceptionId, failureReason, remoteInfo);
	        
	        Enumeration enumArr = m_comunityLoginFailedListeners.elements();
	        while(enumArr.hasMoreElements()) {
	            UserLoginFailedListener listener = (UserLoginFailedListener) enumArr.nextElement();
	            listener.userLoginFailed(e);			
	        }//while(enumArr.hasMoreElements())
	    } catch (IOException e) {
	        e.printStackTrace();			
	    }		   
	}
	
	/**
	 * The status is read before the user id; the STUser is built from the id with empty strings
	 * for the other two fields.
	 */
	private void processUserStatusEvent(NdrInputStream dis, Channel channel)
	{
		try {
			STUserStatus userStatus = new STUserStatus(dis);
		  
			STId userId = new STId(dis);
			STUser user = new STUser(userId,"","");			
			
			STUserInstance remoteInfo = channel.getRemoteInfo();
						
			UserStatusEvent e = new UserStatusEvent(this, VPK_EVENT_USER_STATUS, user, userStatus, remoteInfo);
		
			Enumeration enumArr = m_userStatusListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserStatusListener listener = (UserStatusListener) enumArr.nextElement();
				listener.userStatusChanged(e);			
			}//while(enumArr.hasMoreElements())
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}	
	
	

	private void processUserPrivacyListEvent(NdrInputStream dis, Channel channel)
	{
		try {
			
			STPrivacyList userList = null;
			
			//	--Load the users and groups privacy list when the session supports group privacy
			if (STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).isGroupPrivacySupported()) {
				userList = STPrivacyList.loadNewUsersGroupsList(dis);
			}
			else {
				userList = new STPrivacyList(dis);
			}
		  
			STId userId = new STId(dis);
			STUser user = new STUser(userId,"","");			
			
			STUserInstance remoteInfo = channel.getRemoteInfo();
						
			UserPrivacyEvent e = new UserPrivacyEvent(this, VPK_EVENT_USER_PRIVACY_LIST, user, userList, remoteInfo);
		
			Enumeration enumArr = m_userPrivacyListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserPrivacyListener listener = (UserPrivacyListener) enumArr.nextElement();
				listener.userPrivacyListChanged(e);			
			}//while(enumArr.hasMoreElements())
			
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}	
	
	/**
	 * A list count comes first, checked against the remaining bytes at one byte per list, so a
	 * count above the bytes left throws before the array is allocated; the lists are followed by
	 * the user id.
	 */
	private void processUserMultipleSelectiveStatusListEvent(NdrInputStream dis, Channel channel)
	{	    
	    try {
	        int numLists = readElementCount(dis, 1);
	        SelectiveStatusList[] selectiveStatusLists = new SelectiveStatusList[numLists];
	        for (int i = 0; i < numLists; i++) {
	            selectiveStatusLists[i] = new SelectiveStatusList(dis);
	        }
	        		  
			STId userId = new STId(dis);
			
			MultipleSelectiveStatusListEvent e = new MultipleSelectiveStatusListEvent(this, VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, userId, selectiveStatusLists);
			
			Enumeration enumArr = m_selectiveStatusListListeners.elements();
			while(enumArr.hasMoreElements()) {
				SelectiveStatusListListener listener = (SelectiveStatusListListener) enumArr.nextElement();
				listener.selectiveStatusListUpdated(e);			
			}//while(enumArr.hasMoreElements())			
	    }
	    catch (IOException exceptions) {
	        exceptions.printStackTrace();
	    }
	}
	/**
	 * Payload order is user id, short transaction, UTF transaction id, then the list; the
	 * transaction value picks which listener method each listener gets.
	 */
	private void processUserSingleSelectiveStatusListEvent(NdrInputStream dis, Channel channel)
	{	    
		try {
			STId userId = new STId(dis);
			
			short transaction = dis.readShort();

			String listTransactionId = dis.readUTF();
			
			SelectiveStatusList list = new SelectiveStatusList(dis);
			
			SingleSelectiveStatusListEvent e = new SingleSelectiveStatusListEvent(this, VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, userId, transaction, listTransactionId, list);
			
			Enumeration enumArr = m_selectiveStatusListListeners.elements();
			while(enumArr.hasMoreElements()) {
				SelectiveStatusListListener listener = (SelectiveStatusListListener) enumArr.nextElement();
				// 0 = update, 2 = create, 3 = remove
				switch (transaction) {
			      case 0:
			          listener.selectiveStatusListUpdated(e);			      
			          break;
			      case 2:
			          listener.selectiveStatusListCreated(e);			      
			        break;  
			      case 3:
			          listener.selectiveStatusListRemoved(e);			            
			          break;	          
		      }
			}//while(enumArr.hasMoreElements())			
		} catch (IOException exceptions) {
			exceptions.printStackTrace();
		}
	}
	
	private void processUserPrivacyModeEvent(NdrInputStream dis, Channel channel)
	{	    
	    try {
	        // The mode short precedes the user id; each privacy mode listener gets privacyModeSet.
	        short privacyMode = dis.readShort();	        	        
			STId userId = new STId(dis);
 			
			UserPrivacyModeEvent e = new UserPrivacyModeEvent(this, VPK_EVENT_USER_PRIVACY_MODE, userId, privacyMode);
			
			Enumeration enumArr = m_privacyModeListeners.elements();
			while(enumArr.hasMoreElements()) {
				PrivacyModeListener listener = (PrivacyModeListener) enumArr.nextElement();
				listener.privacyModeSet(e);		
			}			
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}
	
	/**
	 * Payload: UTF user name and, only when bytes remain, a UTF display name. The event is stored
	 * under the id string after listeners run, so a later snapshot replays it as an online event.
	 */
	private void processUserUpEvent(NdrInputStream dis, Channel channel)
	{
		try {
		  
			String userName 	= dis.readUTF();
			String displayName = "";
			// available() reports bytes left in this message, so a message that ends after the
			// name leaves the display name empty.
			if ( dis.available() != 0 ) {
			    displayName = dis.readUTF();				
			}
			STUserInstance remoteInfo = channel.getRemoteInfo();
			STId userId = new STId(userName, displayName);
						
			UserOnlineEvent e = new UserOnlineEvent(this, VPK_EVENT_USER_UP, userId, remoteInfo);
		
			Enumeration enumArr = m_usersListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserOnlineListener listener = (UserOnlineListener) enumArr.nextElement();
				listener.userOnline(e);			
			}//while(enumArr.hasMoreElements())
			
            m_usersEventsHistory.put(userId.getId().toString(), e);
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}
	
	/**
	 * Same payload as user up; after userOffline the user is removed from the online history.
	 */
	private void processUserDownEvent(NdrInputStream dis, Channel channel)
	{
		try {
			String userName 	= dis.readUTF();			
			String displayName = "";
			if ( dis.available() != 0 ) {
			    displayName = dis.readUTF();				
			}
            STId userId = new STId(userName, displayName);
			STUserInstance remoteInfo = channel.getRemoteInfo();
						
			UserOnlineEvent e = new UserOnlineEvent(this, VPK_EVENT_USER_DOWN, userId, remoteInfo);
		
			Enumeration enumArr = m_usersListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserOnlineListener listener = (UserOnlineListener) enumArr.nextElement();
				listener.userOffline(e);			
			}//while(enumArr.hasMoreElements())
            
            m_usersEventsHistory.remove(userId.getId().toString());
		} catch (IOException e) {
            e.printStackTrace();			
		}				
	}
	/**
	 * Same name and optional display name payload as user up, but nothing is stored in any
	 * history.
	 */
	private void processUserDataChangedEvent(NdrInputStream dis, Channel channel)
	{					
		try {		  
			String userName 	= dis.readUTF();			
			String displayName = "";
			if ( dis.available() != 0 ) {
			    displayName = dis.readUTF();				
			}
			STId userId = new STId(userName, displayName);
			STUserInstance remoteInfo = channel.getRemoteInfo();
						
			UserStorageEvent e = new UserStorageEvent(this, VPK_EVENT_USER_DATA_CHANGE, userId, remoteInfo);
		
			Enumeration enumArr = m_usersStorageListeners.elements();
			while(enumArr.hasMoreElements()) {
				UserStorageListener listener = (UserStorageListener) enumArr.nextElement();
				listener.userStorageChanged(e);			
			}//while(enumArr.hasMoreElements())
		} catch (IOException e) {
            e.printStackTrace();			
		}				
	}
	
	/**
	 * Payload: user instance, UTF capabilities, int protocol version. The history key is getId,
	 * not getLoginId as in the user login table.
	 */
	private void processSALoginEvent(NdrInputStream dis, boolean ngStream)
	{
		try {
			STUserInstance  userInstance;			
			userInstance = new STUserInstance(dis, ngStream);
			String caps = dis.readUTF();
			int protVersion = dis.readInt();
			SALoginEvent e = new SALoginEvent(this, VPK_EVENT_SC_LOGIN, userInstance, caps, protVersion);

			Enumeration enumArr = m_loginSAListeners.elements();
			while(enumArr.hasMoreElements()) {
				SALoginListener listener = (SALoginListener) enumArr.nextElement();
				listener.saLoggedIn(e);			
			}//while(enumArr.hasMoreElements())
			
            m_loginSAEventsHistory.put(userInstance.getId().toString(), e);
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}
	
	/**
	 * Same payload as SA login; the event carries the logout id and removes the matching history
	 * entry.
	 */
	private void processLogoutSAEvent(NdrInputStream dis, boolean ngStream)
	{
	    
		try {
			STUserInstance  userInstance;			
			userInstance = new STUserInstance(dis, ngStream);
			String caps = dis.readUTF();
			int protVersion = dis.readInt();
			SALoginEvent e = new SALoginEvent(this, VPK_EVENT_SC_LOGOUT, userInstance, caps, protVersion);

			Enumeration enumArr = m_loginSAListeners.elements();
			while(enumArr.hasMoreElements()) {
				SALoginListener listener = (SALoginListener) enumArr.nextElement();
				listener.saLoggedOut(e);			
			}//while(enumArr.hasMoreElements())
			
            m_loginSAEventsHistory.remove(userInstance.getId().toString());
		} catch (IOException e) {
            e.printStackTrace();			
		}		
	}
//	A service that joins the network announces the events it supports.
//	A new server announcing event 1 gets a channel of its own.
	private void processServiceUpEvent(NdrInputStream dis, boolean ngStream)
	{
	    try {
	        // Each event id is a four-byte int, so the count may not exceed the remaining bytes
	        // divided by 4; for example 10 ids with 30 bytes left gives 30 / 4 = 7 and the message
	        // is rejected.
	        int dwEventCount = readElementCount(dis, 4);
	        int[] eventIds = new int[dwEventCount];
	        int wasLocalService = 0;
	        for (int i = 0; i < dwEventCount; i++) {
	            eventIds[i] = dis.readInt();
	            if (eventIds[i] == 1) {
	                wasLocalService = 1;
	            }
	        }	            
	        STUserInstance userInstance = new STUserInstance(dis, ngStream);
	        
	        // A second channel is created only when the announced ids include 1, the server's
	        // login id differs from the main server's id, and the static flag does not restrict
	        // events to the local server.
	        if ( (wasLocalService != 0) && isNewServer(userInstance) && !StaticProps.m_communtityEventsFromLocalServerOnly ) {
	            createChannel(userInstance.getLoginId());
	        }
	        	        	        
	        ServiceAvailableEvent e = new ServiceAvailableEvent(this, VPK_EVENT_SERVICE_UP, userInstance, eventIds);

			Enumeration enumArr = m_servicesListeners.elements();
			while(enumArr.hasMoreElements()) {
				ServiceAvailableListener listener = (ServiceAvailableListener) enumArr.nextElement();
				listener.servicesAvailable(e);			
			}//while(enumArr.hasMoreElements())
			
            // Stored after dispatch and keyed by login id, so a later service-up from the same
            // server replaces the earlier entry.
            m_servicesEventsHistory.put(userInstance.getLoginId().toString(), e);
	    }
		catch (IOException e) {
            e.printStackTrace();			
		}
	}
	
	private void processServiceDownEvent(NdrInputStream dis, boolean ngStream)
	{
		try {
	        // Same count check as service up; no channel is opened or closed here, and the history
	        // entry for the server is removed.
	        int dwEventCount = readElementCount(dis, 4);
	        int[] eventIds = new int[dwEventCount];
	        for (int i = 0; i < dwEventCount; i++) {
	            eventIds[i] = dis.readInt();
	        }	            
	        STUserInstance userInstance = new STUserInstance(dis, ngStream);
	        	        	        
	        ServiceAvailableEvent e = new ServiceAvailableEvent(this, VPK_EVENT_SERVICE_DOWN, userInstance, eventIds);

			Enumeration enumArr = m_servicesListeners.elements();
			while(enumArr.hasMoreElements()) {
				ServiceAvailableListener listener = (ServiceAvailableListener) enumArr.nextElement();
				listener.servicesUnavailable(e);			
			}//while(enumArr.hasMoreElements())
			
            m_servicesEventsHistory.remove(userInstance.getLoginId().toString());
		} catch (IOException e) {
            e.printStackTrace();			
		}
	}
		
    /**
     * Runs from processSTEvent: the listener is added through a new vector copy, then receives
     * userLoggedIn for each stored login in the table's enumeration order. Because it is added
     * first, a login processed during the replay would also reach it.
     */
    private void snapshotLogin(Object listener) {
        UserLoginListener snapshotListner = (UserLoginListener)listener;
        
        Vector v = (Vector) m_comunityLoginListeners.clone();
        v.addElement(snapshotListner);
        m_comunityLoginListeners = v;
        
        Enumeration e = m_loginEventsHistory.elements();
        while(e.hasMoreElements()){
            snapshotListner.userLoggedIn((UserLoginEvent)e.nextElement());
        }
    }//snapshotLogin
	
    private void snapshotUsers(Object listener) {
        UserOnlineListener snapshotListner = (UserOnlineListener)listener;
        
        Vector v = (Vector) m_usersListeners.clone();
        v.addElement(snapshotListner);
        m_usersListeners = v;
        
        Enumeration e = m_usersEventsHistory.elements();
        while(e.hasMoreElements()){
            snapshotListner.userOnline((UserOnlineEvent)e.nextElement());
        }
    }//snapshotUsers
    
    private void snapshotLoginSA(Object listener) {
        SALoginListener snapshotListner = (SALoginListener)listener;
        
        Vector v = (Vector) m_loginSAListeners.clone();
        v.addElement(snapshotListner);
        m_loginSAListeners = v;
        
        Enumeration e = m_loginSAEventsHistory.elements();
        while(e.hasMoreElements()){
            snapshotListner.saLoggedIn((SALoginEvent)e.nextElement());
        }
    }//snapshotLoginSA
    
    private void snapshotServices(Object listener) {
        ServiceAvailableListener snapshotListner = (ServiceAvailableListener)listener;
        
        Vector v = (Vector) m_servicesListeners.clone();
        v.addElement(snapshotListner);
        m_servicesListeners = v;
        
        Enumeration e = m_servicesEventsHistory.elements();
        while(e.hasMoreElements()){
            snapshotListner.servicesAvailable((ServiceAvailableEvent)e.nextElement());
        }
    }//snapshotServices    
    
    /**
     * Rejects negative counts and counts that cannot fit in the remaining bytes at minElementSize
     * bytes each. For example a count of 5 with 20 bytes left and size 4 passes (20 / 4 = 5),
     * while 6 throws an IOException, which the callers catch and print.
     */
    private static int readElementCount(NdrInputStream dis, int minElementSize) throws IOException {
        int count = dis.readInt();
        if (count < 0 || count > dis.available() / minElementSize) {
            throw new IOException("Invalid element count: " + count);
        }
        return count;
    }

    /**
     * Depends on m_mainServer, which is set in loggedIn; an announcement from the server this
     * session connected through returns false and opens no extra channel.
     */
    private boolean isNewServer(STUserInstance userInstance) {
        return !userInstance.getLoginId().equals(m_mainServer.getId());
    }    

	/**
	 * The first listener subscribes both selective status event ids on all channels; later
	 * listeners are only added to the copied vector.
	 */
	public void addSelectiveStatusListListener(SelectiveStatusListListener listener) {
		Vector v = (Vector) m_selectiveStatusListListeners.clone();
		v.addElement(listener);
		m_selectiveStatusListListeners = v;
		if (m_selectiveStatusListListeners.size() == 1) {
			subscribeToEvents(VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, true);			
			subscribeToEvents(VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, true);
		}
	}//addSelectiveStatusListListener	
	
	/**
	 * Removing the last listener drops both selective status subscriptions together.
	 */
	public void removeSelectiveStatusListListener(SelectiveStatusListListener listener) {		
		Vector v = (Vector) m_selectiveStatusListListeners.clone();
		v.removeElement(listener);
		m_selectiveStatusListListeners = v;
		if (m_selectiveStatusListListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, true);						
			unsubscribeToEvents(VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, true);			
		}
	}//removeSelectiveStatusListListener
	

	/**
	 * Subscribes to the privacy mode event when the first listener arrives; it is separate from
	 * the privacy list subscription.
	 */
	public void addPrivacyModeListener(PrivacyModeListener listener) {
		Vector v = (Vector) m_privacyModeListeners.clone();
		v.addElement(listener);
		m_privacyModeListeners = v;
		if (m_privacyModeListeners.size() == 1) {
			subscribeToEvents(VPK_EVENT_USER_PRIVACY_MODE, true);
		}
	}//addPrivacyModeListener

	public void removePrivacyModeListener(PrivacyModeListener listener) {		
		Vector v = (Vector) m_privacyModeListeners.clone();
		v.removeElement(listener);
		m_privacyModeListeners = v;
		if (m_privacyModeListeners.size() == 0) {
			unsubscribeToEvents(VPK_EVENT_USER_PRIVACY_MODE, true);						
		}
	}//removePrivacyModeListener

}
