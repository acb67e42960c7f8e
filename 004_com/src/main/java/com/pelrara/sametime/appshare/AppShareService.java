/*
 * Lookup interface for the app-share service registered under COMP_NAME. It returns the AppShare
 * for a place, given a service manager.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.conference.MeetingComponentService;
import com.pelrara.sametime.gdk.services.STServiceManager;
import com.pelrara.sametime.places.Place;

public interface AppShareService extends MeetingComponentService {
    public final static String COMP_NAME = "Sametime AppShare Service";

    public AppShare getAppShareForPlace(Place place, STServiceManager serviceManager);
    
}
