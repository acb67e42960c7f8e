/*
 * Listens for meeting-join events and hands the joined meeting's Place to
 * MeetingComponentImpl.initPlace; meetingJoined is the only factory callback overridden here.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.places.Place;

class MeetingJoinForwarder extends MeetingFactoryAdapter {
	
	/**
	 * Set once by the constructor; receives each joined place.
	 */
	private final MeetingComponentImpl conferenceMonitor;


	public void meetingJoined(MeetingFactoryEvent event) {
		
		Place meetingPlace = event.getPlace();
		conferenceMonitor.initPlace(meetingPlace);
		
	}

	MeetingJoinForwarder(MeetingComponentImpl conferenceMonitorField) {
		conferenceMonitor = conferenceMonitorField;
	}

}
