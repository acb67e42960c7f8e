/*
 * Reports a change to the STDiagnostics registry, such as the DIAGNOSTICS_ADDED event that
 * addDiagnostics fires.
 */
package com.ibm.commerce.collaboration.livehelp.st.diagnostics.event;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;

import java.util.EventObject;

public class STDiagnosticsEvent extends EventObject {

	public final static int	DIAGNOSTICS_ADDED = 0;
	public final static int	DIAGNOSTICS_REMOVED = 1;

	private int	Event_Type	= -1;
	private STDiagnostics	Diagnostics	= null;

	public STDiagnosticsEvent(int event_type, STDiagnostics diagnostics)
	{
		// The source is a fresh placeholder object, not the diagnostics, so listeners should read
		// getDiagnostics().
		super(new Object());

		this.Event_Type = event_type;
		this.Diagnostics = diagnostics;
	}

	public int getEventType()
	{
		return Event_Type;
	}

	public STDiagnostics getDiagnostics()
	{
		return Diagnostics;
	}

}
