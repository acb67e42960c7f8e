/*
 * Connects a session to the configuration service: it registers itself with the session under its
 * own name, passes subscriptions and availability checks to a ConfigImpl, and sends incoming
 * change and service events to its listeners. The listener Vector is copy-on-write. Add and remove
 * are synchronized and install a fresh copy, while dispatch walks whichever Vector is current
 * without locking.
 */
package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigComp extends STComp implements ConfigService
{
	private ConfigImpl m_impl = null;
	private Vector m_serviceListeners = new Vector();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.configuration");

	public ConfigComp(STSession session)
		throws DuplicateObjectException
	{
		super("com.pelrara.sametime.configuration.ConfigComp", session);
		m_impl = new ConfigImpl(session);
		session.registerComponent(getName(), this);
	}

	protected void start()
	{
		if (m_logger.isLoggable(Level.FINER)) {m_logger.logp(Level.FINER, getClass().getName(), "start", this+" Started");}
	}

	protected void stop()
	{
		if (m_logger.isLoggable(Level.FINER)) {m_logger.logp(Level.FINER, getClass().getName(), "stop", this+" Stopped");}
	}

	public void subscribe(String directory)
	{
		m_impl.subscribe(directory);
	}

	public void unsubscribe(String directory)
	{
		m_impl.unsubscribe(directory);
	}

	public synchronized void addConfigServiceListener(ConfigServiceListener listener)
	{
		// Cloning and replacing, instead of changing the Vector in place, leaves any Enumeration
		// already running over the old Vector undisturbed.
		Vector newList = (Vector) m_serviceListeners.clone();
		newList.addElement(listener);
		m_serviceListeners = newList;

		// When the service is already up, a listener added late still gets an availability event.
		if(isServiceAvailable())
		{
			// service available
			sendEvent(new ConfigServiceEvent(this, -2147483647));
		}
	}

	public synchronized void removeConfigServiceListener(ConfigServiceListener listener)
	{
		Vector newList = (Vector) m_serviceListeners.clone();
		newList.removeElement(listener);
		m_serviceListeners = newList;
	}

	/**
	 * Configuration events are marked consumed after dispatch, and all other events go to the
	 * superclass.
	 */
	protected void processSTEvent(STEvent event)
	{
		if(event instanceof ConfigChangeEvent)
		{
			processChangeEvent((ConfigChangeEvent)event);
			event.setConsumed(true);
		}
		else if(event instanceof ConfigServiceEvent)
		{
			processServiceEvent((ConfigServiceEvent)event);
			event.setConsumed(true);
		}
		else super.processSTEvent(event);
	}

	private void processServiceEvent(ConfigServiceEvent event)
	{
		// Taken from the Vector current at dispatch time. Listeners added during the loop wait for
		// the next event, and event ids other than the two cases below are ignored.
		Enumeration e = m_serviceListeners.elements();
		switch (event.getId())
		{
			case -2147483647: // service available
				while(e.hasMoreElements()) ((ConfigServiceListener)e.nextElement()).onServiceAvailable(event);
				break;
			case -2147483646: // service unavailable
				while(e.hasMoreElements()) ((ConfigServiceListener)e.nextElement()).onServiceUnavailable(event);
				break;
		}
	}

	private void processChangeEvent(ConfigChangeEvent event)
	{
		// Change events are passed on only for this id, and any other id is dropped without
		// notifying listeners.
		if(event.getId() == -2147483647)
		{
			Enumeration e = m_serviceListeners.elements();
			while(e.hasMoreElements()) ((ConfigServiceListener)e.nextElement()).onConfigChanged(event);
		}
	}

	public boolean isServiceAvailable()
	{
		return m_impl.isServiceUp();
	}

	public void subscribe(String [] directories)
	{
		m_impl.subscribe(directories);
	}

	public void unsubscribe(String [] directories)
	{
		m_impl.unsubscribe(directories);
	}
}
