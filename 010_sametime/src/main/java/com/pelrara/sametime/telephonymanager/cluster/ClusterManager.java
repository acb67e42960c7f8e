package com.pelrara.sametime.telephonymanager.cluster;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connects the servers that ConfigurationManager found in the cluster, hands out a logged-in
 * server for each new request (round robin) and tells its listeners about logins and logouts.
 */
public class ClusterManager
{
	private static String s_className = ClusterManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Created when the class loads, so getInstance needs no locking and always returns the same
	 * object.
	 */
	private static ClusterManager s_instance = new ClusterManager();

	private Vector _listeners = new Vector();
	/**
	 * Round-robin cursor that only grows and may wrap past Integer.MAX_VALUE;
	 * getServerForNewRequest masks the sign bit off before using it.
	 */
	private int _nextServer = 0;
	/**
	 * Number of logged-in servers. Going from 0 to 1 raises communityConnected, and going back to
	 * 0 raises communityDisconnected.
	 */
	private int _loggedInServers = 0;

	private ClusterManager()
	{
	}

	public static ClusterManager getInstance()
	{
		return s_instance;
	}

	public void addClusterManagerListener(ClusterManagerListener listener)
	{
		// Adding the same listener twice is ignored, so it hears each event once.
		if (!_listeners.contains(listener))
		{
			_listeners.addElement(listener);
		}
	}

	private List servers()
	{
		return ConfigurationManager.getInstance().getServers();
	}

	public void connectServers()
	{
		List servers = servers();
		for (int i = 0; i < servers.size(); i++)
		{
			ServerManager server = (ServerManager)servers.get(i);
			// The index is the position in the configured list, which is what getServerByIndex
			// looks up.
			server.setServerIndex(i);
			server.connect();
		}
	}

	/**
	 * The next logged-in server, or null when none is.
	 */
	public synchronized ServerManager getServerForNewRequest()
	{
		List servers = servers();
		for (int n = 0; n < servers.size(); n++)
		{
			// Masking keeps the index non-negative after overflow: Integer.MIN_VALUE & MAX_VALUE
			// is 0. There are at most size() tries, so each server is checked once before null. An
			// empty list returns null without dividing by zero.
			ServerManager server = (ServerManager)servers.get((_nextServer++ & Integer.MAX_VALUE) % servers.size());
			if (server.isConnected())
			{
				return server;
			}
		}
		return null;
	}

	public ServerManager getServerByIndex(int index)
	{
		List servers = servers();
		return (index >= 0 && index < servers.size()) ? (ServerManager)servers.get(index) : null;
	}

	public ServerManager getServerByID(STId serverId)
	{
		List servers = servers();
		for (int i = 0; i < servers.size(); i++)
		{
			ServerManager server = (ServerManager)servers.get(i);
			if (serverId != null && serverId.equals(server.getServerId()))
			{
				return server;
			}
		}
		return null;
	}

	private ClusterManagerListener[] listeners()
	{
		ClusterManagerListener[] l = new ClusterManagerListener[_listeners.size()];
		// A copy, so the listener list can change while events are delivered.
		_listeners.copyInto(l);
		return l;
	}

	void serverLoggedIn(ServerManager server)
	{
		boolean first;
		// Only the count is locked. Listeners are called outside the lock, and only one concurrent
		// login can see the count at 0.
		synchronized (this)
		{
			first = (_loggedInServers++ == 0);
		}
		ClusterManagerListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
		{
			// Each listener gets serverLoggedIn before communityConnected.
			l[i].serverLoggedIn(server);
			if (first)
			{
				l[i].communityConnected();
			}
		}
	}

	void serverLoggedOut(ServerManager server)
	{
		boolean last;
		synchronized (this)
		{
			last = (--_loggedInServers == 0);
		}
		if (last && s_logger.isLoggable(Level.INFO))
		{
			s_logger.logp(Level.INFO, s_className, "serverLoggedOut", "No server of the community is logged in");
		}
		ClusterManagerListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
		{
			l[i].serverLoggedOut(server);
			if (last)
			{
				l[i].communityDisconnected();
			}
		}
	}
}
