/*
 * Meeting component service that builds an AppShareManager for each place the base class asks
 * about and returns a place's component cast to AppShare; it registers under the same name that
 * AppShareService.COMP_NAME holds.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.conference.MeetingComponent;
import com.pelrara.sametime.conference.MeetingComponentComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;

public class AppShareComp extends MeetingComponentComp
	implements AppShareService
{
	protected MeetingComponent createComponentForPlace(Place place, STSession session)
	{
		return new AppShareManager(place, session);
	}

	public AppShare getAppShareForPlace(Place place)
	{
		return (AppShare) getComponentForPlace(place);
	}

	public AppShareComp(STSession session)
		throws DuplicateObjectException
	{
		super("Sametime AppShare Service", session);
	}
}
