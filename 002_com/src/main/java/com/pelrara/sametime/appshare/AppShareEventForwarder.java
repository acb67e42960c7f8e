/*
 * Relays host-side events to the manager's AppShareListeners; AppShareManager.connect3 hands an
 * instance to the host. Control-permission changes pass only while remote control is available,
 * while host and locale changes always pass.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;

class AppShareEventForwarder extends AppShareAdapter
{
	public void controlPermissionChanged(AppShareEvent ase)
	{
		if(true == owner.isRemoteControlAvailable())
		{
			owner.fireAppShareEvent(ase);
		}
	}

	public void currentHostChanged(AppShareEvent ase)
	{
		owner.fireAppShareEvent(ase);
	}

	public void hostLocaleChanged(AppShareEvent ase)
	{
		owner.fireAppShareEvent(ase);
	}

	AppShareEventForwarder(AppShareManager manager)
	{
		owner = manager;
	}

	private final AppShareManager owner;
}
