package com.pelrara.sametime.telephonymanager.config;

import com.pelrara.sametime.telephonymanager.cluster.ServerManager;

/**
 * Lets an application create the ServerManager of each server found in the cluster.
 */
public interface ServerManagerProvider
{
	/**
	 * May return a subclass of ServerManager for the named server.
	 */
	public ServerManager getNewServer(String serverName, String serverUrl);
}
