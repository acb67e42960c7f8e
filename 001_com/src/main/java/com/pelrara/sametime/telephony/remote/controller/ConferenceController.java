package com.pelrara.sametime.telephony.remote.controller;

import com.pelrara.sametime.telephony.remote.controller.event.ConferenceControllerListener;

import java.util.List;

/**
 * Contract for driving a remote telephony conference; results and failures come back through
 * registered listeners.
 */
public interface ConferenceController {
	public void joinConference(String conferenceName);

	public void startConference(String owner, String clientId, String clientPassword, String conferenceDocument);

	public void leaveConference();

	/**
	 * Each element of users is expected to be a String user id.
	 */
	public void hangupUsers(List users);

	public void hangupUser(String user);

	/**
	 * 
	 * @param userId
	 *            - id of the user
	 * @param key
	 *            - key of property
	 * @param value
	 *            - value of property
	 * @param displayName
	 *            - display name of property
	 */
	public void setUserProperty(String userId, String key, String value, String displayName);

	/**
	 * 
	 * @param userIds
	 *            - ids of the users
	 * @param key
	 *            - key of property
	 * @param value
	 *            - value of property
	 * @param displayName
	 *            - display name of property
	 */
	public void setUserProperty(List userIds, String key, String value, String displayName);

	/**
	 * 
	 * @param key
	 *            - key of property
	 * @param value
	 *            - value of property
	 * @param displayName
	 *            - display name of property
	 */
	public void setConferenceProperty(String key, String value, String displayName);

	/**
	 * The shown implementation treats these parameters by position, not by name: they are sent as
	 * conference id, user name, display name, phone number and area code.
	 */
	public void dial(String userId, String dialInPhoneNumber, String countryCode, String extension, String areaCode);

	/**
	 * Same positional meaning as the five-argument dial, plus a media flag sent with the request.
	 */
	public void dial(String userId, String dialInPhoneNumber, String countryCode, String extension, String areaCode, int mediaFlag);

	public void mediaControl(String userId, int mediaType, int mediaFlag);

	/**
	 * 
	 * @param phoneNumber
	 *            - the phone number
	 */
	public void associate(String conferenceName, String phoneNumber);

	public void rename(String displayName, String newConferenceName);

	public void addConferenceControllerListener(ConferenceControllerListener listener);

	public void removeConferenceControllerListener(ConferenceControllerListener listener);
}
