/*
 * Holds the adapter's settings as one shared instance. readConfiguration loads the properties,
 * either from the properties reader or from caller-supplied ones passed through its override step.
 * It can force the Sametime host and port, builds the status-to-action table, and then starts
 * cluster discovery through STConfigurationReader. Discovery calls gotNewServer once per reported
 * server and ends with readConfigurationCompleted or readInitialConfigurationFailed, both
 * forwarded to the registered listener. All typed getters read the same Properties object with
 * defaults, so readConfiguration must run before them, and a listener must be added before
 * discovery ends.
 */
package com.pelrara.sametime.telephonymanager.config;

import com.pelrara.sametime.telephonymanager.cluster.ServerManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationManager implements STConfigReaderListener
{
	private static String s_className = ConfigurationManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);		

	private static final int DEFAULT_SAMETIME_PORT = 1516;
	private static final int DEFAULT_THREAD_NUMBER_IN_POOL = 30;
	/**
	 * Milliseconds, so the reconnect timer fires once a minute unless
	 * timeout.between.reconnections says otherwise.
	 */
	private static final long DEFAULT_TIMEOUT_BETWEEN_RECONNECTION =  60000;	
	/**
	 * -1 means no limit: the reader's retry counter starts at 0 and only counts up, so it never
	 * equals -1 and retries continue.
	 */
	private static final int DEFAULT_MAX_RECONNECTION_ATTEMPTS = -1;
	
	private static final String DEFAULT_SERVER_ATTR_UNKNOWN_USERS_VALUE = "1";
	
	/**
	 * Returned by getTelephonyAttributeKey when the property is absent or not a valid integer.
	 */
	private static final int DEFAULT_TELEPHONY_ATTRIBUTE_VALUE_KEY = 0x190;
	
	private static ConfigurationManager s_instance = new ConfigurationManager();

	/**
	 * Only one listener is kept, and each addConfigurationListener call replaces the previous one.
	 * It must be non-null when discovery finishes, because both completion callbacks forward to it
	 * without a check.
	 */
	private ConfigurationListener _listener = null;
	
	private Properties _properties;
	
	/**
	 * Filled by gotNewServer in the order the cluster reports servers; readConfiguration appends
	 * to it and does not clear it.
	 */
	private List _servers = new LinkedList();

	private StatusToActionTable _statusToActionTable;
	
	private ServerManagerProvider _serverManagerProvider = null; // external server manager provider	
	
	public static ConfigurationManager getInstance()
	{
		return s_instance;
	}
	
	private ConfigurationManager()
	{
		
	}
	
	public void addConfigurationListener(ConfigurationListener configListener)
	{
		_listener = configListener;		
	}
	
	// application can set an external server manager provider, that will be used
	// to create instances of 'ServerManager'
	public void setServerManagerProvider (ServerManagerProvider provider)
	{
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "setServerManagerProvider",
				"set external server manager: " + provider.getClass().getName());
		}
		// Takes effect for servers discovered after this call, so it must be set before
		// readConfiguration.
		_serverManagerProvider = provider;		
	}
	
	public void readConfiguration(String host, int port)
	{
		if (s_logger.isLoggable(Level.FINE))
		{
			s_logger.logp(Level.FINE, s_className, "readConfiguration", "Start to read configuration from config files");
		}	
			
		_properties = TelephonyPropertiesReader.getInstance().getProperties();
		
		// Forcing needs both a non-empty host and a nonzero port; otherwise the loaded
		// connecting.server.dns and port stay. For example, ("st1", 0) changes nothing.
		if(host != null && !host.equals("") && port != 0 )
		{
			setSametimeServerName(host);
			setSametimeServerPort(port);
			
			if (s_logger.isLoggable(Level.INFO))
			{
				s_logger.logp(Level.INFO, s_className, "readConfiguration", 
						"The TelephonyAdapterService instance forces the Sametime server name and the port dynamically. ST server name: "
						+ host + "; port = " + port);
			}
		}
		
		// The action table is built before discovery starts, so getActionCode already works when
		// the listener hears that configuration is complete.
		readActionsMapping(null);
		loadSametimeClusterInfo();
	}
	
	public void readConfiguration(Properties telephonyProperties, Properties actionsProperties )
	{
		if (s_logger.isLoggable(Level.FINE))
		{
			s_logger.logp(Level.FINE, s_className, "readConfiguration", "Start to read configuration from properties objects");
		}			
		
		// Unlike the host/port overload, nothing is forced here, so the Sametime address comes
		// only from the resulting properties.
		_properties = TelephonyPropertiesReader.getInstance().overrideProperties(telephonyProperties);
		
		readActionsMapping(actionsProperties);		
		
		loadSametimeClusterInfo();
	}
	
	private void readActionsMapping(Properties actions)
	{
		_statusToActionTable = new StatusToActionTable();
		_statusToActionTable.readConfiguration(this, actions);		
	}
	
	private void loadSametimeClusterInfo()
	{
		STConfigurationReader stConfigReader = STConfigurationReader.getInstance();
		
		// The reader is a shared singleton, so registering here directs its server and completion
		// callbacks to this instance before reading starts.
		stConfigReader.setConfigReaderListener(this);
		stConfigReader.readSTConfiguration();
	}
	
	// this method called by STConfigurationReader
	public void readInitialConfigurationFailed(String serverName)	
	{
		if (s_logger.isLoggable(Level.SEVERE))
		{
			s_logger.logp(Level.SEVERE, s_className, "readInitialConfigurationFailed", "Failed to read the Sametime server configuration for getting the list of available servers");
		}
		
		// serverName arrives as "cluster:port" from the reader's retry timer, for example
		// "stcluster:1516".
		_listener.readInitialConfigurationFailed(serverName);
	}
	
	// this method called by STConfigurationReader
	public void readConfigurationCompleted() 
	{
		_listener.readConfigurationCompleted();
	}
	
	// this method called by STConfigurationReader
	public void gotNewServer(String serverName, String serverUrl)
	{
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "gotNewServer", "Server name: " + serverName + " url: " + serverUrl);
		}
		
		ServerManager serverManager;
		
		// use external server manager provider if it was set
		if (_serverManagerProvider != null)
		{
		    if (s_logger.isLoggable(Level.INFO))
			{
				s_logger.logp(Level.INFO, s_className, "gotNewServer", "external server manager provider will be used"); 
			}
			serverManager = _serverManagerProvider.getNewServer(serverName, serverUrl);
		}
		else // otherwise create the default one
		{
			serverManager = new ServerManager(serverName, serverUrl);
		}
				
		_servers.add(serverManager);
	}
	
	public List getServers()
	{
		// Returns the internal list itself, not a copy, so changes made by callers are seen here.
		return _servers;
	}

	public void setValue(String key, String value)
	{
		// Assertions only run when enabled; without them, a call before readConfiguration fails
		// with a NullPointerException on the next line.
		assert _properties != null;
		_properties.setProperty(key, value);
	}
	
	public String getValue(String key)
	{
		assert _properties != null;
		return _properties.getProperty(key);
	}
	
	public int getIntValue(String key, int defaultValue)
	{
		assert _properties != null;
		// A missing key, or a value Integer.parseInt rejects such as "30 " with a trailing space,
		// returns the default; only the parse failure is logged.
		int result = defaultValue;
		
		String value = _properties.getProperty(key);
		
		if (value != null)
		{		
			try
			{
				result = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isLoggable(Level.SEVERE))
				{
					s_logger.logp(Level.SEVERE, s_className, "getIntValue", e.getLocalizedMessage());
				}
			}
		}
		
		return result;
	}

	public long getLongValue(String key, long defaultValue)
	{
		assert _properties != null;
		long result = defaultValue;
		
		String value = _properties.getProperty(key);
		
		if (value != null)
		{
			try
			{
				result = Long.parseLong(value);
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isLoggable(Level.SEVERE))
				{
					s_logger.logp(Level.SEVERE, s_className, "getLongValue", e.getLocalizedMessage());
				}
			}
		}
		
		return result;
	}
	
	public boolean getBooleanValue(String key, boolean defaultValue)
	{
		assert _properties != null;
		boolean result = defaultValue;
		
		String value = _properties.getProperty(key);
		
		if (value != null)
		{
			try
			{
				// Boolean.valueOf does not throw, so any present value other than "true" (in any
				// case) gives false rather than the default; "yes" gives false.
				result = Boolean.valueOf(value).booleanValue();
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isLoggable(Level.SEVERE))
				{
					s_logger.logp(Level.SEVERE, s_className, "getBooleanValue", e.getLocalizedMessage());
				}
			}
		}
		
		return result;
	}
	
	public int getMaxServerReconnectAttempts()
	{
		return getIntValue("number.of.reconnection.attempts", DEFAULT_MAX_RECONNECTION_ATTEMPTS);
	}
	
	public String getServerAttributeForUnknownUsers()
	{
		String result = getValue("server.attribute.unknown.users");

		// Missing key falls back to "1"; an empty string stays empty because only null is
		// replaced.
		if (result == null)
		{
			result = DEFAULT_SERVER_ATTR_UNKNOWN_USERS_VALUE;
		}

		return result;
	}
	
	public int getTelephonyAttributeKey()
	{
		return getIntValue("telephony.attribute.value", DEFAULT_TELEPHONY_ATTRIBUTE_VALUE_KEY);
	}
	
	public int getThreadNumberInPool()
	{
		return getIntValue("pool.thread.number", DEFAULT_THREAD_NUMBER_IN_POOL);
	}
	
	public long getServerReconnectTimeout()
	{
		return getLongValue("timeout.between.reconnections", DEFAULT_TIMEOUT_BETWEEN_RECONNECTION);
	}

    // returns SametimeServer DNS name
	public String getSametimeServerName()
	{
		return getValue("connecting.server.dns");
	}
	
	public int getSametimeServerPort()
	{
		return getIntValue("connecting.server.port", DEFAULT_SAMETIME_PORT);
	}
	
	public void setSametimeServerName(String serverName)
	{
		setValue("connecting.server.dns", serverName);
	}
	
	public void setSametimeServerPort(int port)
	{
		// Stored as decimal text so getSametimeServerPort parses it back through getIntValue.
		setValue("connecting.server.port", (new Integer(port)).toString());
	}
	
	public int getActionCode(int status)
	{
		// Needs a prior readConfiguration call, since that is where the table is created.
		return _statusToActionTable.getActionCode(status);
	}


}
