package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

public abstract class ConfletEvent {

	private static Diagnostic diagnostics = Diagnostic.getDiagnostic("STConfletEvent");

	/**
	 * Shared with the owner, not copied. Must be non-null before deliver runs.
	 */
	protected Vector listeners = null;
	
	abstract public void deliver( EventListener listener );
	
	public void deliver() {

		Vector vect;
		EventListener l;

		// deliver to a snapshot so listeners may change the list meanwhile
		vect = (Vector)listeners.clone();
		Enumeration e = vect.elements();
		while (true == e.hasMoreElements()) {
			Object oo = e.nextElement();
			l = (EventListener)oo;
			try {
				deliver(l);
			}
			catch (Exception ex) {
				// A failing listener is logged and skipped, so later listeners still receive the
				// event.
				diagnostics.error("deliverEvent",ex);
			}

		}
	}
	
	public ConfletEvent(Vector listeners) {
		this.listeners = listeners;
	}
}
