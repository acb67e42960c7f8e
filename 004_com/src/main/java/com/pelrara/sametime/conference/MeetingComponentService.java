package com.pelrara.sametime.conference;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.gdk.services.STServiceManager;
import com.pelrara.sametime.places.Place;

/**
* This interface defines the API for creating meeting components 
* in response to incoming meetings.
*
*
*
* @hidden
*/

public interface MeetingComponentService extends STCompApi {

    /**
    * Disconnect all {@link com.pelrara.sametime.conference.MeetingComponent MeetingComponent} objects and cleanup.
    * 
    */

    public void stop ();


    /**
    * Return an instance of a meeting component for the specified place.
    *
    *
    * @hidden
    */

    public MeetingComponent getComponentForPlace (Place place, STServiceManager serv_mgr);

}
