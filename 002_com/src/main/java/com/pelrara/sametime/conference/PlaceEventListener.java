package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceMemberEvent;

/** PlaceListener that passes place events on to its MeetingComponentImpl.
*/
class PlaceEventListener
extends PlaceAdapter
{
  // -- The encapsulated MeetingComponentImpl object --
  private final MeetingComponentImpl conference;

  /**
  ** A member attribute of the place has changed. 
  */
  public void attributeChanged( PlaceMemberEvent event ) 
  {
    conference.onMemberRemoved( event );
  }

  /** 
  ** An activity was added; only activities of our own place are passed on. 
  */
  public void activityAdded( PlaceEvent event ) 
  {
    // Events for other places are ignored. getPlace() must be non-null here.
    if( this.conference.getPlace().equals( event.getPlace()) ){
      conference.onActivityRemoved( event.getActivity());
    }
  }
  
  
  /** Creates a new PlaceEventListener object for the specified 
  ** MeetingComponentImpl object */
  PlaceEventListener( MeetingComponentImpl conference ) 
  {
    this.conference = conference;
  }

}
