package com.pelrara.sametime.sharedobject;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.places.Place;

/**
 * Interface for handling Shared Objects in a place.
 */
public interface SharedObjectService extends STCompApi {

    /**
     * The name used by the Shared Object Service. 
     */
    
    public final static String SERVICE_NAME="Sametime Shared Objects Service";
    
    /**
     * Open a Shared Object session with <code>place</code>.
     *
     * @return new instance of SharedObject connected to the <code>Place</code>.
     * @param place the place where the shared object session should be opened.
     */
    public SharedObject openSession(Place place);

       
}
