/*
 * Forwards place events to a MeetingComponentImpl: member attribute changes pass straight through,
 * while an added activity is acted on only when it belongs to the component's own place.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlaceMemberImpl;

class PlaceActivityForwarder extends PlaceAdapter {
		
	private final MeetingComponentImpl conferenceMonitor;
	/**
	 * @see com.pelrara.sametime.places.PlaceAdapter#attributeChanged(PlaceMemberEvent)
	 */
	public void attributeChanged(PlaceMemberEvent event) {
		conferenceMonitor.handleMemberChange(event);
	}	
		
	/**
	 * @see com.pelrara.sametime.places.PlaceAdapter#activityAdded(com.pelrara.sametime.places.PlaceEvent)
	 */
	public void activityAdded(PlaceEvent event) {
		// The cast requires the component's place to be a PlaceMemberImpl; activities added to any
		// other place are ignored.
		if (((PlaceMemberImpl)conferenceMonitor.getPlace()).equals(event.getPlace())) {
			conferenceMonitor.removeActivity(event.getActivity());
		}
	}
	
	PlaceActivityForwarder(MeetingComponentImpl conferenceMonitor) {
		this.conferenceMonitor = conferenceMonitor;
	}
}
