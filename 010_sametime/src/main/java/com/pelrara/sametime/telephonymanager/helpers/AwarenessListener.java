package com.pelrara.sametime.telephonymanager.helpers;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.telephonymanager.TelephonyAdapterImpl;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;

/**
 * Tells the telephony adapter when the awareness service of one server comes and goes.
 */
public class AwarenessListener implements AwarenessServiceListener
{
	private final ServerManager _manager;
	private final TelephonyAdapterImpl _adapter;
	/**
	 * The service of this manager's session, passed to the adapter with each available event.
	 */
	private final AwarenessService _awarenessService;

	public AwarenessListener(ServerManager manager, TelephonyAdapterImpl adapter, AwarenessService awarenessService)
	{
		_manager = manager;
		_adapter = adapter;
		_awarenessService = awarenessService;
	}

	public void serviceAvailable(AwarenessServiceEvent event)
	{
		_adapter.awarenessServiceAvailable(_manager, _awarenessService);
	}

	public void serviceUnavailable(AwarenessServiceEvent event)
	{
		// Only the manager is passed here, not the service.
		_adapter.awarenessServiceUnAvailable(_manager);
	}
}
