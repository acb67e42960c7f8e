package com.pelrara.sametime.places;

/**
 * Listens to an activity of a place.
 */
public interface ActivityListener extends PlaceMemberListener {
}
