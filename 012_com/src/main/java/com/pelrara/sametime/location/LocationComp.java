/*
 * Registers itself on the session and turns caller requests into LocationEvents handed to
 * sendEvent: setting or removing the user's own location, and adding or removing watched users.
 * Incoming LocationEvents return through processSTEvent and are fanned out to registered
 * LocationServiceListeners by event id. The listener Vector is shared state guarded by this
 * object's monitor. Dispatch works on a copy of it.
 */
package com.pelrara.sametime.location;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocationComp extends STComp implements LocationService {

	private Vector m_serviceListeners = new Vector();
	protected LocationImpl m_impl = null;
	private boolean m_verbose = false;

	/**
	 * create a log
	 */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.location");

	/**
	 * Creates the location component on the given session.
	 * 
	 * @param session
	 * @throws DuplicateObjectException
	 */
	public LocationComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.location.LocationComp", session);
		m_impl = new LocationImpl(session);
		session.registerComponent(getName(), this);
	}

	public synchronized void addLocationServiceListener(LocationServiceListener serviceListener) {
		m_serviceListeners.add(serviceListener);
	}

	public synchronized void removeLocationServiceListener(LocationServiceListener serviceListener) {
		m_serviceListeners.remove(serviceListener);
	}

	/**
	 * Nothing is stored locally; the location only travels inside event id 22, and the method
	 * returns without waiting for any outcome.
	 */
	public void setMyLocation(Location location) {
		LocationEvent locEvent = 
			new LocationEvent(this, 
							  22,
							  location);
		sendEvent(locEvent);
	}

	public void removeMyLocation() {
		LocationEvent locEvent = 
			new LocationEvent(this, 
							  250);
		sendEvent(locEvent);
	}

	/**
	 * Only LocationEvents reach the listeners; any other event type is handed to the superclass
	 * unchanged.
	 */
	protected void processSTEvent(STEvent stEvent) {
		if (stEvent instanceof LocationEvent) {
			notifyLocationEventListeners((LocationEvent) stEvent);
		} else {
			super.processSTEvent(stEvent);
		}
	}

	private void notifyLocationEventListeners(LocationEvent locEvent) {
		
		// Resetting the source makes every listener see this component as the origin, whichever
		// object built the event.
		locEvent.setSource(this);
		Vector sl;
		// Copying under the lock lets listeners add or remove themselves during dispatch without
		// disturbing this loop, and keeps the lock free while listener code runs.
		synchronized (this) {
			sl = (Vector) m_serviceListeners.clone();
		}
		int n = sl.size();
		for (int i = 0; i < n; i++) {
			LocationServiceListener serviceListener = (LocationServiceListener) sl.get(i);

			// There is no default branch, so ids not listed here, such as the request ids 22, 250,
			// 400 and 401, reach no listener method.
			switch (locEvent.getId()) {

				case 101 :
					serviceListener.serviceUnavailable(locEvent);
					break;
				case 102 :
					serviceListener.serviceAvailable(locEvent);
					break;

				case 220 :
					serviceListener.myLocationChangeFailed(locEvent);
					break;
				case 221 :
					serviceListener.myLocationChanged(locEvent);
					break;

				case 251 :
					serviceListener.myLocationRemoved(locEvent);
					break;
				case 252 :
					serviceListener.myLocationRemovedFailed(locEvent);
					break;

				case 300 :
					serviceListener.locationChanged(locEvent);
					break;
				case 301 :
					serviceListener.locationRemoved(locEvent);
					break;

			}
		}
	}

	protected void start() {
		msg(" Started");
	}

	protected void stop() {
		super.stop();
		msg(" Stopped");
	}

	public void addWatchedUser(STUser user) {
		// A null user is ignored silently and no event is sent.
		if (user != null) {
			LocationEvent locEvent = 
				new LocationEvent(this, 
								  400, 
								  user);
			sendEvent(locEvent);
		}
	}

	public void removeWatchedUser(STUser user) {
		if (user != null) {
			LocationEvent locEvent = 
				new LocationEvent(this, 
								  401, 
								  user);
			sendEvent(locEvent);
		}
	}

	private void msg(String str) {
		// Console output depends only on this flag and is independent of the logger level checked
		// below.
		if (m_verbose) {
			System.out.println("LocationComp: " + str);
		}
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "msg", "LocationComp: " + str);
		}
	}

}
