package com.pelrara.sametime.conference;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.places.Place;

import java.util.Enumeration;
import java.util.Hashtable;

/** This is the STComp implementation for the component API.
  * <br> 
  * This class creates and keeps one MeetingComponent object per Place,
  * and disposes of it when the place is left or could not be entered.
  * <br>  
  */
public abstract class MeetingComponentComp extends STComp implements MeetingComponentService {

	// ---- CLASS DATA ----
	// -- DIAGNOSTICS -- 
	static Diagnostic Diagnostics = Diagnostic.getDiagnostic( "MeetingComponentComp" );
	// ---- INSTANCE DATA ----
	// -- Hashtable of MeetingComponentImpl objects, keyed by Place object --
	private Hashtable Component_Table = null;
	// -- ComponentPlaceListener which our component will use to handle
	// place departure and rejection events --
	private ComponentPlaceListener placeHandler;
	// ---- FACTORY METHOD ----
	/** Factory method that creates a MeetingComponentImpl appropriate for this
	  * MeetingComponentComp object. 
	  */
	protected abstract MeetingComponent createComponentForPlace( Place place, STSession session );
	// ---- INTERNAL METHODS ----
	/** Handles any lazy creation necessary for the CompTable. */
	protected synchronized Hashtable getComponentTable()
	{
		// Created lazily under the instance lock, so concurrent first callers share one table.
		if( null == Component_Table ) {
			Component_Table = new Hashtable(); 
		}
		return Component_Table;
	}

	/** Remove a MeetingComponent from the compTable and dispose of it. */
	protected synchronized void removeComponentForPlace(Place place)
	{
		// A null place is ignored. The listener is unregistered even when no component was found,
		// so repeated left or enterFailed events for one place are harmless.
		if  (null != place)
		{
			Hashtable compTable = getComponentTable();
			// Components must be MeetingComponentImpl instances; any other type from
			// createComponentForPlace fails with ClassCastException here or in
			// getComponentForPlace.
			MeetingComponentImpl comp = ( MeetingComponentImpl )compTable.get(place);
			// Don't process duplicate removal requests.
			if (null != comp)
			{
				Diagnostics.trace("removeComponentForPlace");
				if (null == compTable.remove(place)) {
					Diagnostics.trace("removeComponentForPlace: component was NOT removed");
				} else {
					Diagnostics.trace("removeComponentForPlace: component WAS removed");
				}
				// The entry is removed before disposal, so a later getComponentForPlace for this
				// place builds a fresh component instead of returning a disposed one.
				comp.dispose();
			}
			else
			{
				Diagnostics.trace("removeComponentForPlace: component was NOT found");
			}

			// Make certain the component we are removing isn't listening to
			// this place anymore. 
			place.removePlaceListener( placeHandler );
		}
	}
	// ---- STCompApi API ----
	/** Obtain the MeetingComponent object associated with the specified 
	  * Place object.  This getComponentForPlace() method looks up an existing  
	  * MeetingComponent object if one has already been created.  If one is
	  * not already created, a new MeetingComponent object is created.
	  */
	public synchronized MeetingComponent getComponentForPlace(Place place) 
	{
		Hashtable compTable = getComponentTable();
		// Hashtable rejects null keys, so a null place throws NullPointerException here.
		MeetingComponentImpl comp = ( MeetingComponentImpl )compTable.get(place);
		if( null == comp ) {
			Diagnostics.trace("getComponentForPlace: creating component");
			comp = ( MeetingComponentImpl )createComponentForPlace( place, getSession() ); 
			// The component is stored before start() and listener registration. A re-entrant call
			// for the same place on this thread then reuses it instead of creating a second one.
			compTable.put( place, comp );
			// Finally, start the component.
			comp.start();
			// Be notified of place departures, so we can clean up any unused
			// MeetingComponents.  
			place.addPlaceListener( placeHandler );
		} else {
			Diagnostics.trace("getComponentForPlace: reusing component");
		}
		return comp;
	}

	/** Disposes of all meeting components and stops this component. */
	public synchronized void stop() {
		Diagnostics.detail("stop");
		Hashtable compTable = getComponentTable();
		Enumeration meetingEnum = null;
		MeetingComponentImpl meeting = null;
  	// Each dispose failure is logged and skipped so the remaining components are still disposed.
  	meetingEnum = compTable.elements();
    while( true == meetingEnum.hasMoreElements())
    {
      // Dispose of the component. 
      meeting = ( MeetingComponentImpl ) meetingEnum.nextElement();
      try {
				meeting.dispose();
			} catch (Exception e) {
				Diagnostics.error("stop", e);
			}
    }
    // The table is cleared only after the loop, never while it is being enumerated.
    compTable.clear();
    // Finally, invoke STComp.stop() 
    super.stop();
	}

	/** Creates a new MeetingComponentComp object for the specified Session.
	  */
	public MeetingComponentComp( String compName, STSession session) 
		throws DuplicateObjectException 
	{
		super( compName, session );
		// One listener instance serves every place, so removePlaceListener in
		// removeComponentForPlace matches what getComponentForPlace added.
		placeHandler = new ComponentPlaceListener( this );
		session.registerComponent( getName(), this );
	}

}
