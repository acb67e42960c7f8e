package com.pelrara.sametime.groupsa;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.StaticProps;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>GroupSaComp</code> is the client side implementation of the Group Service Agent. 
 * It implements the GroupSaService interface and is associated with an STSession.
 * Applications must constuct an instance of this class and register a GroupSaListener to
 * start receiving notifications. Then it
 * must listen for serviceAvailable() event being fired, only then the service can be used.
 * @see com.pelrara.sametime.core.comparch.STComp
 */
public class GroupSaComp extends STComp implements GroupSaService {
	private static Logger s_logger = Logger.getLogger("com.pelrara.sametime.groupsa");
	private Vector _listeners = new Vector();
	private GroupSaImpl _groupSaImpl = null; // implementation for requests.
	private HashMap _subscribedGroups = new HashMap(); // for checking for number of subscribers

	/**
	 * GroupSaComp() constructs a new GroupSaComp Group Service Agent component and 
	 * registers it in the specified session.
	 *
	 * @param	session The Sametime session object that will be associated with this
	 * 					Group Service Agent component.
	 * @throws	DuplicateObjectException A GroupSaComp component already exists in
	 * 			the specified session.
	 */
	public GroupSaComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.groupsa.GroupSaComp", session);
		if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "GroupSaComp"); }
	
		_groupSaImpl = new GroupSaImpl(session);
		session.registerComponent(getName(), this);
	}
	
 
 	protected void start() {
 		if (s_logger.isLoggable(Level.FINE)) { s_logger.logp(Level.FINE, this.getClass().getName(), "start", ""); }
 	}
	protected void stop() {
		if (s_logger.isLoggable(Level.FINE)) { s_logger.logp(Level.FINE, this.getClass().getName(), "stop", ""); }
	}
	
    /**
     * Register GroupSaListener.
     *
     * @param listener The listener to be added.
     */
    public synchronized void addGroupSAListener(GroupSaListener listener) {
   		if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "addGroupSAListener"); }
		 
		// Listeners are copied on write, so a notify loop walking the old vector is not disturbed
		// by an add or remove made during it.
		Vector oldListeners = _listeners;
		Vector newListeners =  (Vector)oldListeners.clone();
		newListeners.addElement(listener);
		_listeners = newListeners;   		
	    
	    // if groupsa is already in the available state when a new listener is added
	    // then notify the new listener
	    
	    if ( this._groupSaImpl.isGroupsSvcAvailable() ) {
	   	    if (s_logger.isLoggable(Level.FINER)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "addGroupSAListener", "notify new listener on service available "); }
	    
	   		GroupSaEvent gsaEvent = new GroupSaEvent(this,GroupSaEvent.GROUPSA_SERVICE_AVAILABLE);
	    	listener.serviceAvailable(gsaEvent);
	    }
	}
    /**
     * Remove a GroupSaListener.
     *
     * @param listener The listener to be removed.
     */
    public synchronized void removeGroupSAListener(GroupSaListener listener) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "removeGroupSAListener"); }

		Vector oldListeners = _listeners;
		Vector newListeners =  (Vector)oldListeners.clone();
		newListeners.removeElement(listener);
		_listeners = newListeners;
    }
 	/**
	 * Subscribes to a group. The subscription request is only sent for the first
	 * subscriber of the group; further subscribers just increase the subscriber count.
	 *
	 * @param	group	The group to subscribe to.
	 * @return	0 - This is the first subscriber on this group.
	 * 			1 - The group was already subscribed to.
	 */
	public int subscribe(STId group) {
    	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "subscribe"); }
	
    	int groupState = -1;
	
		// Subscriptions are reference counted per group: only the first subscribe goes out to the
		// service, later ones raise the count. Example: three subscribes store 3, and three
		// unsubscribes are needed before the request goes out.
		if( !_subscribedGroups.containsKey(group) ) {
			_subscribedGroups.put(group, new Integer(1));
			// post event to dispatcher queue
			if (StaticProps.m_putAllMessagesInDispatcherQueue) {
				GroupSaEvent gsaEvent = new GroupSaEvent(this, GroupSaEvent.SUBSCRIBE, group);
	            sendEvent(gsaEvent);
			} else {
				this._groupSaImpl.subscribe(group); // client speaks directly to us
			}
			groupState = 0;
			if (s_logger.isLoggable(Level.FINER)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "subscribe", "Sending subscribe event for the first subscriber on this group "); }
		} else {
			// Unlike the listener methods, this count map is not synchronized, so concurrent
			// subscribe and unsubscribe calls for one group can lose an update.
			int value = ((Integer)_subscribedGroups.get(group)).intValue();
			value = value + 1;
			_subscribedGroups.put(group, new Integer(value));
			groupState = 1;
		}
		return groupState;
	}

	/**
	 * Removes one subscriber from a group. The unsubscribe request is only sent
	 * when the last subscriber of the group is removed.
	 * 
	 * @param	group	The group to unsubscribe from.
	 */
	public void unSubscribe(STId group) {
		
		
		// Unsubscribing from a group that has no entry does nothing, so extra calls never push the
		// count below zero.
		if (_subscribedGroups.containsKey(group)) {
			int value = ((Integer)_subscribedGroups.get(group)).intValue();
			value = value - 1;
			// The entry is removed at zero rather than kept at zero, because the notify methods
			// test only whether the key is present.
			if (value == 0) { // no more subscribers
				_subscribedGroups.remove(group);
				if (StaticProps.m_putAllMessagesInDispatcherQueue) {
					GroupSaEvent gsaEvent = new GroupSaEvent(this, GroupSaEvent.UNSUBSCRIBE, group);
		            sendEvent(gsaEvent);
				} else {
					this._groupSaImpl.unSubscribe(group); // client speaks directly to us
				}
		    	if (s_logger.isLoggable(Level.FINER)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "unSubscribe", "Sending unSubscribe event if there number of subscribers is 0"); }
			} else {
				// still got some subscribers, so just update number
				_subscribedGroups.put(group, new Integer(value));
			}
		}
	}
  
	protected void processSTEvent(STEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "processSTEvent"); }

		if ( event instanceof GroupSaEvent) {
			processGroupSaEvent((GroupSaEvent)event);
		} else {
			super.processSTEvent(event);
		}
	}
	
	protected void processGroupSaEvent(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "processGroupSaEvent"); }

		// Event ids not listed here, such as SUBSCRIBE and UNSUBSCRIBE, fall through without being
		// marked consumed.
		switch (event.getId()) {
			case GroupSaEvent.GROUPSA_SERVICE_AVAILABLE:
				notifyServiceAvailable(event);
				event.setConsumed(true);
				break;
			case GroupSaEvent.GET_GROUP_MEMBERS:
				notifyGroupMembersListReceived(event);
				event.setConsumed(true);
				break;
			case GroupSaEvent.GET_MEMBERS_ADDED_TO_GROUP:
				notifyGroupMembersAdded(event);
				event.setConsumed(true);
				break;
			case GroupSaEvent.GET_MEMBERS_REMOVED_FROM_GROUP:
				notifyGroupMembersRemoved(event);
				event.setConsumed(true);
				break;
			case GroupSaEvent.GET_GROUP_MEMBERS_FAILED:
				notifyGroupContentFailed(event);
				event.setConsumed(true);
				break;
			case GroupSaEvent.GROUPSA_SERVICE_UNAVAILABLE:
				handleServiceUnavailable(event);
				event.setConsumed(true);
				break;

			}
		}
	protected void notifyGroupMembersRemoved(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "notifyGroupMembersRemoved"); }

     	// Member updates for a group nobody subscribes to are dropped, which also covers replies
     	// that arrive after the last unsubscribe.
     	if (!_subscribedGroups.containsKey(event.getGroupId())) {
			if (s_logger.isLoggable(Level.FINE)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "notifyGroupMembersRemoved", " no subscribers for this group - not sending notification"); }
     		return;
     	}
	
		Enumeration e = _listeners.elements();
		// The source is reset to this component, so listeners see the component and not the object
		// that created the event.
		event.setSource(this);
		while (e.hasMoreElements()) {
		  	((GroupSaListener)e.nextElement()).gotUsersRemovedFromGroup(event);
		}
	}
	
	protected void notifyGroupMembersAdded(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "notifyGroupMembersAdded"); }

     	if (!_subscribedGroups.containsKey(event.getGroupId())) {
			if (s_logger.isLoggable(Level.FINE)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "notifyGroupMembersAdded", " no subscribers for this group - not sending notification"); }
     		return;
     	}
	
		Enumeration e = _listeners.elements();
		event.setSource(this);
		while (e.hasMoreElements()) {
		  	((GroupSaListener)e.nextElement()).gotUsersAddedToGroup(event);
		}
	}

	
	protected void notifyGroupMembersListReceived(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "notifyGroupMembersListReceived"); }

     	if (!_subscribedGroups.containsKey(event.getGroupId())) {
			if (s_logger.isLoggable(Level.FINE)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "notifyGroupMembersListReceived", " no subscribers for this group - not sending notification"); }
     		return;
     	}
	
		Enumeration e = _listeners.elements();
		event.setSource(this);
		while (e.hasMoreElements()) {
		  	((GroupSaListener)e.nextElement()).gotUsersOfGroup(event);
		}
	}
	
	protected void notifyServiceAvailable(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "notifyServiceAvailable"); }
	
		Enumeration e = _listeners.elements();
		event.setSource(this);
		while (e.hasMoreElements()) {
		  	((GroupSaListener)e.nextElement()).serviceAvailable(event);
		}
	}
	protected void notifyServiceUnAvailable(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "notifyServiceUnAvailable"); }
	
		Enumeration e = _listeners.elements();
		event.setSource(this);
		while (e.hasMoreElements()) {
		  	((GroupSaListener)e.nextElement()).serviceUnAvailable(event);
		}
	}
	
	protected void notifyGroupContentFailed(GroupSaEvent event) {
     	if (s_logger.isLoggable(Level.FINER)) {	s_logger.entering(this.getClass().getName(), "notifyGroupContentFailed"); }

     	if (!_subscribedGroups.containsKey(event.getGroupId())) {
			if (s_logger.isLoggable(Level.FINE)) {	s_logger.logp(Level.FINE, this.getClass().getName(), "notifyGroupContentFailed", " no subscribers for this group - not sending notification"); }
     		return;
     	}
	
		Enumeration e = _listeners.elements();
		event.setSource(this);
		while (e.hasMoreElements()) {
		  	((GroupSaListener)e.nextElement()).groupContentFailed(event);
		}
	}

	
	protected void handleServiceUnavailable(GroupSaEvent event) {
		// when the groups service goes down ensure that we clean up all previous 
		// subscriptions.
		_subscribedGroups.clear();
		notifyServiceUnAvailable(event);
	}	
}
