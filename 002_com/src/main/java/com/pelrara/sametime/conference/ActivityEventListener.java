package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.ActivityAdapter;
import com.pelrara.sametime.places.PlaceMemberEvent;

/** ActivityListener that passes attribute changes on to its 
  * MeetingComponentImpl.
  */
class ActivityEventListener 
extends ActivityAdapter
{
  // -- The encapsulated MeetingComponentImpl object --
  private final MeetingComponentImpl conference;

  public void attributeChanged( PlaceMemberEvent event ) {
    // Only attribute changes are forwarded; other activity events keep the ActivityAdapter
    // defaults.
    conference.onActivityAttributeChanged( event );
  }

  /** Creates a new ActivityEventListener object for the specified 
  ** MeetingComponentImpl object*/
  ActivityEventListener( MeetingComponentImpl conference ) 
  {
    this.conference = conference;
  }

}
