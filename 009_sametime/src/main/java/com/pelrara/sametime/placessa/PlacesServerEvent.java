package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * Base of the events of the places server application services: requests sent to the activity
 * and places admin implementations (positive ids) and their notifications (negative ids).
 */
public class PlacesServerEvent extends STEvent {

  public PlacesServerEvent(Object source, int id) {
    super(source, id);
  }

  /** The member a notification is passed on to becomes its source. */
  void setSource(Object source) {
    // Writes EventObject's protected source field; afterwards getSource returns the new member,
    // not the sender.
    this.source = source;
  }
}
