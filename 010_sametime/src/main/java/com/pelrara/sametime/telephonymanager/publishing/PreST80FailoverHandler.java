package com.pelrara.sametime.telephonymanager.publishing;

import com.pelrara.sametime.telephonymanager.TelephonyAdapterImpl;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManagerListener;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;

/**
 * Without passive users the attributes live on the server they were set through; when a server
 * of the cluster logs in again, every publishing user sends its attributes again.
 */
public class PreST80FailoverHandler implements ClusterManagerListener
{
	/**
	 * @param adapter the adapter whose users are published
	 */
	public PreST80FailoverHandler(TelephonyAdapterImpl adapter)
	{
		// Registers itself on construction. Each handler object created adds another republish on
		// every server login.
		ClusterManager.getInstance().addClusterManagerListener(this);
	}

	public void serverLoggedIn(ServerManager manager)
	{
		// Runs on every server login, not just the first. For the first login it runs before
		// communityConnected.
		PreST80PublishingUserImpl.republishAll();
	}

	public void serverLoggedOut(ServerManager manager)
	{
	}

	public void communityConnected()
	{
	}

	public void communityDisconnected()
	{
	}
}
