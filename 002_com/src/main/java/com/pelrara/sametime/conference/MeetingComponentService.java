package com.pelrara.sametime.conference;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.places.Place;

/** This interface defines the set of services that the
  * MeetingComponent object provides to an external party. <br>
  * The STComp implementation of this interface is the MeetingComponentComp
  * class.
  */
public interface MeetingComponentService extends STCompApi {

 	/** Obtain the MeetingComponent object associated with the specified    
    * Place object.
    * @param place the Place for this MeetingComponent.  
    * @return the MeetingComponent object associated with the specified place. 
    */
  public abstract MeetingComponent getComponentForPlace( Place place );           
  /** Shutdown the underlying MeetingComponent objects, through the 
    * component's dispose method.
    */
	public abstract void stop();
}
