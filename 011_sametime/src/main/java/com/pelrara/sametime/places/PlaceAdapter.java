package com.pelrara.sametime.places;

/**
 * A PlaceListener that does nothing, to extend for the events one needs.
 */
public class PlaceAdapter implements PlaceListener {

	/**
	 * Place events first; every body is empty, so a subclass overrides only what it uses.
	 */
	public void entered(PlaceEvent event) {
	}

	public void enterFailed(PlaceEvent event) {
	}

	public void left(PlaceEvent event) {
	}

	public void activityAdded(PlaceEvent event) {
	}

	public void addActivityFailed(PlaceEvent event) {
	}

	public void activityRemoved(PlaceEvent event) {
	}

	public void sectionAdded(PlaceEvent event) {
	}

	public void sectionRemoved(PlaceEvent event) {
	}

	public void invite15UserFailed(PlaceEvent event) {
	}

	public void addAllowedUsersFailed(PlaceEvent event) {
	}

	public void removeAllowedUsersFailed(PlaceEvent event) {
	}

	/**
	 * From here on the methods come from PlaceMemberListener, which PlaceListener extends; these
	 * are empty too.
	 */
	public void attributeChanged(PlaceMemberEvent event) {
	}

	public void attributeRemoved(PlaceMemberEvent event) {
	}

	public void changeAttributeFailed(PlaceMemberEvent event) {
	}

	public void removeAttributeFailed(PlaceMemberEvent event) {
	}

	public void queryAttrContentFailed(PlaceMemberEvent event) {
	}

	public void sendFailed(PlaceMemberEvent event) {
	}
}
