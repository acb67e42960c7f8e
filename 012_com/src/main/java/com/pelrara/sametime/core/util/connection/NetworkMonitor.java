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
 * This class is responsible for monitoring the network to detect if the
 * local address an application is connected with no longer
 * appears on any available network interfaces. When that happens the
 * community is logged out.
 */
public class NetworkMonitor implements LoginListener
{
    // Property used to enable verbose output in the NetworkMonitor
    private static final String PROPERTY_NET_MONITOR_VERBOSE =
        "com.pelrara.sametime.core.util.connection.NetworkMonitorVerbose";

    // Property used to read or set the monitoring interval in seconds
    private static final String PROPERTY_NET_MONITOR_INTERVAL =
        "com.pelrara.sametime.core.util.connection.NetworkMonitorInterval";

    // Default value of connection interval (in seconds)
    private static final int DEFAULT_NET_MONITOR_INTERVAL = 30;

    // value of connection interval
    private long delayInterval;

    // Default verbose setting
    private static final boolean DEFAULT_NET_MONITOR_VERBOSE = false;

    // value of verbose
    private boolean verbose;

    /** The logger for this class. */
    private final static String CNAME = NetworkMonitor.class.getName();
    private static final Logger logger = Logger.getLogger(CNAME);

    // Community service for this session
    private CommunityService communitySvc = null;

    // handle to the only job tasked with monitoring the network connection
    private NetMonitorJob monitorJob = null;

    // Session to which this network monitor is tied
    private String sessionName = null;

    // HostName for which this network monitor is actively monitoring
    private String host = "";

    /**
     * Constructor to create an instance of NetworkMonitor.
     * @param session the session used to access STServices
     */
    public NetworkMonitor(final STSession session)
    {
        sessionName = session.getName();

        // Read in system properties
        readProperties();

        // The community service is looked up by this component name; later calls such as
        // getConnectionAddress cast it to STBase to reach the connection handler.
        communitySvc = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
        // Registering here means loggedIn and loggedOut are delivered for every login of this
        // session, not just the first.
        communitySvc.addLoginListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public void loggedIn(final LoginEvent event)
    {
        // if enabled launch the monitoring thread
        if (delayInterval > 0) {
            // host is stored only when monitoring is enabled, so log messages name the community
            // of the most recent enabled login.
            host = event.getHost();

            if (verbose) {
                System.err.println("NetMonitor: Logged into:  "+ host);

                // This dump is for diagnosis only; it runs when verbose is on and has no effect on
                // whether the job starts.
                InetAddress address = getConnectionAddress();
                System.err.println("NetMonitor: ST Toolkit computed address is "+
                                   address.getHostAddress());

                // note, NetworkInterface may return the addresses it finds in an "undefined"
                // or randomized order, hence, results are may appear unsorted
                InetAddress[] addresses = getNetworkAddresses();
                // getNetworkAddresses never returns null, so this check always passes; an empty
                // array prints only the begin and end lines.
                if (addresses != null) {
                    System.err.println("NetMonitor: Begin dump of available interface addresses");
                    for (int i = 0; i < addresses.length; i++)
                    {
                        System.err.println("NetMonitor: An available interface address is "+
                                           addresses[i].getHostAddress());
                    }
                    System.err.println("NetMonitor: End dump of available interface addresses");
                }
            }

           //only start the monitor thread if the LoginType is standard (0)
            if (STSessionHelperMgr.getInstance().getSTSessionHelper( sessionName).getLoginType() == 0 ) {
                // A new job and thread are made on every login; the field keeps only the latest
                // job, so loggedOut can stop only that one.
                monitorJob = new NetMonitorJob();
                new Thread(monitorJob).start();
            } else {
                if (verbose) {
                    System.err.println("NetMonitor: Disabling network monitoring as this is not a standard client.");
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void loggedOut(final LoginEvent event)
    {
        if (monitorJob != null)
        {
            // stop() only sets a flag; the thread notices it when it wakes or finishes its current
            // check, so a job may finish one more pass after logout.
            monitorJob.stop();
            if (verbose) {
                System.err.println("NetMonitor: Logged out of community:  "+ host);
            }
        }
    }


    /**
     * Get the local address the toolkit used to create the Socket
     * that is communicating with the server for this particular login.
     * @return InetAddress containing the local address
     *    or null if there is not an active socket found.
     */
    public InetAddress getConnectionAddress() {
        InetAddress address = null;
        try {
            // Each link in the chain may be null before a connection exists; any of them being
            // null, or any thrown error, makes the result null.
            if (communitySvc != null) {
                ConnectionHandler ch =
                    ((STBase) communitySvc).getConnectionHandler();
                if (ch != null) {
                    Connection conn = ch.getConnection();
                    if (conn != null) {
			InetAddress conAddress = conn.getLocalAddress();
			if (conAddress != null)
			    address = (InetAddress)conAddress;
		    }
                }
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }

        return address;
    }


    /**
     * Get the IP addresses currently known on all the network interfaces of the host
     * this instance of the class is running on.
     * @return an array of InetAddress objects, empty if none are found.
     */
    public InetAddress[] getNetworkAddresses() {
        InetAddress[] addresses = null;
        ArrayList<InetAddress> niAddresses = new ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> networkInterfaces =
                NetworkInterface.getNetworkInterfaces();
            // If the platform reports no interfaces the enumeration may be null, which throws here
            // and is logged, leaving the result empty rather than failing the caller.
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> interfaceAddresses =
                    networkInterfaces.nextElement().getInetAddresses();
                while (interfaceAddresses.hasMoreElements()) {
                    niAddresses.add(interfaceAddresses.nextElement());
                }
            }
        }
        catch (Throwable t)   // catch all - includes the exceptions.
        {
            if (logger.isLoggable(Level.SEVERE))
                logger.logp(Level.SEVERE, CNAME, "getNetworkAddresses", t.getMessage(), t);
        }
        // Convert the results from the ArrayList to an array of InetAddresses
        addresses = new InetAddress[niAddresses.size()];
        // The array is sized exactly, so toArray fills the given array instead of making a new
        // one.
        niAddresses.toArray(addresses);
        return addresses;
    }

    /**
     * Determine if any network interface of the host computer has an address
     * that matches the local address the toolkit is using for a particular socket.
     * @param hostAddress the local address the toolkit is using to connect to a
     *     server.
     * @return true if the address is found or false otherwise
     */
    public boolean validateNetworkAddress(final InetAddress hostAddress) {
        boolean found = false;
        try {
            Enumeration<NetworkInterface> networkInterfaces =
                NetworkInterface.getNetworkInterfaces();
            // The search stops at the first match; an error during the walk is logged and counts
            // as not found, which can lead the job to log out.
            while ((!found) && networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> interfaceAddresses =
                    networkInterfaces.nextElement().getInetAddresses();
                while ((!found) && interfaceAddresses.hasMoreElements()) {
                    InetAddress niAddress = interfaceAddresses.nextElement();
                    // InetAddress.equals compares the raw address bytes, so an IPv4 address never
                    // matches an IPv6 form of the same host.
                    if (niAddress.equals(hostAddress)) {
                        found = true;
                    }
                }
            }
        }
        catch (Throwable t) // catch all - includes the exceptions.
        {
            if (logger.isLoggable(Level.SEVERE))
                logger.logp(Level.SEVERE, CNAME, "validateNetworkAddresses", t.getMessage(), t);
        }
        return found;
    }

    /**
     * Method to logout the community.
     */
    protected void logoutCommunity() {
	// This reason code is passed to logout as it stands; it is the same value on every
	// monitor-driven logout.
	communitySvc.logout(-2147483623);
    }


    /**
     * Read in system properties
     */
    private void readProperties() {
        try {

            // Read setting for verbose property
            try {
                // Boolean.getBoolean is true only when the property text equals "true", ignoring
                // case; any other value or no value gives false.
                verbose = Boolean.getBoolean(PROPERTY_NET_MONITOR_VERBOSE);
            }
            catch (Throwable t) { // catch all - includes the exceptions.
                verbose = DEFAULT_NET_MONITOR_VERBOSE;
                if (logger.isLoggable(Level.SEVERE))
                    logger.logp(Level.SEVERE, CNAME, "readProperties", t.getMessage(), t);
            }

            // Read setting for connection interval

            int interval = DEFAULT_NET_MONITOR_INTERVAL;
            try {
                // Integer.getInteger returns the default when the property is unset or not a
                // number, so the catch only handles errors such as a security check refusing
                // access.
                interval = Integer.getInteger(
                        PROPERTY_NET_MONITOR_INTERVAL,
                        DEFAULT_NET_MONITOR_INTERVAL).intValue();
            }
            catch (Throwable t) { // catch all - includes the exceptions.
                interval = DEFAULT_NET_MONITOR_INTERVAL;
                if (logger.isLoggable(Level.SEVERE))
                    logger.logp(Level.SEVERE, CNAME, "readProperties", t.getMessage(), t);
            }

            // Example: an interval of 30 gives 30000 ms, 0 or a negative value gives -1, which
            // keeps loggedIn from starting a job and makes a running job exit.
            if (interval > 0)
                delayInterval = interval * 1000; // Convert from seconds to milliseconds
            else
                delayInterval = -1;  // disable thread


            if (verbose) {
                System.err.println("NetMonitor: NetMonitorJob delayInterval is "+
                                   delayInterval + " ms");
            }

        } catch (Exception e) {
	    if (logger.isLoggable(Level.WARNING))
		logger.logp(Level.WARNING, CNAME, "readProperties",
			"Encountered an issue reading NetworkMonitor System properties.", e);

        }
    }



    /**
     * Runnable that provides sleep delays to then check or monitor the
     * connection handlers socket for validity.
     */
    class NetMonitorJob implements Runnable
    {
        /**
         * done is set by stop() from another thread and is not volatile, so the job may not see
         * the change right away.
         */
        private boolean done;

        public NetMonitorJob() {
            done = false;
        }

        public void run() {
            try {
                while (!done) {
                    try {
                        // The sleep runs before the first check, so the first validation happens
                        // one full interval after login, and each later one an interval after the
                        // previous pass finished.
                        Thread.sleep(delayInterval);
                    } catch (InterruptedException iE) {
                        // An interrupt only cuts the current sleep short; the loop goes on and
                        // checks at once unless stop() has set done.
                        if (verbose) {
                        logger.logp(Level.WARNING, "NetworkMonitor", "NetMonitorJob.run",
                                "Caught Throwable in Network Monitor", iE);
                        }
                    } catch (Throwable t) {
                        // Any failure of the sleep other than an interrupt ends the loop, so the
                        // job never runs a check without having waited first.
                        done = true;
                        ThrowableReporter.getInstance().caughtThrowable(t);
                    }

                   if (!done) {
                       InetAddress connectionAddress = getConnectionAddress();

                    if (connectionAddress != null) {
                        // Addresses that UtilLibrary does not accept are skipped without any check
                        // or logout.
                        if (UtilLibrary.isInetAddressValid(connectionAddress)) {
                                // done is checked again because stop() may have been called while
                                // the interfaces were being walked; without it a logout could be
                                // sent after the session already logged out.
                                if ((!validateNetworkAddress(connectionAddress)) && (!done)) {
                                    if (logger.isLoggable(Level.WARNING)) {
                                        logger.logp(Level.WARNING, "NetworkMonitor", "NetMonitorJob.run",
                                                "NetMonitor: ST Toolkit computed address is "+
                                                connectionAddress +" for " + host + " but not found on any interface, attempting to log out");
                                    }
                                    logoutCommunity();
                                }
                        } // End of IP Address validation logic
                    } else {
                            if ((!done) && (verbose) ) {
                                if (logger.isLoggable(Level.WARNING)) {
                                       logger.logp(Level.WARNING, "NetworkMonitor", "NetMonitorJob.run",
                                               "NetMonitor:  For community " + host + " found null for connection address");
                                }
                            }
                        }
                    }
                    //Allow for the properties to be changed during runtime -- Interval set to a non-positive value will make this exit
                    readProperties();
                    if (delayInterval <=0){
                        done = true;
                    }
                }
            } catch (Throwable t) { // catch and report
                ThrowableReporter.getInstance().caughtThrowable(t);
            }
        }

        public void stop() {
            done = true;
        }
    }
}
