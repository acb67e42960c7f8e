package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * Base of the events of the places package: the requests that places and their members send to
 * the places component, and the notifications it sends back to them.
 */
public class PlacesEvent extends STEvent {

	/**
	 * Package-private: only classes of this package can create these events.
	 */
	PlacesEvent(Object source, int id) {
		super(source, id);
	}
}
