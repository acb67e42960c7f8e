package com.pelrara.sametime.telephonymanager.cluster;

/**
 * Told by ClusterManager when its servers log in or out, and when the first server of the
 * community is reached or the last one lost.
 */
public interface ClusterManagerListener
{
	/**
	 * Follows serverLoggedIn when no other server was logged in.
	 */
	public void communityConnected();

	/**
	 * Follows serverLoggedOut for the last logged-in server.
	 */
	public void communityDisconnected();

	public void serverLoggedIn(ServerManager manager);

	public void serverLoggedOut(ServerManager manager);
}
