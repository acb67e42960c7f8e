/*
 * Passes member attribute changes reported through the activity listener to handleAttributeChange,
 * whereas the place listener sends its attribute changes to handleMemberChange.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.ActivityAdapter;
import com.pelrara.sametime.places.PlaceMemberEvent;

class PlaceMemberForwarder extends ActivityAdapter {

	/**
	 * Set once by the constructor.
	 */
	private final MeetingComponentImpl conferenceMonitor;

	/**
	 * @see com.pelrara.sametime.places.ActivityAdapter#attributeChanged(PlaceMemberEvent)
	 */
	public void attributeChanged(PlaceMemberEvent event) {
		conferenceMonitor.handleAttributeChange(event);
	}

	PlaceMemberForwarder(MeetingComponentImpl conferenceMonitorField) {
		conferenceMonitor = conferenceMonitorField;
	}
}
