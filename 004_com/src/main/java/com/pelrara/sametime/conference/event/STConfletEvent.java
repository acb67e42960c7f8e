package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
 * <code><b>STConfletEvent</b></code> extends support for the asynchronous 
 * event notification.
 */
public abstract class STConfletEvent implements Runnable {

	public static final int UNKNOWN_ENV = 0;
	public static final int SWING_ENV = 1;
	public static final int SWT_ENV = 2;
	
	private static STDiagnostics Diagnostics = 
		STDiagnostics.createDiagnostics("STConfletEvent");
	
	/** derived classes will reference this protected list	*/
	protected Vector Listeners = null;
	
	/**
	 * SWING_ENV and SWT_ENV post events. Any other value makes post() log an error and drop the event.
	 */
	static int environment = SWT_ENV;
	
	public static void setEnvronment(int env) {
		environment = env;
	}

	public STConfletEvent(Vector listeners) {
		Listeners = listeners;
	}

	public abstract void deliver(EventListener l);

	/**
	 * Delivery is not synchronous; the event is handed to the delivery queue, which is expected to
	 * call run().
	 */
	public void post() {
		
		switch (environment) {
			case SWING_ENV :
			case SWT_ENV :
				STDeliveryQueue.getDeliveryQueueInstance().addEvent(this);
			break;
			default :
				Diagnostics.errorOutput("post: Unknown environment");
		}
	}

	
	/**
	 * Delivers this event to a snapshot of the current listeners.
	 */
	public void run() {
	
		// The clone fixes the listener set, so adding or removing listeners during delivery does
		// not disturb the loop. Listeners must not be null here.
		Vector deliveryVector = (Vector) Listeners.clone();
		Enumeration listenerEnum = deliveryVector.elements();
		EventListener l = null;
		
		while(listenerEnum.hasMoreElements()) {
			l = (EventListener)listenerEnum.nextElement();
			// A failing listener is logged and the rest still receive the event.
			try {
				deliver(l);
				Diagnostics.traceOutput(toString());
			}
			catch (Exception e) {
				e.printStackTrace();
				Diagnostics.exceptionOutput("deliverEvent", e);
			}
		}
	}
	
	/**
	 * This is the same loop as run(), but it runs directly on the caller's thread instead of
	 * through the queue.
	 */
	public void deliverEvent() {
		Vector deliveryVector = (Vector)Listeners.clone();
		Enumeration listenerEnum = deliveryVector.elements();
		EventListener l = null;
		
		while(listenerEnum.hasMoreElements()) {
			l = (EventListener)listenerEnum.nextElement();
			try {
				deliver(l);
				Diagnostics.traceOutput(toString());
			}
			catch (Exception e) {
				e.printStackTrace();
				Diagnostics.exceptionOutput("deliverEvent", e);
			}
		}
	}
}
