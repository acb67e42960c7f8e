package com.pelrara.sametime.places;

/**
 * Listens to a user in a place.
 */
public interface UserInPlaceListener extends PlaceMemberListener {
}
