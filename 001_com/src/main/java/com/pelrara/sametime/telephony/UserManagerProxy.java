/*
 * Callback interface through which place membership events and conferencing results reach a user
 * manager: entry, exit, attribute changes and removals, dial outcomes, registration and property
 * changes.
 */
package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.User;
import com.pelrara.sametime.placessa.PlaceMemberEvent;
import com.pelrara.sametime.placessa.UserInPlace;

public interface UserManagerProxy {
	void processPlaceUserEntered(UserInPlace userInPlace);
	void processPlaceUserLeft(UserInPlace userInPlace);
	void processAttributeChanged(PlaceMemberEvent event);
	void processAttributeRemoved(PlaceMemberEvent event);
	/**
	 * The two dial overloads differ only in identifying the dial by a numeric id or by the place
	 * member.
	 */
	void processDialResponse(final boolean success, final String address, final Integer id);
	void processDialResponse(final boolean success, final String address, final UserInPlace placeUser);
	void processRegisterAndDialResponse(final User user, final String addressString, final String guid, final int count, final Integer id);
	void processUserRegistered(final User user);
	void processUserUnregistered(final User user);
	void processUserPropertyChanged(final User user, final Property property);
}
