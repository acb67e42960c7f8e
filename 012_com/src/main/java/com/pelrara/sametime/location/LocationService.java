package com.pelrara.sametime.location;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

/**
 * The location service: publishes the own location and reports the locations of watched users.
 */
public interface LocationService extends STCompApi
{
	public void addLocationServiceListener(LocationServiceListener serviceListener);

	public void removeLocationServiceListener(LocationServiceListener serviceListener);

	public void setMyLocation(Location location);

	public void removeMyLocation();

	/**
	 * Location changes of this user are reported to the listeners as events 300 and 301.
	 */
	public void addWatchedUser(STUser user);

	public void removeWatchedUser(STUser user);
}
