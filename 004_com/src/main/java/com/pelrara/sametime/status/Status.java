/*
 * Status component contract: declares its name and version constants and returns the StatusService
 * for a given Place.
 */
package com.pelrara.sametime.status;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.places.Place;

public interface Status extends STCompApi {

	public static final String COMP_NAME = "Sametime Status Service";
	public static final String COMP_VERSION = "1.0.0";

	public StatusService getStatusServiceForPlace(Place place);

}
