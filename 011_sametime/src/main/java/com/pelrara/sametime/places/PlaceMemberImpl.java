package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PlaceMemberImpl implements PlaceMember
// Shared implementation of the PlaceMember functionality. Holds the listeners
// and the attributes of a member and dispatches the member requests.
{
	
	/**
	 * The member id is unique only within its place, so equality and hashing pair it with placeId.
	 */
	protected Integer memberId;
	private Hashtable attributes;   // Attributes of this member, keyed by attribute key.
	/**
	 * Copy-on-write list: writers replace the whole Vector under the lock, so the notify loops
	 * iterate a snapshot without locking and never see a half-updated list.
	 */
	private Vector listeners = new Vector();
	protected Integer placeId; // Link to the parent place.
	protected STSession session; 


public void sendText(String text)
// Send the specified text to the place to which this member belongs.
// @param text The message to send to the place, in <code>String</code> form.
//
{
	// Dispatch an event which will cause this event to be sent via a comp
	// architecture method call.
	PlaceMemberEvent evt = null;
	// Id 3 is the send-text request; the event carries place and member ids so the dispatcher can
	// route it without a reference back to this object.
	evt = new PlaceMemberEvent(this, 3, placeId, memberId,text);	
    sendEvent(evt);

	return;
}




/**
 * Handles events coming back from the dispatcher. The member is set first so every listener sees
 * this object as the event's member. Unknown ids fall through unconsumed.
 */
protected void dispatchEvent(PlaceMemberEvent evt)
{
	evt.setMember(this);
	switch (evt.getId())	
	{
		// An attribute change is cached before listeners are told, so a listener added later can
		// be replayed the same state.
		case PlaceMemberEvent.ATTR_CHANGED:
			handleAttributeChanged(evt);
			evt.setConsumed(true);
		return;

		case PlaceMemberEvent.ATTR_DELETED:
			handleAttributeRemoved(evt);
			evt.setConsumed(true);
		return;

		case -2147483645:
			Debug.println("PLACES: BUG: Subscribe failed on member " + memberId);
			evt.setConsumed(true);
		return;

		//--- Returned from requests  ------------------------------------------------
		case PlaceMemberEvent.DELETE_ATTR_FAILED:
			notifyRemoveAttributeFailed(evt);
			evt.setConsumed(true);
		return;

		case PlaceMemberEvent.CHANGE_ATTR_FAILED:
			notifyChangeAttributeFailed(evt);
			evt.setConsumed(true);
		return;

		case PlaceMemberEvent.GET_ATTR_FAILED:
			notifyQueryAttrContentFailed(evt);
			evt.setConsumed(true);
		return;
		
		case PlaceMemberEvent.SEND_FAILED:
			notifySendFailed(evt);
			evt.setConsumed(true);
			return;
			
			
		//--- User specified actions -----------------------------------------------
		case -2147483638:
			// Replays only to the listener named in the event, so listeners already registered do
			// not get duplicate attributeChanged calls.
			replayAttributes(evt.getListener());
			evt.setConsumed(true);
		return;
	}
	return;
}

// Pass the event to the session dispatcher.
protected void sendEvent(STEvent evt)
{
	session.getDispatcher().sendEvent(evt);
	return;
}






public void queryAttrContent(int attrKey)
// Request the content of the attribute with the specified key. The request is
// dispatched asynchronously.
// <br>If the request fails, the PlaceMemberListener.queryAttrContentFailed 
// method is called.
//
// @param attrKey The attribute key of the attribute for which content is requested.
//
{
	sendEvent(new PlaceMemberEvent(this, 7, placeId, memberId,attrKey));
	return;
}



/**
 * The first listener starts the subscription; later listeners cannot wait for fresh events, so
 * they get the cached attributes replayed through the dispatcher instead.
 */
protected void addListener(PlaceMemberListener listener)
{
	// If we already have one, send it the events for the existing attributes.
	boolean notdone = false;
	synchronized (this)
	{
		Vector newVec = (Vector)listeners.clone();
		newVec.addElement(listener);
		listeners = newVec;
	}
	// Reads the size outside the lock, so two concurrent adds may both see a size above one and
	// neither subscribes; callers add listeners from one thread.
	notdone = (listeners.size() == 1);

	if (notdone)
	{
		// First listener, so subscribe.
		subscribe();
	}
	else
	{
		// Not 1st listener, so replay attribs.
		sendEvent(new PlaceMemberEvent(this, 8, listener));
	}
}

Integer getPlaceId()
{
	return placeId;
}

/**
 * Removing a listener not in the list leaves it unchanged; once the list is empty the member
 * unsubscribes, even if it was already empty.
 */
protected void removeListener(PlaceMemberListener listener)
{
	synchronized (this)
	{
		Vector newVec = (Vector)listeners.clone();	
		newVec.removeElement(listener);
		listeners = newVec;
	}

	if (listeners.isEmpty())
	{
		// Zero so unsubscribe.
		unsubscribe();
	}
}


/**
 * Only placeId and memberId are compared, so two PlaceMemberImpl objects for the same member in
 * the same place are equal whatever their listeners or attributes.
 */
public boolean equals(Object obj)
// Verifies whether or not the specified object is the same member
// in the same place as the requester.
// @return True if the specified object is the same as the requester.
//
{
	if (obj instanceof PlaceMemberImpl)
	{
		PlaceMemberImpl pm = (PlaceMemberImpl)obj;
		// Compare the memberId and the placeId as this is per place.
		return (memberId.equals(pm.getMemberId()) && placeId.equals(pm.getPlaceId()));
	}
	else
	{
		// Not the same type of object so cannot be equal.
		return false;
	}
} // equals method




public void processPlacesEvent(PlacesEvent evt)
{
	if (evt instanceof PlaceMemberEvent)
	{
		dispatchEvent((PlaceMemberEvent)evt);
	}
	return;
}

public void sendData(int dataType, byte[] data)
{
	// Dispatch an event which will cause this event to be sent through a method call
	PlaceMemberEvent evt = null;
	evt = new PlaceMemberEvent(this, 4, placeId, memberId, dataType, data);	
    	
    sendEvent(evt);

	return;
}


//  PlaceMember methods.
public Enumeration getAttributes()
// Return an enumeration of STExtendedAttribute objects representing the attributes
// currently associated with this member. If this member gains new attributes after an 
// enumeration has been returned, the enumeration will not be updated with the details
// of the new attributes.
//
{
	// If the list of attribs is updated elsewhere this ref may change and the enumeration will not 
	// be updated, so provide a clone.
	return ((Hashtable)attributes.clone()).elements();
} // getAttributes method



protected void notifyRemoveAttributeFailed(PlaceMemberEvent evt)
{
	Enumeration e = listeners.elements();
	while (e.hasMoreElements())
	{
		PlaceMemberListener listener = (PlaceMemberListener)e.nextElement();
		listener.removeAttributeFailed(evt);
	}
	return;
}

protected void notifyChangeAttributeFailed(PlaceMemberEvent evt)
{
	Enumeration e = listeners.elements();
	while (e.hasMoreElements())
	{
		PlaceMemberListener listener = (PlaceMemberListener)e.nextElement();
		listener.changeAttributeFailed(evt);
	}
	return;
}

protected void handleAttributeRemoved(PlaceMemberEvent evt)
{
	// Handle the event. Remove from our list.
	attributes.remove(new Integer(evt.getAttributeKey()));

	// And pass it on...
	Enumeration e = listeners.elements();
	while (e.hasMoreElements())
	{
		PlaceMemberListener listener = (PlaceMemberListener)e.nextElement();
		listener.attributeRemoved(evt);
	}
	return;
}

protected void subscribe()
{
	PlaceMemberEvent evt = null;
	evt = new PlaceMemberEvent(this, 1, placeId, memberId);	
    sendEvent(evt);
	return;
}

protected void handleAttributeChanged(PlaceMemberEvent evt)
{
	// Handle the event. Add to the list of remembered attribs.
	attributes.put(new Integer(evt.getAttributeKey()), evt.getAttribute());

	// And pass it on....
	Enumeration e = listeners.elements();
	while (e.hasMoreElements())
	{
		PlaceMemberListener listener = (PlaceMemberListener)e.nextElement();
		listener.attributeChanged(evt);
	}
	return;
}


protected void notifySendFailed(PlaceMemberEvent evt)
{
	Enumeration e = listeners.elements();
	while (e.hasMoreElements())
	{
		PlaceMemberListener listener = (PlaceMemberListener)e.nextElement();
		listener.sendFailed(evt);
	}
	return;
}

/**
 * Concatenation can collide, e.g. place 1 with member 23 and place 12 with member 3 both hash
 * "123"; equals still tells them apart.
 */
public int hashCode()
{
	StringBuffer sb = new StringBuffer();
	sb.append(placeId.toString());
	sb.append(memberId.toString());
	return sb.toString().hashCode();
}

protected void unsubscribe()
{
	PlaceMemberEvent evt = null;
	evt = new PlaceMemberEvent(this, 2, placeId, memberId);	
    sendEvent(evt);
	return;
}

/**
 * Neither id may be null: equals and hashCode dereference both without a check.
 */
protected PlaceMemberImpl(STSession session, Integer placeId, Integer memberId)
{
	super();
	attributes = new Hashtable();
	this.session = session;
	this.placeId=placeId;
	this.memberId=memberId;
} 

public void removeAttribute(int attrKey)
// Remove the specified attribute from the set associated with the current member.
// If successful, calls the PlaceMemberListener.attributeRemoved
// method with the key of the removed attribute.
// If the request fails, calls the PlaceMemberListener.removeAttributeFailed method.
//
// @param attrKey The attribute key of the attribute to remove.
//
{
	sendEvent(new PlaceMemberEvent(this, 6, placeId, memberId,attrKey));
}


protected void notifyQueryAttrContentFailed(PlaceMemberEvent evt)
{
	Enumeration e = listeners.elements();
	while (e.hasMoreElements())
	{
		PlaceMemberListener listener = (PlaceMemberListener)e.nextElement();
		listener.queryAttrContentFailed(evt);
	}
	return;
}

public void changeAttribute(STExtendedAttribute newAttr)
// Changes or adds the specified attribute for the requester.
// If successful, the listeners' attributeChanged method is called with
// the attribute specified.
// If the request fails, the changeAttributeFailed method will be called.
//
// @param newAttr The attribute to change or add.
//
{
	sendEvent(new PlaceMemberEvent(this, 5, placeId, memberId,newAttr));
	return;
}



protected void replayAttributes(PlaceMemberListener listener)
{
	// Iterates a clone so an attribute event arriving during the replay cannot disturb the
	// enumeration.
	Enumeration e = ((Hashtable)attributes.clone()).elements();
	while (e.hasMoreElements())
	{
		// Pass the attributes.
		STExtendedAttribute ea = (STExtendedAttribute)e.nextElement();
		
		// Replayed attributes use the attribute-changed id, so a listener cannot tell a replay
		// from a live change.
		listener.attributeChanged(new PlaceMemberEvent(this, PlaceMemberEvent.ATTR_CHANGED, ea));
	}
	return;	
}

public Place getPlace()
// Always returns null for the shared member implementation.
//
{
	return null;
}


public Integer getMemberId()
// Returns the member ID of the requester.
//
// @return The member ID.
//
{
	return memberId;
}
}
