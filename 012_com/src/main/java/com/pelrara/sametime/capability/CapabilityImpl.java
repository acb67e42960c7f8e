/*
 * Tracks capability values carried as awareness attributes and publishes this user's own
 * capabilities as login attributes. Internal CapabilityImplEvents are dispatched to subscribe,
 * unsubscribe, publish and remove operations. Subscriptions live in m_subscriptions and drive both
 * the awareness attribute filter and a lazily created watch list, and attribute changes reported
 * on that list come back as CapabilityEvents. The constructor only registers community listeners;
 * the login and awareness services and the user instance are fetched in loggedIn, so the
 * operations that need them log and return early before login. Three availability flags, each set
 * by a different listener, decide when availability events fire.
 */
package com.pelrara.sametime.capability;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.STWatchedObject;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.loginattribute.LoginAttributeEvent;
import com.pelrara.sametime.loginattribute.LoginAttributeService;
import com.pelrara.sametime.loginattribute.LoginAttributeServiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for Awareness services to be available and adds and removes users, groups and
 * attributes from watch lists.
 */
public class CapabilityImpl extends STCompImpl {
	/**
	 * Looked up once in the constructor; its login and service listeners are removed again in
	 * stop().
	 */
	private CommunityService m_comm;
	/**
	 * Set in loggedIn; while null, subscribe and the filter helpers do nothing beyond logging.
	 */
	private AwarenessService m_awareness;
	/**
	 * Set in loggedIn; while null, setMyCapability and removeMyCapability log and return without
	 * sending a request.
	 */
	private LoginAttributeService m_loginAttributeService;
	private STSession m_session;
	private WatchList m_watchList;
	/**
	 * Each of the three flags is written by a different listener, and the available event fires
	 * only while all three are true.
	 */
	private boolean m_awarenessAvailable;
	private boolean m_loginAttributeAvailable;
	private boolean m_capabilityAvailable;
	// the key is the request id and the value is the capabilityId
	private Hashtable m_requests = new Hashtable();
	/**
	 * Holds user or group to capability id pairs, queried by pair, by object alone and by id alone
	 * to decide when filter and watch list entries can be dropped.
	 */
	CapabilityIdTable m_subscriptions = new CapabilityIdTable();
	/**
	 * Captured in loggedIn and used as the watched object for subscriptions to this user's own
	 * capabilities.
	 */
	private STUserInstance m_stUserInstance;
    /**
     * Counter shared by publish and remove requests so that each request gets its own key in
     * m_requests; it starts at 0 and is incremented after every request sent.
     */
    private int m_requestId = 0;
    /**
     * The handler instances are kept so that stop() can remove the same objects it registered.
     */
    private LoginAttrServiceListenerHandler m_loginAttrServiceListenerHandler;
    private AwarenessServiceListenerHandler m_awarenessServiceListenerHandler;
    private LoginListenerHandler m_loginListenerHandler;
    private ServiceListenerHandler m_serviceListenerHandler;
    /**
     * Every msg call is guarded by a FINER check so the message string is built only when that
     * level is enabled.
     */
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.capability");  
    
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Constructors and Initializers
    //
    ///////////////////////////////////////////////////////////////////////////////
	CapabilityImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.capability.CapabilityComp", session);
		m_session = session;
        // Only the community service is fetched here; its login listener triggers the rest of the
        // setup.
        m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if (null != m_comm) {
			m_comm.addLoginListener(m_loginListenerHandler = new LoginListenerHandler());
            m_comm.addServiceListener(m_serviceListenerHandler = new ServiceListenerHandler());
		} else {
			// Reached only when the lookup returned null; the assert throws only with assertions
			// enabled, otherwise construction finishes with no listeners, so no login ever
			// triggers the later setup.
			assert (m_comm != null);
		}		
        if (m_logger.isLoggable(Level.FINER)) msg("Constructor");
        }
    
	/**
	 * Called after each flag turns true, so the last of the three services to report in fires
	 * event 50; it can fire again if a service reports available a second time.
	 */
	private void isCapabilityServiceAvailable()
    {
        if (m_awarenessAvailable && m_loginAttributeAvailable && m_capabilityAvailable)
        {
            if (m_logger.isLoggable(Level.FINER)) msg("Capability Service Available");
            sendEvent(new com.pelrara.sametime.capability.CapabilityEvent(this, 50));
        }
    } // isCapabilityServiceAvailable

	/**
	 * Called right after a flag is cleared, so the condition holds whenever a handler calls it and
	 * event 52 is sent once per service that drops.
	 */
	private void isCapabilityServiceUnavailable()
    {
        if (!m_awarenessAvailable || !m_loginAttributeAvailable || !m_capabilityAvailable)
        {
            if (m_logger.isLoggable(Level.FINER)) msg("Capability Service Unavailable");
            sendEvent(new com.pelrara.sametime.capability.CapabilityEvent(this, 52));
        }
    }  // isCapabilityServiceUnavailable

	//internal method to add a STObject to watchList
	private void addToWatchlist(STObject user) {
		// The watch list is created on the first add and reused afterwards, and the attribute
		// listener is attached only at creation, so each change is reported once.
		if (m_awareness == null) {
			if (m_logger.isLoggable(Level.FINER)) msg("addUserToWatchlist(STObject user) failed");
			return;
		}

        if (m_watchList == null) {
            m_watchList = m_awareness.createWatchList();
            if (m_watchList != null) {
                // This listener feeds attribute changes back into handleReturnedAttribute via
                // attrChanged.
                m_watchList.addAttrListener(new AttributeListenerHandler());
            }
        }
		if (m_watchList != null) {
			if (m_logger.isLoggable(Level.FINER)) msg("addUserToWatchlist(STObject user) " + user.getName());

			m_watchList.addItem(user);
		} else {
			if (m_logger.isLoggable(Level.FINER)) msg("addUserToWatchlist(STObject user) failed");
		}
	}

	// add attribute to filter
	private void addToAttrFilter(int capabilityId) {
		// The awareness filter takes an array, so the single id is wrapped in a one-element array.
		int[] entries = { capabilityId };
		if (m_awareness != null) {
			if (m_logger.isLoggable(Level.FINER)) msg("addToAttrFilter(key) " + capabilityId);

			// Called for every newly recorded pair, even when another object already subscribed
			// the same id.
			m_awareness.addToAttrFilter(entries);
		}
	}

	// remove an STObject from the WatchList
	private void removeFromWatchList(STObject userOrGroup) {
		// Logs even when there is no watch list; the removal itself needs a watch list to exist.
		if (m_logger.isLoggable(Level.FINER)) msg("removeFromWatchList(STObject userOrGroup ) ");

		if (m_watchList != null) {
		  	m_watchList.removeItem(userOrGroup);
		}
	}

	/**
	 * Mirrors addToAttrFilter; callers invoke it only after checking that no subscription still
	 * uses the id.
	 */
	private void removeFromAttrFilter(int capabilityId) {
		if (m_awareness != null) {
			int[] entries = { capabilityId };
			m_awareness.removeFromAttrFilter(entries);
		}	
	}
	
  	/**
  	 * Events posted by the component's API side arrive here; anything other than a
  	 * CapabilityImplEvent goes to the base class.
  	 */
  	protected void processSTEvent(STEvent evt) {
		if (evt instanceof CapabilityImplEvent) {
			processImplEvent((CapabilityImplEvent)evt);
		} else {
			super.processSTEvent(evt);
		}
	}
	
	/**
	 * The event id selects the operation, and ids 3, 30 and 31 cast the payload to STUser while 4,
	 * 40 and 41 cast it to STGroup; unknown ids are ignored. Example: id 41 with group G and
	 * capability 7 calls unSubscribe(G, 7).
	 */
	private void processImplEvent(CapabilityImplEvent scEvt) {
		int type = scEvt.getId();
		switch (type) {
			case 3:
				subscribe((STUser)scEvt.getUserOrGroup(), scEvt.getCapabilityId());
				break;
			case 4:
				subscribe((STGroup)scEvt.getUserOrGroup(), scEvt.getCapabilityId());
				break;
			case 1:
				setMyCapability(scEvt.getCapabilityId(), scEvt.getValue());
				break;
			case 11:
				removeMyCapability(scEvt.getCapabilityId());
				break;
			case 2:
				subscribeToMyCapability(scEvt.getCapabilityId());
				break;
			case 20:
				unSubscribeFromMyCapability(scEvt.getCapabilityId());
				break;
			case 30:
				unSubscribe((STUser)scEvt.getUserOrGroup());
				break;
			case 31:
				unSubscribe((STUser)scEvt.getUserOrGroup(), scEvt.getCapabilityId());
				break;
            case 40:
                unSubscribe((STGroup)scEvt.getUserOrGroup());
                break;
            case 41:
                unSubscribe((STGroup)scEvt.getUserOrGroup(), scEvt.getCapabilityId());
                break;
		}
	}

	// subscribe to a capability attribute from a user or a group
	// will subscribe the STObject(user or group) to a capabilityId
	private void subscribe(STObject userOrGroup, int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) msg("subscribe(STObject userOrGroup, int capabilityId) " + userOrGroup.getName() + "  " + capabilityId);
		// A pair that is already recorded changes nothing, so repeated subscribes are harmless.
		if (!m_subscriptions.isSubscribed(userOrGroup, capabilityId)) {
			// Without the awareness service nothing can be watched, so the pair is not recorded
			// and a later call can subscribe it.
			if (m_awareness == null) {
				if (m_logger.isLoggable(Level.FINER)) msg("subscribe(STObject userOrGroup, int capabilityId) failed");
				return;
			}
			// The pair is recorded before the filter and watch list are updated, so it stays
			// recorded even if the watch list cannot be created.
			m_subscriptions.subscribe(userOrGroup, capabilityId);
            addToAttrFilter(capabilityId);
            addToWatchlist(userOrGroup);
		}
	}

	// unsubscribe from a capability attribute of a userOrGroup
	// will unsubscribe the STObject(user or group) from a capabilityId
	private void unSubscribe(STObject userOrGroup, int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) msg("unSubscribe(STObject userOrGroup, int capabilityId) " + userOrGroup.getName() + "  " + capabilityId);

		// The pair is removed first, then the filter entry is dropped only if no object still uses
		// the id, and the watch entry only if this object has no ids left. Example: U holds 5 and
		// 6 and G holds 5; unSubscribe(U, 5) keeps 5 in the filter for G and keeps U watched for
		// 6.
		m_subscriptions.unsubscribe(userOrGroup, capabilityId);
        if (!m_subscriptions.isSubscribed(capabilityId)){
            removeFromAttrFilter(capabilityId);
        }
        if (!m_subscriptions.isSubscribed(userOrGroup)) {
            removeFromWatchList(userOrGroup);
        }
	}
	// unsubscribe from all the capabilities of a user or group
	private void unSubscribe(STObject userOrGroup) {
		if (m_logger.isLoggable(Level.FINER)) msg("unSubscribe(STObject userOrGroup) " + userOrGroup.getName());
		// An object with no subscriptions is left alone; otherwise all its ids are removed at once
		// and returned as a list of Integer.
		if (m_subscriptions.isSubscribed(userOrGroup)) {
            ArrayList attrs = m_subscriptions.unsubscribe(userOrGroup);
            removeFromWatchList(userOrGroup);
            for (int i = 0; i < attrs.size(); i++) {
                int id = ((Integer)attrs.get(i)).intValue();
                // Each freed id leaves the filter only when no other user or group is still
                // subscribed to it.
                if (!m_subscriptions.isSubscribed(id))
                    removeFromAttrFilter(id);
            }
		}
    }
	
	// subscribe to my user instances capability attribute
	// will subscribe my user instance to a capabilityId
	private void subscribeToMyCapability(int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) msg("subscribeToMyCapability " + capabilityId);
		// The own user instance is watched like any other object, so this relies on loggedIn
		// having set m_stUserInstance.
		subscribe((STObject)m_stUserInstance, capabilityId);
	}
	// unsubscribe from my user instances capability attribute
	// will unsubscribe my user instance from a capabilityId
	private void unSubscribeFromMyCapability(int capabilityId) {
		// Same removal rules as for other objects, applied to the own user instance.
		unSubscribe((STObject)m_stUserInstance, capabilityId);
	}

	// set my user instance capability. 
	// will send byte list of capabilities
	private void setMyCapability(int capabilityId, byte[] value) {
        if (m_logger.isLoggable(Level.FINER)) msg("setMyCapability(int capabilityId, byte[] value): " + capabilityId + " " + (value == null? "null" : new String(value)) + " m_requestId= " + m_requestId);
		
        // publish a login attribute
		if (m_loginAttributeService == null) {
			if (m_logger.isLoggable(Level.FINER)) msg("setMyCapability(int capabilityId, byte[] value) failed");
			return;
		}
		// The request id travels with the request so the response can be matched; m_requests then
		// maps it to the capability id so a failure can name the capability.
		m_loginAttributeService.publishLoginAttribute(m_requestId, capabilityId, value);	
		m_requests.put(new Integer(m_requestId), new Integer(capabilityId));
        // Incremented only after a request was sent, so ids are not consumed while the service is
        // missing.
        m_requestId ++;
	}
	// remove capability from my associated login attributes
    private void removeMyCapability(int capabilityId) {
		if (m_logger.isLoggable(Level.FINER)) msg("removeMyCapability " + capabilityId);

		if (m_loginAttributeService == null) {
			if (m_logger.isLoggable(Level.FINER)) msg("removeMyCapability failed");
			return;
		}
		// Uses the same counter and map as publishing, so ids stay distinct across both kinds of
		// request.
		m_loginAttributeService.removeLoginAttribute(m_requestId, capabilityId);
		m_requests.put(new Integer(m_requestId), new Integer(capabilityId));
        m_requestId ++;
	}
   /**
    * Adds a fixed prefix and logs at FINER with this class as source.
    */
   private void msg(String msg) {
		if (m_logger.isLoggable(Level.FINER)) m_logger.logp(Level.FINER, this.getClass().getName(), "msg", "CapabilityImpl: " + msg);
	}

	/**
	 * Only watched users produce events; a watched group, or a key with no subscriptions, is
	 * dropped without an event.
	 */
	private void handleReturnedAttribute(STWatchedObject wo, STExtendedAttribute attr) {
        if ( (wo == null) || (attr == null) ) return;
		int capabilityId = attr.getKey();
		if (m_logger.isLoggable(Level.FINER)) msg("handleReturnedAttribute. capabilityId: " + capabilityId);
		// a subscribed capability reported for a watched user
		if (m_subscriptions.isSubscribed(capabilityId) && wo instanceof STWatchedUser) {			
			STUser user = null;
			STGroup group = null;
			// The watched user is itself the STUser carried by the event.
			user = (STUser)((STWatchedUser)wo);
			// A non-null group means the user was reported through a watched group, so the
			// subscription is checked against that group instead of the user.
			group = ((STWatchedUser)wo).getGroup();
			// the user is not watched through a group
			if (group == null) {
				// deliver a CapabilityEvent if subscribed to the user
				if (m_subscriptions.isSubscribed(user, capabilityId)) {
					Capability[] caps = getCapabilities(attr);
					if (m_logger.isLoggable(Level.FINER)) msg("send event: " + user + " " + group + " " + capabilityId);
					// Event 54 for a directly watched user carries a null group.
					sendEvent(new CapabilityEvent(this, 54, user, group, capabilityId, caps));
				}
			} else {
				// deliver a CapabilityEvent if subscribed to the group the user belongs to
				if (m_subscriptions.isSubscribed(group, capabilityId)) {
					Capability[] caps = getCapabilities(attr);
					if (m_logger.isLoggable(Level.FINER)) msg("send event: " + user + " " + group + " " + capabilityId);
							
					// Same event id, here carrying the group through which the user was watched.
					sendEvent(new CapabilityEvent(this, 54, user, group, capabilityId, caps));
				}
			}
		}
	}
	
	// converts capabilities sent by client into Capability object list
	private Capability[] getCapabilities(STExtendedAttribute attr) {
		// The value is read as an NDR stream of an int count followed, for each entry, by a login
		// id and a byte array, each pair becoming one Capability.
		if (attr == null) return new Capability[0];
		int numEntries = 0;
        ArrayList list = new ArrayList();
        try {
			NdrInputStream in = new NdrInputStream(attr.getValue());
			numEntries = in.readInt();
			for (int i = 0; i < numEntries; i++) {
				STLoginId stLoginId = new STLoginId(in);
				byte[] value = in.readBytes();
				Capability capability = new Capability(stLoginId, value);
				list.add(capability);
			}				
        } catch (IOException e) {
			// Entries read before the failure are kept; if the count says 3 but the stream ends
			// after 2 entries, a two-element array is returned.
			if (m_logger.isLoggable(Level.FINER)) msg("IOException: numEntries= " + numEntries + " actual= " + list.size());
        }
        // Entries keep the order in which they were read from the stream.
        return (Capability[]) list.toArray(new Capability[list.size()]);
    }
	
	/**
	 * No start-up work is needed; setup happens in the constructor and on login.
	 */
	protected void start() {
		if (m_logger.isLoggable(Level.FINER)) msg("start() ");
	}

    protected void stop() 
    {
        // The base class stops first, then every listener registered by this class is removed
        // through its stored handler, and the watch list is closed last.
        super.stop();
		if (m_logger.isLoggable(Level.FINER)) msg("stop() ");

        if( m_comm != null ) 
        {
            m_comm.removeLoginListener(m_loginListenerHandler);
            m_comm.removeServiceListener(m_serviceListenerHandler);
        }
      
        if (m_loginAttributeService != null)
            m_loginAttributeService.removeLoginAttrServiceListener(m_loginAttrServiceListenerHandler);
    
        if( m_awareness != null ) 
            m_awareness.removeAwarenessServiceListener(m_awarenessServiceListenerHandler);

        if(m_watchList != null) 
        {
            m_watchList.close();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // class LoginListenerHandler
    ///////////////////////////////////////////////////////////////////////////////
    private class LoginListenerHandler implements LoginListener {
        /**
         * Runs on each login: both services are looked up again, new handlers are registered, and
         * the user instance used for own-capability subscriptions is captured.
         */
        public void loggedIn(LoginEvent evt) {
			if (m_logger.isLoggable(Level.FINER)) msg("loggedIn(LoginEvent event)");
			
			m_loginAttributeService = (LoginAttributeService)m_session.getCompApi("com.pelrara.sametime.loginattribute.LoginAttributeComp");
			if (m_loginAttributeService != null) {
				m_loginAttributeService.addLoginAttrServiceListener(m_loginAttrServiceListenerHandler = new LoginAttrServiceListenerHandler());
			} else {
				assert (m_loginAttributeService != null);
			}

			// The awareness service is used directly after lookup, with no null check.
			m_awareness = (AwarenessService)m_session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
			m_awareness.addAwarenessServiceListener(m_awarenessServiceListenerHandler = new AwarenessServiceListenerHandler());

			m_stUserInstance = evt.getLogin().getMyUserInstance();
        }
        
		/**
		 * Logout only logs; service references, flags and subscriptions are kept.
		 */
		public void loggedOut(LoginEvent evt) {
			if (m_logger.isLoggable(Level.FINER)) msg("loggedOut(LoginEvent event)");
		}
    }

    ///////////////////////////////////////////////////////////////////////////////
    // class LoginAttrServiceListener
    ///////////////////////////////////////////////////////////////////////////////
    
    private class LoginAttrServiceListenerHandler implements LoginAttributeServiceListener {
        /**
         * On success the request entry is simply forgotten; on failure event 56 reports the
         * capability id and status, sent only when the request id is still in the map.
         */
        public void publishLoginAttributeResponse(LoginAttributeEvent laEvent) {
            if (STError.VpkSucceeded(laEvent.getStatus())) {
				if (m_logger.isLoggable(Level.FINER)) msg("publishLoginAttributeResponse(LoginAttributeEvent laEvent) succeeded. RequestId: " + laEvent.getRequestId());
				m_requests.remove(new Integer(laEvent.getRequestId()));	
            } else {
				Integer capId = (Integer)m_requests.get(new Integer(laEvent.getRequestId()));
				if (m_logger.isLoggable(Level.FINER)) msg("publishLoginAttributeResponse(LoginAttributeEvent laEvent) failed. RequestId: " + laEvent.getRequestId());
				if (capId != null) sendEvent(new CapabilityEvent(this, 56, capId.intValue(), laEvent.getStatus()));
				m_requests.remove(new Integer(laEvent.getRequestId()));	
            }
        }
        /**
         * Failure fires event 57 only for a known request id; the entry is removed after either
         * outcome.
         */
        public void removeLoginAttributeResponse(LoginAttributeEvent laEvent) {
            if (STError.VpkSucceeded(laEvent.getStatus())) {
				if (m_logger.isLoggable(Level.FINER)) msg("removeLoginAttributeResponse(LoginAttributeEvent laEvent) succeeded. RequestId: " + laEvent.getRequestId());
			} else {
				Integer capId = (Integer)m_requests.get(new Integer(laEvent.getRequestId()));
				if (capId != null) {
					if (m_logger.isLoggable(Level.FINER)) msg("removeLoginAttributeResponse(LoginAttributeEvent laEvent) failed. RequestId: " + laEvent.getRequestId());
					sendEvent(new CapabilityEvent(this, 57, capId.intValue(), laEvent.getStatus()));
				}
            }
			m_requests.remove(new Integer(laEvent.getRequestId()));	
        }
        /**
         * The flag is set before the check, so this may be the call that completes the three
         * conditions.
         */
        public void serviceAvailable(LoginAttributeEvent laEvent) {
             if (m_logger.isLoggable(Level.FINER)) msg("serviceAvailable(LoginAttributeEvent laEvent)");
            m_loginAttributeAvailable = true;
            isCapabilityServiceAvailable();
        }
        
        /**
         * Clearing the flag before the check guarantees the unavailable event fires.
         */
        public void serviceUnavailable(LoginAttributeEvent laEvent) {
             if (m_logger.isLoggable(Level.FINER)) msg("serviceUnavailable(LoginAttributeEvent laEvent)");
            m_loginAttributeAvailable = false;
            isCapabilityServiceUnavailable();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // class ServiceListenerHandler
    ///////////////////////////////////////////////////////////////////////////////
    
    private class ServiceListenerHandler implements ServiceListener {
        /**
         * Only service type 66 counts; other service types are ignored here, and a service loss is
         * not handled by this listener.
         */
        public void serviceAvailable(ServiceEvent evt)
        {
            // 66 is the capability service type
            if(evt.getServiceType() == 66) {
                if (m_logger.isLoggable(Level.FINER)) msg("serviceAvailable(ServiceEvent event)");
                m_capabilityAvailable = true;
                isCapabilityServiceAvailable();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // class AttributeListenerHandler
    ///////////////////////////////////////////////////////////////////////////////
    
    private class AttributeListenerHandler implements AttributeListener {
        /**
         * Only user or group objects are examined; each attribute whose key has a subscription
         * goes to handleReturnedAttribute, which checks the user or group subscription itself.
         */
        public void attrChanged(AttributeEvent ae) {
			if (m_logger.isLoggable(Level.FINER)) msg("attrChanged(AttributeEvent event)");
			STWatchedObject wo = ae.getWatchedObject();
						
			if ( (wo instanceof STUser) || (wo instanceof STGroup) ) {
				// The attribute list is fetched again on each access within the loop.
				int length = ae.getAttributeList().length;
                for (int i = 0; i < length; i++) {
                    if (m_subscriptions.isSubscribed(ae.getAttributeList()[i].getKey()) == true) {
                        handleReturnedAttribute(wo, ae.getAttributeList()[i]);	
                    } else {
                        if (m_logger.isLoggable(Level.FINER)) msg("Non capability attributeId " + ae.getAttributeList()[i].getKey());
                    }
				}
			}
        }
        
        public void attrRemoved(AttributeEvent ae) {
             if (m_logger.isLoggable(Level.FINER)) msg("attrRemoved(AttributeEvent event)");
			// fire a CapabilityEvent if the attribute was removed from a user
			if (ae.getWatchedObject() instanceof STUser) {
            	// Event 58 is sent for any removed key on a watched user, without checking
            	// subscriptions, and reads the group by treating the watched object as an
            	// STWatchedUser.
            	sendEvent(new CapabilityEvent(this, 58, (STUser)ae.getWatchedObject(), ((STWatchedUser)ae.getWatchedObject()).getGroup(), ae.getAttributeKey()));
			}
        }
	    
        /**
         * Content queries need no action, so this only logs.
         */
        public void attrContentQueried(AttributeEvent ae) {
             if (m_logger.isLoggable(Level.FINER)) msg("attrContentQueried(AttributeEvent event)");
        }
	    
        /**
         * Query failures are only logged; no event is sent.
         */
        public void queryAttrContentFailed(AttributeEvent ae) {
             if (m_logger.isLoggable(Level.FINER)) msg("queryAttrContentFailed(AttributeEvent event)");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // class AwarenessServiceListenerHandler
    ///////////////////////////////////////////////////////////////////////////////
    
    private class AwarenessServiceListenerHandler implements AwarenessServiceListener {
        /**
         * The flag is set before the check so this call can complete the three conditions.
         */
        public void serviceAvailable(AwarenessServiceEvent evt) {
             if (m_logger.isLoggable(Level.FINER)) msg("serviceAvailable(AwarenessServiceEvent event)");
            m_awarenessAvailable = true;
            isCapabilityServiceAvailable();
        }
    	
        /**
         * Clearing the flag guarantees the check fires the unavailable event.
         */
        public void serviceUnavailable(AwarenessServiceEvent evt) {
             if (m_logger.isLoggable(Level.FINER)) msg("serviceUnavailable(AwarenessServiceEvent event)");
            m_awarenessAvailable = false;
            isCapabilityServiceUnavailable();
        }
    }
}
