package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.util.UtilLibrary;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module class for monitoring connections to the ST network. The goal of the
 * connection monitor is to identify addresses for data streams and available
 * network connections.
 */
public class NetworkMonitor implements LoginListener
{
	// system property used to set the length of time (in seconds) between
	// the checking of the network connection
	private static final String PROPERTY_NET_MONITOR_INTERVAL = "com.pelrara.sametime.core.util.connection.NetworkMonitorInterval";

	// system property used to turn on verbose output for just the
	// NetworkMonitor
	private static final String PROPERTY_NET_MONITOR_VERBOSE = "com.pelrara.sametime.core.util.connection.NetworkMonitorVerbose";

	private static final String CNAME = NetworkMonitor.class.getName();

	// internal timer default set to 30 seconds
	private static final int DEFAULT_NET_MONITOR_INTERVAL = 30;

	private static final boolean DEFAULT_NET_MONITOR_VERBOSE = false;

	private static final Logger logger = Logger.getLogger(NetworkMonitor.class.getName());

	private CommunityService communitySvc = null;

	private String host = "";

	private long delayInterval;

	private boolean verbose;

	private NetMonitorJob monitorJob = null;

	private String sessionName = null;

	/**
	 * Constructor.
	 *
	 * @param sess an STSession for which the login events will be monitored
	 */
	public NetworkMonitor(STSession sess)
	{
		sessionName = sess.getName();
		readProperties();

		communitySvc = (CommunityService)sess.
			getCompApi("com.pelrara.sametime.community.STBase");

		// connect a community listener to the connect handler
		communitySvc.addLoginListener(this);
	}

	/**
	 * A login was successful.
	 *
	 * @param loginEvent used to determine the host that was logged into
	 */
	@Override
	public void loggedIn(LoginEvent loginEvent)
	{
		// A non-positive interval, read in the constructor, disables monitoring entirely.
		if (delayInterval > 0)
		{
			host = loginEvent.getHost();

			if(verbose)
			{
				System.err.println("NetMonitor: Logged into:  " + host);

				InetAddress resultant = getConnectionAddress();
				// Throws NullPointerException in verbose mode when no connection address is
				// available yet.
				System.err.println("NetMonitor: ST Toolkit computed address is " + resultant.getHostAddress());

				InetAddress[] addresses = getNetworkAddresses();
				if(addresses != null)
				{
					System.err.println("NetMonitor: Begin dump of available interface addresses");

					for(int i=0; i < addresses.length; i++)
					{
						System.err.println("NetMonitor: An available interface address is " + addresses[i].getHostAddress());
					}

					System.err.println("NetMonitor: End dump of available interface addresses");
				}
			}

			// Only standard client logins are monitored
			if (STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getLoginType() == 0)
			{
				monitorJob = new NetMonitorJob();
				Thread netMonitorThread = new Thread(monitorJob);

				netMonitorThread.start();
			}
			else if(verbose)
			{
				System.err.println("NetMonitor: Disabling network monitoring as this is not a standard client.");
			}
		}
	}

	/**
	 * A logout was successful.
	 *
	 * @param loginEvent the logout event
	 */
	@Override
	public void loggedOut(LoginEvent loginEvent)
	{
		if(monitorJob != null)
		{
			monitorJob.stop();

			if(verbose)
			{
				System.err.println("NetMonitor: Logged out of community:  " + host);
			}
		}
	}


	/**
	 * Local inner class used as a task to periodically check the network
	 * connection
	 */
	class NetMonitorJob implements Runnable
	{
		private boolean done = false;

		/**
		 * Constructor
		 */
	    public NetMonitorJob ()
	    {
	    }

		/**
		 * Method from the Runnable interface
		 */
		@Override
		public void run()
		{
			try
			{
				while(!done)
				{
					try
					{
						// Sleeps before the first check, so the first validation runs one interval
						// after login.
						Thread.sleep(delayInterval);
					}
					catch(InterruptedException ij)
					{
						if(verbose)
						{
							// An interrupt does not end the loop; the check still runs and the
							// loop continues.
							logger.logp(Level.WARNING, "NetworkMonitor", "NetMonitorJob.run", "Caught Throwable in Network Monitor", ij);
						}
					}
					catch(Throwable thr)
					{
						done = true;
						ThrowableReporter.getInstance().caughtThrowable(thr);
					}

					if(!done)
					{
						InetAddress resultant = getConnectionAddress();
						if(resultant != null)
						{
							// Only check the address when the computed address is valid
							if((UtilLibrary.isInetAddressValid(resultant)) && !validateNetworkAddress(resultant))
							{
								// Rechecked because stop may be called from another thread while
								// the interfaces are scanned; done is not volatile, so visibility
								// is not guaranteed.
								if(!done)
								{
									if (logger.isLoggable(Level.WARNING))
									{
										logger.logp(Level.WARNING, "NetworkMonitor", "NetMonitorJob.run",
											"NetMonitor: ST Toolkit computed address is " + resultant
												+ " for " + host
												+ " but not found on any interface,"
												+ " attempting to log out");
									}

									logoutCommunity();
								}
							}
						}
						else
						{
							if(!done && verbose && logger.isLoggable(Level.WARNING))
							{
								if(logger.isLoggable(Level.WARNING))
								{
								    logger.logp(Level.WARNING, "NetworkMonitor", "NetMonitorJob.run",
								    	"NetMonitor:  For community "
										+ host
										+ " found null for connection address");
								}
							}
						}
					}

					// Allow mid-flight property changes
					readProperties();
					if (delayInterval <= 0)
					{
						done = true;
					}
				}
		    }
			catch(Throwable thr)
			{
				ThrowableReporter.getInstance().caughtThrowable(thr);
			}
		}

		public void stop()
		{
			done = true;
		}
	}

	/**
	 * Read the system properties, and fill the property vars.
	 */
	private void readProperties()
	{
		try
		{
			// Read NetMonitor properties
			try
			{
				verbose = Boolean.getBoolean(PROPERTY_NET_MONITOR_VERBOSE);
			}
			catch ( Throwable th )
			{
				verbose = DEFAULT_NET_MONITOR_VERBOSE;
				if(logger.isLoggable(Level.SEVERE))
				{
					logger.logp(Level.SEVERE, CNAME, "readProperties", th.getMessage(), th);
				}
			}


			int netPolling = 0;
			try
			{
				// A missing or non-numeric value yields the default.
				netPolling = Integer.getInteger(PROPERTY_NET_MONITOR_INTERVAL, DEFAULT_NET_MONITOR_INTERVAL);
			}
			catch ( Throwable th )
			{
				netPolling = DEFAULT_NET_MONITOR_INTERVAL;
				if(logger.isLoggable(Level.SEVERE))
				{
					logger.logp(Level.SEVERE, CNAME, "readProperties", th.getMessage(), th);
				}
			}


			if (netPolling > 0)
			{
				// Converts seconds to milliseconds, e.g. the default 30 becomes 30000 ms. It is
				// int arithmetic, so values above about 2147483 seconds overflow before widening
				// to long.
				delayInterval = netPolling * 1000;
			}
			else
			{
				delayInterval = -1;
			}

			if(verbose)
			{
				System.err.println("NetMonitor: NetMonitorJob delayInterval is " + delayInterval + " ms");
			}
		}
		catch(Exception e)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				logger.logp(Level.WARNING, CNAME, "readProperties",
					"Encountered an issue reading NetworkMonitor System properties.", e);
			}
		}
	}

	/**
	 * Get the last resultant local address for this Connection
	 *
	 * @return InetAddress for the computed IP address or null if not found
	 */
    public InetAddress getConnectionAddress()
    {
		InetAddress resultant = null;

        try
        {
			// Returns null at any missing link: no service, no handler, or no connection.
			if(communitySvc != null)
			{
				STBase base = (STBase)communitySvc;

				ConnectionHandler connHandler = base.getConnectionHandler();
				if(connHandler != null)
				{
					Connection conn = connHandler.getConnection();
					if(conn != null)
					{
						resultant = conn.getLocalAddress();
					}
				}
			}
        }
        catch(Throwable th)
        {
        	th.printStackTrace();
        }

	    return resultant;
    }


    /**
     * Return a list of all known network addresses based on the local machine
     * on every available network interface.
     *
     * @return InetAddress[] of raw network addresses, empty if none were found
     */
    public InetAddress[] getNetworkAddresses()
    {
    	Enumeration<InetAddress> ifaceAddresses = null;
		ArrayList<InetAddress> list = new ArrayList<InetAddress>();
    	try
    	{
	        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while(interfaces.hasMoreElements())
			{
	            ifaceAddresses = interfaces.nextElement().getInetAddresses();

				while(ifaceAddresses.hasMoreElements())
				{
					list.add(ifaceAddresses.nextElement());
				}
			}
        }
		catch(Throwable e)
		{
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.logp(Level.SEVERE, CNAME, "getNetworkAddresses", e.getMessage(), e);
			}
		}

		// Interfaces listed before an exception are still returned, so the array may be partial
		// but is never null.
		InetAddress[] addressArray = new InetAddress[list.size()];
		list.toArray(addressArray);

		return addressArray;
    }

    /**
     * Takes a computed address and validates that it can be found on
     * one of the interfaces for the local machine.
     *
     * @return boolean true value if the address can be found
     */
    public boolean validateNetworkAddress(InetAddress computed)
    {
		boolean result = false;
    	try
    	{
	        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// Stops at the first match. Comparison uses InetAddress.equals, so the address family
			// and raw bytes must match.
			while((result == false) && interfaces.hasMoreElements())
			{
	            Enumeration<InetAddress> ifaceAddresses = interfaces.nextElement().getInetAddresses();

		    	while((result == false) && ifaceAddresses.hasMoreElements())
				{
					if(ifaceAddresses.nextElement().equals(computed))
					{
						result = true;
					}
				}
			}
        }
		catch(Throwable e)
		{
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.logp(Level.SEVERE, CNAME, "validateNetworkAddresses", e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Logout of the community.
	 */
	protected void logoutCommunity()
	{
		communitySvc.logout(-2147483623);
	}
}
