package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingComponentListener;

/** This interface defines the set of services that a 
  * MeetingComponent object provides to an external party.  Each
  * MeetingComponent object belongs to a single meeting place. <br>
  */
public interface MeetingComponent {

  /** Symmetric method for removing the specified meeting component
    * listener from this meeting component. 
    */
 public abstract void removeMeetingComponentListener( MeetingComponentListener listener );
  /** Register the specified listener on this meeting component.  
    */
  public abstract void addMeetingComponentListener( MeetingComponentListener listener );
  /** Check the connection state of this meeting component.
    * @return true if we are currently in the meeting. 
    */
  public abstract boolean isConnected();
  /** Whether the component has been started
    * @return true if it is safe to call methods on this component
    */
  public abstract boolean isStarted();
}
