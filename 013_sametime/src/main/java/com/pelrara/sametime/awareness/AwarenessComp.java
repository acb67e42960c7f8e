/*
 * Provides awareness services for a session: it keeps watch lists and listener sets, and relays
 * work between callers, outgoing events and an AwarenessImpl. Caller requests become StatusEvent
 * or AttributeEvent objects passed to sendEvent. Incoming events reach processSTEvent and are
 * routed by type. StatusEvents and some AttributeEvents go to the WatchList found by list id,
 * other AttributeEvents go to MyAttributeListeners, and service events go to
 * AwarenessServiceListeners. Status lookups and watched-member queries are answered by
 * AwarenessImpl without sending events.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AwarenessComp extends STComp implements AwarenessService{
	/**
	 * Neither listener vector is changed in place. Each add or remove swaps in an edited clone
	 * under the object lock, so an Enumeration taken during dispatch walks an unchanging snapshot.
	 */
	private Vector m_serviceListeners = new Vector();
	private Vector m_GAListeners = new Vector();
	private AwarenessImpl m_impl = null; 
	/**
	 * Maps Integer ids from STCompPart.getUniqueId to their WatchList. Status and attribute events
	 * whose id has no entry here are dropped.
	 */
	private Hashtable m_watchLists = new Hashtable();
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");
	
	/**
	 * The component is registered with the session only after m_impl is set, so the session never
	 * holds it with a null impl.
	 */
	public AwarenessComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.awareness.AwarenessComp", session);
		m_impl = new AwarenessImpl(session);
		session.registerComponent(getName(), this);
	}
	
	protected void start () {
		if(m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, this.getClass().getName(), "start",this + " Started");
	}
	
	protected void stop () {
		super.stop();
		if(m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, this.getClass().getName(), "stop",this + " Stopped");
	}
	public synchronized void addAwarenessServiceListener(AwarenessServiceListener l) {
		Vector v = (Vector)m_serviceListeners.clone();
		v.addElement(l);
		m_serviceListeners = v;
		// A listener added while the service is already available gets the availability event at
		// once. This call runs on the caller's thread while this lock is held.
		if (m_impl.isServiceAvailable()) {
			// fire event serviceAvail 
			l.serviceAvailable(new AwarenessServiceEvent(this,-2147483644));
		}		
	}
	public synchronized void removeAwarenessServiceListener(AwarenessServiceListener l) {
		Vector v = (Vector)m_serviceListeners.clone();
		v.removeElement(l);
		m_serviceListeners = v;
	}
	public synchronized void addMyAttributeListener(MyAttributeListener l) {
		Vector v = (Vector)m_GAListeners.clone();
		v.addElement(l);
		m_GAListeners = v;
	}
	public synchronized void removeMyAttributeListener(MyAttributeListener l) {
		Vector v = (Vector)m_GAListeners.clone();
		v.removeElement(l);
		m_GAListeners = v;
	}
	public boolean isServiceAvailable() {
		return (m_impl.isServiceAvailable());
	}
	/**
	 * The list is put in the map before its event is sent, so a StatusEvent for the new id can
	 * find it in processStatusEvent.
	 */
	public WatchList createWatchList(){
		Integer listId = STCompPart.getUniqueId();
		WatchList wl = new WatchList(this, listId); 
		m_watchLists.put(listId, wl);
		StatusEvent evt = new StatusEvent(this, 1, listId);
		sendEvent(evt);
		return(wl);
	}
	protected void destroyList(Integer listId){
		StatusEvent evt = new StatusEvent(this, 2, listId);
		sendEvent(evt);
		// The entry is removed only after the event is sent. From then on, events carrying this id
		// find no list and are ignored.
		m_watchLists.remove(listId);
	}
	protected void watchObjects(Integer listId, STObject[] objects){
		StatusEvent evt = new StatusEvent(this, 5, listId, objects);
		sendEvent(evt);
	}
	protected void stopWatch(Integer listId, STObject[] objects){
		StatusEvent evt = new StatusEvent(this, 6, listId, objects);
		sendEvent(evt);
	}
	protected void resetList(Integer listId){
		StatusEvent evt = new StatusEvent(this, 3, listId);
		sendEvent(evt);
		return;
	}
    // GA Generic Attribute Functions
	public void changeMyAttr(STExtendedAttribute attr){
		AttributeEvent evt = new AttributeEvent(this, 201, attr);
		sendEvent(evt);
		return;
	}
	public void removeMyAttr(int attrType){
		AttributeEvent evt = new AttributeEvent(this, 202, attrType);
		sendEvent(evt);
		return;
	}
	public void setAttrFilter(int[] attrTypes){
		AttributeEvent evt = new AttributeEvent(this, 203, attrTypes);
		sendEvent(evt);
	}
	public void addToAttrFilter(int[] attrTypes){
		AttributeEvent evt = new AttributeEvent(this, 205, attrTypes);
		sendEvent(evt);
	}
	public void removeFromAttrFilter(int[] attrTypes){
		AttributeEvent evt = new AttributeEvent(this, 206, attrTypes);
		sendEvent(evt);
	}
	protected void getAttributeContent(Integer listId, STObject target, int attrType){		
		// listId is unboxed here, so a null listId throws NullPointerException.
		AttributeEvent evt = new AttributeEvent(this, 204, target, attrType , listId.intValue());
		sendEvent(evt);
	}
	
	// event processing
	protected void processSTEvent(STEvent evt) {
		if(evt instanceof StatusEvent){
			processStatusEvent((StatusEvent)evt);
		}else if(evt instanceof AttributeEvent){
			processAttributeEvent((AttributeEvent)evt);
		}else if (evt instanceof AwarenessServiceEvent) {
			processServiceEvent((AwarenessServiceEvent)evt);
		}else{
			super.processSTEvent(evt);
		}
	}
	protected void processStatusEvent(StatusEvent evt){
		// A missing or already destroyed list makes the event a silent no-op.
		WatchList wl = (WatchList)m_watchLists.get(evt.getListId());
		if(null != wl){
			wl.dispatchStatusEvent(evt);
		}
	} 
	protected void processServiceEvent(AwarenessServiceEvent evt) {
		Enumeration iter = m_serviceListeners.elements();
		while (iter.hasMoreElements()) {
			AwarenessServiceListener l = (AwarenessServiceListener)iter.nextElement();
			// The two cases match the ids that serviceAvailable and serviceUnavailable handle. Any
			// other id notifies no listener.
			switch(evt.getId()){
			case -2147483644:
				l.serviceAvailable(evt);
				break;
			case -2147483643:
				l.serviceUnavailable(evt);
				break;
			}
		}
	}
	protected void processAttributeEvent(AttributeEvent evt){
	    // Events for a watch list need a registered list for evt.getListId(). Events about the
	    // user's own attributes go to every MyAttributeListener. Any other id is ignored.
	    switch(evt.getId()){
		case 601:
		case 602:
		case 608:
		case 609:
			WatchList list = (WatchList)m_watchLists.get(evt.getListId());
			if(null != list){
				list.dispatchAttrEvent(evt);
			}
			break;
		case 603:
		case 605:
		case 606:
		case 607:
			dispatchMyAttrEvent(evt);
			break;
	    }
	}
	private void dispatchMyAttrEvent(AttributeEvent evt){
		Enumeration iter = m_GAListeners.elements();
		while (iter.hasMoreElements()) {
			MyAttributeListener l = (MyAttributeListener)iter.nextElement();
			// Each handled id maps to exactly one callback, so every listener in the snapshot gets
			// the same call.
			switch(evt.getId()){
			case 605:
				l.myAttrChanged(evt);
				break;
			case 606:
				l.myAttrRemoved(evt);
				break;
			case 603:
				l.changeMyAttrFailed(evt);
				break;
			case 607:
				l.removeMyAttrFailed(evt);
				break;
			}
		}
	}
	/**
	 * This query and the ones below go straight to AwarenessImpl instead of through sendEvent, so
	 * they do not wait on event processing.
	 */
	public STUserStatus findUserStatus(STUser u) {
		return (m_impl.findUserStatus(u));
	}
	public Vector getWatchedUsers(Integer listId){
		return m_impl.getWatchedUsers(listId);
	}
	public Vector getWatchedGroups(Integer listId){
		return m_impl.getWatchedGroups(listId);
	}
	
	protected void getCurrentStatuses(Integer listId){
		m_impl.getCurrentStatuses(listId);
	}
}
