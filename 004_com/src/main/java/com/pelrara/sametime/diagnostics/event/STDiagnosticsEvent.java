package com.pelrara.sametime.diagnostics.event;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.EventObject;

/**
 * Event signaling when a new <code>STDiagnostics</code> has been added or removed from the system running
 *  in the framework.
 */
public class STDiagnosticsEvent extends EventObject {

	/**
	 * Constant indicating that the diagnostics object has been created and added to the system.
	 */
	public final static int DIAGNOSTICS_ADDED = 0;

	/**
	 * Constant indicating that the diagnostics object has been removed from the system.
	 */
	public final static int DIAGNOSTICS_REMOVED = 1;

	// Private Member Variables
	private int Event_Type = -1;
	private STDiagnostics Diagnostics = null;

	/**
	 * <b>Constructor</b>
	 * @param eventType Int representation of the type of event this is.
	 * @param d The diagnostic that is associated with this event.
	 */
	public STDiagnosticsEvent(int eventType, STDiagnostics d) {
		// EventObject rejects a null source, so a throwaway Object is passed; getSource()
		// therefore carries no meaning.
		super(new Object());
		// The type is stored unchecked; values other than DIAGNOSTICS_ADDED or DIAGNOSTICS_REMOVED
		// are kept as given.
		Event_Type = eventType;
		Diagnostics = d;
	}

	/**
	 * Returns the type of event this object represents (should be DIAGNOSTICS_ADDED or DIAGNOSTICS_REMOVED)
	 * @return The type of event.
	 */
	public int getEventType() {
		return Event_Type;
	}

	/**
	 * Retrieve the diagnostics object that was either added or removed.
	 * @return a instance of the <code>STDiagnostics</code> object created.
	 */
	public STDiagnostics getDiagnostics() {
		return Diagnostics;
	}
}
