package com.pelrara.sametime.places;

/**
 * Values of the places protocol.
 */
class PlacesConstants {

	/**
	 * An entered place reports creation mode 1 when the server keeps it after its last member
	 * leaves (see PlaceEvent).
	 */
	static boolean isPersistent(short creationMode) {
		// Any other mode, 0 included, means the place is not persistent.
		return creationMode == 1;
	}
}
