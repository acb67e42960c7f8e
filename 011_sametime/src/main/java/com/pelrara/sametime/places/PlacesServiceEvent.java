/*
 * Event carrying one of two service-status ids; the constructor asserts the id, and PlacesComp
 * routes it to listeners by that id.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.util.Debug;

public class PlacesServiceEvent extends STEvent
{
	public static final int SERVICE_UNAVAILABLE = -2147483646;
	public static final int SERVICE_AVAILABLE = -2147483647;

	PlacesServiceEvent(Object source, int id)
	{
		super(source, id);
		Debug.assert_((id == SERVICE_UNAVAILABLE) || (id == SERVICE_AVAILABLE));
	}
}
