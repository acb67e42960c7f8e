package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Listens to the places service coming up and going down.
 */
public interface PlacesServiceListener extends EventListener {

	void serviceAvailable(PlacesServiceEvent event);

	/**
	 * Counterpart of serviceAvailable, for the service going down.
	 */
	void serviceUnavailable(PlacesServiceEvent event);
}
