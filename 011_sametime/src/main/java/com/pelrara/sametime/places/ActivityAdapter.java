package com.pelrara.sametime.places;

/**
 * An ActivityListener that does nothing, to extend for the events one needs.
 */
public class ActivityAdapter implements ActivityListener {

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

	/**
	 * ActivityListener adds no methods, so these six cover all of PlaceMemberListener.
	 */
	public void sendFailed(PlaceMemberEvent event) {
	}
}
