package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;

/**  
  * Event handler for the PlaceListener.  Each MeetingComponentComp has 
  * an instance of this event handler.  Its purpose is to detect when a
  * place that the component is attached to either fails
  * to be entered or has been left.  Either of these causes the
  * meeting component for this place to be disposed of.
  */
class ComponentPlaceListener extends PlaceAdapter
{
  // ---- INSTANCE DATA ----
  // -- Local reference to our home component comp --
  private final MeetingComponentComp component;
  // ---- PlaceListener API ----
  /** The EU has left a specific place. */
  public void left( PlaceEvent event ) {
     MeetingComponentComp.Diagnostics.trace( 
       "left place " + event.getPlace().getName() );
     // Leaving a place and failing to enter it have the same effect: the component is disposed and
     // this listener is removed from the place.
     component.removeComponentForPlace( event.getPlace());
  }
  /** Event fired when we have failed to enter a place. */
  public void enterFailed (PlaceEvent event) {
    component.removeComponentForPlace(event.getPlace());
  }
  /** Creates a new PlaceListener object for the specified component comp */
  ComponentPlaceListener(MeetingComponentComp comp) {
    // One instance is shared by every place of the owning component.
    this.component = comp;
  }
}
