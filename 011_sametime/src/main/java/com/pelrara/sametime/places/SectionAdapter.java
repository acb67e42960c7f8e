package com.pelrara.sametime.places;

/**
 * A SectionListener that does nothing, to extend for the events one needs.
 */
public class SectionAdapter implements SectionListener {

	/**
	 * Section events first, then the PlaceMemberListener ones; all bodies are empty, so override
	 * only what is needed.
	 */
	public void usersEntered(SectionEvent event) {
	}

	public void userLeft(SectionEvent event) {
	}

	public void addAllowedUsersFailed(SectionEvent event) {
	}

	public void removeAllowedUsersFailed(SectionEvent event) {
	}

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
