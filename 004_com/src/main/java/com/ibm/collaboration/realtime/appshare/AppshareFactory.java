package com.ibm.collaboration.realtime.appshare;

import java.util.logging.Logger;

/**
 * Factory class for creating {@link Host} and {@link Viewer} objects.
 */
public abstract class AppshareFactory
{
	final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare");
	
	/**
	 * Creates a <code>Host</code> implementation using the Appshare Toolkit.
	 * @return the <code>Host</code> object, or null in case of failure.
	 */
	public static Host createHost()
	{
		// Stays null unless reflective creation succeeds, so callers must check the result for
		// null.
		Host host = null;
		
		try
		{
			// Loading by name keeps this package free of a compile-time link to the vp
			// implementation; a missing class or failed cast is caught below.
			host = (Host)Class.forName("com.ibm.collaboration.realtime.appshare.vp.AppShareHost").newInstance();
		}
		catch(Exception e)
		{
			logger.severe("Unable to create host.  "+e.getMessage());
		}
		
		return host;
	}
	
	/**
	 * Creates a <code>Viewer</code> implementation using the Appshare Toolkit.
	 * @return the <code>Viewer</code> object, or null in case of failure.
	 */
	public static Viewer createViewer()
	{
		Viewer viewer = null;
		
		try
		{
			// Same reflective pattern as createHost; any failure is logged at severe level and
			// null is returned.
			viewer = (Viewer)Class.forName("com.ibm.collaboration.realtime.appshare.vp.AppshareViewer").newInstance();
		}
		catch(Exception e)
		{
			logger.severe("Unable to create viewer.  "+e.getMessage());
		}
		
		return viewer;
	}
}
