/*
 * Provides the AppShare meeting service: getAppShareForPlace casts whatever the inherited
 * per-place lookup returns, and createComponentForPlace is the factory override that builds an
 * AppShareImpl from a place, a session and a service manager.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.conference.MeetingComponent;
import com.pelrara.sametime.conference.MeetingComponentComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.gdk.services.STServiceManager;
import com.pelrara.sametime.places.Place;

/**
 *  Class to implement the Sametime AppShare Service.
 */

public class AppShareComp extends MeetingComponentComp implements AppShareService
{

    /**
    	Creates the AppShare service.
    */
    public AppShareComp( STSession s )
        throws DuplicateObjectException
    {
	super( "Sametime AppShare Service", s);
    }

    public AppShare getAppShareForPlace( Place p, STServiceManager serviceManager )
    {
	// The cast expects an AppShare, and createComponentForPlace here only ever builds AppShareImpl
	// instances.
	return (AppShare)getComponentForPlace( p, serviceManager );
    }

    protected MeetingComponent createComponentForPlace( Place p, STSession s, STServiceManager serviceManager )
    {
	return new AppShareImpl( p, s, serviceManager);
    }
}
