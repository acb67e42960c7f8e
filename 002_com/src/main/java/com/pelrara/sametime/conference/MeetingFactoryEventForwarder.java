/*
 * Turns channel status events with source id 200 or 201 into a MeetingFactoryEvent 3 for the
 * conference's place, fired through the factory; other source ids are ignored.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;

class MeetingFactoryEventForwarder implements ChannelStatusListener {
	private final MeetingFactoryComp factory;

	public void onConferenceEvent(ChannelStatusEvent event) {
		if( event.getSourceId() == 201 ||
		 event.getSourceId() == 200)
		{
			factory.fireMeetingFactoryEvent(new MeetingFactoryEvent(
			 3, event.getConference().getPlace(),
			 this));
		}
	}

	MeetingFactoryEventForwarder(
	 MeetingFactoryComp factory)
	{
		super();
		this.factory = factory;
	}

}
