/*
 * Caches places by name and type and tells registered listeners when the places service becomes
 * available or unavailable. createPlace looks up a key made by appending the decimal place type to
 * the name. On a miss it builds a Place on the session and stores it; otherwise it returns the
 * cached Place. removePlace drops the entry under the same key. Session events of type
 * PlacesServiceEvent are routed by id to the two notify methods, and all other events go to the
 * superclass.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PlacesComp extends STComp implements PlacesService
{

	private Hashtable monitor;
	private PlacesComponent serviceMonitor = null;
	private Vector listeners = new Vector();

	/**
	 * The key must be built exactly as in createPlace, or the entry stays cached; for example,
	 * name "lobby" with type 3 gives "lobby3".
	 */
	synchronized void removePlace(Place place)
	{
		// Removes place from the cache.
		monitor.remove(new StringBuffer().append(place.getName()).append(place.getPlaceType()).toString());
	}


	protected void processSTEvent(STEvent evt)
	{

		if (evt instanceof PlacesServiceEvent)
		{
			dispatchServiceEvent((PlacesServiceEvent)evt);
		}
		else
		{
			super.processSTEvent(evt);
		}
		return;
	}

	protected void start()
	{
		Debug.println(this +" Started");
	}

	public boolean isServiceAvailable()
	{
		return serviceMonitor.isServiceUp();
	}


	protected void notifyServiceAvailable(PlacesServiceEvent evt)
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			PlacesServiceListener listener = (PlacesServiceListener)e.nextElement();
			listener.serviceAvailable(evt);
		}
		return;
	}

	protected void dispatchServiceEvent(PlacesServiceEvent evt)
	{
		switch (evt.getId())
		{
			case PlacesServiceEvent.SERVICE_UNAVAILABLE:
				notifyServiceUnavailable(evt);
				evt.setConsumed(true);
				return;
			case PlacesServiceEvent.SERVICE_AVAILABLE:
				notifyServiceAvailable(evt);
				evt.setConsumed(true);
				return;
			default:
		}
		return;
	}

	/**
	 * Synchronized, so concurrent callers with the same name and type get one shared Place. When a
	 * Place is already cached, this call's description, level and user type are ignored.
	 */
	public synchronized Place createPlace(String name, String description, EncLevel level, int placeType, short userType)
	{
		Place place;
		Object o = monitor.get(new StringBuffer().append(name).append(placeType).toString());
		if (o == null)
		{
			place = new Place(getSession(), name, description, level, placeType, userType);
			monitor.put(new StringBuffer().append(name).append(placeType).toString(), place);
		}
		else
		{
			place = (Place)o;
		}
		return place;
	}

	public Place createPlace(String name, String description, EncLevel level, int placeType)
	{
		return createPlace(name, description, level, placeType, (short) 2);
	}




	public synchronized void addPlacesServiceListener(PlacesServiceListener listener)
	{
		// Copy-on-write: the notify loops enumerate whichever Vector they started with, so adding
		// or removing a listener during a notification does not disturb that loop.
		Vector newVec = (Vector)(listeners.clone());
		newVec.addElement(listener);
		listeners = newVec;
		return;
	}

	public PlacesComp(STSession s) throws DuplicateObjectException
	{
		super(PlacesService.COMP_NAME, s);

		monitor = new Hashtable();
        
		serviceMonitor = new PlacesComponent(s);
		
		s.registerComponent(getName(), this);

	
	}

	protected void stop()
	{
		Debug.println(this +" Stopped");
	}


	public synchronized void removePlacesServiceListener(PlacesServiceListener listener)
	{
		Vector newVec = (Vector)(listeners.clone());
		newVec.removeElement(listener);
		listeners = newVec;

	}



	protected void notifyServiceUnavailable(PlacesServiceEvent evt)
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			PlacesServiceListener listener = (PlacesServiceListener)e.nextElement();
			listener.serviceUnavailable(evt);
		}
		return;
	}
}
