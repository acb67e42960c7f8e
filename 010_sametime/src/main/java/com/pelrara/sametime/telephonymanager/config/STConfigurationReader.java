/*
 * Discovers a Sametime cluster's servers by logging in as a server application, reading the server
 * list from the configuration service, and logging out again. readSTConfiguration loads the
 * session components and logs in, and loggedIn then fetches the configuration service.
 * onServiceAvailable subscribes to the servers path, and onConfigChanged passes each non-excluded
 * server to the listener before reporting completion and logging out. A logout with a nonzero
 * reason starts a timer whose ticks retry the login until connected or until the attempt limit is
 * reached, when the failure goes to ConfigurationManager. All settings come through
 * ConfigurationManager, so its properties must be loaded before readSTConfiguration.
 */
package com.pelrara.sametime.telephonymanager.config;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.configuration.ConfigAttribute;
import com.pelrara.sametime.configuration.ConfigChangeEvent;
import com.pelrara.sametime.configuration.ConfigService;
import com.pelrara.sametime.configuration.ConfigServiceEvent;
import com.pelrara.sametime.configuration.ConfigServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class STConfigurationReader implements LoginListener, ConfigServiceListener, TimerListener
{
	private static String s_className = STConfigurationReader.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);		

	/**
	 * Fetched from the ConfigurationManager singleton at construction; timeout, attempt limit,
	 * port and cluster name are read through it in retrieveCommunityInfo.
	 */
	private final ConfigurationManager _configManager;
	private STSession _stSession;
	private ConfigService _configService;
	private ServerAppService _saService;
	private String _clusterName;
	private int _port;
	private STConfigReaderListener _configReaderListener;	
	/**
	 * Set by loggedIn and cleared by a logout with a nonzero reason; timerTick stops retrying
	 * while it is true.
	 */
	private boolean _connected = false;
	private long _reconnectTimeout;
	private int _maxReconnectAttempts;
	/**
	 * Counts the logins started by timerTick, starting at 0, and is compared against
	 * _maxReconnectAttempts before each retry.
	 */
	private int _reconnectAttemptsCounter = 0;
	private Timer _reconnectTimer;
	private List _excludedServers = new ArrayList();

	private static STConfigurationReader s_instance = new STConfigurationReader();
	
	public static STConfigurationReader getInstance()
	{
		return s_instance;
	}
	
	private STConfigurationReader()
	{
		_configManager = ConfigurationManager.getInstance();
	}
	
	public void setConfigReaderListener(STConfigReaderListener configReaderListener)
	{
		_configReaderListener = configReaderListener;
	}
	
	public void readSTConfiguration()
	{
		try
		{
			// Must run before login because it fills _port, _clusterName, the exclusion list and
			// the timer that login and loggedOut rely on.
			retrieveCommunityInfo();

			_stSession = new STSession("ConfigurationReader");
			
			String[] compIds = {"com.pelrara.sametime.community.STBase", "com.pelrara.sametime.configuration.ConfigComp"};

			// Both components are loaded here; ServerAppService is fetched now, and the
			// configuration component's ConfigService is fetched only in loggedIn.
			_stSession.loadComponents(compIds);

			_saService = (ServerAppService) _stSession.getCompApi("com.pelrara.sametime.community.STBase");
		}
		catch (DuplicateObjectException e)
		{
			if (s_logger.isLoggable(Level.SEVERE))
			{
				s_logger.logp(Level.SEVERE, s_className, "readSTConfiguration", e.getLocalizedMessage());
			}
		}
					
		// The login listener is registered and the session started before login, so the loggedIn
		// or loggedOut callback for that login is received.
		_saService.addLoginListener(this);
		
		_stSession.start();
		
		login();
	}
	
	private void retrieveCommunityInfo()
	{
		_excludedServers = retrieveExcludedStServers();
		_reconnectTimeout = _configManager.getServerReconnectTimeout();
		_maxReconnectAttempts = _configManager.getMaxServerReconnectAttempts();
		_port = _configManager.getSametimeServerPort();

		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINE, s_className, "retrieveCommunityInfo", "Reconnect timeout: "
				+ _reconnectTimeout + ", max reconnect attempts: " + _maxReconnectAttempts);
		}
		
		// A new timer is built on each read, using the configured timeout as its interval (60000
		// ms by default); only loggedOut starts it.
		_reconnectTimer = new Timer(_reconnectTimeout, this);
		
		// This DNS name, which ConfigurationManager.readConfiguration may have replaced with a
		// forced host, is the address login connects to.
		_clusterName = _configManager.getValue("connecting.server.dns");
	}
	
	private List retrieveExcludedStServers()
	{
		List result = new ArrayList();
		
		String severExclusionKey = "servers.exclude.list";
		
		String value = TelephonyPropertiesReader.getInstance().getProperties().getProperty(severExclusionKey);

		if (value != null)
		{
			if (s_logger.isLoggable(Level.FINE))
			{
				s_logger.logp(Level.FINE, s_className, "retrieveExcludedStServers", 
						"Excluded server custom property value: " + value);
			}

			// Entries are separated by semicolons and trimmed; "a.corp ; b.corp" gives ["a.corp",
			// "b.corp"], and ";;" between names yields no empty token.
			StringTokenizer parser = new StringTokenizer(value, ";");

			while (parser.hasMoreElements())
			{
				String excludedServerName = parser.nextToken();
				result.add(excludedServerName.trim());
			}
		}
		
		return result;
	}
		
	private void login()
	{
		// server application login flags
		int loginFlags = 8192;
		
		int[] appIDs = new int[0];
		
		Connection[] connections = new Connection[1];
		// Connectivity is rebuilt on every call, so retries from timerTick use the current port
		// (1516 unless configured).
		connections[0] = new SocketConnection(_port, 17000);
		
		_saService.setConnectivity(connections);		

		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "login",
				"About to login to: " + _clusterName + ", using port: " + _port);
		}
		
		// The outcome is reported asynchronously through loggedIn or loggedOut, not by this call.
		_saService.loginAsServerApp(_clusterName, (short)loginFlags, "GW VP Connector Config SA", appIDs);		
	}
	
	public void logout()
	{
		if (s_logger.isLoggable(Level.FINER))
		{
			s_logger.entering(s_className, "logout");
		}
		
		_saService.logout();
	}
	
	public void loggedIn(LoginEvent event)
	{
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "loggedIn",
				"Login event: " + event + ", logged in to: "
					+ event.getHost() + ", waiting for ST configuration to be ready");
		}
		
		_connected = true;
		
		// The configuration service is fetched only after a successful login, so
		// onServiceAvailable can follow only a login.
		_configService = (ConfigService)_stSession.getCompApi("com.pelrara.sametime.configuration.ConfigComp");
		_configService.addConfigServiceListener(this);
	}
	
	public void loggedOut(LoginEvent event)
	{
		// Removing the listener on every logout pairs with re-adding it in loggedIn, so a later
		// re-login does not register this object twice.
		if (_configService != null)
		{
			_configService.removeConfigServiceListener(this);
		}

		_configService = null;
		
		int reason = event.getReason();
		
		// Reason 0 is the normal path after onConfigChanged calls logout: the service and session
		// are released, and reuse needs a new readSTConfiguration call.
		if (reason == 0)
		{
			if (s_logger.isLoggable(Level.INFO))
			{
				s_logger.logp(Level.INFO, s_className, "loggedOut",
					"Server " + event.getHost() + "Logged out successfully. reason: " + STError.getMessageString(reason));
			}
			
			if (_saService != null)
			{
				_saService.removeLoginListener(this);
			}
			
			_saService = null;
			
			if (_stSession != null)
			{
				_stSession.unloadSession();
			}
			
			_stSession = null;
		}
		
		else // otherwise, try to re-login
		{ 
			if (s_logger.isLoggable(Level.WARNING))
			{
				s_logger.logp(Level.WARNING, s_className, "loggedOut",
					"Server " + event.getHost() + " logged out due to " + Integer.toHexString(reason) + " " + STError.getMessageString(reason));
			}
				
			_connected = false;
			if (s_logger.isLoggable(Level.INFO))
			{
				s_logger.logp(Level.INFO, s_className, "loggedOut",
					"Trying to re-login to ST in " + _reconnectTimeout + " milliseconds");
			}
			// The retries themselves happen in timerTick, one login per tick.
			_reconnectTimer.start();
		}
	}
	
	public void onServiceAvailable(ConfigServiceEvent event)
	{
		if (s_logger.isLoggable(Level.FINER))
		{
		   s_logger.logp(Level.FINER, s_className, "onServiceAvailable", 
						 "Event: " + event + ", configuration service is available - subscribing on configuration events");
		}
		
		// Subscribing to the cluster's servers group is what makes onConfigChanged deliver the
		// server list.
		_configService.subscribe("\\SametimeCommunity\\Cluster\\Servers");
	}
	
	public void onServiceUnavailable(ConfigServiceEvent event)
	{
		if (s_logger.isLoggable(Level.WARNING))
		{
			s_logger.logp(Level.WARNING, s_className, "onServiceUnavailable", "warn.config.unavailable");
		}
	}
	
	// Receive all read configuration data (server information)
	public void onConfigChanged(ConfigChangeEvent event)
	{
		// Each added attribute is treated as one server entry. After the loop, completion is
		// reported and logout runs, so this handler finishes one discovery pass.
		Vector serversInfo = event.getAddedChanges();
		assert(serversInfo != null);
		
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "onConfigChanged", 
				"number of servers in the community is " + serversInfo.size());
		}
		
		for (int i = 0; i < serversInfo.size(); i++)
		{
			ConfigAttribute serverInfo = (ConfigAttribute)serversInfo.get(i);
			readServerDetails(serverInfo);
		}
		
		//finally, notify the configuration manager that finished to read the configuration
		_configReaderListener.readConfigurationCompleted();

		// the configuration has been read, log out of ST
		logout();
	}
	
	private void readServerDetails(ConfigAttribute serverInfo)
	{
		String serverName = serverInfo.getObjectName();
		// The name after the last backslash of the group path is preferred as the server address,
		// with the attribute value used as a fallback.
		String serverFQDN = readServerFQDN(serverInfo.getGroupPath());
		String serverUrl = (String)serverInfo.getValue();

		if (isServerExcluded(serverName, serverFQDN, serverUrl))
		{
			if (s_logger.isLoggable(Level.INFO))
			{
				s_logger.logp(Level.INFO, s_className, "readServerDetails",
						"server " + serverName + " is excluded");
			}
			return;
		}
		
		String url = (serverFQDN != null)? serverFQDN : serverUrl;
		
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "readServerDetails", "name: " + serverName + ", URL: " + url);
		}
		
		// notify configuration manager that new server info was loaded
		_configReaderListener.gotNewServer(serverName, url);
	}
	
	private String readServerFQDN(String groupPath)
	{
		final String separator = "\\";
		
		String result = null;

		// For "\\SametimeCommunity\\Cluster\\Servers\\node1" the last separator comes before
		// "node1", which is returned; no separator gives null.
		int nodeNameStartIndex = groupPath.lastIndexOf(separator);
		
		if (nodeNameStartIndex != -1)
		{
			result = groupPath.substring(nodeNameStartIndex + 1);
		}
	
		return result;
	}
	
	// a server is excluded when its FQDN or its URL is in the excluded servers list
	private boolean isServerExcluded(String serverName, String fqdn, String url)
	{
		for (int i = 0; i < _excludedServers.size(); i++)
		{
			String excludedServer = (String)_excludedServers.get(i);

			// Matching ignores case, and a null FQDN simply fails to match, so a server with no
			// FQDN is checked against its URL alone.
			if (excludedServer.equalsIgnoreCase(fqdn) ||
					excludedServer.equalsIgnoreCase(url))
			{
				return true;
			}
		}
		
		return false;
	}
	
	// this routine periodically attempts to connect to the cluster
	public boolean timerTick()
	{	
		// A successful login has already happened, so the tick just logs and does no work.
		if (_connected)
		{
			s_logger.logp(Level.INFO, s_className, "timerTick",
				  "info.timer.done", new Object[] {
					 Boolean.valueOf(_connected),
					 new Integer(_reconnectAttemptsCounter),
					 new Integer(_maxReconnectAttempts)
				  });

			return false;
		}
		else if (_reconnectAttemptsCounter == _maxReconnectAttempts)
		{
			s_logger.logp(Level.INFO, s_className, "timerTick",
				  "info.timer.done", new Object[] {
					 Boolean.valueOf(_connected),
					 new Integer(_reconnectAttemptsCounter),
					 new Integer(_maxReconnectAttempts)
				  });
			
			if (_configManager != null)
			_configManager.readInitialConfigurationFailed(_clusterName + ":" + _port);				
			else
			{
				s_logger.logp(Level.SEVERE, s_className, "timerTick", 
					"Failed to read the Sametime server configuration, and configManager not available yet");
			}
			
			return false;
		}
		
		// Incremented before login so the log line below shows the attempt being made, for example
		// "attempt #2/3".
		_reconnectAttemptsCounter++;
		
		if (s_logger.isLoggable(Level.WARNING))
		{
			StringBuffer message = new StringBuffer("Trying to re-login to ST server every ");
			message.append(_reconnectTimeout);
			message.append(" milliseconds, attempt #");
			message.append(_reconnectAttemptsCounter);
			message.append("/");
			message.append(_maxReconnectAttempts);
			s_logger.logp(Level.WARNING, s_className, "timerTick", message.toString());
		}
			
		login();
		
		return false;
	}	
}
