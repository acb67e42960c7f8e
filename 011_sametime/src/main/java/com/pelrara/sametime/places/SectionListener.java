package com.pelrara.sametime.places;

/**
 * Listens to a section of a place: users entering and leaving it, and failed changes of its allowed users.
 */
public interface SectionListener extends PlaceMemberListener {

	/**
	 * One event may list several users, while userLeft reports a single user.
	 */
	void usersEntered(SectionEvent event);

	void userLeft(SectionEvent event);

	void addAllowedUsersFailed(SectionEvent event);

	void removeAllowedUsersFailed(SectionEvent event);
}
