package com.pelrara.sametime.places;

/**
 * The listener a UserInPlace keeps on its member implementation: it subscribes the user and hands
 * the member's events on to the user's own listeners.
 */
class InitialStateListener implements PlaceMemberListener {

	private final UserInPlace m_user;

	/**
	 * Holds the one user whose member events it forwards.
	 */
	InitialStateListener(UserInPlace user) {
		m_user = user;
	}

	/**
	 * Each method passes the event unchanged to the user's matching notify method, which hands it
	 * to the user's own listeners.
	 */
	public void attributeChanged(PlaceMemberEvent event) {
		m_user.notifyAttributeChanged(event);
	}

	public void attributeRemoved(PlaceMemberEvent event) {
		m_user.notifyAttributeRemoved(event);
	}

	public void changeAttributeFailed(PlaceMemberEvent event) {
		m_user.notifyChangeAttributeFailed(event);
	}

	public void removeAttributeFailed(PlaceMemberEvent event) {
		m_user.notifyRemoveAttributeFailed(event);
	}

	public void queryAttrContentFailed(PlaceMemberEvent event) {
		m_user.notifyQueryAttrContentFailed(event);
	}

	public void sendFailed(PlaceMemberEvent event) {
		m_user.notifySendFailed(event);
	}
}
