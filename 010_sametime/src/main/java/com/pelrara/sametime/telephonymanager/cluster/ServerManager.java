package com.pelrara.sametime.telephonymanager.cluster;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One Sametime server of the cluster: a session of its own logged in to the server as a server
 * application, which logs in again on a timer after losing the server.
 */
public class ServerManager implements LoginListener, TimerListener
{
	private static String s_className = ServerManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Loaded into each new session. STBase must be listed, since initSession takes the login
	 * service from it; PreST80PublishingUserImpl takes UserAttributeSAComp from here too.
	 */
	private static final String[] COMPONENTS = {
		"com.pelrara.sametime.community.STBase",
		"com.pelrara.sametime.awareness.AwarenessComp",
		"com.pelrara.sametime.generalawareness.GeneralAwarenessComp",
		"com.pelrara.sametime.userattributesa.UserAttributeSAComp",
		"com.pelrara.sametime.storagesa.SAppStorageComp"};

	private final String _serverName;
	private final String _serverURL;
	private STSession _session;
	private ServerAppService _saService;
	/**
	 * Set only by the login callbacks. ClusterManager hands out only servers where it is true.
	 */
	private boolean _connected = false;
	private int _serverIndex = -1;
	private STId _serverId;
	private Timer _reconnectTimer;
	/**
	 * False by default, so after cleanUpSession a timer tick does not build a new session.
	 */
	private boolean _initSessionOnTimerTickIfSessionNull = false;

	public ServerManager(String serverName, String serverURL)
	{
		_serverName = serverName;
		_serverURL = serverURL;
	}

	public String getServerName()
	{
		return _serverName;
	}

	public String getServerURL()
	{
		return _serverURL;
	}

	public STSession getSTSession()
	{
		return _session;
	}

	public boolean isConnected()
	{
		return _connected;
	}

	public int getServerIndex()
	{
		return _serverIndex;
	}

	void setServerIndex(int index)
	{
		_serverIndex = index;
	}

	/** The id of the server, known once logged in. */
	STId getServerId()
	{
		return _serverId;
	}

	/**
	 * With true, a reconnect timer tick creates a new session when the old one was cleaned up.
	 */
	public void setInitSessionOnTimerTickIfSessionNull(boolean init)
	{
		_initSessionOnTimerTickIfSessionNull = init;
	}

	void connect()
	{
		// An existing session is reused; only the login is repeated.
		if (_session == null)
		{
			initSession();
		}
		login();
	}

	private void initSession()
	{
		try
		{
			_session = new STSession("ServerManager " + _serverName + " " + _serverURL + " " + this);
		}
		catch (DuplicateObjectException e)
		{
			// On failure both the session and the login service stay null, so the login that
			// follows does nothing.
			s_logger.logp(Level.SEVERE, s_className, "initSession", e.getLocalizedMessage());
			return;
		}
		// Components are loaded and the listener added before the session is started.
		_session.loadComponents(COMPONENTS);
		_saService = (ServerAppService)_session.getCompApi("com.pelrara.sametime.community.STBase");
		_saService.addLoginListener(this);
		_session.start();
	}

	private void login()
	{
		if (_saService == null)
		{
			return;
		}
		Connection[] connections = {
			new SocketConnection(ConfigurationManager.getInstance().getSametimeServerPort(), 17000)};
		_saService.setConnectivity(connections);
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "login", "About to login to: " + _serverURL);
		}
		_saService.loginAsServerApp(_serverURL, (short)8192, "Telephony SA " + _serverName, new int[0]);
	}

	/**
	 * Stops and forgets the session; a reconnect needs setInitSessionOnTimerTickIfSessionNull.
	 */
	protected void cleanUpSession()
	{
		if (_session != null)
		{
			// Both fields are cleared together, so connect, or a timer tick with the init flag
			// set, builds a fresh session.
			_saService.removeLoginListener(this);
			_session.stop();
			_session.unloadSession();
			_session = null;
			_saService = null;
		}
	}

	public void loggedIn(LoginEvent e)
	{
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "loggedIn", "Logged in to: " + _serverURL);
		}
		_connected = true;
		_serverId = e.getLogin().getServer().getId();
		ClusterManager.getInstance().serverLoggedIn(this);
	}

	public void loggedOut(LoginEvent e)
	{
		// ClusterManager is told only when a logged-in server logs out, so a failed login does not
		// lower its count.
		boolean wasConnected = _connected;
		_connected = false;
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "loggedOut", "Logged out of: " + _serverURL + " reason: " + Integer.toHexString(e.getReason()));
		}
		if (wasConnected)
		{
			ClusterManager.getInstance().serverLoggedOut(this);
		}
		// Reason 0 starts no reconnect; any other reason starts the timer.
		if (e.getReason() != 0)
		{
			reconnectToServer(e.getReason());
		}
	}

	/**
	 * Logs in again every reconnect timeout until the server is back.
	 */
	public void reconnectToServer(int reason)
	{
		if (s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "reconnectToServer", _serverURL + " reason: " + Integer.toHexString(reason));
		}
		// One timer per manager, created on the first loss and restarted on later ones.
		if (_reconnectTimer == null)
		{
			_reconnectTimer = new Timer(ConfigurationManager.getInstance().getServerReconnectTimeout(), this);
		}
		_reconnectTimer.start();
	}

	/**
	 * Returns false without logging in when already connected, or when the session was cleaned up
	 * and the init flag is off. Otherwise it logs in again and returns true.
	 */
	public boolean timerTick()
	{
		if (_connected)
		{
			return false;
		}
		if (_session == null)
		{
			if (!_initSessionOnTimerTickIfSessionNull)
			{
				return false;
			}
			initSession();
		}
		login();
		return true;
	}

	public String toString()
	{
		return "ServerManager {" + _serverName + ", " + _serverURL + ", connected=" + _connected + "}";
	}
}
