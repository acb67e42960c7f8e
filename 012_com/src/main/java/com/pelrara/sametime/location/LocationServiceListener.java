package com.pelrara.sametime.location;

import java.util.EventListener;

/**
 * Receives the events of the location service.
 */
public interface LocationServiceListener extends EventListener
{
	public void serviceAvailable(LocationEvent event);

	public void serviceUnavailable(LocationEvent event);

	/**
	 * This is the answer to setMyLocation when it succeeds (221); a failure comes as
	 * myLocationChangeFailed (220).
	 */
	public void myLocationChanged(LocationEvent event);

	public void myLocationChangeFailed(LocationEvent event);

	public void myLocationRemoved(LocationEvent event);

	public void myLocationRemovedFailed(LocationEvent event);

	public void locationChanged(LocationEvent event);

	public void locationRemoved(LocationEvent event);
}
