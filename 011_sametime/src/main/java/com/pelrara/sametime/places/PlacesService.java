/*
 * Declares the places component's API: its registered name and version, a check of whether the
 * service is up, place creation with or without an explicit user type, and listeners for
 * availability changes.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;

public interface PlacesService extends STCompApi
// The places service component. Creates places and reports whether the
// places service is available.
{
	public static final String COMP_VERSION = "2.0.0";
	/**
	 * PlacesComp passes this string to its superclass as its component name.
	 */
	public static final String COMP_NAME = "com.pelrara.sametime.places.PlacesComp";
	
	public boolean isServiceAvailable();

	public Place createPlace(String name, String description, EncLevel level, int placeType, short userType);

	public Place createPlace(String name, String description, EncLevel level, int placeType);

	public void addPlacesServiceListener(PlacesServiceListener listener);
	public void removePlacesServiceListener(PlacesServiceListener listener);
}
