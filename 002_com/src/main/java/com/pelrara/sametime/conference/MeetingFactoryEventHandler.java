package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;

/** MeetingFactoryListener that tells its MeetingComponentImpl when a
 * meeting has been joined.
*/
class MeetingFactoryEventHandler
extends MeetingFactoryAdapter
{
    // -- The encapsulated MeetingComponentImpl object --
    private final MeetingComponentImpl conference;

    public void meetingJoined( MeetingFactoryEvent event ) {
      // Only meetingJoined is forwarded, with the place taken from the event; other factory events
      // keep the adapter defaults.
      conference.onPlaceChanged( event.getPlace());
    }

    /** Creates a new MeetingFactoryEventHandler object for the specified 
    ** MeetingComponentImpl object. */
    MeetingFactoryEventHandler( MeetingComponentImpl conference ) 
    {
      this.conference = conference;
    }

}
