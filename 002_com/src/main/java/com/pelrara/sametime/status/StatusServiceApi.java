package com.pelrara.sametime.status;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.places.Place;

/**
 * The StatusServiceApi interface represents the status service component.
 */
public
interface StatusServiceApi extends STCompApi {

/**
 * The version of the Sametime status service.
 */
public static final String VERSION = "1.0.0";

/**
 * The description of the status service.
 */
public static final String DESCRIPTION = "Sametime Status Service";

/**
 * Obtains the connection listener.
 * @return the message bundle for the place.
 */
public ConnectionListener getMessageBundle(Place place);
}
