/*
 * Service interface that AppShareComp implements; COMP_NAME matches the name AppShareComp
 * registers, and getAppShareForPlace returns a place's AppShare.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.conference.MeetingComponentService;
import com.pelrara.sametime.places.Place;

public interface AppShareService
	extends MeetingComponentService
{
	public static final String COMP_NAME = "Sametime AppShare Service";

	public abstract AppShare getAppShareForPlace(Place place);
}
