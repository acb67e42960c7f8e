package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.conference.MeetingComponentService;
import com.pelrara.sametime.places.Place;

/**
 * The component that hands out the whiteboard of a meeting place.
 */
public interface WhiteboardService extends MeetingComponentService {
	/**
	 * The name under which this service component is registered and looked up.
	 */
	public static final String COMP_NAME = "Sametime Whiteboard Service";

	public Whiteboard getWhiteboardForPlace(Place place);
}
