package com.pelrara.sametime.places;

/**
 * A UserInPlaceListener that does nothing, to extend for the events one needs.
 */
public class UserInPlaceAdapter implements UserInPlaceListener {

	/**
	 * UserInPlaceListener adds nothing, so these empty methods are all of PlaceMemberListener.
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
