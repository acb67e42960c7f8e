package com.pelrara.sametime.places;

/**
 * Listens to a place: entering and leaving it, its activities and sections, and the failures of requests made on it.
 */
public interface PlaceListener extends PlaceMemberListener {

	/**
	 * Attribute and failure callbacks for the place itself come from PlaceMemberListener.
	 */
	void entered(PlaceEvent event);

	void enterFailed(PlaceEvent event);

	void left(PlaceEvent event);

	void activityAdded(PlaceEvent event);

	void addActivityFailed(PlaceEvent event);

	void activityRemoved(PlaceEvent event);

	void sectionAdded(PlaceEvent event);

	void sectionRemoved(PlaceEvent event);

	void invite15UserFailed(PlaceEvent event);

	void addAllowedUsersFailed(PlaceEvent event);

	void removeAllowedUsersFailed(PlaceEvent event);
}
